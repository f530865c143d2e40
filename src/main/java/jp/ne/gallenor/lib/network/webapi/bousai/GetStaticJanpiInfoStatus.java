/*
 * Reads a status file from the static server instead of the API server, and reports success only
 * when its code field is the string "100". Both methods are static, and the request carries no API
 * key.
 */
package jp.ne.gallenor.lib.network.webapi.bousai;

import jp.ne.gallenor.lib.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ジャンピ情報登録 API
 */
public class GetStaticJanpiInfoStatus extends BaseAPI {

	public static final String TAG = "jp.ne.gallenor.lib.network.webapi.bousai.GetStaticJanpiInfoStatus";

	/**
	 * APIリクエスト文字列を取得します
	 * @return API request
	 */
	public static String getRequest() {
		String url = getStaticUrl() + "janpi_status.json";
		LogUtils.d("WebAPI PutJanpiInfoStatus DISPATCH :" + url);
		return url;
	}

	/**
	 * APIレスポンスをパースします
	 * @param response
	 * @return
	 */
	public static boolean parseResponse(JSONObject response) {
		try {
			// A missing code key throws and is treated as failure.
			String responseCode = response.getString("code");
			return (responseCode != null && responseCode.equals("100"));
		} catch (JSONException e) {
			LogUtils.d(e.getMessage());
			return false;
		}
	}
}
