/*
 * Implements LOWER: lower-cases the string form of its single argument, returning "" for null
 * instead of "null".
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.computing.fel.function.CommonFunction;

/**
 * LOWER函数实现，用于将文本中的所有大写字母转换为小写字母
 * 
 * LOWER(text)
 * - text：要转换成小写字母的文本，可以是引用或文本字符串
 * 
 * 示例：
 * =LOWER("PROPER") 返回 "proper"
 * =LOWER("Word") 返回 "word"
 * =LOWER("工作表") 返回 "工作表"（非字母字符保持不变）
 * =LOWER("123ABC") 返回 "123abc"（只转换字母）
 */
public class LowerFunction extends CommonFunction {

    @Override
    public String getName() {
        return "LOWER";
    }

    /**
     * The conversion uses the JVM default locale, so the result can depend on where the code runs.
     * For example, under a Turkish locale "I" becomes a dotless i.
     */
    @Override
    public Object call(Object[] arguments) {
        if (arguments == null || arguments.length != 1) {
            throw new IllegalArgumentException(ResManager.loadKDString("LOWER函数需要一个参数", "LowerFunction_1", "epm-epbs-business"));
        }
        
        // 如果参数为null，返回空字符串
        if (arguments[0] == null) {
            return "";
        }
        
        // 获取文本并转换为小写
        return arguments[0].toString().toLowerCase(Locale.getDefault());
    }
}
