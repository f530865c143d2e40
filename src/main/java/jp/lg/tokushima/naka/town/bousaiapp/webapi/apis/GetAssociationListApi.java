/*
 * Builds the ResidentsAssoc request URL and turns its JSON reply into Association objects. The
 * reply must pass BaseAPI.checkResponse before the associations array is read, and each element is
 * mapped field by field through Gson.
 */
package jp.lg.tokushima.naka.town.bousaiapp.webapi.apis;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.lg.tokushima.naka.town.bousaiapp.webapi.entities.Association;
import jp.ne.gallenor.lib.network.webapi.bousai.BaseAPI;
import jp.ne.gallenor.lib.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAssociationListApi extends NakachoBaseAPI
{
	public static String getRequest()
	{
		Map<String, String> params = new LinkedHashMap<>();
		params.put("key", BaseAPI.getAPIKey());
		String url = makeRequestUrl("ResidentsAssoc", params);
		LogUtils.d("request=" + url);
		return url;
	}

	@NonNull
	public static List<Association> parseResponse(String response)
	{
		ArrayList<Association> assocs = new ArrayList<>();
		try
		{
			JSONObject jobj = new JSONObject(response);

			// A reply that fails the check yields an empty list, not an error.
			if(BaseAPI.checkResponse(jobj))
			{
				JSONArray jarray = jobj.getJSONArray("associations");
				for(int i = 0; i < jarray.length(); i++)
				{
					String json = jarray.getJSONObject(i).toString();
					Gson gson = new Gson();
					Association org = gson.fromJson(json, Association.class);
					assocs.add(org);
				}
			}
		}catch(JSONException ex)
		{
		}
		// On a JSONException the entries parsed before the failing one are still returned, so the
		// caller always gets a list, possibly partial or empty.
		return assocs;
	}
}
