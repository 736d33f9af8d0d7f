/*
 * Returns the absolute value of its single argument as a double.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.computing.fel.function.CommonFunction;
import kd.epm.epbs.business.formula.calculate.exception.InvalidParamException;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * ABS(x) - 返回数值的绝对值
 * 示例: ABS(-10) 返回 10
 * ABS(10) 返回 10
 * ABS(-3.14) 返回 3.14
 */
public class AbsFunction extends CommonFunction {

    @Override
    public String getName() {
        return "ABS";
    }

    @Override
    public Object call(Object[] arguments) {
        if (arguments == null || arguments.length != 1) {
            throw new InvalidParamException(String.format(ResManager.loadKDString("abs函数只能有1个参数，但当前设置了%d个。", "AbsFunction_2", "epm-epbs-business"),
                    arguments == null ? 0 : arguments.length));
        }

        // A null argument returns the integer 0, not a double.
        if (arguments[0] == null) {
            return 0;
        }

        try {
            double number = NumberUtils.toDouble(arguments[0].toString(), 0.0);
            return Math.abs(number);
        }catch (Exception e) {
            throw new InvalidParamException(ResManager.loadKDString("abs函数里最终结果必须是数字类型。", "AbsFunction_1", "epm-epbs-business"));
        }
    }
}
