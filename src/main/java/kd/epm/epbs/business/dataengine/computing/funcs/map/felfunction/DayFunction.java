/*
 * Returns the day of month from one date argument: the text is parsed with a date-time pattern
 * when it contains a colon, otherwise with a date-only pattern, and the day is read from a
 * Calendar.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.computing.fel.function.CommonFunction;

/**
 * DAY函数 - 从日期中提取日
 * 
 * [案例1] 提取日
 * - 描述: 从日期中提取日
 * - 输入: = DAY("2024-01-15")
 * - 输出: 15
 * 
 * [案例2] 提取时间中的日
 * - 描述: 从日期时间中提取日
 * - 输入: = DAY("2024-01-15 10:30:00")
 * - 输出: 15
 */
public class DayFunction extends CommonFunction{

	@Override
	public String getName() {
		return "DAY";
	}

	@Override
	public Object call(Object[] arguments) {
		// Exactly one argument is accepted; none or two or more throw before any parsing.
		if(arguments == null || arguments.length != 1) {
		      throw new IllegalArgumentException(ResManager.loadKDString("DAY函数需要一个日期参数", "DayFunction_1", "epm-epbs-business"));
		}
		if(arguments[0] == null) {
			// A null date gives the integer 0 instead of an error.
			return 0;
		}
		try {
            String dateStr = arguments[0].toString();
            java.text.SimpleDateFormat sdf;
            
            // The colon picks the pattern: "2024-01-15 10:30:00" uses the date-time pattern and
            // "2024-01-15" uses the date-only pattern; both give 15.
            if (dateStr.contains(":")) {
                sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            } else {
                sdf = new java.text.SimpleDateFormat("yyyy-MM-dd");
            }
            
            java.util.Date date = sdf.parse(dateStr);
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.setTime(date);
            
            return cal.get(java.util.Calendar.DAY_OF_MONTH);
        } catch (Exception e) {
            // Any text neither pattern can parse ends here, and the message includes the original
            // argument.
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("DAY函数无法从参数中提取日: %s", "DayFunction_2", "epm-epbs-business"),arguments[0]));
        }
    }
}
