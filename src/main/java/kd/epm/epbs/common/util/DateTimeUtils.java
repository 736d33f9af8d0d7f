package kd.epm.epbs.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeUtils {

    /** Day 0 of the OLE automation date serials: 1899-12-30 00:00 UTC. */
    private static final long OA_EPOCH_MILLIS = -2209161600000L;
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private DateTimeUtils() {
    }

    public static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    public static int getYear(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR);
    }

    /**
     * A cube date value "/OADate(n)/" (n = days since 1899-12-30, fraction = time of day) as UTC
     * text "yyyy-MM-dd'T'HH:mm:ss".
     */
    public static String formatDateToUTC(String oaDate) {
        String serial = oaDate.substring("/OADate".length()).replaceAll("[()/\\s]", "");
        long millis = OA_EPOCH_MILLIS + Math.round(Double.parseDouble(serial) * DAY_MILLIS);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utc.format(new Date(millis));
    }
}
