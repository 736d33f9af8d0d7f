package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.computing.fel.function.CommonFunction;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * FIND函数 - 查找字符串在另一个字符串中的位置
 * 
 * [案例1] 查找子字符串位置
 * - 描述: 在文本中查找指定子字符串的位置
 * - 输入: = FIND("日", "这是一段描述日期的文字")
 * - 输出: 7（"日"在第7个字符位置）
 * 
 * [案例2] 从指定位置开始查找
 * - 描述: 从第2个字符开始查找
 * - 输入: = FIND("日", "日期和日程", 2)
 * - 输出: 4
 * 
 * [案例3] 查找不存在的字符串
 * - 描述: 查找不存在的字符串返回-1
 * - 输入: = FIND("数",  "这是一段描述日期的文字")
 * - 输出: -1
 */
public class FindFunction extends CommonFunction {

	@Override
	public String getName() {
		return "FIND";
	}

	@Override
	public Object call(Object[] arguments) {
		if (arguments == null || arguments.length < 2 || arguments.length > 3) {
			throw new  IllegalArgumentException(ResManager.loadKDString("FIND函数需要2-3个参数", "FindFunction_1", "epm-epbs-business")) ;
		}
	
		String findText = arguments[0] == null ? "" : arguments[0].toString();
		String withinText =arguments[1] == null ? "" : arguments[1].toString();
		
		// An empty search text returns -1 instead of matching at the first position.
		if (findText.isEmpty()) {
			return -1;
		}
		
		int startIndex = 0;
		if (arguments.length == 3 && arguments[2] != null) {
			// The start is 1-based. Non-numeric text falls back to 1, and values below 1 are
			// clamped to the first character.
			startIndex = NumberUtils.toInt(arguments[2].toString(), 1) - 1;
			if (startIndex < 0) {
				startIndex = 0;
			}
		}
		
		// A start past the end returns -1. This is also what an empty text to search in gives.
		if (startIndex >= withinText.length()) {
			return -1;
		}
		int index = withinText.indexOf(findText, startIndex);
		// The index is converted from 0-based to 1-based: FIND("日", "日期和日程", 2) searches from
		// index 1, finds index 3 and returns 4.
		return index != -1 ? index + 1 : -1;
	}
}
