/*
 * Implements MULTIPLY: multiplies two or more arguments as doubles and returns a Double.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.computing.fel.function.CommonFunction;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * MultiplyFunction
 * 乘积函数
 * 计算所有参数的乘积
 * =MULTIPLY(2,3,4) -> 2*3*4 -> 24
 */
public class MultiplyFunction extends CommonFunction {
    
    @Override
    public String getName() {
        return "MULTIPLY";
    }
    
    @Override
    public Object call(Object[] arguments) {
        if (arguments == null || arguments.length < 2) {
            throw new IllegalArgumentException(ResManager.loadKDString("MULTIPLY函数至少需要2个参数", "MultiplyFunction_1", "epm-epbs-business"));
        }
        
        // Null or non-numeric arguments count as 1 and do not zero the product: MULTIPLY(2,"x",4)
        // gives 8.0. The result is always a double, so MULTIPLY(2,3,4) gives 24.0.
        double result = 1;
        for (Object arg : arguments) {
            result *= NumberUtils.toDouble(arg == null ? "1" : arg.toString(), 1);
        }
        return result;
    }
}
