/*
 * Formula function YEAR, which parses a date text and returns its year as an int.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.computing.fel.function.CommonFunction;

/**
 * YEAR(date) - 返回日期文本（yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss）的年份；null 返回 0
 * 示例: YEAR("2024-01-15") 返回 2024
 */
public class YearFunction extends CommonFunction {

    @Override
    public String getName() {
        return "YEAR";
    }

    @Override
    public Object call(Object[] arguments) {
        if (arguments == null || arguments.length != 1) {
            throw new IllegalArgumentException(ResManager.loadKDString("YEAR函数需要一个日期参数", "YearFunction_1", "epm-epbs-business"));
        }
        if (arguments[0] == null) {
            return 0;
        }
        try {
            String dateStr = arguments[0].toString();
            // The pattern is chosen by whether the text contains a colon. A new SimpleDateFormat
            // for each call means no formatter instance is shared between threads.
            SimpleDateFormat sdf = new SimpleDateFormat(dateStr.contains(":") ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
            Calendar cal = Calendar.getInstance();
            // parse reads from the start of the text and may stop before its end, so text after
            // the date does not by itself cause a failure.
            cal.setTime(sdf.parse(dateStr));
            return cal.get(Calendar.YEAR);
        } catch (Exception e) {
            // Any parse or other failure becomes an IllegalArgumentException that names the
            // argument; the cause is not kept.
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("YEAR函数无法从参数中提取年份: %s", "YearFunction_2", "epm-epbs-business"), arguments[0]));
        }
    }
}
