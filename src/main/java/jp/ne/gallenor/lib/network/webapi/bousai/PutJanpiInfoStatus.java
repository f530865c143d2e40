/*
 * Builds the status URL for the PutJanpiInfo endpoint with the API key in the query string. It
 * reports success only when the reply's code field is the string "100".
 */
package jp.ne.gallenor.lib.network.webapi.bousai;

import jp.ne.gallenor.lib.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ジャンピ情報登録 API
 */
public class PutJanpiInfoStatus extends BaseAPI {

	public static final String TAG = "jp.ne.gallenor.lib.network.webapi.bousai.PutJanpiInfoStatus";

	/**
	 * APIリクエスト文字列を取得します
	 * @return API request
	 */
	public static String getRequest() {
		String url = getUrl() + "PutJanpiInfo/status?key=" + getAPIKey();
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
			// A missing code key throws and counts as failure. The result field that checkResponse
			// reads is not consulted here.
			String responseCode = response.getString("code");
			return (responseCode != null && responseCode.equals("100"));
		} catch (JSONException e) {
			LogUtils.d(e.getMessage());
			return false;
		}
	}
}
