/*
 * Builds the group-info request URL from the app code and the API key. The app code sits between
 * literal double-quote characters in the query string, and no value is URL-encoded.
 */
package jp.ne.gallenor.lib.network.webapi.bousai;

import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.utils.LogUtils;

public class GetGroupInfo extends BaseAPI {
    /**
     * APIリクエスト文字列を取得します
     */
    public String getRequest() {
        String url = getUrl() + "GetGroupInfo?app_code=\"" + G.appCode + "\"&key=" + getAPIKey();
        LogUtils.d("WebAPI GetGroupInfo DISPATCH :" + url);
        return url;
    }
}
