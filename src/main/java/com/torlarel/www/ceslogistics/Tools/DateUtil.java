package com.torlarel.www.ceslogistics.Tools;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
    /**
     * Formats a Unix time in seconds, given as a string, as "yyyy-MM-dd HH:mm:ss" in the device's
     * time zone.
     */
    public static String timet(String time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(new Date(Long.parseLong(time) * 1000L));
    }

    public static String getCurrentTime() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(new Date());
    }
}
