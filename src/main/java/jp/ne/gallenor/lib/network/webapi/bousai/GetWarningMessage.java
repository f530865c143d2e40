/*
 * Requests warning messages by id for the user's areas and turns the reply into push entities.
 * Both getRequest forms append the city codes that getCityCodes collects from saved preferences.
 * updateEntity checks the reply, builds a PushEntity for each entry of warning_messages and passes
 * each one to PushModel.update on G.libDb. getEntities marks every entity acquired, and the list
 * form of getRequest asks only for pushes whose acquired flag is still false.
 */
package jp.ne.gallenor.lib.network.webapi.bousai;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.db.entities.PushEntity;
import jp.ne.gallenor.lib.db.models.PushModel;
import jp.ne.gallenor.lib.models.bousai.AreaInfo;
import jp.ne.gallenor.lib.utils.DbUtils;
import jp.ne.gallenor.lib.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 警報情報取得API
 */
public class GetWarningMessage extends BaseAPI {

	// ####################################################
	// #                Static Constants
	// ####################################################

	public static final String TAG = "jp.ne.gallenor.lib.network.webapi.bousai.GetWarningMessage";

	// ####################################################
	// #                Static Methods
	// ####################################################

    public static String getCityCodes() {

        Gson gson = new Gson();
        // Four slots are read in this order: the three registered areas, then a fourth key holding
        // the current area.
        String[] prefAreaInfos = new String[]{
                G.libPrefs.getString("lib_pref_user_registered_area_1", ""),
                G.libPrefs.getString("lib_pref_user_registered_area_2", ""),
                G.libPrefs.getString("lib_pref_user_registered_area_3", ""),
                G.libPrefs.getString("lib_pref_push_area_interlock_current_area_info", "")
        };

        int i = 0;
        String cityCodes = "";
        for (String areaInfo : prefAreaInfos) {
            LogUtils.d("restore : " + areaInfo);

            // Empty slots and unparsable JSON are skipped without using up an index, so the
            // indices stay consecutive. Example: with only the first and fourth slots filled, the
            // result is &areaInformation_city_codes[0]=X&areaInformation_city_codes[1]=Y. With
            // nothing filled, it is an empty string. A city code saved in two slots is sent twice.
            if (areaInfo.isEmpty()) continue;

            AreaInfo areaData = null;
            try {
                areaData = gson.fromJson(areaInfo, AreaInfo.class);
            } catch (Exception e) {
            }
            if (areaData != null) {
                cityCodes += String.format("&areaInformation_city_codes[%d]=%s", i++, areaData.cityCode);
            }
        }

        return cityCodes;
    }

	@NonNull
	public static List<PushEntity> getEntities(JSONObject response) {
		List<PushEntity> es = new ArrayList<>();
		try {
			// A missing warning_messages array, or a missing id in any entry, throws. The whole
			// result is then an empty list rather than the entries read so far.
			JSONArray messages = response.getJSONArray("warning_messages");
			for (int i = 0; i < messages.length(); i++) {
				JSONObject message = messages.getJSONObject(i);
				PushEntity e = new PushEntity();
				e.push_id = message.getString("id");
				e.push_type = "notification";
				// Apart from id, each field is copied only when its key is present, so absent keys
				// leave the PushEntity defaults.
				if (message.has("category_no")) {
					e.category = message.getString("category_no");
				}
				if (message.has("headline_text")) {
					e.headline = message.getString("headline_text");
				}
				if (message.has("detail_text")) {
					e.detail = message.getString("detail_text");
				}
				if (message.has("detail_text_en")) {
					e.detail_en = message.getString("detail_text_en");
				}
				if (message.has("url")) {
					e.url = message.getString("url");
				}
				if (message.has("url2")) {
					e.url2 = message.getString("url2");
				}
				if (message.has("publishing_office")) {
					e.publisher = message.getString("publishing_office");
				}
				if (message.has("report_date_time")) {
					e.report_time=message.getString("report_date_time");
				}
				e.is_acquired = DbUtils.setBoolean(true);
				es.add(e);
			}
		} catch (JSONException e) {
			LogUtils.d(e.getMessage());
			return new ArrayList<>();
		}
		return es;
	}

	/**
	 * APIリクエスト文字列を取得します
	 * @return API request
	 */
	public static String getRequest(String pushId) {
		// The URL is logged before the city codes are appended, so the log line leaves them out.
		String url = getUrl() + "GetWarningMessage?key=" + getAPIKey() + "&ids[0]=" + pushId;
		LogUtils.d("WebAPI GetWarningMessage DISPATCH :" + url);
		String cityCodes = getCityCodes();
		if (!cityCodes.isEmpty()) url += cityCodes;
		return url;
	}

	public static boolean parseResponse(JSONObject response) {
		return checkResponse(response);
	}

	public static boolean updateEntity(JSONObject response) {
		// Returns true only when the result check passes and at least one entity was passed to
		// PushModel.update. A successful reply with no messages returns false.
		if (checkResponse(response)) {
			boolean isUpdated = false;
			for (PushEntity push : getEntities(response)) {
				PushModel.update(G.libDb, push);
				isUpdated = true;
			}
			return isUpdated;
		} else {
			return false;
		}
	}

	/**
	 * APIリクエスト文字列を取得します
	 * @return API request
	 */
	public static String getRequest(List<PushEntity> pushs) {
		String url = getUrl() + "GetWarningMessage?key=" + getAPIKey();
		int i = 0;
		for (PushEntity push : pushs) {
			// Only pushes whose flag equals the stored false value are requested, numbered from
			// zero with no gaps. Example: of three pushes where only the second is not yet
			// acquired, the URL gets &ids[0]= followed by that push's id. If all are acquired, no
			// ids parameter is added.
			if (push.is_acquired.equals(DbUtils.setBoolean(false))) {
				url += String.format("&ids[%d]=%s", i++, push.push_id);
			}
		}
		String cityCodes = getCityCodes();
		if (!cityCodes.isEmpty()) url += cityCodes;
		LogUtils.d("WebAPI GetWarningMessage DISPATCH :" + url);
		return url;
	}
}
