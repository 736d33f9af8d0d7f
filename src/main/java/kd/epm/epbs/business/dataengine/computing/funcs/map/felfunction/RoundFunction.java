package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.computing.fel.function.CommonFunction;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Excel函数 ROUND(number, num_digits)
 * 将数字四舍五入到指定的小数位数
 * 遵循Excel标准：
 * - num_digits > 0: 四舍五入到小数点右边的位数
 * - num_digits < 0: 四舍五入到小数点左边的位数
 * - num_digits = 0: 四舍五入到最接近的整数
 * 
 * 使用 RoundingMode.HALF_UP 模式，即"四舍五入"
 */
public class RoundFunction extends CommonFunction {

    @Override
    public String getName() {
        return "ROUND";
    }

    @Override
    public Object call(Object[] arguments) {
        if (arguments == null || arguments.length != 2) {
            throw new IllegalArgumentException(ResManager.loadKDString("ROUND函数需要两个参数: ROUND(number, num_digits)", "RoundFunction_1", "epm-epbs-business"));
        }

        if (arguments[0] == null || arguments[1] == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("ROUND函数的参数不能为null", "RoundFunction_2", "epm-epbs-business"));
        }

        try {
            // 使用 NumberUtils 安全地转换字符串为数字
            double number = NumberUtils.toDouble(arguments[0].toString(), 0.0);
            int numDigits = NumberUtils.toInt(arguments[1].toString(), 0);
            
            // valueOf goes through the double's shortest decimal text, so 2.675 stays 2.675 and
            // HALF_UP gives 2.68; new BigDecimal(2.675) would hold 2.67499... and round to 2.67.
            BigDecimal bd = BigDecimal.valueOf(number);
            // 使用 setScale 四舍五入到指定位数
            bd = bd.setScale(numDigits, RoundingMode.HALF_UP);
            
            // The result type depends on num_digits: Integer for 0 (Long beyond the int range),
            // Double for positive, Long for negative.
            if (numDigits >= 0) {
                // 零小数位时返回整数，其他情况返回 double
                if (numDigits == 0) {
                    return RoundUpFunction.wholeNumber(bd);
                } else {
                    return bd.doubleValue();
                }
            } else {
                // 负数：四舍五入到小数点左边的位数
                // 例如: ROUND(1634.89, -2) = 1600
                //      ROUND(1634.89, -1) = 1630
                //      ROUND(1634.89, -3) = 2000
                bd = bd.setScale(0, RoundingMode.HALF_UP); // 转为整数
                // After the HALF_UP step above, 1650 at -2 is already 1700, so the value here is a
                // multiple of the factor.
                long result = bd.longValue();
                // For -2 the factor is 10^2 = 100; ROUND(1650, -2): 1700 / 100 * 100 = 1700.
                long factor = (long) Math.pow(10, -numDigits); // 10^(-numDigits)
                result = (result / factor) * factor; // 整除后乘回
                return result;
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("函数的参数必须是数字: %s", "RoundDownFunction_3", "epm-epbs-business"), e.getMessage()));
        }
    }
}
