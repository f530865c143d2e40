/*
 * Builds the request that reports the device's stored position, and reads the registered area the
 * server returns for it. getRequest gives the endpoint URL with no query string. getParams
 * supplies the parameters to send, including the API key. getAreaInfo maps the reply's keys onto
 * an AreaInfo.
 */
package jp.ne.gallenor.lib.network.webapi.bousai;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.models.bousai.AreaInfo;
import jp.ne.gallenor.lib.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 現在位置登録 API
 */
public class PutCurrentPosition extends BaseAPI {

	public static final String TAG = "jp.ne.gallenor.lib.network.webapi.bousai.PutCurrentPosition";

	// ####################################################
	// #                Public Methods
	// ####################################################

	/**
	 * レスポンスから登録地域情報を取得します
	 * @param response
	 * @return
	 */
	public static AreaInfo getAreaInfo(JSONObject response) {
		// Starting from a new AreaInfo means any key missing from the reply leaves that field as
		// an empty string.
		AreaInfo areaInfo = new AreaInfo();
		LogUtils.d("WebAPI PutCurrentPosition RESPONSE :" + response);
		try {
			if (response.has("ken_name")) areaInfo.prefecture = response.getString("ken_name");
			if (response.has("ken_code")) areaInfo.prefectureCode = response.getString("ken_code");
			if (response.has("city_name")) areaInfo.localName = response.getString("city_name");
			if (response.has("city_code")) areaInfo.localCode = response.getString("city_code");
			if (response.has("areaInformation_city_code")) areaInfo.cityCode = response.getString("areaInformation_city_code");
			if (response.has("goo_subdivision_code")) areaInfo.subDivisionCode = response.getString("goo_subdivision_code");
		} catch (JSONException e) {
			// If reading any present key throws, null is returned instead of a partly filled
			// object, so callers must check for null.
			LogUtils.e(e.getMessage());
			return null;
		}
		return areaInfo;
	}

	/**
	 * リクエストパラメータを取得します
	 * @return
	 */
	public static Map<String, String> getParams() {
		// The HashMap keeps no order among the six parameters.
		Map<String, String> params = new HashMap<>();
		params.put("key", getAPIKey());
		params.put("app_code", G.appCode);
		// With no stored registration id, device_code is an empty string. With no stored position,
		// both coordinates are sent as "0.0".
		params.put("device_code", G.libPrefs.getString("lib_pref_gcm_registration_id", ""));
		params.put("latitude", String.valueOf(G.libPrefs.getDouble("lib_pref_sys_latitude", 0.0)));
		params.put("longitude", String.valueOf(G.libPrefs.getDouble("lib_pref_sys_longitude", 0.0)));
		// Device-local time in the default time zone, with ASCII digits and no zone offset sent.
		String datetime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)).format(new Date());
		params.put("measurement_time", datetime);
		return params;
	}

	/**
	 * APIリクエスト文字列を取得します
	 * @return API request
	 */
	public static String getRequest() {
		// No key is added to this URL; it travels in the key parameter from getParams.
		String url = getUrl() + "PutCurrentPosition";
		LogUtils.d("WebAPI PutCurrentPosition DISPATCH :" + url);
		return url;
	}
}
