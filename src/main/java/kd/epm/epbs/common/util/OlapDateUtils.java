/*
 * Writes dates in the cube's member format, and reads dates back from cube members or other text.
 */
package kd.epm.epbs.common.util;

import java.text.ParseException;
import java.util.Date;

import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

/**
 * Dates as cube members: written as "yyyy-MM-dd'T'HH-mm-ss", the form the cube queries filter by.
 */
public final class OlapDateUtils {

    public static final String OLAP_DATE_FORMAT = "yyyy-MM-dd'T'HH-mm-ss";

    private OlapDateUtils() {
    }

    public static String parseOlapDate(Date date) {
        return D.format(date, OLAP_DATE_FORMAT);
    }

    /** A date, a cube date member or date text as a date; null stays null, other text fails. */
    public static Date getDate(Object value) throws ParseException {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        String s = value.toString();
        // The strict cube-member read is tried first, and D.toDate gets the text only when that
        // read yields nothing.
        Date d = DataSetRowUtil.toNormalDate(s);
        if (d == null) {
            d = D.toDate(s);
        }
        if (d == null) {
            // The error offset is 0 because the text as a whole could not be read.
            throw new ParseException(s, 0);
        }
        return d;
    }
}
