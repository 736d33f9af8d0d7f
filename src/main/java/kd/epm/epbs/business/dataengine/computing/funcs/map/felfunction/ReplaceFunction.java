/*
 * Implements REPLACE: replaces numChars characters starting at a 1-based position with new text.
 * Positions before the start are clamped, and positions past the end append instead of failing.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.computing.fel.function.CommonFunction;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * REPLACE函数实现，用于根据开始位置和字符个数替换文本中的字符
 * 
 * REPLACE(要替换部分字符的文本, 开始位置, 字符个数, 新的文本)
 * - 要替换部分字符的文本：需要替换字符的文本
 * - 开始位置：指定要替换字符的起始位置
 * - 字符个数：指定要替换为新内容的字符个数
 * - 新的文本：用于替换原始文本字符的文本
 * 
 * 示例：
 * =REPLACE("1234567890",1,5,"*") 返回 "*67890"
 * =REPLACE("123456", 3, 2, "X") 返回 "12X56"
 * =REPLACE("123456", 0, 0, "X") 返回 "X123456"（在开头插入）
 * =REPLACE("123456", 7, 0, "X") 返回 "123456X"（在结尾插入）
 */
public class ReplaceFunction extends CommonFunction {

    @Override
    public String getName() {
        return "REPLACE";
    }

    /**
     * Numbers come from NumberUtils.toInt on their string form; unparseable values fall back to 1
     * for the start and 0 for the count. Trace of REPLACE("123456",3,2,"X"): startIndex is 2 and
     * endIndex is min(4,6)=4, giving "12" + "X" + "56". A count that reaches past the end is cut
     * to the text length.
     */
    @Override
    public Object call(Object[] arguments) {
        if (arguments == null || arguments.length != 4) {
            throw new IllegalArgumentException(ResManager.loadKDString("REPLACE函数需要4个参数: REPLACE(要替换部分字符的文本, 开始位置, 字符个数, 新的文本)", "ReplaceFunction_1", "epm-epbs-business"));
        }
        
        // 获取原始文本
        String originalText = arguments[0] == null ? "" : arguments[0].toString();
        
        // 获取开始位置
        int startPosition = NumberUtils.toInt(arguments[1] == null ? "1" : arguments[1].toString(), 1);
        
        // 获取要替换的字符数
        int numChars = NumberUtils.toInt(arguments[2] == null ? "0" : arguments[2].toString(), 0);
        
        // 获取新文本
        String newText = arguments[3] == null ? "" : arguments[3].toString();
        
        // 调整开始位置（1-based to 0-based）
        int startIndex = startPosition - 1;
        // A start of 0 or below is treated as position 1, so REPLACE("123456",0,0,"X") inserts at
        // the front.
        if (startIndex < 0) {
            startIndex = 0;
        }
        
        // 如果开始位置超出了文本长度，则返回原始文本加上新文本
        if (startIndex >= originalText.length()) {
            // A start past the end ignores the count and appends: for ("123456",7,0,"X"),
            // startIndex 6 >= 6, giving "123456X".
            return originalText + newText;
        }
        
        // 计算实际要替换的字符数
        if (numChars <= 0) {
            // 如果字符数为0，则在指定位置插入新文本
            return originalText.substring(0, startIndex) + newText + originalText.substring(startIndex);
        }
        
        // 计算结束位置
        int endIndex = Math.min(startIndex + numChars, originalText.length());
        
        // 进行替换并返回结果
        return originalText.substring(0, startIndex) + newText + originalText.substring(endIndex);
    }
}
