/*
 * Shared helpers for the web API classes. The base URL, the static URL and the API key come from
 * G. checkResponse treats a reply as successful only when its result string is "1". getMessage
 * rebuilds a message that arrives as a run of backslash-u escapes.
 */
package jp.ne.gallenor.lib.network.webapi.bousai;

import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseAPI {

    // ####################################################
    // #                 Static Methods
    // ####################################################

    /**
     * return result flag
     * @return checked
     */
    public static boolean checkResponse(JSONObject response) {
        boolean checked;
        try {
            // A missing result key throws and is reported as failure, the same as any value other
            // than "1".
            checked = response.getString("result").equals("1");
        } catch (JSONException e) {
            LogUtils.d(e.getMessage());
            return false;
        }
        if (!checked) {
            return false;
        }
        return true;
    }

    /**
     * @return API Key
     */
    public static String getAPIKey() {
        return G.apiKey;
    }

    /**
     * @return message
     */
    public static String getMessage(JSONObject response) {
        String chars;
        try {
            chars = response.has("message") ? response.getString("message") : "";
        } catch (JSONException e) {
            LogUtils.d(e.getMessage());
            return null;
        }
        // The regex matches a literal backslash followed by u, so every piece after the first
        // holds the hex digits of one code point, and any text before the first escape is dropped.
        // Example: a message of two escapes splits into an empty piece and two hex pieces, which
        // gives a two-character string. An empty or missing message gives a single empty piece, so
        // the result is an empty string.
        String[] hex = chars.split("\\\\u");
        int[] data = new int[hex.length - 1];
        for (int i = 0; i < data.length; i++) {
            data[i] = Integer.parseInt(hex[i + 1], 16);
        }
        return new String(data, 0, data.length);
    }

	/**
	 * @return APIの参照先URL文字列を取得
	 */
    public static String getStaticUrl() {
		return G.serverStaticURL;
	}

    /**
     * @return APIの参照先URL文字列を取得
     */
    public static String getUrl() {
        return G.serverURL;
    }
}
