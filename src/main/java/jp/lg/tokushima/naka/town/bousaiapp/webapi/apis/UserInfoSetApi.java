/*
 * Builds the UserInfo/set request URL with no query parameters and logs it.
 */
package jp.lg.tokushima.naka.town.bousaiapp.webapi.apis;

import jp.ne.gallenor.lib.utils.LogUtils;

public class UserInfoSetApi extends NakachoBaseAPI
{
	public static String getRequest()
	{
		String url = makeRequestUrl("UserInfo/set", null);
		LogUtils.d("request=" + url);
		return url;
	}
}
