/*
 * Turns booleans into the text "true" or "false" and back, and joins arrays into comma-separated
 * text for SQL IN lists.
 */
package jp.ne.gallenor.lib.utils;

public final class DbUtils {

    public static String setBoolean(boolean flag) {
        return flag ? "true" : "false";
    }

    public static boolean getBoolean(String src) {
        // The value is trimmed and compared case-sensitively, so " true " gives true, while
        // "TRUE", blank text and null give false.
        return (src == null || src.trim().isEmpty()) ? false : src.trim().equals("true");
    }

    // store array data to string data
    public static String joinArrayForInQuery(String[] strs, boolean hasDelimiter) {

        StringBuilder str = new StringBuilder();
        if (strs != null) {
            for (String s : strs) {
                // The comma test looks at what has been built so far; unquoted, {"", "a"} gives
                // "a" with no leading comma.
                if (!str.toString().isEmpty()) {
                    str.append(",");
                }
                str.append(hasDelimiter ? "'" : "");
                // quoted values have single quotes escaped
                str.append(hasDelimiter && s != null ? s.replace("'", "''") : s);
                str.append(hasDelimiter ? "'" : "");
            }
        }
        return str.toString();
    }
}
