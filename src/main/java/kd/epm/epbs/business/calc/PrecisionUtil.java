/*
 * Rounds a number HALF_UP to the given number of decimals. Double and Float keep their type, other
 * numbers come back as BigDecimal, and non-numbers, including null, are returned unchanged.
 */
package kd.epm.epbs.business.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 计算精度
 *
 */
public class PrecisionUtil {
    /**
     * 对 value 进行指定精度的四舍五入
     * @param value     需要处理的数值（支持 Double、Float、BigDecimal 类型）
     * @param precision 精度（小数位数）
     * @return 结果与 value 类型保持一致
     */
    public static Object setScale(Object value, int precision) {
        if (!(value instanceof Number)) {
            return value;
        }
        try {
            if (value instanceof BigDecimal) {
                return ((BigDecimal) value).setScale(precision, RoundingMode.HALF_UP);
            } else if (value instanceof Double) {
                // Going through Double.toString rounds the decimal as it is printed. For example,
                // 2.675 gives 2.68, whereas the exact binary value 2.67499… would give 2.67.
                return new BigDecimal(Double.toString((Double) value))
                        .setScale(precision, RoundingMode.HALF_UP)
                        .doubleValue();
            } else if (value instanceof Float) {
                return new BigDecimal(Float.toString((Float) value))
                        .setScale(precision, RoundingMode.HALF_UP)
                        .floatValue();
            } else {
                // 处理 Integer/Long 等整型，直接转 BigDecimal 计算
                return new BigDecimal(value.toString())
                        .setScale(precision, RoundingMode.HALF_UP);
            }
        } catch (NumberFormatException e) {
            // Reached when, for example, NaN or Infinity cannot be turned into a BigDecimal.
            return value; // 转换失败返回原值
        }
    }

}
