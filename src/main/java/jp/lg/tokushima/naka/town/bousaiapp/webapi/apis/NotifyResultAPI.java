/*
 * Builds the NotifyResult request URL with no query parameters and logs it.
 */
package jp.lg.tokushima.naka.town.bousaiapp.webapi.apis;

import jp.ne.gallenor.lib.utils.LogUtils;

public class NotifyResultAPI extends NakachoBaseAPI
{
	public static String getRequest()
	{
		String url = makeRequestUrl("NotifyResult", null);
		LogUtils.d("request=" + url);
		return url;
	}
}
