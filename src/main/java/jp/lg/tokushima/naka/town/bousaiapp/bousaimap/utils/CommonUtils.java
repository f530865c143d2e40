package jp.lg.tokushima.naka.town.bousaiapp.bousaimap.utils;

public final class CommonUtils {
    public static String join(String[] texts, String delimiter) {
        StringBuilder joined = new StringBuilder();
        boolean first = true;
        for (String text : texts) {
            // The delimiter goes before every text but the first, so empty strings keep their
            // fields: {"", "a"} gives ",a".
            if (!first) {
                joined.append(delimiter);
            }
            first = false;
            joined.append(text);
        }
        return joined.toString();
    }

    public static String array2csv(String[] texts) {
        return join(texts, ",");
    }
}
