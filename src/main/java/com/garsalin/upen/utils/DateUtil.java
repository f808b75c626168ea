package com.garsalin.upen.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    public static Date getCurrentDate() {
        return new Date();
    }

    /**
     * Reads the time texts of the old database, "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"; null when
     * the text is neither.
     */
    public static Date getDateByStr(String text) {
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                return new SimpleDateFormat(pattern).parse(text);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    /** The day of the date, e.g. "2017-05-01". */
    public static String getDayByDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /** The date as the notebook header shows it, e.g. "2017年05月01日". */
    public static String getContentByDate(Date date) {
        return new SimpleDateFormat("yyyy年MM月dd日").format(date);
    }
}
