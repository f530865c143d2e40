package jp.lg.tokushima.naka.town.bousaiapp.bousaimap.utils;

public final class CommonUtils {
    public static String join(String[] texts, String delimiter) {
        StringBuilder mst = new StringBuilder();
        boolean first = true;
        for (String text : texts) {
            // The delimiter goes before every text but the first, so empty strings keep their
            // fields: {"", "a"} gives ",a".
            if (!first) {
                mst.append(delimiter);
            }
            first = false;
            mst.append(text);
        }
        return mst.toString();
    }

    public static String array2csv(String[] texts) {
        return join(texts, ",");
    }
}
