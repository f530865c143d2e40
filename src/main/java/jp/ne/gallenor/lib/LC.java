/*
 * Library-wide constants grouped in nested classes: build switches, SharedPreferences key names,
 * push-server field names, push categories, event type names, and network and location-update
 * settings. The String and primitive values are compile-time constants, so code that uses them
 * gets them inlined and sees a change only after it is rebuilt. RE_REGISTERED_TIME_MSEC works out
 * to 30 * 60 * 1000 = 1,800,000 ms, or 30 minutes. The push UPDATE_INTERVAL is 5 * 1000 * 60 =
 * 300,000 ms, or five minutes, against 5,000 ms for general location updates.
 */
package jp.ne.gallenor.lib;

/**
 * G reads LC.Build.EXCEPTION_MAIL_ADDRESS from here as the recipient of its debug crash mail.
 */
public final class LC {

    /** ライブラリのビルドに関する諸設定 */
    public static final class Build {
        /** SDカードへのログ記録を行うか */
        public final static boolean IS_SD_CARD_LOGGING = false;
        /** 例外メール送信先 メールアドレス */
        public static final String EXCEPTION_MAIL_ADDRESS = "crash-report@mail.example";
    }

    /** SharedPreferencesに永続化するキーを定義 */
    public static final class LibPreferences {
        /**
         * Stored key strings must stay unchanged. A saved value is found only under the exact
         * string it was written with, so editing a value here hides settings already stored.
         */
        public static final String USER_REGISTERED_AREA_ = "lib_pref_user_registered_area_";

        public static final String APPLICATION_NAME = "lib_pref_application_name";
        public static final String APPLICATION_ICON = "lib_pref_application_icon";
        public static final String APPLICATION_NOTIFICATION_ICON = "lib_pref_application_notification_icon";

        public static final String SYS_LATITUDE = "lib_pref_sys_latitude";
        public static final String SYS_LONGITUDE = "lib_pref_sys_longitude";

        public static final String COMMUNICATION_LOG_NG = "lib_pref_communication_log_ng";

        /**
         * The stored strings keep the gcm wording while the constant names say FCM. Changing the
         * strings would hide values already saved under the old text.
         */
        public static final String FCM_REGISTRATION_ID = "lib_pref_gcm_registration_id";
        public static final String OLD_FCM_REGISTRATION_ID = "lib_pref_old_gcm_registration_id";
        public static final String VERSION_AT_FCM_REGISTRATION = "lib_pref_version_at_gcm_registration";

        public static final String PUSH_ALERT = "lib_pref_push_alert";
        public static final String PUSH_QUAKE = "lib_pref_push_quake";
        public static final String PUSH_QUAKE_INTENSITY = "lib_pref_push_quake_intensity";
        public static final String PUSH_TYPHOON = "lib_pref_push_typhoon";
        public static final String PUSH_TYPHOON_DISTANCE = "lib_pref_push_typhoon_distance";
        public static final String PUSH_TSUNAMI = "lib_pref_push_tsunami";
        public static final String PUSH_VOLCANO = "lib_pref_push_volcano";
        public static final String PUSH_FLOOD = "lib_pref_push_flood";
        public static final String PUSH_OFFER_WARNING = "lib_pref_push_offer_warning";
        public static final String PUSH_OFFER_ADVISORY = "lib_pref_push_offer_advisory";
        public static final String PUSH_OFFER_RELEASE = "lib_pref_push_offer_release";
        public static final String PUSH_TIME_APPOINT = "lib_pref_push_time_appoint";
        /**
         * The START and END values say anytime while their constant names say appoint. Each string
         * still differs from PUSH_TIME_ANYTIME, so the three keys never collide.
         */
        public static final String PUSH_TIME_APPOINT_START = "lib_pref_push_time_anytime_start";
        public static final String PUSH_TIME_APPOINT_END = "lib_pref_push_time_anytime_end";
        public static final String PUSH_TIME_ANYTIME = "lib_pref_push_time_anytime";
        public static final String PUSH_GROUPS = "lib_pref_push_groups";
        public static final String PUSH_AREA_INTERLOCK = "lib_pref_push_area_interlock";
        public static final String PUSH_AREA_INTERLOCK_LAST_TIME = "lib_pref_push_area_interlock_last_time";
        public static final String PUSH_AREA_INTERLOCK_LAST_LATITUDE = "lib_pref_push_area_interlock_last_latitude";
        public static final String PUSH_AREA_INTERLOCK_LAST_LONGITUDE = "lib_pref_push_area_interlock_last_longitude";
        public static final String PUSH_AREA_INTERLOCK_CURRENT_AREAINFO = "lib_pref_push_area_interlock_current_area_info";

        public static final String PUSH_IS_FCM = "lib_pref_push_is_fcm";

        public static final String PUSH_DIALOG_ENABLED = "lib_pref_push_dialog_enabled";

        public static final String FCM_DISPATCH_ACTIVITY = "lib_pref_gcm_dispatch_activity";

        /** 防災マップ出力 Activity クラス名 */
        public static final String MAP_DISPATCH_ACTIVITY = "lib_pref_map_dispatch_activity";
    }



    /** プッシュサーバ通信項目 */
    public static final class PushServer {
        /**
         * These hold the field names used in push-server messages. MESSAGE and PUSH_ID map to
         * "contentText" and "startUrl", so match on the values, not on the constant names.
         */
        public static final String CATEGORY_NO = "category_no";
        public static final String MESSAGE = "contentText";
        public static final String PUSH_ID = "startUrl";

        /** 前回送信時から一定距離離れたときに、再登録を行う距離設定（km） */
        public static final Double RE_REGISTERED_DISTANCE_KM = 1.0d ;
        /** 前回送信時から一定時間経過時に、再登録を行う時間設定（msec） */
        public static final Long RE_REGISTERED_TIME_MSEC = 30 * 60 * 1000L ;
    }

    /** プッシュ通知種別 */
    public static final class PushType {
        public static final String NOTIFICATION = "notification";
    }
    /** プッシュカテゴリの定義 */
    public static final class PushCategories {
        /**
         * Category codes are strings, not ints, so compare them with equals. They run 1 to 6 and
         * then jump to 50 for INFO, so range checks cannot assume consecutive values.
         */
        public static final String ALERT = "1";
        public static final String QUAKE = "2";
        public static final String TYPHOON = "3";
        public static final String TSUNAMI = "4";
        public static final String VOLCANO = "5";
        public static final String FLOOD = "6";
        public static final String INFO = "50";
    }



    /** イベントタイプ */
    public static final class EventType {
        /**
         * Each value is a distinct lower-case string, and equals comparisons against them are
         * case-sensitive.
         */
        public static final String ERROR = "error";
        public static final String GOOGLE = "google";
        public static final String TELECOM = "telecom";
        public static final String WEB_API = "web_api";
    }

    /** ネットワークに関する諸設定 */
    public static final class Network {
        /**
         * This is separate from C.Network.HTTP_CONNECTION_TIMEOUT, which the token clients pass to
         * Volley. Changing this value does not change their timeout.
         */
        public static final int HTTP_CONNECTION_TIMEOUT = 30000;
        /**
         * Equals 10 × 1024.
         */
        public static final int HTTP_RECEIVE_BUFFER_SIZE = 10240;
    }

    /** 位置更新に関する諸設定 */
    public static final class LocationUpdates {
        /** この時間内に一度も位置更新がされなければ警告を表示する */
        public static final int  LOCATION_UPDATES = 5400;
        /** 位置を更新する間隔 [ms] */
        public static final int UPDATE_INTERVAL = 5 * 1000;
        /** 他のアプリが位置を更新した場合、それを使用する際の間隔 [ms] */
        public static final int FASTEST_INTERVAL = 5 * 1000;
        /** 位置を更新する条件 [m] */
        public static final float SMALLEST_DISPLACEMENT = 1;
        /** 位置更新の精度が十分かを判断するための閾値 [m] */
        public static final int ACCURACY_LIMIT = 100;
    }

    /** プッシュ通知用位置更新に関する諸設定 */
    public static final class LocationUpdatesForPush {
        /** この時間内に一度も位置更新がされなければ警告を表示する */
        public static final int  LOCATION_UPDATES = 5400;
        /** 位置を更新する間隔 [ms] */
        public static final int UPDATE_INTERVAL = 5 * 1000 * 60;
        /** 他のアプリが位置を更新した場合、それを使用する際の間隔 [ms] */
        public static final int FASTEST_INTERVAL = 15 * 1000;
        /** 位置を更新する条件 [m] */
        public static final float SMALLEST_DISPLACEMENT = 5;
        /** 位置更新の精度が十分かを判断するための閾値 [m] */
        public static final int ACCURACY_LIMIT = 100;
    }
}
