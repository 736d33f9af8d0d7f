/*
 * Formula function AND, which also holds the argument check and the truth rule that OrFunction
 * reuses.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.computing.fel.function.CommonFunction;

/**
 * AND(logical1, [logical2], ...) - 所有参数都为真时返回 true
 * 参数取值: 布尔值本身；数字非 0 为真；文本 "true"（忽略大小写）为真；null 为假
 */
public class AndFunction extends CommonFunction {

    @Override
    public String getName() {
        return "AND";
    }

    @Override
    public Object call(Object[] arguments) {
        checkArguments(arguments, getName());
        for (Object arg : arguments) {
            // Returns at the first false argument, so later arguments are never examined.
            if (!toBoolean(arg)) {
                return false;
            }
        }
        return true;
    }

    static void checkArguments(Object[] arguments, String name) {
        if (arguments == null || arguments.length == 0) {
            // The message is loaded through ResManager so it can be localized, and the function
            // name fills %s.
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("%s函数至少需要1个参数", "AndFunction_1", "epm-epbs-business"), name));
        }
    }

    static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // The comparison is on the double value, so 0 and 0.0 are false and any nonzero value,
            // even 0.0001, is true.
            return ((Number) value).doubleValue() != 0;
        }
        // The text is trimmed first, so " TRUE " is true; any other text, such as "1" or "yes", is
        // false.
        return value != null && "true".equalsIgnoreCase(value.toString().trim());
    }
}
