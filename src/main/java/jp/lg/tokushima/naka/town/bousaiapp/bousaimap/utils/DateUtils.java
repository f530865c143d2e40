/*
 * Converts between Date objects and timestamp strings. diff gives the milliseconds between two
 * dates, and format and parse use fixed patterns in the device locale. The formatSqliteDate
 * overloads read a timestamp by fixed character positions, fill a Calendar in a given zone and
 * format it again.
 */
package jp.lg.tokushima.naka.town.bousaiapp.bousaimap.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.ne.gallenor.lib.utils.LogUtils;

public final class DateUtils {
    public static long diff(Date from, Date to) {
        // Positive when to is later than from, negative when earlier.
        long diff = to.getTime() - from.getTime();
        return diff;
    }

    public static String format(Date sqlitedata) {
        String format = "yyyy/MM/dd HH:mm:ss";
        DateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        String date = sdf.format(sqlitedata);
        return date;
    }

    public static String formatSqliteDate(String sqlitedata) {
        String sqliteformat = "yyyy/MM/dd kk:mm:ss";
        return formatSqliteDate(sqlitedata, sqliteformat);
    }

    public static Date parse(String sqlitedata) {
        String format = "yyyy-MM-dd HH:mm:ss";
        DateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        Date d;
        try {
            // Expects a dash-separated date and 24-hour time. Text that does not parse logs the
            // error and returns null instead of throwing.
            d = sdf.parse(sqlitedata);
        } catch (ParseException e) {
            LogUtils.e(e.getMessage());
            return null;
        }
        return d;
    }

    public static String formatSqliteDate(String sqlitedata, String format) {
        // The two-argument form reads the timestamp as UTC.
        return formatSqliteDate(sqlitedata, format, "UTC");
    }

    public static String formatSqliteDate(String sqlitedata, String format, String tzId) {
        // Null or empty input returns an empty string before any parsing.
        if (sqlitedata == null || sqlitedata.equals("")) {
            return ("");
        }
        //String to Calendar
        int year = Integer.parseInt(sqlitedata.substring(0, 4));
        // With the year in characters 0-3, the fields come from positions 5-6, 8-9, 11-12, 14-15
        // and 17-18. The text therefore needs at least 19 characters, and a shorter or non-numeric
        // string throws; separators are not checked.
        int month = Integer.parseInt(sqlitedata.substring(5, 7));
        int day = Integer.parseInt(sqlitedata.substring(8, 10));
        int hour = Integer.parseInt(sqlitedata.substring(11, 13));
        int min = Integer.parseInt(sqlitedata.substring(14, 16));
        int sec = Integer.parseInt(sqlitedata.substring(17, 19));
        Calendar cal;
        // A null zone reads the fields in the device's default zone instead.
        if (tzId != null) {
            TimeZone tz = TimeZone.getTimeZone(tzId);
            cal = Calendar.getInstance(tz);
        } else {
            cal = Calendar.getInstance();
        }
        // Calendar months start at 0, so a month of 1 is set as 0.
        cal.set(year, month - 1, day, hour, min, sec);

        // The instant is formatted in the device's default zone, so a UTC timestamp comes out as
        // local time.
        CharSequence charsequences = android.text.format.DateFormat.format(format, cal.getTimeInMillis());
        return charsequences.toString();
    }
}
