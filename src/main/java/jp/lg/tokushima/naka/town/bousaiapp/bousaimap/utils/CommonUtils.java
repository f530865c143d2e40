package jp.lg.tokushima.naka.town.bousaiapp.bousaimap.utils;

public final class CommonUtils {
    public static String join(String[] texts, String delimiter) {
        StringBuilder mst = new StringBuilder();
        for (String text : texts) {
            // The delimiter is skipped while the builder is empty, so leading empty strings
            // vanish: {"", "a"} gives "a".
            if (!(mst.toString().isEmpty())) {
                mst.append(delimiter);
            }
            mst.append(text);
        }
        return mst.toString();
    }

    public static String array2csv(String[] texts) {
        return join(texts, ",");
    }
}
