/*
 * Builds the URL and form parameters that send this device's push notification settings to the
 * server, and checks the reply. Nearly every value is read from G.libPrefs, and a missing toggle
 * counts as enabled. List values are sent under bracketed keys such as category_no[0], and each
 * list keeps its own counter starting at 0, so its indices have no gaps. getRequest supplies the
 * endpoint, getParams the body, and parseResponse hands the reply to the inherited checkResponse.
 */
package jp.ne.gallenor.lib.network.webapi.bousai;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.LC;
import jp.ne.gallenor.lib.db.entities.VolcanoEntity;
import jp.ne.gallenor.lib.models.bousai.AreaInfo;
import jp.ne.gallenor.lib.utils.LogUtils;

import org.json.JSONObject;

public class SetPushNotification extends BaseAPI {

    /**
     * The endpoint name is appended to the base URL from getUrl, and the result is logged before
     * it is returned.
     */
    public static String getRequest() {
        String url = getUrl() + "SetPushNotification";
        LogUtils.d("WebAPI SetPushNotification DISPATCH :" + url);
        return url;
    }

    public static Map<String, String> getParams(List<VolcanoEntity> volcanoes) {

        Map<String, String> params = new HashMap<>();
        params.put("key", getAPIKey());
        // An empty string is sent when no registration id is stored.
        params.put("device_code", G.libPrefs.getString("lib_pref_gcm_registration_id", ""));

        params.put("app_code", G.appCode);
        // The counter goes up only after a category is added; with alert off and quake and typhoon
        // on, the keys are category_no[0]=QUAKE and category_no[1]=TYPHOON.
        int categoryNo = 0;
        if (G.libPrefs.getBoolean("lib_pref_push_alert", true)) {
            params.put(String.format("category_no[%d]", categoryNo++), LC.PushCategories.ALERT);
        }
        if (G.libPrefs.getBoolean("lib_pref_push_quake", true)) {
            params.put(String.format("category_no[%d]", categoryNo++), LC.PushCategories.QUAKE);
        }
        if (G.libPrefs.getBoolean("lib_pref_push_typhoon", true)) {
            params.put(String.format("category_no[%d]", categoryNo++), LC.PushCategories.TYPHOON);
        }
        if (G.libPrefs.getBoolean("lib_pref_push_tsunami", true)) {
            params.put(String.format("category_no[%d]", categoryNo++), LC.PushCategories.TSUNAMI);
        }
        if (G.libPrefs.getBoolean("lib_pref_push_volcano", true)) {
            params.put(String.format("category_no[%d]", categoryNo++), LC.PushCategories.VOLCANO);
            // Volcano codes are sent only while the volcano category is on, and they use their own
            // index i, apart from categoryNo. For example, ids 3,3,5,3 give volcano_code[0]=3,
            // [1]=5 and [2]=3.
            int i = 0, previousVolcanoId = 0;
            // Only consecutive repeats are dropped, so the list must be grouped by volcano_id. An
            // id of 0 at the head matches the initial previousVolcanoId and is not sent.
            for (VolcanoEntity item : volcanoes) {
                if (previousVolcanoId != item.volcano_id) {
                    params.put(String.format("volcano_code[%d]", i), String.valueOf(item.volcano_id));
                    i++;
                }
                previousVolcanoId = item.volcano_id;
            }
        }
        if (G.libPrefs.getBoolean("lib_pref_push_flood", true)) {
            params.put(String.format("category_no[%d]", categoryNo++), LC.PushCategories.FLOOD);
        }

        // INFO is always sent as the last category, at the index left after the others; with all
        // six toggles on it lands at category_no[6].
        params.put(String.format("category_no[%d]", categoryNo), LC.PushCategories.INFO);

// push_mode	1	終日配信
//             2	配信時間帯
        if (G.libPrefs.getBoolean("lib_pref_push_time_anytime", true)) {
            params.put("push_mode", "1");
        } else {
            params.put("push_mode", "2");
        }

        // Both times are sent whatever push_mode is. The stored hour gets ":00:00" appended
        // without zero padding, so the default 5 becomes "5:00:00".
        params.put("push_start_time", G.libPrefs.getInt("lib_pref_push_time_anytime_start", 5) + ":00:00");
        params.put("push_end_time", G.libPrefs.getInt("lib_pref_push_time_anytime_end", 23) + ":00:00");

// earthquake_scale
//         最小震度 push_quake_intensityに+3したもの
        params.put("earthquake_scale", String.valueOf(G.libPrefs.getInt("lib_pref_push_quake_intensity", 1) + 3));

        Gson gson = new Gson();
        // Each slot holds an AreaInfo serialized as JSON, or is empty.
        String[] userArea = new String[] {
                G.libPrefs.getString("lib_pref_user_registered_area_1", ""),
                G.libPrefs.getString("lib_pref_user_registered_area_2", ""),
                G.libPrefs.getString("lib_pref_user_registered_area_3", "")
        };

// プッシュに設定したエリアがある場合のみ設定(それ以外はブランク)
        int idx = 0;
        boolean isBlankArea = true;

        // Empty slots are skipped and JSON that fails to parse is dropped. idx counts only parsed
        // areas, so if slot 1 is empty and slot 2 is valid, slot 2 is sent as
        // areaInformation_city_code[0].
        for (String savedArea : userArea) {
            if (!savedArea.isEmpty()) {
                AreaInfo area;
                try {
                    area = gson.fromJson(savedArea, AreaInfo.class);
                } catch (Exception e) {
                    area = null;
                }
                if (area != null) {
                    params.put(String.format("areaInformation_city_code[%d]", idx), area.cityCode);
                    idx++;
                    isBlankArea = false;
                }
            }
        }
        // When no area was parsed, one empty entry at index 0 is sent, so the key is still
        // present.
        if (isBlankArea) {
            LogUtils.d("Area is Blank.");
            params.put("areaInformation_city_code[0]", "");
        }

        params.put("old_device_code", G.libPrefs.getString("lib_pref_old_gcm_registration_id", ""));
        params.put("device_type", "2");

        params.put("typhoon_distance", String.valueOf(G.libPrefs.getInt("lib_pref_push_typhoon_distance", 1)));

// notify_current_location	0	現在地を自動更新して通知しない
//         1	現在地を自動更新して通知する
        if (G.libPrefs.getBoolean("lib_pref_push_area_interlock", true)) {
            params.put("notify_current_location", "1");
        } else {
            params.put("notify_current_location", "0");
        }

        // The null default sends both a missing set and an empty set down the blank branch.
        Set<String> sets = G.libPrefs.getStringSet("lib_pref_push_groups", null);
        if (sets != null && !sets.isEmpty()) {
            // The order of group_code indices follows the set's iteration order.
            String groups[] = sets.toArray(new String[sets.size()]);
            for (int i = 0; i < groups.length; i++) {
                params.put(String.format("group_code[%d]", i), groups[i]);
            }
        } else {
            LogUtils.d("Group is Blank.");
            params.put("group_code[0]", "");
        }

        // プッシュ端末設定の値が一つも無い場合、offer_* パラメータは送らない
        if (G.libPrefs.getAll().containsKey("lib_pref_push_offer_warning") ||
            G.libPrefs.getAll().containsKey("lib_pref_push_offer_advisory") ||
            G.libPrefs.getAll().containsKey("lib_pref_push_offer_release")) {

            // Once any of the three offer keys is stored, all three are sent, and a missing one
            // defaults to "1".
            if (G.libPrefs.getBoolean("lib_pref_push_offer_warning", true)) {
                params.put("offer_warning", "1");
            } else {
                params.put("offer_warning", "0");
            }
            if (G.libPrefs.getBoolean("lib_pref_push_offer_advisory", true)) {
                params.put("offer_advisory", "1");
            } else {
                params.put("offer_advisory", "0");
            }
            if (G.libPrefs.getBoolean("lib_pref_push_offer_release", true)) {
                params.put("offer_release", "1");
            } else {
                params.put("offer_release", "0");
            }
        }

        // is_fcm is added only when the setting is true; when it is false the key is left out
        // rather than sent as "0".
        if (G.libPrefs.getBoolean("lib_pref_push_is_fcm", false)) {
            params.put("is_fcm", "1");
        }

        return params;
    }

    /**
     * The reply is judged only by the inherited checkResponse.
     */
    public static boolean parseResponse(JSONObject response) {
        return checkResponse(response);
    }

}
