/*
 * Builds the UserInfo request URL from the API key and whichever of display number, mail address
 * and password are non-null; null arguments are left out of the query.
 */
package jp.lg.tokushima.naka.town.bousaiapp.webapi.apis;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.ne.gallenor.lib.network.webapi.bousai.BaseAPI;
import jp.ne.gallenor.lib.utils.LogUtils;

public class UserInfoApi extends NakachoBaseAPI
{
	public static String getRequest(String displayNumber, String mailAddress, String userPassword)
	{
		Map<String, String> params = new LinkedHashMap<>();
		params.put("key", BaseAPI.getAPIKey());
		if(displayNumber != null)
		{
			params.put("display_number", displayNumber);
		}
		if(mailAddress != null)
		{
			params.put("mail_address", mailAddress);
		}
		if(userPassword != null)
		{
			params.put("user_password", userPassword);
		}
		String url = makeRequestUrl("UserInfo", params);
		// パスワードを含むURLはログに出さない
		if(userPassword == null)
		{
			// Requests made by display number or mail address alone are logged in full.
			LogUtils.d("request=" + url);
		}
		return url;
	}
}
