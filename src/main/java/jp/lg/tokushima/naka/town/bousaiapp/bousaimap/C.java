/*
 * Holds constants shared by the map code: URL templates for map tiles and the map server API,
 * network timeouts and cache sizes, count and size limits, sentinel defaults, and timer periods.
 * It also holds geocoding status codes with their message resources, sixteen compass direction
 * codes, search and save ranges, and preference keys. Data type codes come with icon, preference
 * and bit-flag mappings. The preference keys and data types are linked: each marker display key
 * maps to one data type, and the six shelter keys also map to single-bit flags.
 */
package jp.lg.tokushima.naka.town.bousaiapp.bousaimap;

import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.lg.tokushima.naka.town.bousaiapp.R;

/**
 * 防災マップ関連の定数集
 */
public final class C {

    public static final class BousaiMap {
        public static final String encryptionKey = "ENCRYPTION_KEY_PLACEHOLDER";
    }

    public static final class Url {
        /**
         * Filled with three integers in XYZ order (zoom, x, y). For example,
         * format(GSI_STANDARD_MAP, 12, 3600, 1620) ends in "/std/12/3600/1620.png".
         */
        public static final String GSI_STANDARD_MAP = "https://cyberjapandata.gsi.go.jp/xyz/std/%d/%d/%d.png";
        /**
         * Relative path, so it has to be joined to a server base URL. It takes two %s values then
         * three %d values; a missing or wrong-typed argument makes String.format throw.
         */
        public static final String MAPSRV_GET_GEOM_API = "bousai/api/%s/feature/%s/%d/%d/%d";
        /**
         * Summary variant that takes three %s values then four %d values, in that order.
         */
        public static final String MAPSRV_GET_GEOM_SUMMARY_API = "bousai/api/%s/feature/summary/%s/%s/%d/%d/%d/%d";
        public static final String LOCAL_GOOGLEMAP = "file:///android_asset/html/html-map.html";

    }

    public static final class Network {
        /**
         * Both timeouts are in milliseconds: 10 seconds becomes 10000 and 30 seconds becomes
         * 30000. The long from toMillis fits an int at these sizes.
         */
        public static final int HTTP_CONNECTION_TIMEOUT = (int)TimeUnit.SECONDS.toMillis(10);
        public static final int HTTP_READ_TIMEOUT = (int)TimeUnit.SECONDS.toMillis(30);
        /**
         * 10 * 1024 gives 10240 bytes.
         */
        public static final int HTTP_RECEIVE_BUFFER_SIZE = 10 * 1024;
        /**
         * 10 * 1024 * 1024 gives 10485760 bytes. The int product fits before it is widened to
         * long.
         */
        public static final long HTTP_API_CACHE_SIZE = 10 * 1024 * 1024;
        /**
         * Unlike the timeouts above, this value is in seconds: five minutes gives 300.
         */
        public static final long HTTP_API_CACHE_SECONDS = TimeUnit.MINUTES.toSeconds(5);
    }

    public static final class Limit {
        /**
         * Plain upper bounds. This class only stores the numbers; any checks against them are made
         * by the code that reads them.
         */
        public static final int MAX_NUMBER_OF_SEARCH_GEOMETRY = 100;
        public static final int MAX_IMAGE_SIZE_OF_MEMO = 1280;
        public static final int MAX_NUMBER_OF_MEMO = 20;
        public static final int MAX_NUMBER_OF_PRESET = 20;
        public static final int MAX_NUMBER_OF_ALTITUDE = 120;
        /** サマリー */
        public static final int SUMMARIZE_ZOOM_LV = 17;
        /**
         * Works together with SUMMARIZE_ZOOM_LV = 17 and the SUMMARIZE type list further below.
         */
        public static final int SUMMARIZE_COUNT = 5;

        /**
         * At most 8.
         */
        public static final int MAX_NUMBER_OF_DRILL = 8;
    }

    public static final class Defaults {
        /**
         * All three defaults use -99999, a value no real altitude or map coordinate reaches. That
         * lets it be told apart from stored data.
         */
        public static final double GEOMETRY_ALTITUDE = -99999.0;
        public static final long LONG_ON_PREF = -99999;
        public static final double DOUBLE_ON_PREF = -99999.0;

    }

    public static final class Timer {
        /**
         * START_INTERVAL is three times INTERVAL: 1000 * 3 gives 3000.
         */
        public static final int INTERVAL = 1000;
        public static final int START_INTERVAL = 1000 * 3;
    }

    /** ジオコーディングAPIコード */
    public static final class Geocode {
        /**
         * Codes 0 to 3 are API results. 9 is kept for errors from outside the API, which leaves 4
         * to 8 unused.
         */
        public static final int STATUS_OK = 0;
        public static final int STATUS_NO_JAPAN = 1;
        public static final int STATUS_ZERO_RESULT = 2;
        public static final int STATUS_OVER_QUERY_LIMIT = 3;
        // API以外のエラー
        public static final int STATUS_OTHER_ERROR = 9;
        // ステータスコード(API) → メッセージIDへのマップ
        public static final SparseIntArray STATUS_MSG_MAP = new SparseIntArray(){
            {
                // Filled in the instance initializer of an anonymous SparseIntArray subclass. An
                // unmapped code such as 4 reads back from get(key) as 0, not as a resource id.
                put(STATUS_OK, R.string.geocode_msg_status_ok);
                put(STATUS_NO_JAPAN, R.string.geocode_msg_status_not_japan);
                put(STATUS_ZERO_RESULT, R.string.geocode_msg_status_zero_result);
                put(STATUS_OVER_QUERY_LIMIT, R.string.geocode_msg_status_over_query_limit);
                put(STATUS_OTHER_ERROR, R.string.geocode_msg_status_error_other);
            }
        };
    }

    /** 方位 */
    public static final class MarkerDirection {
        /**
         * Sixteen compass points numbered clockwise from N = 1 to NNW = 16, in steps of 22.5
         * degrees. For example, E = 5 is 4 steps past N, which is 90 degrees. UNKNOWN = -1 lies
         * outside 1 to 16.
         */
        public static final int UNKNOWN = -1;
        public static final int N = 1;
        public static final int NNE = 2;
        public static final int NE = 3;
        public static final int ENE = 4;
        public static final int E = 5;
        public static final int ESE = 6;
        public static final int SE = 7;
        public static final int SSE = 8;
        public static final int S = 9;
        public static final int SSW = 10;
        public static final int SW = 11;
        public static final int WSW = 12;
        public static final int W = 13;
        public static final int WNW = 14;
        public static final int NW = 15;
        public static final int NNW = 16;
    }

    public static final class NearSearch {
        /** 近傍マーカー検索時のズーム、距離 */
        public static final int SEARCH_ZOOM_LV = 12;
        /**
         * Paired with SEARCH_ZOOM_LV = 12 above.
         */
        public static final int SEARCH_RANGE_KM = 5;
    }

    public static final class SaveMap {
        /**
         * A bare directory name, not a full path.
         */
        public static final String SAVE_DIR_NAME = "savemap";
        /**
         * Exactly two zoom levels, 12 and 16, are listed. Levels between them are not in the list.
         * The list is a mutable ArrayList, so an add or remove made anywhere is seen by every
         * reader.
         */
        public static final List<Integer> TARGET_ZOOMS = new ArrayList<Integer>(){
            {
                add(12);
                add(16);
            }
        };
        /**
         * Paired with TARGET_ZOOMS above.
         */
        public static final int SAVE_RANGE_KM = 3;
    }

    /** プリファレンス key */
    public static final class PrefKey {
        /**
         * Every value starts with "pref_", and the names are unique within this class.
         */
        public static final String IS_MAP_START_FIRST_TIME = "pref_is_map_start_first_time";
        /** 地図中心座標 */
        public static final String CENTER_LATITUDE = "pref_center_latitude";
        public static final String CENTER_LONGITUDE = "pref_center_longitude";
        // マーカー表示設定

        public static final String IS_DISP_MARKER_HINANSHISETSU_EARTHQUAKE = "pref_is_disp_marker_hinanshisetsu_earthquake";
        public static final String IS_DISP_MARKER_HINANSHISETSU_TSUNAMI = "pref_is_disp_marker_hinanshisetsu_tsunami";
        public static final String IS_DISP_MARKER_HINANSHISETSU_WINDFLOOD = "pref_is_disp_marker_hinanshisetsu_windflood";

        public static final String IS_DISP_MARKER_HINANSHISETSU_VOLCANIC = "pref_is_disp_marker_hinanshisetsu_volcanic";
        public static final String IS_DISP_MARKER_HINANSHISETSU_OTHER = "pref_is_disp_marker_hinanshisetsu_other";
        public static final String IS_DISP_MARKER_HINANSHISETSU_NOSPEC = "pref_is_disp_marker_hinanshisetsu_nospec";

        public static final String IS_DISP_MARKER_YAKUSHO = "pref_is_disp_marker_yakusho";
        public static final String IS_DISP_MARKER_KEISATSU = "pref_is_disp_marker_keisatsu";
        public static final String IS_DISP_MARKER_SHOUBOU = "pref_is_disp_marker_shoubou";
        public static final String IS_DISP_MARKER_IRYOUKIKAN = "pref_is_disp_marker_iryoukikan";
        public static final String IS_DISP_MARKER_FUKUSHI = "pref_is_disp_marker_fukushi";
        public static final String IS_DISP_MARKER_TEL_GENERAL = "pref_is_disp_marker_tel_general";
        public static final String IS_DISP_MARKER_TEL_SPECIAL = "pref_is_disp_marker_tel_special";
        public static final String IS_DISP_MARKER_MEMO = "pref_is_disp_marker_memo";
        public static final String IS_DISP_MARKER_PRESET = "pref_is_disp_marker_preset";

        /**
         * All fifteen display keys, in declared order: six shelter keys followed by nine others.
         * Every entry is also a key in PREFMARKER_DATATYPE_MAP.
         */
        public static final String[] DISP_MARKER_KEYS = {
                IS_DISP_MARKER_HINANSHISETSU_EARTHQUAKE,
                IS_DISP_MARKER_HINANSHISETSU_TSUNAMI,
                IS_DISP_MARKER_HINANSHISETSU_WINDFLOOD,
                IS_DISP_MARKER_HINANSHISETSU_VOLCANIC,
                IS_DISP_MARKER_HINANSHISETSU_OTHER,
                IS_DISP_MARKER_HINANSHISETSU_NOSPEC,
                IS_DISP_MARKER_YAKUSHO,
                IS_DISP_MARKER_KEISATSU,
                IS_DISP_MARKER_SHOUBOU,
                IS_DISP_MARKER_IRYOUKIKAN,
                IS_DISP_MARKER_FUKUSHI,
                IS_DISP_MARKER_TEL_GENERAL,
                IS_DISP_MARKER_TEL_SPECIAL,
                IS_DISP_MARKER_MEMO,
                IS_DISP_MARKER_PRESET,
        };

        /**
         * Each value is a plain string key.
         */
        public static final String IS_DRILL = "pref_is_drill";
        public static final String IS_DRILLPLAYBACK_DETAIL = "pref_is_drillplayback_detail";
        public static final String DRILL_DESTINATION_GEOJSON = "pref_drill_destination_geojson";

        /**
         * Key name only. The value stored under it is not set here.
         */
        public static final String MEMO_PICT_TEMPORARY = "pref_memo_pict_temporary";
    }

    /** ジオメトリのデータ種別 */
    public static final class DataType {
        /**
         * Two-digit string codes, compared as text. Codes "01" to "08" are the types listed in
         * DB_REGIST_DATATYPES; "91" and "92" are not in that list.
         */
        public static final String HINANSHISETSU = "01";
        public static final String YAKUSHO = "02";
        public static final String KEISATSU = "03";
        public static final String SHOUBOU = "04";
        public static final String IRYOUKIKAN = "05";
        public static final String FUKUSHI = "06";
        public static final String TEL_GENERAL = "07";
        public static final String TEL_SPECIAL = "08";
        public static final String MEMO = "91";
        public static final String PRESET = "92";

        /**
         * All ten codes in declared order. DB_REGIST_DATATYPES below is this list without MEMO and
         * PRESET.
         */
        public static final String[] ALL = {
                HINANSHISETSU,
                YAKUSHO,
                KEISATSU,
                SHOUBOU,
                IRYOUKIKAN,
                FUKUSHI,
                TEL_GENERAL,
                TEL_SPECIAL,
                MEMO,
                PRESET,
        };

        /**
         * 登録可能なマーカー種別
         */
        public static final String[] DB_REGIST_DATATYPES = {
                HINANSHISETSU,
                YAKUSHO,
                KEISATSU,
                SHOUBOU,
                IRYOUKIKAN,
                FUKUSHI,
                TEL_GENERAL,
                TEL_SPECIAL,
        };

        /**
         * データ種別とマーカーアイコンのマップ
         */
        public static final Map<String, Integer> DATATYPE_ICON_MAP = new HashMap<String, Integer>() {
            {
                // Each of the ten codes in ALL has an icon. HashMap.get returns null for any other
                // code.
                put(HINANSHISETSU, R.drawable.ic_goo_77);
                put(YAKUSHO, R.drawable.ic_goo_17);
                put(KEISATSU, R.drawable.ic_goo_13);
                put(SHOUBOU, R.drawable.ic_goo_14);
                put(IRYOUKIKAN, R.drawable.ic_goo_12);
                put(FUKUSHI, R.drawable.ic_goo_16);
                put(TEL_GENERAL, R.drawable.ic_goo_78);
                put(TEL_SPECIAL, R.drawable.ic_goo_79);
                put(MEMO, R.drawable.ic_goo_06);
                put(PRESET, R.drawable.ic_goo_46);
            }
        };

        /**
         * データ種別タグとプリファレンスのマップ
         */
        public static final Map<String, String> PREFMARKER_DATATYPE_MAP = new HashMap<String, String>(){
            {
                // Many-to-one mapping: all six shelter keys map to "01", so the map cannot be
                // inverted to find a single key. Each of the other nine keys maps to its own code.
                put(PrefKey.IS_DISP_MARKER_HINANSHISETSU_EARTHQUAKE, HINANSHISETSU);
                put(PrefKey.IS_DISP_MARKER_HINANSHISETSU_TSUNAMI, HINANSHISETSU);
                put(PrefKey.IS_DISP_MARKER_HINANSHISETSU_WINDFLOOD, HINANSHISETSU);
                put(PrefKey.IS_DISP_MARKER_HINANSHISETSU_VOLCANIC, HINANSHISETSU);
                put(PrefKey.IS_DISP_MARKER_HINANSHISETSU_OTHER, HINANSHISETSU);
                put(PrefKey.IS_DISP_MARKER_HINANSHISETSU_NOSPEC, HINANSHISETSU);
                put(PrefKey.IS_DISP_MARKER_YAKUSHO, YAKUSHO);
                put(PrefKey.IS_DISP_MARKER_KEISATSU, KEISATSU);
                put(PrefKey.IS_DISP_MARKER_SHOUBOU, SHOUBOU);
                put(PrefKey.IS_DISP_MARKER_IRYOUKIKAN, IRYOUKIKAN);
                put(PrefKey.IS_DISP_MARKER_FUKUSHI, FUKUSHI);
                put(PrefKey.IS_DISP_MARKER_TEL_GENERAL, TEL_GENERAL);
                put(PrefKey.IS_DISP_MARKER_TEL_SPECIAL, TEL_SPECIAL);
                put(PrefKey.IS_DISP_MARKER_MEMO, MEMO);
                put(PrefKey.IS_DISP_MARKER_PRESET, PRESET);

            }
        };

        /**
         * データ種別タグと１ｂｙｔｅデータフラグのマップ
         */
        public static final Map<String, Integer> PREFMARKER_HAZARDFLAG_MAP = new HashMap<String, Integer>(){
            {
                // Each shelter key gets one distinct bit, from 0x1 up to 0x20, so any combination
                // fits in six bits. For example, earthquake plus tsunami is 0x1 | 0x2 = 0x3, and
                // all six together give 0x3F. Non-shelter keys are absent, so get returns null for
                // them.
                put(PrefKey.IS_DISP_MARKER_HINANSHISETSU_EARTHQUAKE, 0x1);
                put(PrefKey.IS_DISP_MARKER_HINANSHISETSU_TSUNAMI, 0x2);
                put(PrefKey.IS_DISP_MARKER_HINANSHISETSU_WINDFLOOD, 0x4);
                put(PrefKey.IS_DISP_MARKER_HINANSHISETSU_VOLCANIC, 0x8);
                put(PrefKey.IS_DISP_MARKER_HINANSHISETSU_OTHER, 0x10);
                put(PrefKey.IS_DISP_MARKER_HINANSHISETSU_NOSPEC, 0x20);

            }
        };

        /**
         * 集約するデータ種別
         */
        public static final String[] SUMMARIZE = {
                TEL_GENERAL,
                TEL_SPECIAL,
        };


    }
}
