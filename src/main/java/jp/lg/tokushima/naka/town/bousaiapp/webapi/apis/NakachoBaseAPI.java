/*
 * Builds request URLs for the server APIs on top of BaseAPI's base URL.
 */
package jp.lg.tokushima.naka.town.bousaiapp.webapi.apis;

import android.net.Uri;

import java.util.Map;

import jp.ne.gallenor.lib.network.webapi.bousai.BaseAPI;

public abstract class NakachoBaseAPI extends BaseAPI
{
	/**
	 * サーバーURL + API名 + クエリ（値はURLエンコード、paramsがnullならクエリなし）
	 */
	public static String makeRequestUrl(String api, Map<String, String> params)
	{
		StringBuilder url = new StringBuilder(getUrl()).append(api);
		if(params != null)
		{
			String separator = "?";
			for(Map.Entry<String, String> param : params.entrySet())
			{
				// Keys are appended raw and only values are encoded, in the map's iteration order;
				// for example, a=1 and b="x y" give ?a=1&b=x%20y, and an empty map adds no '?'.
				url.append(separator).append(param.getKey()).append('=').append(Uri.encode(param.getValue()));
				separator = "&";
			}
		}
		return url.toString();
	}
}
