/*
 * Implements LEFT: returns the first n characters of the text form of the first argument. n comes
 * from an optional second argument, defaults to 1 and is clamped between 0 and the text length.
 * Any arguments after the second are ignored.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.epm.epbs.business.computing.fel.function.CommonFunction;
import kd.epm.epbs.common.util.NumberUtil;

/**
 * LEFT 函数实现
 * 从文本左侧提取指定数量的字符
 * 
 * LEFT(文本, [字符数])
 * - 文本：要提取字符的文本
 * - 字符数：要提取的字符数（默认为1）
 * 
 * 示例：
 * =LEFT("abcd") 返回 "a"
 * =LEFT("abcd",3) 返回 "abc"
 * =LEFT("abcd",5) 返回 "abcd"（字符数超过文本长度，返回整个文本）
 */
public class LeftFunction extends CommonFunction {

    @Override
    public String getName() {
        return "LEFT";
    }

    /**
     * A Double or Float count is truncated toward zero, so LEFT("abcd", 2.7) uses 2 and returns
     * "ab". Other types go through NumberUtil.toInt on their string form. If the conversion
     * throws, the default of 1 is used. A negative count becomes 0, which returns "".
     */
    @Override
    public Object call(Object[] arguments) {
        if (arguments == null || arguments.length < 1) {
            throw new IllegalArgumentException(ResManager.loadKDString("LEFT函数需要1-2个参数: LEFT(文本, [字符数])", "LeftFunction_1", "epm-epbs-business"));
        }
        
        // 如果文本为空，直接返回空字符串
        if (ObjectUtils.isEmpty(arguments[0])) {
            return "";
        }
        
        String text = arguments[0].toString();
        
        // 默认提取1个字符
        int length = 1;
        
        // 如果提供了第二个参数，使用它作为字符数
        if (arguments.length > 1 && arguments[1] != null) {
            try {
                if (arguments[1] instanceof Double) {
                    length = ((Double) arguments[1]).intValue();
                } else if (arguments[1] instanceof Float) {
                    length = ((Float) arguments[1]).intValue();
                } else {
                    length = NumberUtil.toInt(arguments[1].toString());
                }
                
                // 确保长度不为负数
                if (length < 0) {
                    length = 0;
                }
            } catch (Exception e) {
                // 如果解析失败，使用默认值1
                length = 1;
            }
        }
        
        // 如果字符数为0，返回空字符串
        if (length == 0) {
            return "";
        }
        
        // 确保不超过文本长度
        length = Math.min(length, text.length());
        
        // 提取左侧指定数量的字符
        return text.substring(0, length);
    }
}
