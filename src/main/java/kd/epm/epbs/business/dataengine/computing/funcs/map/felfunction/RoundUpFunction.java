/*
 * Implements the ROUNDUP formula function and holds the whole-number conversion that ROUNDDOWN and
 * ROUND also call for zero digits. Arguments are checked, parsed with numeric defaults, rounded
 * away from zero through BigDecimal.setScale, and returned as Integer, Long or Double.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.computing.fel.function.CommonFunction;

import org.apache.commons.lang3.math.NumberUtils;

public class RoundUpFunction extends CommonFunction {

    @Override
    public String getName() {
        return "ROUNDUP";
    }

    @Override
    public Object call(Object[] arguments) {
        if (arguments == null || arguments.length != 2) {
            throw new IllegalArgumentException(ResManager.loadKDString("ROUNDUP函数需要两个参数: ROUNDUP(number, num_digits)", "RoundUpFunction_1", "epm-epbs-business"));
        }

        if (arguments[0] == null || arguments[1] == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("ROUNDUP函数的参数不能为null", "RoundUpFunction_2", "epm-epbs-business"));
        }

        try {
            double number = NumberUtils.toDouble(arguments[0].toString(), 0.0);
            int numDigits = NumberUtils.toInt(arguments[1].toString(), 0);
            
            BigDecimal bd = BigDecimal.valueOf(number);
            // UP moves away from zero whatever the sign: 2.01 at 1 digit gives 2.1, and -2.01
            // gives -2.1.
            bd = bd.setScale(numDigits, RoundingMode.UP);
            
            // 零小数位时返回整数，其他情况返回 double
            if (numDigits == 0) {
                // Integer only for zero digits (Long beyond the int range); ROUNDUP(1634.89, -2)
                // returns the Double 1700.0.
                return wholeNumber(bd);
            } else {
                return bd.doubleValue();
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("ROUND函数的参数必须是数字: %s", "RoundFunction_3", "epm-epbs-business"), e.getMessage()));
        }
    }

    /**
     * A whole number as Integer, or as Long when it does not fit in an int.
     */
    static Object wholeNumber(BigDecimal bd) {
        // longValue discards any fraction; the callers shown here pass values already set to scale
        // 0.
        long value = bd.longValue();
        // The int cast keeps the value only when it fits: 42 comes back as Integer 42, while
        // 3000000000 changes under the cast and is returned as Long.
        return value == (int) value ? (Object) (int) value : (Object) value;
    }
}
