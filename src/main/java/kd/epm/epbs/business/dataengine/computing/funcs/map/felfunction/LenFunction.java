/*
 * Implements LEN: returns the character count of the string form of its single argument, with null
 * counting as 0.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.computing.fel.function.CommonFunction;

/**
 * LEN函数实现，用于返回文本字符串中的字符数
 * 
 * LEN(n)
 * - n：表示需要计算其长度的文本（可以是字符串常量、单元格引用或其它计算）
 * 
 * 示例：
 * =LEN("测试") 返回 2
 * =LEN("ABC123") 返回 6
 * =LEN(" ") 返回 1（空格也算一个字符）
 * =LEN("") 返回 0
 */
public class LenFunction extends CommonFunction {

    @Override
    public String getName() {
        return "LEN";
    }

    /**
     * The count is String.length(), which counts UTF-16 units, so a character outside the Basic
     * Multilingual Plane counts as 2. Non-string values are measured through toString: a Double
     * 1.0 becomes "1.0" and gives 3.
     */
    @Override
    public Object call(Object[] arguments) {
        if (arguments == null || arguments.length != 1) {
            throw new IllegalArgumentException(ResManager.loadKDString("LEN函数需要一个参数", "LenFunction_1", "epm-epbs-business"));
        }
        
        // 如果参数为null，返回0
        if (arguments[0] == null) {
            return 0;
        }
        
        // 获取文本并计算长度
        return arguments[0].toString().length();
    }
}
