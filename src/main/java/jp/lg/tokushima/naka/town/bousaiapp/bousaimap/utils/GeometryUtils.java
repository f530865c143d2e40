/*
 * Converts latitude and longitude into map tile coordinates and a tile range around a point, and
 * measures great-circle distance. It also reads the app preferences to find the selected data
 * types and hazard flags, and fetches feature JSON for one tile, either over HTTP from the map
 * server or from files saved for offline use. The short fetch overloads take the selected data
 * types from getDataTypesByPref(true) and pass them to the full getGeometries or
 * getGeometriesForOffline, which filter by data type. The only shared state is the global settings
 * in G and the constants in C.
 */
package jp.lg.tokushima.naka.town.bousaiapp.bousaimap.utils;

import android.graphics.Point;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.C;
import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GeometryUtils
{
    // 地球の赤道半径[km]
    public static final double EARTH_EQUATORIAL_RADIUS_KM = 6378.137;
    
    /**
     * Milliseconds of arc per degree: 1000 × 60 × 60 = 3,600,000. deg2msec and msec2deg use it.
     */
    public static final double MSEC_TO_DEGREE = 1000.0d * 60.0d * 60.0d;
    
    /**
     * Inverse hyperbolic tangent computed as ln((1 + x) / (1 − x)) / 2. At x = 1 it returns
     * positive infinity instead of dividing by zero.
     */
    public static double atanh(double x)
    {
        final double denom = 1.0 - x;
        if (denom == 0.0)
        {
            return Double.POSITIVE_INFINITY;
        }
        return Math.log((x + 1.0) / denom) / 2.0;
    }
    
    /**
     * 2点の緯度経度を指定し、距離を求める。
     * @param latFrom  位置情報A。入力範囲:-90.0〜90.0
     * @param lngFrom  位置情報A。入力範囲:-180.0〜180.0
     * @param latTo 位置情報B。入力範囲:-90.0〜90.0
     * @param lngTo 位置情報B。入力範囲:-180.0〜180.0
     * @return       距離(km)
     */
    public static double calcDistance(double latFrom, double lngFrom, double latTo, double lngTo){
        // 緯度・経度をそれぞれラジアンに変換する
        double latFromRad = Math.toRadians(latFrom); 
        double lngFromRad = Math.toRadians(lngFrom); 
        double latToRad = Math.toRadians(latTo); 
        // The distance is the central angle from the spherical law of cosines times the equatorial
        // radius, so the earth is treated as a sphere. For example, two points on the equator one
        // degree apart give acos(cos 1°) ≈ 0.017453 rad × 6378.137 ≈ 111.3 km.
        double lngToRad = Math.toRadians(lngTo); 

        // 2地点の距離(km)
        // The cosine is kept within [-1, 1], which rounding can leave for (nearly) identical points.
        return (Math.acos(Math.min(1, Math.max(-1,
                Math.sin(latFromRad) * Math.sin(latToRad) + 
                Math.cos(latFromRad) * Math.cos(latToRad) * Math.cos(lngToRad - lngFromRad)
        ))) * EARTH_EQUATORIAL_RADIUS_KM);
    }

    /**
     * 指定した緯度経度の地点と該当するズームレベルの四隅のxy座標からデータタイプ別に受信する情報を取得する。
     * <ul>
     *   <li>ズームが15の場合、距離km(distanceKm引数)をそのままタイル数として指定する。</li>
     *   <li>ズームが15より大きい場合は2^(zoom-15)からwx, hxに展開して距離km(distanceKm引数)で指定する。</li>
     *   <li>ズームが15より小さい場合はkmに応じてxy座標により対応するzoom:15のファイルを指定する。
     *       (表示している以上、四隅に該当する座標のファイルは存在しているという前提で)</li>
     * </ul>
     *
     * @param latFrom 対象位置の緯度
     * @param lngFrom 対象位置の経度
     * @param zoom 対象ズームレベル
     * @param distanceKm ズームから求められる表示領域の水平方向距離[km]
     * @return 座標情報が含まれたPoint配列(二件)
     */
    public static Point[] getTileRange(double latFrom, double lngFrom, int zoom, int distanceKm)
    {
        // These flags add one more tile on a side. The code sets them only when the range below
        // zoom 15 shrinks to the centre tile, and they are only used then.
        boolean expandT = false;
        boolean expandB = false;
        boolean expandL = false;
        boolean expandR = false;

        final int detailZoom = 15;
        final int orgdistanceKm = distanceKm;
        final int base = zoom - detailZoom;
        // Scale factor between the requested zoom and zoom 15. For example, zoom 13 and zoom 17
        // both give 2² = 4.
        final double baseValue = Math.pow(2, Math.abs(base));
        // Below zoom 15 the count is divided by the scale and rounded down. For example, zoom 13
        // with distanceKm 3 gives floor(3 / 4) = 0. At or above zoom 15 it is multiplied, so zoom
        // 17 with 2 gives 8.
        if (base < 0)
        {
            // 取得するファイル数を求める。小数点以下が発生する場合は、切り捨て + 展開。
            // (※ ただし、中心が各タイルの端の方だと指定した領域が確保されない場合を考慮)
            distanceKm = (int)Math.floor(distanceKm / baseValue);
        }
        else
        {
            distanceKm *= (int)baseValue;
        }
        // A negative distance gives null instead of a range, so callers must handle null.
        if (distanceKm < 0)
        {
            return null;
        }

        final Point pointLT;
        final Point pointRB;

        final Point tile = getTileXY(latFrom, lngFrom, zoom);
        // A count of zero means only the centre tile at this zoom would be returned. The code
        // therefore checks whether the requested distance crosses the edges of that tile.
        if (zoom < detailZoom && distanceKm == 0)
        {
            // 最近傍のファイルは取得するファイルが存在するため、
            // 指定されたkmと中心位置から展開の要否を判断して展開してみる。
            final Point tileOfDetail = getTileXY(latFrom, lngFrom, detailZoom);
            final Point base15 = new Point(0, 0);
            base15.x = tileOfDetail.x % (int)baseValue;
            base15.y = tileOfDetail.y % (int)baseValue;
            // A side is expanded when fewer zoom 15 tiles than the original distance lie between
            // the centre and that edge. With position 2, scale 4 and distance 3, both 2 < 3 and 4
            // − 2 < 3 hold, so left and right both expand.
            if (base15.y < orgdistanceKm)
            {
                expandT = true;
            }
            if ((baseValue - base15.y) < orgdistanceKm)
            {
                expandB = true;
            }
            if (base15.x < orgdistanceKm)
            {
                expandL = true;
            }
            if ((baseValue - base15.x) < orgdistanceKm)
            {
                expandR = true;
            }
        }

        // The corners are the centre tile plus or minus the count, widened by one on each expanded
        // side. For example, zoom 16, distanceKm 2 and tile (100, 200) give a count of 4, so the
        // corners are (96, 196) and (104, 204).
        pointLT = new Point(
                tile.x - distanceKm - (distanceKm == 0 && expandL ? 1 : 0),
                tile.y - distanceKm - (distanceKm == 0 && expandT ? 1 : 0)
        );
        pointRB = new Point(
                tile.x + distanceKm + (distanceKm == 0 && expandR ? 1 : 0),
                tile.y + distanceKm + (distanceKm == 0 && expandB ? 1 : 0)
        );

        // Debug log of the inputs, the intermediate values and the resulting corners.
        LogUtils.d("(in)z:" + zoom + " (in)km:" + orgdistanceKm +
                " (mid)tile:" + tile.toString() +
                " (mid)base:" + baseValue +
                " (mid)expandT:" + expandT +
                " (mid)expandB:" + expandB +
                " (mid)expandL:" + expandL +
                " (mid)expandR:" + expandR +
                " (out)pointLT:" + pointLT.toString() +
                " (out)pointRB:" + pointRB.toString());

        return new Point[]{pointLT, pointRB};
    }

    /**
     * 指定した緯度経度の地点とズームレベルから該当するタイルのx,y座標を取得する。
     * @param lat 緯度
     * @param lng 経度
     * @param zoom ズームレベル
     * @return 座標情報。点の情報としてx,yを持つ
     */
    public static Point getTileXY(double lat, double lng, int zoom)
    {
        // asin(tanh π) in degrees, about 85.0511°, is the latitude where the Mercator tile grid
        // reaches its top edge. atanh(sin) of this latitude is exactly π.
        final double base = Math.asin(Math.tanh(Math.PI)) * (180.0 / Math.PI);

        // Column index: 2^(zoom−1) × (1 + lng / 180). For example, zoom 15 and lng 134.5 give
        // 16384 × 1.74722 ≈ 28626.47, which rounds down to 28626.
        final int x = (int) Math.floor(Math.pow(2, zoom - 1) * (1 + lng / 180));
        // Row index counted down from the top edge: 2^(zoom−1) × (1 − atanh(sin lat) / π).
        // Latitude 0 gives row 2^(zoom−1), the middle of the grid.
        final int y = (int) Math.floor(Math.pow(2, zoom - 1) / Math.PI * (-1 *
                atanh(Math.sin(lat * (Math.PI / 180))) +
                atanh(Math.sin(base * (Math.PI / 180)))));
        return new Point(x, y);
    }

    /**
     * 情報を取得する地物一覧の選択値を返します。
     * 
     * @return 選択値
     */
    public static List<String> getDataTypesByPref(boolean isShowSelected)
    {
        // The set drops a data type when several preferences map to it, and it keeps the order in
        // which the map's keys are visited.
        Set<String> selectedDataTypes = new LinkedHashSet<String>();
        for (String pref: C.DataType.PREFMARKER_DATATYPE_MAP.keySet())
        {
            if (G.appPrefs.getBoolean(pref, false))
            {
                selectedDataTypes.add(C.DataType.PREFMARKER_DATATYPE_MAP.get(pref));
            }
        }

        List<String> filterdSelectedDataTypes = new ArrayList<String>();
        // True returns the data types whose preference is on. False returns every entry of
        // C.DataType.ALL not switched on, in ALL's order.
        if (isShowSelected)
        {
            filterdSelectedDataTypes = new ArrayList<String>(selectedDataTypes);
        }
        else
        {
            for (String key : C.DataType.ALL)
            {
                if (!selectedDataTypes.contains(key))
                {
                    filterdSelectedDataTypes.add(key);
                }
            }
        }

        return filterdSelectedDataTypes;
    }

    /**
     * 地理情報表示用のJSONデータを取得する。
     * @param x インデックスX
     * @param y インデックスY
     * @param zoom ズームレベル
     * @param useCache HttpUrlConnectionの設定としてキャッシュ利用フラグ
     * @return 対象xyを示すJSONArray。区間におけるデータが無い場合、size=0のJSONArrayが返却される。通信エラーが発生した場合はnullが返却される
     */
    public static JSONArray getGeometries(int x, int y, int zoom, boolean useCache)
    {
        // Uses the data types selected in preferences and requests full, not summary, data.
        return getGeometries(x, y, zoom, getDataTypesByPref(true), false, useCache);
    }
    /**
     * オフライン用保存留置に保存された地理情報表示用のJSONデータを取得する。
     * @param dirPath 保存留置ファイル
     * @param x インデックスX
     * @param y インデックスY
     * @param zoom ズームレベル
     * @return 対象xyを示すJSONArray。区間におけるデータが無い場合、size=0のJSONArrayが返却される。読み込みに失敗した場合はnullが返却される
     */
    public static JSONArray getGeometriesForOffline(File dirPath, int x, int y, int zoom)
    {
        // Reads the saved tile file, filtered to the data types selected in preferences.
        return getGeometriesForOffline(dirPath, x, y, zoom, getDataTypesByPref(true));
    }

    /**
     * 対象となる災害フラグ情報を返す
     * @return 災害フラグ情報
     */
    public static int getHazardFlags()
    {
        // ORs together the flag of every hazard preference that is on. For example, flags 1 and 4
        // give 5. If none are on, the result is 0.
        int result = 0;
        for (String pref: C.DataType.PREFMARKER_HAZARDFLAG_MAP.keySet())
        {
            if (G.appPrefs.getBoolean(pref, false))
            {
                result = result | C.DataType.PREFMARKER_HAZARDFLAG_MAP.get(pref).intValue();
            }
        }
        return result;
    }
    
    /**
     * Returns the drawable mapped to the data type. A null or unmapped type falls back to
     * ic_goo_53, and only null is logged as a warning.
     */
    public static int getIconByDatatype(String datatype)
    {
        if (datatype != null)
        {
            if (C.DataType.DATATYPE_ICON_MAP.containsKey(datatype))
            {
                return C.DataType.DATATYPE_ICON_MAP.get(datatype).intValue();
            }
        }
        else
        {
            // parameter is NULL
            LogUtils.w("parameter is NULL");
        }

        return R.drawable.ic_goo_53;
    }
    
    /**
     * 指定したxyに対する地理情報簡易表示用のJSONデータを取得する。
     * @param x インデックスX
     * @param y インデックスY
     * @param zoom ズームレベル
     * @param useCache HttpUrlConnectionの設定としてキャッシュ利用フラグ
     * @return 対象xyを示すJSONArray。区間におけるデータが無い場合、size=0のJSONArrayが返却される。通信エラーが発生した場合はnullが返却される
     */
    public static JSONArray getSummaryGeometries(int x, int y, int zoom, boolean useCache)
    {
        // The same as the preference-based getGeometries, except that it requests the server's
        // summary endpoint.
        return getGeometries(x, y, zoom, getDataTypesByPref(true), true, useCache);
    }

    /**
     * Full, non-summary fetch for an explicit list of data types.
     */
    public static JSONArray getGeometries(int x, int y, int zoom, List<String> lstDataTypes, boolean isUseCache)
    {
        return getGeometries(x, y, zoom, lstDataTypes, false, isUseCache);
    }

    /**
     * A missing file yields an empty array, while a read or parse error yields null, so callers
     * can tell "no data" from "failed".
     */
    public static JSONArray getGeometriesForOffline(File dirPath, int x, int y, int zoom, List<String> lstDataTypes)
    {
        if (lstDataTypes.isEmpty())
        {
            // 選択解除された場合はコネクションを作成しない。
            return new JSONArray();
        }

        JSONArray result = new JSONArray();
        // The path is savemap/<zoom>/<x>/<y>.json under dirPath. For example, zoom 15, x 28626 and
        // y 12900 give savemap/15/28626/12900.json.
        File file = new File(dirPath, "savemap/" + zoom + "/" + x + "/" + y + ".json");
        if (file.exists())
        {
            BufferedReader br = null;
            try
            {
                StringBuilder sb = new StringBuilder();
                br = new BufferedReader(new FileReader(file));
                String line = "";
                // Lines are joined without separators. This is harmless for JSON, because a line
                // break can only occur between tokens.
                while ((line = br.readLine()) != null)
                {
                    sb.append(line);
                }
                if (!sb.toString().isEmpty())
                {
                    JSONArray features = new JSONArray(sb.toString());
                    //OFFでフィルターするのでLIST分ループ
                    JSONObject jsonObject;
                    for (int j = 0; j < features.length(); j++)
                    {
                        jsonObject = features.getJSONObject(j);
                        // A feature is kept only if properties.facilityType is in the list. A
                        // feature missing either key throws, which makes the whole result null.
                        if (lstDataTypes.contains(jsonObject.getJSONObject("properties").getString("facilityType")))
                        {
                            // Putting at the current length appends the feature.
                            result.put(result.length(), jsonObject);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                LogUtils.e(e.getMessage());
                result = null;
            }
            finally
            {
                if (br != null)
                {
                    try
                    {
                        br.close();
                    }
                    catch (Exception e)
                    {
                        LogUtils.d(e.getMessage());
                    }
                }
            }
        }
        return result;
    }

    /**
     * 地理情報を取得する。<br>
     * データの取得方法の指定によって、通常のデータか簡易数量情報かを取得する。<br>
     * 簡易数量情報の場合、ステータスの区分毎に情報のあるファイルパスを構築してHTTP通信で取得する。<br>
     * 
     * @param x x index
     * @param y y index
     * @param zoom zoom level
     * @param datatypes data types
     * @param isSummary summarize mode
     * @param isUseCache use cache for HttpUrlConnection
     * @return Geometries by X-Y-Zoom-Datatypes
     */
    public static JSONArray getGeometries(int x, int y, int zoom, List<String> datatypes, boolean isSummary, boolean isUseCache)
    {
        // An empty list returns an empty array without opening a connection.
        if (datatypes.isEmpty())
        {
            // 選択解除された場合はコネクションを作成しない。
            return new JSONArray();
        }
        
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        JSONArray result = null;
        try
        {
            String dataTypesCsv;
            StringBuilder sb = new StringBuilder();
            for (String dataType : datatypes)
            {
                // データタイプ91, 92は取得対象から除外する
                if (dataType.equals("91") || dataType.equals("92"))
                {
                    continue;
                }
                // A comma goes before every type but the first. For example, ["1", "91", "3"]
                // becomes "1,3".
                if (!sb.toString().equals(""))
                {
                    sb.append(",");
                }
                sb.append(dataType);
            }
            dataTypesCsv = sb.toString();
            if (dataTypesCsv.isEmpty())
            {
                // 選択解除された場合はコネクションを作成しない。
                return new JSONArray();
            }
            
            String urlString;
            if (!isSummary)
            {
                // The URL path carries the API key, the type CSV, and then zoom, x and y.
                urlString = String.format(
                    Locale.getDefault(),
                    G.mapServerURL + "bousai/api/%s/feature/%s/%d/%d/%d",
                    G.mapApiKey,
                    dataTypesCsv,
                    zoom,
                    x,
                    y);
            }
            else
            {
                // The summary URL adds the CSV of C.DataType.SUMMARIZE and C.Limit.SUMMARIZE_COUNT
                // before zoom, x and y.
                urlString = String.format(
                        Locale.getDefault(),
                        G.mapServerURL + "bousai/api/%s/feature/summary/%s/%s/%d/%d/%d/%d",
                        G.mapApiKey,
                        dataTypesCsv,
                        CommonUtils.array2csv(C.DataType.SUMMARIZE),
                        C.Limit.SUMMARIZE_COUNT,
                        zoom,
                        x,
                        y);
            }

            URL url = new URL(urlString);
            URLConnection urlConn = url.openConnection();
            urlConn.setConnectTimeout(C.Network.HTTP_CONNECTION_TIMEOUT);
            urlConn.setReadTimeout(C.Network.HTTP_READ_TIMEOUT);
            // set user agent
            urlConn.setRequestProperty("User-Agent", HttpUtils.getUserAgent(G.versionName));
            // set caching use
            if (isUseCache)
            {
                // With caching on, max-stale lets an installed response cache, such as the one
                // HttpUtils.setEnableApiCache installs, serve a stored response up to
                // HTTP_API_CACHE_SECONDS past its expiry.
                urlConn.setUseCaches(true);
                urlConn.addRequestProperty("Cache-Control", "max-stale=" + C.Network.HTTP_API_CACHE_SECONDS);
            }
            else
            {
                urlConn.setUseCaches(false);
            }
            urlConn.connect();

            is = urlConn.getInputStream();
            is = new BufferedInputStream(is);
            baos = new ByteArrayOutputStream();
            
            byte[] bytes = new byte[C.Network.HTTP_RECEIVE_BUFFER_SIZE];
            int read = 0;
            
            // Copies the body in buffer-sized chunks until end of stream.
            while ((read = is.read(bytes)) != -1)
            {
                if (read > 0)
                {
                    baos.write(bytes, 0, read);
                }
            }
            
            // An empty body leaves result null, the same value a failure gives.
            if (baos.toByteArray().length > 0)
            {
                // The bytes are decoded with the platform default charset.
                result = new JSONArray(new String(baos.toByteArray()));
            }
        }
        catch (Exception e)
        {
            LogUtils.e(e.getMessage());
            // Any error, whether in the connection, a response that getInputStream rejects, or
            // JSON parsing, is logged and turns into null.
            result = null;
        }
        finally
        {
            // Both streams are closed here whether or not the fetch succeeded. Errors on close are
            // only logged at debug level.
            if (baos != null)
            {
                try
                {
                    baos.close();
                }
                catch (Exception e)
                {
                    LogUtils.d(e.getMessage());
                }
            }
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (Exception e)
                {
                    LogUtils.d(e.getMessage());
                }
            }
        }
        
        return result;
    }
    
    /**
     * Instance method, so it needs a GeometryUtils object. Truncates toward zero. For example,
     * 134.5° gives 484,200,000.
     */
    public int deg2msec(double deg){
        return Double.valueOf(deg * MSEC_TO_DEGREE).intValue();
    }
    
    /**
     * Inverse of deg2msec. For example, 484,200,000 gives 134.5.
     */
    public double msec2deg(long msec){
        return msec / MSEC_TO_DEGREE;
    }
    /**
     * Parses the text as a double first. Text that is not numeric throws NumberFormatException.
     */
    public int deg2msec(String deg){
        return deg2msec(Double.valueOf(deg).doubleValue());
    }
    
    /**
     * The text must be a whole number, because Long.valueOf rejects a value such as "1.5".
     */
    public double msec2deg(String msec){
        return msec2deg(Long.valueOf(msec).longValue());
    }

}
