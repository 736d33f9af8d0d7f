/*
 * Formula function CONCAT, which joins the text of its arguments; ConcatenateFunction reuses it
 * under another name.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.computing.fel.function.CommonFunction;

/**
 * CONCAT(text1, [text2], ...) - 将多个文本连接为一个文本
 * 示例: CONCAT("A", 1, "B") 返回 "A1B"；null 参数按空文本处理
 */
public class ConcatFunction extends CommonFunction {

    @Override
    public String getName() {
        return "CONCAT";
    }

    @Override
    public Object call(Object[] arguments) {
        // Zero arguments raise an error here, unlike ConcatMapFunction, which returns an empty
        // text when there are no params.
        if (arguments == null || arguments.length == 0) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("%s函数至少需要1个参数", "ConcatFunction_1", "epm-epbs-business"), getName()));
        }
        StringBuilder sb = new StringBuilder();
        for (Object arg : arguments) {
            if (arg != null) {
                // Each argument is appended in its string form, so numbers keep their own
                // formatting; for example, a BigDecimal 1.50 appends "1.50".
                sb.append(arg);
            }
        }
        return sb.toString();
    }
}
