/*
 * Base for fragments that open content screens and keep the server's Firebase device token
 * registered. dispatchContentsActivity looks up a content row by id in the local database and
 * opens it in WebContentsActivity or as an ACTION_VIEW intent, while dispatchWebActivity opens a
 * given URL in that same activity. On creation, unless a preference flag says registration is
 * done, the token is fetched asynchronously and passed to CheckTokenClient with a
 * TokenExistsHandler, which may go on to call UpdateTokenClient. The flag those handlers store is
 * what stops later fragments from repeating the work.
 */
package jp.lg.tokushima.naka.town.bousaiapp.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.db.BousaiDatabaseHelper;
import jp.lg.tokushima.naka.town.bousaiapp.db.entities.ContentsEntity;
import jp.lg.tokushima.naka.town.bousaiapp.db.models.ContentsModel;
import jp.lg.tokushima.naka.town.bousaiapp.webapi.client.CheckTokenClient;
import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.activities.WebContentsActivity;
import jp.ne.gallenor.lib.db.Database;
import jp.ne.gallenor.lib.utils.LogUtils;

/**
 * コンテンツ画面を起動するフラグメントのベースクラス
 */
public class BaseContentsFragment extends NakachoFragment {

    /** ログ出力用タグ */
    public static final String TAG = "jp.lg.tokushima.naka.town.bousaiapp.fragments.BaseContentsFragment";

    /**
     * コンテンツIDに対応するコンテンツの画面を起動する
     * @param id コンテンツのID
     * @return Web画面を起動した場合は true
     */
    public boolean dispatchContentsActivity(int id) {
        LogUtils.d("id = " + id);
        // The read-only database is opened on each call and closed in the finally block, including
        // on the early return after a web screen starts.
        Database roDb = Database.open(
                new BousaiDatabaseHelper(getActivity().getApplicationContext()).getReadableDatabase());
        try {
            ContentsEntity contentsEntity = ContentsModel.selectContentsId(roDb, id);
            if (contentsEntity != null) {
                if (contentsEntity.path.isEmpty()) {
                    LogUtils.e("Contents path is empty. contents_id = " + id);
                } else {
                    LogUtils.d("path = " + contentsEntity.path);
                    // The web types share one intent setup, and only web_online_js_enable adds the
                    // JavaScript extra. Any type other than these and "intent" starts nothing.
                    switch (contentsEntity.contents_type) {
                        case "web_online":
                        case "web_online_js_enable":
                        case "web_local":
                            Intent webViewIntent = new Intent(getActivity(), WebContentsActivity.class);
                            webViewIntent.putExtra(WebContentsActivity.ARG_INT_TITLE_TEXT_COLOR,
                                    getResources().getColor(android.R.color.white));
                            webViewIntent.putExtra(WebContentsActivity.ARG_INT_BACKGROUND_COLOR,
                                    getResources().getColor(R.color.key_color_1));
                            webViewIntent.putExtra(WebContentsActivity.ARG_STR_TITLE, contentsEntity.title);
                            webViewIntent.putExtra(WebContentsActivity.ARG_STR_URL, contentsEntity.path);
                            if (contentsEntity.contents_type.equals("web_online_js_enable")) {
                                webViewIntent.putExtra(WebContentsActivity.ARG_BOOL_JS_ENABLE, true);
                            }
                            startActivity(webViewIntent);
                            return true;

                        // An intent entry hands the path to the system as a URI and breaks out of
                        // the switch, so the method still falls to the end and returns false; true
                        // is reserved for a started web screen.
                        case "intent":
                            Uri uri = Uri.parse(contentsEntity.path);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                            break;
                    }
                }
            }
        } finally {
            roDb.close();
        }
        // Reached for a missing row, an empty path, an unknown type and the intent case; only the
        // web branch returns early.
        LogUtils.e("Contents not found. contents_id = " + id);
        return false;
    }

    /**
     * WebContentsActivity を起動する
     * @param title 画面タイトル
     * @param url 表示するURL
     */
    public void dispatchWebActivity(String title, String url) {
        dispatchWebActivity(title, url, false);
    }

    /**
     * WebContentsActivity をURL指定で起動する
     */
    public void dispatchWebActivity(String title, String url, boolean isAudioPlay) {
        LogUtils.d("title = " + title + " url = " + url);

        // URLs starting with this weather host get a query string appended before the intent is
        // built; all other URLs pass unchanged.
        if ( url.startsWith("http://weather.gallenor.ne.jp") ) {
            url += "?ModPagespeed=noscript";
        }

        Intent intent = new Intent(getActivity(), WebContentsActivity.class);
        intent.putExtra(WebContentsActivity.ARG_INT_TITLE_TEXT_COLOR, getResources().getColor(android.R.color.white));
        intent.putExtra(WebContentsActivity.ARG_INT_BACKGROUND_COLOR, getResources().getColor(R.color.key_color_1));
        intent.putExtra(WebContentsActivity.ARG_STR_TITLE, title);
        intent.putExtra(WebContentsActivity.ARG_STR_URL, url);
        intent.putExtra(WebContentsActivity.ARG_BOOL_AUTO_PLAY_AUDIO, isAudioPlay);
        // Unlike dispatchContentsActivity, this path enables JavaScript for every URL.
        intent.putExtra(WebContentsActivity.ARG_BOOL_JS_ENABLE, true);
        startActivity(intent);
    }

    /**
     * 生成時にデバイストークンの更新要否を確認する
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation of any subclass; once registration has been recorded, the flag
        // check inside reduces this to one preference read.
        updateDeviceTokenIfNeeded();
    }

    /**
     * デバイストークンを取得し、必要に応じてサーバ側のトークンを更新する
     */
    public final void updateDeviceTokenIfNeeded() {
        if (G.appPrefs.getBoolean("app_token_update_flg", false)) {
            LogUtils.i("トークン更新済みのため、処理をしない");
            return;
        }
        // getToken completes asynchronously and handleTokenResult takes the result; a failed task
        // is only logged, leaving the flag unset so the next creation tries again.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> handleTokenResult(task));
    }

    private void handleTokenResult(Task<String> task) {
        if (!task.isSuccessful()) {
            LogUtils.w("Fetching FCM registration token failed");
            return;
        }
        String token = task.getResult();
        // With an empty-string default, the blank tests below do the filtering: isBlank rejects
        // empty and whitespace-only values for both the display number and the token.
        String displayNumber = G.appPrefs.getString("app_pref_display_number", "");
        LogUtils.i("管理番号: " + displayNumber + ", デバイストークン:" + token);

        // 管理番号、デバイストークンが未設定の場合は更新処理をしない
        if(displayNumber != null && !displayNumber.isBlank()) {
            if (token != null && !token.isBlank()) {
                // サーバにトークンが存在するか確認
                new CheckTokenClient(getContext()).getTokenExists(displayNumber, token, new TokenExistsHandler(this, token, displayNumber));
                return;
            }
            LogUtils.i("デバイスコード未設定のため、処理をしない");
            return;
        }
        LogUtils.i("管理番号未設定のため、処理をしない");
    }

}
