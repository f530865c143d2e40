/*
 * Builds the GetMapApiKey request URL, whose only query parameter is the API key, and logs the
 * full URL before returning it.
 */
package jp.lg.tokushima.naka.town.bousaiapp.webapi.apis;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.ne.gallenor.lib.network.webapi.bousai.BaseAPI;
import jp.ne.gallenor.lib.utils.LogUtils;

/**
 * 地図APIキーを取得するリクエストURLを返す
 */
public class GetMapKeyApi extends NakachoBaseAPI
{
	public static String getRequest()
	{
		Map<String, String> params = new LinkedHashMap<>();
		params.put("key", BaseAPI.getAPIKey());
		String url = makeRequestUrl("GetMapApiKey", params);
		LogUtils.d("request=" + url);
		return url;
	}
}
