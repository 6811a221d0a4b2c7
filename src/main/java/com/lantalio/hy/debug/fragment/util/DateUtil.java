/*
 * Formats time stamps for the debug entries.
 */
package com.lantalio.hy.debug.fragment.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Time stamps for the debug entries.
 */
public class DateUtil {

    /**
     * The time of day of the given milliseconds as "HH:mm:ss.SSS".
     */
    public static String HHmmssSSS(long time) {
        // Uses the default time zone and drops the date. For example, 3723004 ms read in UTC gives
        // "01:02:03.004". A new formatter is made on every call.
        return new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(time));
    }
}
