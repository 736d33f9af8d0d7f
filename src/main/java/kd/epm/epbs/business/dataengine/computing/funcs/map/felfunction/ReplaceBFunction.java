/*
 * Implements REPLACEB: replaces text by byte positions in the platform default charset instead of
 * by character positions. getCharIndexFromBytes maps the byte offsets back to character offsets,
 * so multibyte characters are never split.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.computing.fel.function.CommonFunction;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * REPLACEB函数实现
 * 根据指定的字节数替换文本字符串中部分文本
 * 
 * REPLACEB(old_text, start_num, num_bytes, new_text)
 * - old_text：包含要替换的字符的文本字符串
 * - start_num：数字，指定要替换字符的起始位置
 * - num_bytes：数字，指定要替换的字节数
 * - new_text：用于替换的文本字符串
 * 
 * 示例：
 * =REPLACEB("abcdefghijklm",4,5,"*") 返回 "abc*ijklm"
 * 
 * 注意：此函数与REPLACE函数的主要区别是基于字节而非字符计算
 */
public class ReplaceBFunction extends CommonFunction {

    @Override
    public String getName() {
        return "REPLACEB";
    }

    /**
     * getBytes() uses the default charset, so byte counts depend on the platform; under UTF-8 a
     * Chinese character is 3 bytes. Trace of REPLACEB("abcdefghijklm",4,5,"*"): startIndex is 3,
     * endByte is 8, and these map to character indices 3 and 8, giving "abc" + "*" + "ijklm".
     */
    @Override
    public Object call(Object[] arguments) {
        if (arguments == null || arguments.length != 4) {
            throw new IllegalArgumentException(ResManager.loadKDString("REPLACEB函数需要4个参数: REPLACEB(文本, 开始位置, 字节数, 新文本)", "ReplaceBFunction_1", "epm-epbs-business"));
        }

        // 获取原始文本
        String originalText = arguments[0] == null ? "" : arguments[0].toString();
        
        // 获取起始位置
        int startByte = NumberUtils.toInt(arguments[1] == null ? "1" : arguments[1].toString(), 1);
        
        // 获取要替换的字节数
        int numBytes = NumberUtils.toInt(arguments[2] == null ? "0" : arguments[2].toString(), 0);
        
        // 获取新文本
        String newText = arguments[3] == null ? "" : arguments[3].toString();
        
        // 将文本转换为字节数组
        byte[] bytes = originalText.getBytes();
        
        // 调整起始位置（1-based to 0-based）
        int startIndex = startByte - 1;
        
        // 确保起始索引在有效范围内
        if (startIndex < 0) {
            startIndex = 0;
        }
        
        // 如果起始位置超出了文本长度，返回原始文本加上新文本
        if (startIndex >= bytes.length) {
            // A start past the last byte appends newText, whatever numBytes is.
            return originalText + newText;
        }
        
        // 计算实际要替换的字节数
        if (numBytes <= 0) {
            // 如果要替换的字节数为0或负数，则在指定位置插入新文本而不删除任何字符
            int charIndex = getCharIndexFromBytes(originalText, startIndex);
            // A count of zero or less inserts at the mapped position and removes nothing.
            return originalText.substring(0, charIndex) + newText + originalText.substring(charIndex);
        }
        
        // 确保在有效的字节范围内
        int endByte = Math.min(startIndex + numBytes, bytes.length);
        
        // 从字节位置计算字符位置
        int startCharIndex = getCharIndexFromBytes(originalText, startIndex);
        // A byte offset inside a multibyte character maps to the end of that character. Under
        // UTF-8, REPLACEB("中a",2,1,"X") maps both byte 1 and byte 2 to character 1, so nothing is
        // removed and the result is "中Xa".
        int endCharIndex = getCharIndexFromBytes(originalText, endByte);
        
        // 进行替换并返回结果
        return originalText.substring(0, startCharIndex) + newText + originalText.substring(endCharIndex);
    }
    
    /**
     * 根据字节数获取覆盖这些字节所需的字符数
     * 
     * @param text 字符串
     * @param byteIndex 字节数
     * @return 对应的字符位置（0-based）
     */
    private int getCharIndexFromBytes(String text, int byteIndex) {
        // 处理边界情况
        if (byteIndex <= 0) {
            return 0;
        }
        
        byte[] bytes = text.getBytes();
        if (byteIndex > bytes.length) {
            return text.length();
        }
        
        // 计算字符位置
        int byteCount = 0;
        // Adds up the encoded size of each character until the total reaches byteIndex, then
        // returns the count of characters consumed. For "中a" under UTF-8 and byteIndex 1, the
        // first character already brings the total to 3, so the result is 1.
        for (int i = 0; i < text.length(); i++) {
            byteCount += String.valueOf(text.charAt(i)).getBytes().length;
            if (byteCount >= byteIndex) {
                return i + 1;
            }
        }
        
        return text.length();
    }
}
