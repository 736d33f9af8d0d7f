/*
 * Formula function ABS, which takes exactly one argument. A null argument counts as zero, and
 * BigDecimal.ZERO is returned. BigInteger, Long, Integer and BigDecimal keep their type, while any
 * other Number becomes a double.
 */
package kd.epm.epbs.business.computing.fel;

import java.math.BigDecimal;
import java.math.BigInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.computing.fel.function.CommonFunction;
import kd.epm.epbs.business.formula.calculate.exception.InvalidParamException;

/**
 * 返回某个数字的绝对值 ABS(-5.5)=5.5
 */
public class AbsFunction extends CommonFunction {

    @Override
    public Object call(Object[] arguments) {
        if(arguments!=null && arguments.length==1){
            Object v = arguments[0];
            if (v == null) {
                v = BigDecimal.ZERO;
            }
            if(!(v instanceof Number)){
                throw new InvalidParamException(ResManager.loadKDString("abs函数里最终结果必须是数字类型。", "AbsFunction_1", "epm-epbs-business", new Object[0]));
            }

            if (v instanceof BigInteger) {
                return ((BigInteger) v).abs();
            } else if (v instanceof Long) {
                // Math.abs leaves Long.MIN_VALUE negative, since no positive long matches it.
                // Integer.MIN_VALUE behaves the same way below.
                return Math.abs((Long) v);
            } else if (v instanceof Integer) {
                return Math.abs((Integer) v);
            } else if (v instanceof BigDecimal) {
                return ((BigDecimal) v).abs();
            } else {
                // Float, Short, Byte and similar types end up here. For example, -2.5f returns the
                // double 2.5.
                return Math.abs(((Number) v).doubleValue());
            }
        }else{
            // A null argument array is reported as 0 arguments.
            throw new InvalidParamException(String.format(ResManager.loadKDString("abs函数只能有1个参数，但当前设置了%d个。", "AbsFunction_2", "epm-epbs-business", new Object[0]), arguments == null ? 0 : arguments.length));
        }
    }

    @Override
    public String getName() {
        return "ABS";
    }
}
