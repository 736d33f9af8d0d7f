/*
 * Adds two or more arguments as doubles and returns the sum.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.computing.fel.function.CommonFunction;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * ADD(n1,n2,...) - 将多个数字进行求和
 * 示例: ADD(1,2,3) // 返回：6
 * ADD("10",20,"30") // 返回：60
 * ADD(null,-5,2,3) // 返回：0
 */
public class AddFunction extends CommonFunction {

    @Override
    public String getName() {
        return "ADD";
    }

    @Override
    public Object call(Object[] arguments) {
        if (arguments == null || arguments.length < 2) {
            throw new IllegalArgumentException(ResManager.loadKDString("ADD函数需要至少2个参数", "AddFunction_1", "epm-epbs-business"));
        }

        double result = 0;
        for (Object arg : arguments) {
            // Null counts as 0, and text NumberUtils cannot parse also falls back to 0, so
            // ADD("10", 20, "x") gives 30.0.
            double number = NumberUtils.toDouble(arg == null ? "0" : arg.toString(),0);
            result += number;
        }
        return result;
    }
}
