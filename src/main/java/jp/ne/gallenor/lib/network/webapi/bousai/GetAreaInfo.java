/*
 * Fetches the areas of one prefecture and turns the reply into AreaInfo objects, leaving out areas
 * the user has already saved. Call setRequestParams first. getRequest puts stateCode into the URL,
 * and parseResponse copies both prefectureName and stateCode into every result. Without that call
 * they stay "" and "00". After parseResponse, getAreaInfos returns the list it built, or null when
 * the reply failed its result check.
 */
package jp.ne.gallenor.lib.network.webapi.bousai;

import com.google.gson.Gson;

import java.util.ArrayList;

import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.models.bousai.AreaInfo;
import jp.ne.gallenor.lib.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地域情報取得API
 */
public class GetAreaInfo extends BaseAPI {

    // ####################################################
    // #                  Fields
    // ####################################################

    /** 地域の名前 */
	public String prefectureName = "";

    /** 都道府県コード */
	public String stateCode = "00";

    /** 格納変数：本クラスの取得データを他メソッドに受け渡すためのオブジェクト */
	public ArrayList areaInfos = null;

    // ####################################################
    // #                 Public Methods
    // ####################################################

	/**
	 * 地域情報格納変数のアクセサ
	 * @return
	 */
	public ArrayList<AreaInfo> getAreaInfos() {
		return areaInfos;
	}

	/**
	 * APIリクエスト文字列を取得します
	 * @return API request
	 */
	public String getRequest() {
		String url = getUrl() + "GetAreaInfo?state_code=" + stateCode + "&key=" + getAPIKey();
		LogUtils.d("WebAPI GetAreaInfo DISPATCH :" + url);
		return url;
	}

	/**
	 * APIレスポンスをパースします
	 * @param response
	 * @return
	 */
	public boolean parseResponse(JSONObject response, boolean restoreSaveddata) {
        LogUtils.dMethodName();
        JSONArray  area_list;
        // Clearing the list first means a failed result check leaves null rather than the previous
        // call's list. A JSON error part-way through the loop leaves the partly filled list in
        // place while the method returns false.
        areaInfos = null;
        ArrayList<AreaInfo> restorableSavedArea = new ArrayList<>();

        // 保存済み登録地域の復元処理
        if (restoreSaveddata) {
            Gson gson = new Gson();
            // Up to three saved areas are read from fixed preference keys. Empty slots and strings
            // Gson cannot parse are skipped, so restorableSavedArea may hold anywhere from zero to
            // three entries.
            String[] savedArea = new String[] {
                    G.libPrefs.getString("lib_pref_user_registered_area_1", ""),
                    G.libPrefs.getString("lib_pref_user_registered_area_2", ""),
                    G.libPrefs.getString("lib_pref_user_registered_area_3", "")
            };
                        
            for (String str : savedArea) {
                LogUtils.d("restore : " + str);
                if (!str.isEmpty()) {
                    AreaInfo areaData =null;
                    try {
                        areaData = gson.fromJson(str, AreaInfo.class);
                    } catch (Exception ex) {
                    }
                    if (areaData != null){
                        restorableSavedArea.add(areaData);                            
                    }
                }
            }
        }

        // 応答対象データを取得
        if (checkResponse(response)) {
            try {
                area_list = response.getJSONArray("area_list");
                areaInfos = new ArrayList();
                for(int i=0; i<area_list.length(); i++) {
                    // localCode is not taken from the reply and stays empty. The other three
                    // strings must be present in every entry, or the whole parse returns false.
                    AreaInfo areaInfo = new AreaInfo(prefectureName, stateCode,
                            area_list.getJSONObject(i).getString("area_forecast_local_m_name"),
                            area_list.getJSONObject(i).getString("areaInformation_city_code"),
                            area_list.getJSONObject(i).getString("goo_subdivision_code")); 
                    
                    // An area is dropped when any saved area has the same cityCode. Example: saved
                    // city codes A and B, with a reply listing A then C, leave only C in
                    // areaInfos. With no saved areas, every entry is kept.
                    if (restorableSavedArea.size() > 0){
                        boolean isRestore = false;
                        for (AreaInfo restoreData : restorableSavedArea){
                            if (restoreData.cityCode.equals(areaInfo.cityCode)){
                                isRestore = true;
                            }
                        }
                        if(!isRestore)areaInfos.add(areaInfo);
                    } else {
                        areaInfos.add(areaInfo);
                    }
                    
                }
            } catch (JSONException e) {
                LogUtils.d(e.getMessage());
                return false;
            }
        } else {
            return false;
        }

		return true;
	}

	/**
	 * リクエストパラメータを設定
	 * @param prefectureName
	 * @param stateCode
	 */
	public void setRequestParams(CharSequence prefectureName, String stateCode) {
		// String.valueOf turns a null prefecture name into the text "null".
		this.prefectureName = String.valueOf(prefectureName);
		this.stateCode = stateCode;
	}
}
