/*
 * Builds the Token/CheckToken request URL from the API key plus whichever identifiers are given,
 * and logs the result.
 */
package jp.lg.tokushima.naka.town.bousaiapp.webapi.apis;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.ne.gallenor.lib.network.webapi.bousai.BaseAPI;
import jp.ne.gallenor.lib.utils.LogUtils;

public class CheckTokenApi extends NakachoBaseAPI
{
	public static String getRequest(String displayNumber, String deviceCode)
	{
		Map<String, String> params = new LinkedHashMap<>();
		params.put("key", BaseAPI.getAPIKey());
		// A null display number or device code leaves that parameter out of the query instead of
		// sending it empty.
		if(displayNumber != null)
		{
			params.put("display_number", displayNumber);
		}
		if(deviceCode != null)
		{
			params.put("device_code", deviceCode);
		}
		String url = makeRequestUrl("Token/CheckToken", params);
		LogUtils.d("request=" + url);
		return url;
	}
}
