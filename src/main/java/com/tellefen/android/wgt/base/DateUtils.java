package com.tellefen.android.wgt.base;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期操作解析类
 *
 */
public class DateUtils {
    public DateUtils() {

    }

    /**
     * 将日期转化为指定格式的字符串
     *
     * @param date
     *            需要转化的日期
     * @param format
     *            指定的格式
     * @return 转化后的日期字符串
     */
    public static String getString(Date date, String format) {
        // A new SimpleDateFormat is made per call because instances are not thread-safe. The
        // default locale and time zone apply, and an invalid pattern throws
        // IllegalArgumentException.
        DateFormat df = new SimpleDateFormat(format);
        return df.format(date);
    }

    /**
     * 计算两个时间差，返回的是的秒级差
     *
     * @param date1
     *            需要比较的时间
     * @param date2
     *            比较的时间
     * @return 两个时间差，如果date1>date2,返回的是负数
     */
    public static int getTwoDateSecondCount(Date date1, Date date2) {
        long date1ms = date1.getTime();
        long date2ms = date2.getTime();
        // Integer division truncates toward zero: 1999 ms gives 1 and -1999 ms gives -1.
        // Differences over about 68 years do not fit in an int.
        return (int) ((date2ms - date1ms) / 1000);
    }

    /**
     * 计算两个时间差，返回的是的分钟级差
     *
     * @param date1
     *            需要比较的时间
     * @param date2
     *            比较的时间
     * @return 两个时间差，如果date1>date2,返回的是负数
     */
    public static int getTwoDateMinuteCount(Date date1, Date date2) {
        long date1ms = date1.getTime();
        long date2ms = date2.getTime();
        // There are 60000 ms per minute, so 119 s gives 1.
        return (int) ((date2ms - date1ms) / (1000 * 60));
    }

    /**
     * 计算两个时间差，返回的是的小时级差
     *
     * @param date1
     *            需要比较的时间
     * @param date2
     *            比较的时间
     * @return 两个时间差，如果date1>date2,返回的是负数
     */
    public static int getTwoDateHourCount(Date date1, Date date2) {
        long date1ms = date1.getTime();
        long date2ms = date2.getTime();
        // There are 3600000 ms per hour, so 7199 s gives 1.
        return (int) ((date2ms - date1ms) / (1000 * 60 * 60));
    }
}
