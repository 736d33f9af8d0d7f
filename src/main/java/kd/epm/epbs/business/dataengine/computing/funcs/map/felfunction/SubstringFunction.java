/*
 * Implements the SUBSTRING formula function, taking characters from a 1-based start position
 * either to the end of the text or for a given count. Out-of-range positions and counts yield an
 * empty or shortened string rather than an exception.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.computing.fel.function.CommonFunction;

import org.apache.commons.lang3.math.NumberUtils;

public class SubstringFunction extends CommonFunction {

    @Override
    public String getName() {
        return "SUBSTRING";
    }

    @Override
    public Object call(Object[] arguments) {
        if (arguments == null || arguments.length < 2 || arguments.length > 3) {
            throw new IllegalArgumentException(ResManager.loadKDString("SUBSTRING函数需要2-3个参数: SUBSTRING(text, start_num, [num_chars])", "SubstringFunction_1", "epm-epbs-business"));
        }

        String text = arguments[0] == null ? "" : arguments[0].toString();
        // A null or non-numeric start counts as 1.
        int startNum = NumberUtils.toInt(arguments[1] == null ? null : arguments[1].toString(), 1);
        
        // 起始位置从1开始，转换为索引（从0开始）
        // 如果起始位置小于1，按1处理
        if (startNum < 1) {
            startNum = 1;
        }
        int startIndex = startNum - 1;

        if (arguments.length == 2) {
            // 没有指定长度，返回从起始位置到字符串末尾的所有字符
            if (startIndex >= text.length()) {
                return "";
            }
            return text.substring(startIndex);
        } else {
            // 指定了长度
            int numChars = NumberUtils.toInt(arguments[2] == null ? null : arguments[2].toString(), 0);
            if (numChars <= 0) {
                return "";
            }
            
            if (startIndex >= text.length()) {
                return "";
            }
            
            // The end is clamped to the text length, so SUBSTRING("abcdef", 3, 10) takes indexes 2
            // to 6 and returns "cdef".
            int endIndex = Math.min(startIndex + numChars, text.length());
            return text.substring(startIndex, endIndex);
        }
    }
}
