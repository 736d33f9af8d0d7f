/*
 * Implements the SUBSTITUTE formula function, with null arguments turned into empty strings. It
 * replaces every occurrence of the old text, or, when a fourth argument is given, only the
 * occurrence at that 1-based position.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.computing.fel.function.CommonFunction;

import org.apache.commons.lang3.math.NumberUtils;

public class SubstituteFunction extends CommonFunction {

    @Override
    public String getName() {
        return "SUBSTITUTE";
    }

    @Override
    public Object call(Object[] arguments) {
        if (arguments == null || arguments.length < 3 || arguments.length > 4) {
            throw new IllegalArgumentException(ResManager.loadKDString("SUBSTITUTE函数需要3-4个参数", "SubstituteFunction_1", "epm-epbs-business"));
        }

        String text = arguments[0] == null ? "" : arguments[0].toString();
        String oldText = arguments[1] == null ? "" : arguments[1].toString();
        String newText = arguments[2] == null ? "" : arguments[2].toString();
        
        // 如果原文本或旧文本为空，返回原文本
        if (oldText.isEmpty() || text.isEmpty()) {
            return text;
        }

        // A null fourth argument takes the replace-all branch, the same as giving only three
        // arguments.
        if (arguments.length == 4 && arguments[3] != null) {
            // 如果指定了被替换文本的序号
            int instanceNum = NumberUtils.toInt(arguments[3].toString(), 1);
            if (instanceNum <= 0) {
                throw new IllegalArgumentException(ResManager.loadKDString("被替换文本序号必须大于0", "SubstituteFunction_2", "epm-epbs-business"));
            }

            // 使用索引查找第instanceNum次出现的位置
            int index = -1;
            int fromIndex = 0;
            
            for (int i = 0; i < instanceNum; i++) {
                index = text.indexOf(oldText, fromIndex);
                if (index == -1) {
                    // 如果找不到足够的出现次数，返回原文本
                    return text;
                }
                // Advancing by one rather than by the match length lets occurrences overlap:
                // SUBSTITUTE("aaa", "aa", "b", 2) finds matches at 0 and 1 and returns "ab".
                fromIndex = index + 1;
            }
            
            // 替换第instanceNum次出现
            return text.substring(0, index) + newText + 
                   text.substring(index + oldText.length());
        } else {
            // 替换所有出现
            return text.replace(oldText, newText);
        }
    }
}
