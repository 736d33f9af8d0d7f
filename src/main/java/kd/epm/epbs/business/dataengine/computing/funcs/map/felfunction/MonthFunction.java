/*
 * Implements MONTH: parses the string form of its single argument as a date and returns the month
 * number 1 to 12. The pattern depends on whether the text contains a colon. Null returns 0, and
 * unparseable input throws IllegalArgumentException.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.computing.fel.function.CommonFunction;

/**
 * MONTH函数实现，用于返回月份值
 * 
 * MONTH(日期)
 * - 日期：需要计算月份的日期，可以是文本形式的日期（yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss）或其它公式或函数等
 * 
 * 示例：
 * =MONTH(NOW()) 返回当前时间的月份
 * =MONTH("1997-07-05") 返回7
 */
public class MonthFunction extends CommonFunction {

    @Override
    public String getName() {
        return "MONTH";
    }

    @Override
    public Object call(Object[] arguments) {
        if (arguments == null || arguments.length != 1) {
            throw new IllegalArgumentException(ResManager.loadKDString("MONTH函数需要一个日期参数", "MonthFunction_1", "epm-epbs-business"));
        }
        
        // 如果参数为null，返回0
        if (arguments[0] == null) {
            // Null is treated as "no date" and returns 0 rather than failing.
            return 0;
        }
        
        // A java.util.Date argument does not match either pattern through toString and ends in the
        // exception below. SimpleDateFormat is lenient by default, so "1997-13-05" rolls over to
        // January 1998 and returns 1. Parsing also stops after the pattern, so trailing text is
        // ignored.
        try {
            // 尝试将参数转换为日期
            String dateStr = arguments[0].toString();
            SimpleDateFormat sdf;
            
            // 检查是否包含时间部分
            if (dateStr.contains(":")) {
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            } else {
                sdf = new SimpleDateFormat("yyyy-MM-dd");
            }
            
            Date date = sdf.parse(dateStr);
            // Calendar and SimpleDateFormat both use the default time zone, so the month read back
            // matches the text that was parsed.
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            
            // 返回月份（Calendar.MONTH是从0开始的，所以需要加1）
            return cal.get(Calendar.MONTH) + 1;
        } catch (Exception e) {
            // Any parse failure is reported with the original argument.
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("MONTH函数无法从参数中提取月份: %s", "MonthFunction_2", "epm-epbs-business"), arguments[0]));
        }
    }
}
