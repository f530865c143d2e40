/*
 * Finishes the re-registration started by TokenExistsHandler: a successful update stores the token
 * flag, while a failure is only logged and leaves the flag unset, so the next fragment creation
 * starts the check again.
 */
package jp.lg.tokushima.naka.town.bousaiapp.fragments;

import jp.lg.tokushima.naka.town.bousaiapp.C;
import jp.lg.tokushima.naka.town.bousaiapp.webapi.client.UpdateTokenClient;
import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.utils.LogUtils;

public class UpdateTokenHandler implements UpdateTokenClient.UpdateTokenCallback {

    private final TokenExistsHandler tokenExistsHandler;

    public UpdateTokenHandler(TokenExistsHandler tokenExistsHandler) {
        this.tokenExistsHandler = tokenExistsHandler;
    }

    @Override
    public void updateTokenReceived() {
        // トークン更新処理完了の場合、端末内フラグを更新
        G.appPrefs.setBoolean("app_token_update_flg", C.TokenUpdated.UPDATED);
        LogUtils.i("--------------デバイストークン更新完了--------------");
    }

    @Override
    public void updateTokenError(Exception error) {
        // There is no retry here; the whole check chain runs again the next time a
        // BaseContentsFragment is created.
        LogUtils.w("--------------デバイストークン更新失敗--------------");
    }
}
