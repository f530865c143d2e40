/*
 * Receives the server's answer on whether this device token is registered, then either records
 * that in the preferences or asks the server to store the token, using the token and display
 * number captured when the check began.
 */
package jp.lg.tokushima.naka.town.bousaiapp.fragments;

import jp.lg.tokushima.naka.town.bousaiapp.C;
import jp.lg.tokushima.naka.town.bousaiapp.webapi.client.CheckTokenClient;
import jp.lg.tokushima.naka.town.bousaiapp.webapi.client.UpdateTokenClient;
import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.utils.LogUtils;

public class TokenExistsHandler implements CheckTokenClient.TokenExistsCallback {
    private final BaseContentsFragment fragment;
    private final String token;
    private final String displayNumber;

    public TokenExistsHandler(BaseContentsFragment fragment, String token, String displayNumber) {
        this.fragment = fragment;
        this.token = token;
        this.displayNumber = displayNumber;
    }

    @Override
    public void tokenExistsReceived(boolean exists) {
        // トークンが登録済みの場合、端末内フラグを更新
        if(exists) {
            // Storing this flag is what lets updateDeviceTokenIfNeeded return early later; the
            // error callback stores nothing, so the check runs again on the next fragment
            // creation.
            G.appPrefs.setBoolean("app_token_update_flg", C.TokenUpdated.UPDATED);
        } else {
            LogUtils.i("--------------デバイストークン更新呼び出し--------------");
            new UpdateTokenClient(fragment.getContext()).updateDeviceToken(token, displayNumber, new UpdateTokenHandler(this));
        }
    }

    @Override
    public void tokenExistsError(Exception error) {
        LogUtils.w("--------------デバイストークン存在確認失敗--------------");
    }
}
