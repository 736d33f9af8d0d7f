/*
 * Implements the SUBTRACT formula function by parsing each argument to a double and subtracting
 * every later one from the first.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.computing.fel.function.CommonFunction;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 函数 SUBTRACT(number1, number2, ...)
 * 从第一个数字中减去所有其他数字
 * 示例: SUBTRACT(100, 30, 20) = 100 - 30 - 20 = 50
 */
public class SubtractFunction extends CommonFunction {

    @Override
    public String getName() {
        return "SUBTRACT";
    }

    @Override
    public Object call(Object[] arguments) {
        if (arguments == null || arguments.length < 2) {
            throw new IllegalArgumentException(ResManager.loadKDString("SUBTRACT函数需要至少2个参数", "SubtractFunction_1", "epm-epbs-business"));
        }

        // Null or non-numeric arguments count as 0, so SUBTRACT(100, "x", null) returns 100.0; the
        // result is always a boxed double.
        double result = NumberUtils.toDouble(arguments[0] == null ? "0" : arguments[0].toString(), 0.0);

        for (int i = 1; i < arguments.length; i++) {
            double currentNumber = NumberUtils.toDouble(arguments[i] == null ? "0" : arguments[i].toString(), 0.0);
            result -= currentNumber;
        }

        return result;
    }
}
