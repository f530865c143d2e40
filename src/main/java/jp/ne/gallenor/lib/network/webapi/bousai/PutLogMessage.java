/*
 * Sends a log message. getRequest gives the endpoint, getParams the key, device tag and message to
 * send, and parseResponse judges the raw reply text. Unlike the static API classes beside it,
 * these are instance methods, so an object is needed.
 */
package jp.ne.gallenor.lib.network.webapi.bousai;

import java.util.HashMap;
import java.util.Map;

import jp.ne.gallenor.lib.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ログメッセージ送信API
 */
public class PutLogMessage extends BaseAPI {

	public static final String TAG = "jp.ne.gallenor.lib.network.webapi.bousai.PutLogMessage";

	// ####################################################
	// #                Public Methods
	// ####################################################

	/**
	 * リクエストパラメータを取得します
	 * @return
	 */
	public Map<String, String> getParams(String deviceTag, String message) {
		Map<String, String> params = new HashMap<>();
		params.put("key", getAPIKey());
		// The tag and message are stored exactly as given, with no default for null.
		params.put("device_tag", deviceTag);
		params.put("message", message);
		return params;
	}

	/**
	 * APIリクエスト文字列を取得します
	 * @return log output request
	 */
	public String getRequest() {
		String url = getUrl() + "PutLogMessage";
		LogUtils.d("WebAPI PutLogMessage DISPATCH :" + url);
		return url;
	}

	public boolean parseResponse(String response) {
		try {
			// Text that is not valid JSON is logged and treated as failure. Otherwise, success
			// needs result "1", as checkResponse requires.
			return checkResponse(new JSONObject(response));
		} catch (JSONException e) {
			LogUtils.d(e.getMessage());
			return false;
		}
	}
}
