/*
 * Converts between Date and text in the pattern year-month-day hour:minute:second through one
 * shared formatter, in the default time zone; null in gives null out both ways.
 */
package com.brilator.app.persistence.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    static DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static Date parseDate(String datetime) {
        Date result = null;
        if (datetime != null) {
            try {
                result = formatter.parse(datetime);
            } catch (ParseException e) {
                // A parse error is only printed, and the method returns null, the same as for null
                // input.
                e.printStackTrace();
            }
        }
        return result;
    }

    public static String formatDate(Date date) {
        String result = null;
        if (date != null)
            result = formatter.format(date);
        return result;
    }
}
