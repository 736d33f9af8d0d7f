/*
 * Implements MID: returns up to num_chars characters starting at the 1-based position start_num.
 * Out-of-range or non-positive input returns "" rather than throwing.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.computing.fel.function.CommonFunction;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * MID函数实现
 * 从文本字符串中的指定位置开始返回特定数目的字符
 * 
 * MID(text, start_num, num_chars)
 * - text：包含要提取字符的文本字符串
 * - start_num：要提取的第一个字符的位置，文本中的第一个字符的 start_num 为 1，以此类推
 * - num_chars：指定希望 MID 从文本中返回字符的个数
 * 
 * 示例：
 * =MID("公式计算",3,4) 返回 "计算"
 * =MID("ABC123",2,3) 返回 "BC1"
 */
public class MidFunction extends CommonFunction {

    @Override
    public String getName() {
        return "MID";
    }

    /**
     * Numbers are parsed from their string form with NumberUtils.toInt, so "2.0" (the form a
     * Double 2 takes) fails to parse and falls back to the default: 1 for the start, 0 for the
     * count. Trace of MID("ABC123",2,3): startNum is 1, numChars is 3, endPos is min(4,6)=4, so
     * the result is "BC1". A start of 0 becomes -1 and returns "".
     */
    @Override
    public Object call(Object[] arguments) {
        if (arguments == null || arguments.length != 3) {
            throw new IllegalArgumentException(ResManager.loadKDString("MID函数需要3个参数", "MidFunction_1", "epm-epbs-business"));
        }

        // 获取文本字符串
        String text = arguments[0] == null ? "" : arguments[0].toString();
        
        // 获取开始位置（转换为0-based索引）
        // 如果参数不能转换为整数，默认使用1
        int startNum = NumberUtils.toInt(arguments[1] == null ? null : arguments[1].toString(), 1) - 1;
        
        // 获取要提取的字符数
        int numChars = NumberUtils.toInt(arguments[2] == null ? null : arguments[2].toString(), 0);

        // 如果开始位置小于0或大于文本长度，返回空字符串
        if (startNum < 0 || startNum >= text.length() || numChars <= 0) {
            return "";
        }

        // 计算结束位置
        int endPos = Math.min(startNum + numChars, text.length());

        // 使用内置方法截取子字符串
        return text.substring(startNum, endPos);
    }
}
