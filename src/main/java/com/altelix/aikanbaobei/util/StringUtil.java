/*
 * Static helpers that turn dates into display strings and back, plus small string, duration and
 * package-info utilities. Most date methods build a fresh SimpleDateFormat on each call. The
 * yyyy-MM-dd parser and the same-day check share dateFormater2, which gives each thread its own
 * formatter. friendlyTime is the central routine: its String overloads parse first, fall back to
 * "Unknown" on failure, then delegate to the Date version.
 */
package com.altelix.aikanbaobei.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class StringUtil {

    public static void main(String[] args) {
        // A manual check that prints friendlyTime for a fixed instant.
        System.out.println(StringUtil.friendlyTime(new Date(14004470989977l)));
    }

    public static boolean isBlank(String str) {
        // Blank means null, empty, or the text "null" in any letter case; a whitespace-only string
        // is not blank.
        return str == null || str.length() == 0 || str.toLowerCase().equals("null");
    }

    public static String friendlyTime(String sdate) {
        // The input must be yyyy-MM-dd. An unparseable value makes toDate return null, which
        // friendlyTime turns into "Unknown".
        return friendlyTime(toDate(sdate));
    }

    // 日期转换
    public static String ParseDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date);

    }

    /**
     * 按指定格式解析字符串并转换为友好时间
     **/
    public static String friendlyTime(String sdate, final SimpleDateFormat format) {
        // A new ThreadLocal is made on each call, and its initial value is the caller's own format
        // object, so parsing uses the very instance the caller passed.
        ThreadLocal<SimpleDateFormat> dateFormater = new ThreadLocal<SimpleDateFormat>() {
            @Override
            protected SimpleDateFormat initialValue() {
                return format;
            }
        };
        String s = "Unknown";
        Date date = null;
        try {
            date = dateFormater.get().parse(sdate);
        } catch (ParseException e) {
            return s;
        }
        s = friendlyTime(date);
        return s;
    }

    /**
     * 将日期转换为友好时间
     **/
    public static String friendlyTime(Date time) {
        String s = "Unknown";
        if (time == null) {
            return s;
        }
        Calendar cal = Calendar.getInstance();

        // 判断是否是同一天
        String curDate = dateFormater2.get().format(cal.getTime());
        String paramDate = dateFormater2.get().format(time);
        // 按本地时区的日期计算相差天数
        long lt = (time.getTime() + TimeZone.getDefault().getOffset(time.getTime())) / 86400000;
        long ct = (cal.getTimeInMillis() + TimeZone.getDefault().getOffset(cal.getTimeInMillis())) / 86400000;
        // Future instants give a negative count and fall into the weekday branch below.
        int days = (int) (ct - lt);

        // The same date prints a 12-hour time with the AM/PM marker replaced. One day back prints
        // a fixed prefix and a 24-hour time. Under a week prints the weekday name with its short
        // prefix swapped. Anything older prints month and day.
        if (curDate.equals(paramDate)) {
            SimpleDateFormat sdf = new SimpleDateFormat("a hh:mm");
            s = sdf.format(time).replace("AM", "上午").replace("PM", "下午");
        } else if (days == 1) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            s = "昨天 " + sdf.format(time);
        } else if (days < 7) {
            SimpleDateFormat sdf = new SimpleDateFormat("E");
            s = sdf.format(time).replace("周", "星期");
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日");
            s = sdf.format(time);
        }
        return s;
    }

    /**
     * SimpleDateFormat keeps mutable state, so each thread gets its own yyyy-MM-dd instance
     * instead of sharing one.
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormater2 = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd");
        }
    };

    public static Date toDate(String sdate) {
        Date date = null;
        try {
            // A ParseException is swallowed and null is returned.
            date = dateFormater2.get().parse(sdate);
        } catch (ParseException e) {
        }
        return date;
    }

    /**
     * 当前时间返回标准日期
     *
     * @param date
     * @return
     */
    public static String toNormalStringTime(Date date) {
        String s = "";
        if (date == null) {
            // Unlike the sibling formatters, a null date here yields a fixed placeholder timestamp
            // rather than an empty string.
            s = "1900-01-01 00:00:00.000";
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            s = sdf.format(date);
        }
        return s;
    }

    public static String toActiveTime(Date date) {
        String s = "";
        if (date == null) {
            s = "";
        } else {
            // This uses the same pattern as GsonUtil.getDateFormat, so the string parses back with
            // that Gson.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            s = sdf.format(date);
        }
        return s;
    }

    public static String toActiveTime4yMd(Date date) {
        String s = "";
        if (date == null) {
            s = "";
        } else {
            // This matches GsonUtil.getDateFormat4yMd.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
            s = sdf.format(date);
        }
        return s;
    }

    /**
     * 当前时间返回标准日期
     *
     * @param date
     * @return
     */
    public static String toNormalStringDate(Date date) {
        String s = "";
        if (date == null) {
            s = "";
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            s = sdf.format(date);
        }
        return s;
    }

    /**
     * 当前时间返回简单时间
     *
     * @param date
     * @return
     */
    public static String toSimpleStringDate(Date date) {
        String s = "";
        if (date == null) {
            s = "";
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            s = sdf.format(date);
        }
        return s;
    }

    /**
     * 当前时间返回自定义时间
     *
     * @param date
     * @return
     */
    public static String toCustomStringDate(Date date) {
        String s = "";
        if (date == null) {
            s = "";
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
            s = sdf.format(date);
        }
        return s;
    }

    /**
     * 当前时间返回当前月的天
     *
     * @param date
     * @return
     */
    public static String toDayOfManth(Date date) {
        String s = "";
        if (date == null) {
            s = "";
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("dd");
            s = sdf.format(date);
        }

        return s;
    }

    /**
     * 当前时间返回当前月
     *
     * @param date
     * @return
     */
    public static String toMonthOfYear(Date date) {
        String s = "";
        if (date == null) {
            s = "";
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("MM");
            s = sdf.format(date);
        }

        return s;
    }


    /**
     * 当前时间返回当前年月
     *
     * @param date
     * @return
     */
    public static String toYearMonthOfDate(Date date) {
        String s = "";
        if (date == null) {
            s = "";
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
            s = sdf.format(date);
        }

        return s;
    }

    /**
     * 将List中所有值已逗号为分隔符输出String, 比如List中数据为8, 24, 65, 33则输出"8,24,65,33"
     *
     * @param l
     * @return
     */
    public static String listToCommmaString(List l) {
        // Each element is followed by a comma, and the last comma is cut off; an empty list
        // returns an empty string.
        String rtn = "";
        for (Object o : l) {
            rtn += o.toString() + ",";
        }
        if (rtn.length() > 0) {
            rtn = rtn.substring(0, rtn.length() - 1);
        }
        return rtn;
    }

    /**
     * 把毫秒转时分秒
     * @param l
     */
    public static String formatLongToTimeStr(Long l) {
        int hour = 0;
        int minute = 0;
        // Milliseconds are cut to whole seconds, then carried into minutes and hours. For example,
        // 3725000 ms gives 3725 s, then 62 min 5 s, then 1 h 2 min 5 s.
        int second = l.intValue()/1000;
        if (second >= 60) {
            minute = second / 60;
            second = second % 60;
        }
        if(minute >= 60){
            hour = minute /60;
            minute = minute % 60;
        }
        return hour + "小时" + minute + "分钟" + second + "秒";
    }

    public static List<Integer> findAll(String str, String find, int startPos) {
        List<Integer> rtn = new ArrayList<Integer>();
        for (int i = startPos; i < str.length(); i++) {
            // Every position from startPos is tested, so overlapping matches count: findAll("aaa",
            // "aa", 0) returns [0, 1].
            if (str.substring(i).startsWith(find)) {
                rtn.add(i);
            }
        }
        return rtn;
    }

    public static String replaceFirstAtTo(String content, String atWho) {
        String rtn = content;
        int start = content.indexOf("@");
        if (start >= 0) {
            // The name runs from the first "@" to the next space, or to the end if there is none;
            // text before the "@" is kept. For example, "@bob hi" with atWho "amy" gives "@amy
            // hi", and "@bob" gives "@amy " with a trailing space.
            int end = content.indexOf(" ", start);
            if (end <= start) {
                end = content.length();
            }
            // 只替换第一个 @ 后的名字（到其后的空格为止）
            rtn = content.substring(0, start + 1) + atWho + " " + content.substring(Math.min(end + 1, content.length()));
        } else {
            // Without any "@", the mention is put in front, so "hi" becomes "@amy hi".
            rtn = "@" + atWho + " " + content;
        }

        return rtn;
    }

    public static String getVersionName(Context c) {
        PackageManager packageManager = c.getPackageManager();
        String s = "";
        try {
            // This looks up the app's own package; if the lookup fails, the method returns the
            // empty default.
            PackageInfo packInfo = packageManager.getPackageInfo(c.getPackageName(), 0);
            s = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return s;
        }
        return s;
    }

    public static int getVersionCode(Context c) {
        // Falls back to 0 when the package lookup fails.
        int i = 0;
        PackageManager packageManager = c.getPackageManager();
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(c.getPackageName(), 0);
            i = packInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return i;
        }
        return i;
    }

    public static String getPackageName(Context c) {
        PackageManager packageManager = c.getPackageManager();
        String s = "";
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(c.getPackageName(), 0);
            s = packInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            return s;
        }
        return s;
    }

    /**
     * 通过扩展名判断该文件是否为图片类型
     * @return
     */
    public static boolean isImage(String kzm){
        // Expects a bare extension without the dot, compared case-insensitively: "JPG" counts as
        // an image, ".jpg" does not.
        if(kzm==null||"".equals(kzm)){
            return false;
        }else if("jpg".equalsIgnoreCase(kzm)||"png".equalsIgnoreCase(kzm)||"gif".equalsIgnoreCase(kzm)||"jpeg".equalsIgnoreCase(kzm)){
            return true;
        }else {
            return false;
        }
    }


    /**
     * 毫秒值转分秒
     * @param time
     * @return
     */
    public static String getTimeFromInt(int time){
        String s ="";
        // Zero or negative input returns a zero minutes-and-seconds string.
        if (time <= 0) {
        return "0′0″";
        }
        // For example, 5000 ms gives seconds only, 60000 ms gives minutes only, and 65000 ms gives
        // 1 minute 5 seconds. Leftover milliseconds are dropped.
        int minutes = time/1000/60;
        String f = String.valueOf(minutes);
        if (minutes < 1) {
            int seconds = time / 1000 % 60;
            String m = String.valueOf(seconds);
            s = m + "″";
        } else {
           int seconds = time / 1000 % 60;
           String m = String.valueOf(seconds);
           if(seconds==0){
               s = f + "′";
           }else{
               s = f + "′" + m + "″";
           }
        }
        return s;
    }

    /**
     * 获取指定日期的前一天
     *
     * @param specifiedDay
     * @return
     */
    public static String getSpecifiedDayBefore(String specifiedDay) {
        Calendar c = Calendar.getInstance();
        Date date = null;
        try {
            date = new SimpleDateFormat("yyyy年MM月dd日").parse(specifiedDay);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        c.setTime(date);
        int day = c.get(Calendar.DATE);
        // This relies on Calendar's lenient mode to roll over month and year ends, so the 1st of a
        // month steps back to the last day of the previous month.
        c.set(Calendar.DATE, day - 1);

        return new SimpleDateFormat("yyyy年MM月dd日").format(c.getTime());
    }

    /**
     * 获取指定日期的后一天
     *
     * @param specifiedDay
     * @return
     */
    public static String getSpecifiedDayAfter(String specifiedDay) {
        Calendar c = Calendar.getInstance();
        Date date = null;
        try {
            date = new SimpleDateFormat("yyyy年MM月dd日").parse(specifiedDay);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        c.setTime(date);
        int day = c.get(Calendar.DATE);
        // The lenient rollover also works forward, so the last day of a year steps to 1 January.
        c.set(Calendar.DATE, day + 1);

        return new SimpleDateFormat("yyyy年MM月dd日").format(c.getTime());

    }

    /**
     * 将字符串转换为指定类型的Date
     * @param formatStr
     * @return
     */
    public static Date formatDate(String formatStr){
        Date date;
        try{
            DateFormat formater = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            date = formater.parse(formatStr);
        }catch(Exception e){
            e.printStackTrace();
            // Any parse failure is printed and replaced by the current time, so callers cannot
            // tell bad input from the present moment.
            date = new Date();
        }
        return date;
    }

    /**
     * 将自定义字符串转换为指定类型的Date
     * @param formatStr
     * @return
     */
    public static Date formatCustomDate(String formatStr){
        Date date;
        try{
            DateFormat formater = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
            date = formater.parse(formatStr);
        }catch(Exception e){
            e.printStackTrace();
            // Same fallback to the current time on failure. The expected date part here is
            // colon-separated.
            date = new Date();
        }
        return date;
    }
}
