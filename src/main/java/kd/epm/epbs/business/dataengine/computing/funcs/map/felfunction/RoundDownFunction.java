/*
 * Implements the ROUNDDOWN formula function. The number argument is parsed to a double, moved into
 * a BigDecimal and cut toward zero at num_digits places. It is then returned as a whole-number
 * Integer or Long for zero digits, and as a Double otherwise.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.computing.fel.function.CommonFunction;

import org.apache.commons.lang3.math.NumberUtils;

public class RoundDownFunction extends CommonFunction {

    @Override
    public String getName() {
        return "ROUNDDOWN";
    }

    @Override
    public Object call(Object[] arguments) {
        if (arguments == null || arguments.length != 2) {
            throw new IllegalArgumentException(ResManager.loadKDString("ROUNDDOWN函数需要两个参数: ROUNDDOWN(number, num_digits)", "RoundDownFunction_1", "epm-epbs-business"));
        }

        if (arguments[0] == null || arguments[1] == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("ROUNDDOWN函数的参数不能为null", "RoundDownFunction_2", "epm-epbs-business"));
        }

        try {
            // Text that does not parse falls back to 0.0 and 0 instead of throwing, so
            // ROUNDDOWN("abc", 1) yields 0.0; only failures further down reach the catch block.
            double number = NumberUtils.toDouble(arguments[0].toString(), 0.0);
            int numDigits = NumberUtils.toInt(arguments[1].toString(), 0);
            
            BigDecimal bd = BigDecimal.valueOf(number);
            // DOWN drops digits toward zero for either sign: 2.57 at 1 digit gives 2.5, and -2.57
            // gives -2.5.
            bd = bd.setScale(numDigits, RoundingMode.DOWN);
            
            // 零小数位时返回整数，其他情况返回 double
            if (numDigits == 0) {
                // Returns an Integer (Long beyond the int range) only for zero digits; a negative
                // num_digits returns a Double, e.g. ROUNDDOWN(1634.89, -2) = 1600.0.
                return RoundUpFunction.wholeNumber(bd);
            } else {
                return bd.doubleValue();
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("函数的参数必须是数字: %s", "RoundDownFunction_3", "epm-epbs-business"), e.getMessage()));
        }
    }
}
