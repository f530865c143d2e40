package jp.ne.gallenor.lib.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.ne.gallenor.lib.exceptions.ApplicationException;

/**
 *  Date Utility.
 */
public final class DateUtil {

	/**
	 * Each constant owns a single SimpleDateFormat, and every caller of that constant shares it.
	 * SimpleDateFormat is not thread-safe, so format and parse use it one thread at a time.
	 */
	public enum DateTimeFormatType {

        DATE_TIME_SLASH_JST("yyyy/MM/dd HH:mm:ss", "Asia/Tokyo"),
        DATE_TIME_SLASH_UTC("yyyy/MM/dd HH:mm:ss", "UTC"),
		DATE_TIME_HYPHEN_JST("yyyy-MM-dd HH:mm:ss", "Asia/Tokyo"),
		DATE_TIME_HYPHEN_UTC("yyyy-MM-dd HH:mm:ss", "UTC");

		public SimpleDateFormat df;

		/** Constructor.
		 * @param format format.
		 * @param timeZoneId time zone ID.
		 */
		DateTimeFormatType(String format, String timeZoneId) {
			// Locale.JAPAN fixes the pattern's symbols regardless of the device locale.
			this.df = new SimpleDateFormat(format, Locale.JAPAN);
			TimeZone tz = TimeZone.getTimeZone(timeZoneId);
			this.df.setTimeZone(tz);
		}

		/** Getter DateFormat.
		 * @return DateFormat.
		 */
		public SimpleDateFormat getDateFormat() {
			return this.df;
		}

	}

	/** format.
     * @param date date data.
     * @param dtf date time format type.
     * @return date string.
     */
    public static synchronized String format(Date date, DateTimeFormatType dtf) {
        return dtf.getDateFormat().format(date);
    }

    /** parse.
     * @param str date string.
     * @param dtf date time format type.
     * @return date data.
     */
    public static synchronized Date parse(String str, DateTimeFormatType dtf) {
        // SimpleDateFormat is lenient by default and parses from the start, so out-of-range fields
        // roll over and trailing text is ignored.
        Date date = null;
        try {
            date = dtf.getDateFormat().parse(str);
        } catch (ParseException e) {
            // The ParseException is rethrown as an unchecked ApplicationException with code 100,
            // so callers are not forced to catch.
            throw new ApplicationException(ApplicationException.PROGRAM_IMPLEMENTS_ERRORS, "date format is error.");
        }
        return date;
    }

    /** getCurrentTime.
     * Current Date time(UTC).
     * @return date string.
     */
    public static String getCurrentTime() {
        return format(new Date(), DateTimeFormatType.DATE_TIME_HYPHEN_UTC);
    }

    /** parseUtcToJst.
     * Converts a UTC date time string (hyphen) to JST (slash).
     * @param str date string (UTC).
     * @return date string (JST).
     */
    public static String parseUtcToJst(String str) {
        // Adds 9 hours and switches to slashes: "… 00:00:00" in UTC becomes "… 09:00:00". A day
        // boundary moves the date as well.
        return format(parse(str, DateTimeFormatType.DATE_TIME_HYPHEN_UTC),
                DateTimeFormatType.DATE_TIME_SLASH_JST);
    }
}
