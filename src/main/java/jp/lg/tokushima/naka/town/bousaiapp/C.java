/*
 * Collects the string, integer and boolean constants shared across the app: preference keys, codes
 * for distribution groups, user types, confirmation modes and statuses, content access types,
 * numeric screen ids and enum request codes. Most codes are strings of digits, so callers must
 * compare them with equals rather than as numbers. The content type strings are matched against
 * the contents_type of stored content rows when an activity decides how to open an item.
 */
package jp.lg.tokushima.naka.town.bousaiapp;

/**
 * アプリ全体で共通の定数を定義するクラスです。
 */
public class C {

	/**
	 * Keys for the app's stored preferences; each value must stay unique, since two constants with
	 * the same text would read and write a single entry.
	 */
	public static final class AppPreferences {
		public static final String PREF_NAME = "app_pref_pref_name";
		public static final String PREF_NAME_KANA = "app_pref_pref_name_kana";
		public static final String PREF_FAMILY_NAME = "app_pref_pref_family_name";
		public static final String PREF_FAMILY_NAME_KANA = "app_pref_pref_family_name_kana";
		public static final String PREF_PHONE = "app_pref_pref_phone";
		public static final String PREF_LOCATION = "app_pref_pref_location";
		public static final String PREF_LOCATION_TOWN = "app_pref_pref_location_town";
		public static final String PREF_USER_TYPE = "app_pref_user_type";
        public static final String PREF_MESSAGE = "app_pref_pref_message";
        public static final String PREF_TOKEN_UPDATE_FLG = "app_token_update_flg";
        public static final String PREF_ALLIANCE_APPS = "app_pref_tie_up_apps_";
        public static final String PREF_IS_AGREE = "app_pref_is_agree";
        public static final String PREF_DISPLAY_NUMBER = "app_pref_display_number";
	}

	/**
	 * goo GCMのカテゴリに対応するトピック
	 */
	public static final class GooDistributionGroups {
		/**
		 * Topic codes run from 100 to 103, one per distribution group, and are kept as strings.
		 */
		public static final String URGENT = "100";
		public static final String FIRE_BRIGADE = "101";
		public static final String OFFICER = "102";
		public static final String CITY = "103";
	}

	/**
	 * ユーザ種別定数値
	 */
	public static final class UserTypes {
		/**
		 * User types are the strings "1" to "4", so a stored type must be compared as text.
		 */
		public static final String RESIDENT = "1";
		public static final String FIRE_BRIGADE = "2";
		public static final String OFFICER_GENERAL = "3";
		public static final String OFFICER_MASTER = "4";
	}

	public static final class Network {
		/**
		 * 10 * 1000 evaluates to 10000.
		 */
		public static final int HTTP_CONNECTION_TIMEOUT = 10 * 1000;
	}

	public static final class ConfirmationMode {
		public static final String CONFIRM = "1";
		public static final String QNAIRE = "2";
		public static final String NONE = "0";
	}

	/**
	 * The codes do not follow declaration order: OK is "0", YES is "1" and NO is "2".
	 */
	public static final class ConfirmedStatus {
		public static final String NO = "2";
		public static final String OK = "0";
		public static final String YES = "1";
	}

	/**
	 * トークンリフレッシュ済フラグ
	 */
	public static final class TokenUpdated {
		/**
		 * These are boxed Boolean constants, so == compares identity and equals compares values.
		 */
		public static final Boolean UPDATED = Boolean.TRUE;
		public static final Boolean NOT_UPDATED = Boolean.FALSE;
	}

	/**
	 * コンテンツアクセスメソッド
	 */
	public final static class Ctype {
		/**
		 * Only web_online, web_online_js_enable, web_local and intent lead to a screen in
		 * BousaiActivity.dispatchContentsActivity; the other types make it return false.
		 */
		public final static String APP = "app";
		public final static String INTENT = "intent";
		public final static String LIST_DOWNLOAD = "list_download";
		public final static String LIST_LOCAL = "list_local";
		public final static String LIST_ONLINE = "list_online";
		public final static String PIC_DOWNLOAD = "pic_download";
		public final static String PIC_LOCAL = "pic_local";
		public final static String PIC_ONLINE = "pic_online";
		/** プッシュ */
		public final static String PUSH = "push";
		public final static String TEXT = "text";
		public final static String WEB_LOCAL = "web_local";
		public final static String WEB_ONLINE = "web_online";
		public final static String WEB_ONLINE_INTENT = "web_online_intent";
		public final static String WEB_ONLINE_JS_ENABLE = "web_online_js_enable";
	}

	/**
	 * 防災ライブラリの機能ID
	 */
	public static final class Cid {
		/** ローカルのHelP画面 住民 */
		public final static int HELP_RESIDENT = 80100;
		/** ローカルのHelP画面 消防団員 */
		public final static int HELP_FIRE_BRIGADE = 80200;
		/** ローカルのHelP画面 自治体担当者（一般） */
		public final static int HELP_OFFICER_GENERAL = 80300;
		/** ローカルのHelP画面 自治体担当者（管理者） */
		public final static int HELP_OFFICER_MASTER = 80400;
		/** ローカルのハザードマップTOP画面 */
		public final static int BMAP = 50000;
		/** ローカルの住民登録画面 */
		public final static int RESIDENT = 10001;
		/** ローカルの消防団登録画面 */
		public final static int FIRE_BRIGADE = 10002;
		/** ローカルの自治体担当者（一般）登録画面 */
		public final static int OFFICER_GENERAL = 10003;
		/** ローカルの自治体担当者（管理者）登録画面 */
		public final static int OFFICER_MASTER = 10004;
		/**
		 * Account screens take ids 70000 to 70005, grouped like the other screens by their leading
		 * digit.
		 */
		public final static int ACCOUNT_SETTINGS = 70000;
		public final static int ACCOUNT_CONFIRM = 70001;
		public final static int ACCOUNT_UPDATE_ADDR = 70002;
		public final static int ACCOUNT_UPDATE_PASS = 70003;
		public final static int ACCOUNT_DELETE = 70004;
		public final static int ACCOUNT_REMIND_PASSWORD = 70005;
		/** ローカルの緊急速報画面 */
		public final static int INFO_URGENT = 20001;
		/** ローカルの自治体からの情報画面 */
		public final static int INFO_OFFICER = 20002;
		/** ローカルの消防団からの情報画面 */
		public final static int INFO_FIRE_BRIGADE = 20003;
		public final static int INFO_CITY = 20004;
		/** ローカルの自治体からの情報詳細画面 */
		public final static int INFO_DETAIL = 30000;
		/** ローカルの天気画面 */
		public final static int WEATHER = 60000;
		/** ローカルのオープンソースライセンス画面 */
		public final static int LICENSE = 90000;
	}

	public static final class Alliance {
		/**
		 * The array holds no entries, so any loop over it does nothing.
		 */
		public static final String[] APPS = new String[]{
		};
	}

	public enum ResultCode{
		ASSOCIATION_SELECT_REQUEST_CODE,
		ASSOCIATION_PICKER_REQUEST_CODE;

		/**
		 * Builds a new array on each call, in declaration order, so callers may change it without
		 * affecting one another.
		 */
		public static ResultCode[] allCodes(){
			return new ResultCode[]{ASSOCIATION_SELECT_REQUEST_CODE, ASSOCIATION_PICKER_REQUEST_CODE};
		}
	}
}
