package jp.ne.gallenor.lib.utils;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Calculation
 * 地球赤道面における2地点間の地表面での直線距離を求める(km)
 */
public final class GeometryUtils {
    public static String TAG = GeometryUtils.class.getName();
    public static final double EARTH_EQUATORIAL_RADIUS_KM = 6378.137;

    /**
     * Milliseconds of arc per degree, which is 3,600,000.
     */
    public static final double MSEC_TO_DEGREE = 1000 * 60 * 60;

    /**
     * base = 2^|z-15|. Below zoom 15 the km range shrinks and is floored, and above it it grows.
     * For km 3: z 13 gives offset 0, and z 17 gives offset 12. A negative km returns null.
     */
    public static Point[] getTileRange(double lat, double lon, int z, int km) {
        double base = Math.pow(2, Math.abs(z - 15));
        int offset = (z < 15) ? (int) Math.floor(km / base) : ((int) base * km);
        if (offset < 0) {
            return null;
        }
        boolean isExpandT = false, isExpandB = false, isExpandL = false, isExpandR = false;
        Point t = getTileXY(lat, lon, z);
        // When the range rounds to 0 tiles, each side may still widen by one tile, using the
        // zoom-15 tile's place among the base zoom-15 tiles this tile spans to decide.
        if (z < 15 && offset == 0) {
            Point m = getTileXY(lat, lon, 15);
            Point tu = new Point(0, 0);
            tu.x = m.x % (int) base;
            tu.y = m.y % (int) base;
            isExpandT = (tu.y < km);
            isExpandB = (base - tu.y < km);
            isExpandL = (tu.x < km);
            isExpandR = (base - tu.x < km);
        }
        Point[] r = new Point[] {
            new Point(t.x - offset - ((offset == 0 && isExpandL) ? 1 : 0), t.y - offset - ((offset == 0 && isExpandT) ? 1 : 0)),
            new Point(t.x + offset + ((offset == 0 && isExpandR) ? 1 : 0), t.y + offset + ((offset == 0 && isExpandB) ? 1 : 0))
        };
        LogUtils.d("(in)z:" + z + " (in)km:" + km + " (mid)tile:" + t.toString() + " (mid)base:" + base +
                " (mid)expandT:" + isExpandT + " (mid)expandB:" + isExpandB + " (mid)expandL:" + isExpandL + " (mid)expandR:" + isExpandR +
                " (out)pointLT:" + r[0].toString() + " (out)pointRB:" + r[1].toString());
        return r;
    }

    /**
     * Uses Web Mercator tile numbering. The constant term reduces to π, so ly = π - atanh(sin
     * lat). Latitude 0 gives row 2^(z-1), the middle row, and longitude 0 gives column 2^(z-1).
     */
    public static Point getTileXY(double lat, double lon, int z) {
        double lx = lon / 180.0 + 1;
        double ly = -atanh(Math.sin(lat * (Math.PI / 180))) +
                atanh(Math.sin(Math.asin(Math.tanh(Math.PI)) * (180 / Math.PI) * (Math.PI / 180)));
        int ix = (int) Math.floor(lx * Math.pow(2, z - 1));
        int iy = (int) Math.floor(ly * (Math.pow(2, z - 1) / Math.PI));
        return new Point(ix, iy);
    }

    public static double atanh(double value) {
        double num = 1 - value;
        // Maps +1 to +∞ instead of dividing by zero.
        if (num == 0) {
            return Double.POSITIVE_INFINITY;
        }
        return 0.5 * Math.log((1 + value) / (num));
    }

    /**
     * @param lat1 緯度1
     * @param lon1 経度1
     * @param lat2 緯度2
     * @param lon2 経度2
     * @return 距離（km）
     */
    public static double calcDistance(double lat1, double lon1, double lat2, double lon2) {
        double radLat1 = Math.toRadians(lat1);
        double radLon1 = Math.toRadians(lon1);
        double radLat2 = Math.toRadians(lat2);
        double radLon2 = Math.toRadians(lon2);
        // Uses the spherical law of cosines on a sphere of equatorial radius. One degree of
        // longitude along the equator gives about 111.32 km. The cosine is kept within [-1, 1],
        // which rounding can leave for identical points.
        return Math.acos(Math.min(1, Math.max(-1,
                Math.sin(radLat1) * Math.sin(radLat2) +
               Math.cos(radLat1) * Math.cos(radLat2) * Math.cos(radLon2 - radLon1)))) * EARTH_EQUATORIAL_RADIUS_KM;
    }

    /**
     * @return 都道府県コード。
     */
    public static List<String> getPrefCodes() {
        // Returns "01" through "47", zero-padded to two digits.
        List<String> prefCodes = new ArrayList<String>(47);
        for (int i = 1; i <= 47; i++) {
            prefCodes.add(String.format(Locale.getDefault(), "%1$02d", i));
        }
        return prefCodes;
    }

    public static int deg2msec(double degree)
    {
        // Truncates toward zero, so 35.5 gives 127800000. Even 180 degrees (648,000,000) fits in
        // an int.
        return (int) (degree * MSEC_TO_DEGREE);
    }

    public static double msec2deg(long millis)
    {
        return millis / MSEC_TO_DEGREE;
    }

    /**
     * A non-numeric string throws NumberFormatException.
     */
    public static int deg2msec(String degree)
    {
        return deg2msec(Double.parseDouble(degree));
    }

    public static double msec2deg(String millis)
    {
        return msec2deg(Long.parseLong(millis));
    }

}
