/*
 * Builds GetPushMessage request URLs and turns the push_messages array of a reply into
 * InformationEntity rows. One overload asks for all new notifications, one for a single push_id,
 * and one for each entry of a list still marked not acquired. getEntity marks every row it builds
 * as acquired and unread, so the list-based overload leaves those rows out.
 */
package jp.lg.tokushima.naka.town.bousaiapp.webapi.apis;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.lg.tokushima.naka.town.bousaiapp.C;
import jp.lg.tokushima.naka.town.bousaiapp.db.entities.InformationEntity;
import jp.ne.gallenor.lib.network.webapi.bousai.BaseAPI;
import jp.ne.gallenor.lib.utils.DbUtils;
import jp.ne.gallenor.lib.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPushMessageAPI extends NakachoBaseAPI
{
	/**
	 * Any JSONException, such as a missing push_messages array or an entry without id, drops every
	 * row parsed so far and returns an empty list.
	 */
	@NonNull
	public static List<InformationEntity> getEntity(JSONObject jsonObject)
	{
		List<InformationEntity> entities = new ArrayList<>();
		try
		{
			JSONArray jsonArray = jsonObject.getJSONArray("push_messages");
			for(int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject jobj = jsonArray.getJSONObject(i);
				InformationEntity item = new InformationEntity();

				item.push_id = jobj.getString("id");
				// Each row is tagged as a notification whatever the reply holds.
				item.push_type = "notification";

				// Optional fields that are absent or JSON null are skipped, so a missing key
				// cannot throw and abort the whole list.
				if(jobj.has("category_no") && !jobj.isNull("category_no"))
				{
					item.category = jobj.getString("category_no");
				}
				if(jobj.has("headline_text") && !jobj.isNull("headline_text"))
				{
					item.headline = jobj.getString("headline_text");
				}
				if(jobj.has("detail_text") && !jobj.isNull("detail_text"))
				{
					item.detail = jobj.getString("detail_text");
				}
				if(jobj.has("detail_text_en") && !jobj.isNull("detail_text_en"))
				{
					item.detail_en = jobj.getString("detail_text_en");
				}
				if(jobj.has("url") && !jobj.isNull("url"))
				{
					item.url = jobj.getString("url");
				}
				if(jobj.has("url2") && !jobj.isNull("url2"))
				{
					item.url2 = jobj.getString("url2");
				}
				if(jobj.has("audio_url") && !jobj.isNull("audio_url"))
				{
					item.audio_url = jobj.getString("audio_url");
				}
				if(jobj.has("publishing_office") && !jobj.isNull("publishing_office"))
				{
					item.publisher = jobj.getString("publishing_office");
				}
				if(jobj.has("report_date_time") && !jobj.isNull("report_date_time"))
				{
					item.report_time = jobj.getString("report_date_time");
				}

				// Rows built here count as already fetched.
				item.is_acquired = DbUtils.setBoolean(true);
				// With CS_params present, only its non-null subkeys are copied and the rest keep
				// their defaults; without it all five fields get fixed values, the group being
				// C.GooDistributionGroups.CITY.
				if(jobj.has("CS_params") && !jobj.isNull("CS_params"))
				{
					JSONObject jobj2 = jobj.getJSONObject("CS_params");
					if(jobj2.has("transmitId") && !jobj2.isNull("transmitId"))
					{
						item.transmit_id = jobj2.getString("transmitId");
					}
					if(jobj2.has("transmitType") && !jobj2.isNull("transmitType"))
					{
						item.transmit_type = jobj2.getString("transmitType");
					}
					if(jobj2.has("confirmationMode") && !jobj2.isNull("confirmationMode"))
					{
						item.confirmation_mode = jobj2.getString("confirmationMode");
					}
					if(jobj2.has("requestResult") && !jobj2.isNull("requestResult"))
					{
						item.request_result = jobj2.getString("requestResult");
					}
					if(jobj2.has("gooDistributionGroup") && !jobj2.isNull("gooDistributionGroup"))
					{
						item.goo_distribution_group = jobj2.getString("gooDistributionGroup");
					}
				}
				else
				{
					item.transmit_id = "";
					item.transmit_type = "";
					item.confirmation_mode = "";
					item.request_result = "";
					item.goo_distribution_group = C.GooDistributionGroups.CITY;
				}

				item.is_read = DbUtils.setBoolean(false);

				entities.add(item);
			}
			return entities;
		}
		catch(JSONException ex)
		{
			LogUtils.d(ex.getMessage());
			return new ArrayList<>();
		}
	}

	/**
	 * 新着の通知をすべて取得する
	 * @return リクエストURL
	 */
	public static String getRequest()
	{
		// This overload concatenates the URL directly with only the key, skipping makeRequestUrl,
		// and does not log it.
		String url = BaseAPI.getUrl() + "GetPushMessage" + "?" +
				"key=" + BaseAPI.getAPIKey();
		return url;
	}

	/**
	 * 指定した通知を取得（push_idで指定）
	 * @param pushid 取得する通知のpush_id
	 * @return リクエストURL
	 */
	public static String getRequest(String pushid)
	{
		Map<String, String> params = new LinkedHashMap<>();
		params.put("key", BaseAPI.getAPIKey());
		// The single id goes out as ids[0] with no count parameter.
		params.put("ids[0]", pushid);

		String url = makeRequestUrl("GetPushMessage", params);
		LogUtils.d("request=" + url);
		return url;
	}

	/**
	 * 未取得の通知をリストから指定して取得
	 * @param indexes 通知のリスト
	 * @return リクエストURL
	 */
	public static String getRequest(List<InformationEntity> indexes)
	{
		Map<String, String> params = new LinkedHashMap<>();
		params.put("key", BaseAPI.getAPIKey());

		// A null or empty list sends only the key; otherwise count is always added, even as 0 when
		// every entry is already acquired.
		if(indexes != null && indexes.size() > 0)
		{
			int count=0;
			for(InformationEntity item : indexes)
			{
				// count numbers only selected entries, so ids stay consecutive: flags false, true,
				// false give ids[0], ids[1] and count=2.
				if(item.is_acquired.equals(DbUtils.setBoolean(false)))
				{
					params.put("ids["+count+"]", String.valueOf(item.push_id));
					count++;
				}
			}
			params.put("count", String.valueOf(count));
		}

		String url = makeRequestUrl("GetPushMessage", params);
		LogUtils.d("request=" + url);
		return url;
	}
}
