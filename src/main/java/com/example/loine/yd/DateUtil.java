/*
 * Formats a Date as year-month-day and 24-hour time in the default time zone.
 */
package com.example.loine.yd;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
    /**
     * 格式化时间，如 2026-12-17 08:30:00
     */
    public static String format(Date date){
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
