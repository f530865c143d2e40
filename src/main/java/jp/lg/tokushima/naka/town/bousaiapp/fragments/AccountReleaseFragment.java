/*
 * Screen for cancelling the user's registration. The inherited view setup first checks
 * registration and looks up the current mail address; this class then wires the release button. A
 * tap sends a POST with the API key and display number. Only a response that parses and reports
 * success clears the locally stored profile, alliance-app flags and stored information rows. It
 * then shows a confirmation whose button restarts MainActivity in a fresh task. Parse failures,
 * rejected results and network errors all leave local data untouched and show the same
 * release-error message.
 */
package jp.lg.tokushima.naka.town.bousaiapp.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import jp.lg.tokushima.naka.town.bousaiapp.C;
import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.activities.MainActivity;
import jp.lg.tokushima.naka.town.bousaiapp.db.BousaiDatabaseHelper;
import jp.lg.tokushima.naka.town.bousaiapp.db.models.InformationModel;
import jp.lg.tokushima.naka.town.bousaiapp.webapi.apis.UserInfoDelApi;
import jp.lg.tokushima.naka.town.bousaiapp.webapi.entities.UserInfoDel;
import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.base.BaseActivity;
import jp.ne.gallenor.lib.db.Database;
import jp.ne.gallenor.lib.network.webapi.bousai.BaseAPI;
import jp.ne.gallenor.lib.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解除画面Fragment
 */
public class AccountReleaseFragment extends AccountSettingsFragment {

    public static String TAG = AccountReleaseFragment.class.getCanonicalName();

    public CardView releaseButton;

    @Override
    public String getClassTag() {
        return TAG;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_account_release;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The parent runs first and may show its lookup error for an unregistered user; the
        // release button is wired either way.
        super.onViewCreated(view, savedInstanceState);

        releaseButton = view.findViewById(R.id.account_release_release);

        releaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AccountReleaseFragment.startRelease(AccountReleaseFragment.this);
            }
        });

    }

    /**
     * Resets the agreement flag, nulls every stored profile string, turns off each alliance-app
     * flag, and then deletes all stored information rows. Needs an attached activity for the
     * database context.
     */
    public final void clearLocalUserData() {

        // ユーザー情報
        G.appPrefs.setBoolean("app_pref_is_agree", false);
        // 姓
        G.appPrefs.setString("app_pref_pref_family_name", null);
        // 名
        G.appPrefs.setString("app_pref_pref_name", null);
        // せい
        G.appPrefs.setString("app_pref_pref_family_name_kana", null);
        // めい
        G.appPrefs.setString("app_pref_pref_name_kana", null);
        // 電話番号
        G.appPrefs.setString("app_pref_pref_phone", null);
        // 地域
        G.appPrefs.setString("app_pref_pref_location", null);
        // 地区
        G.appPrefs.setString("app_pref_pref_location_town", null);
        //備考
        G.appPrefs.setString("app_pref_pref_message", null);
        // 連携表示番号
        G.appPrefs.setString("app_pref_display_number", null);
        // 住民種別
        G.appPrefs.setString("app_pref_user_type", null);
        // 連携アプリ
        for (String tieUpApp : C.Alliance.APPS) {
            // One preference key per entry in C.Alliance.APPS, for example a prefix plus the app
            // name, each set to false.
            G.appPrefs.setBoolean("app_pref_tie_up_apps_" + tieUpApp, false);
        }

        // Called only after onUserInfoDelResponse has checked that getActivity() is non-null, so
        // the context lookup here has an activity to use.
        Database db = Database.open(new BousaiDatabaseHelper(getActivity().getApplicationContext())
                .getWritableDatabase());
        try {
            InformationModel.deleteAll(db);
        } finally {
            db.close();
        }
    }

    /**
     * 解除リクエスト送信
     */
    public final void sendReleaseRequest() {

        // ユーザ登録済みかどうか確認
        String displayNumber = G.appPrefs.getString("app_pref_display_number", null);
        // An unregistered user (e.g. one already released) gets the release error, and nothing is
        // queued.
        if (displayNumber == null || displayNumber.isEmpty()) {
            showAlertDialog(getString(R.string.m_err_0014));
            return;
        }

        // The display number read above is captured by getParams and sent as a form parameter
        // alongside the API key.
        Request<String> request = new StringRequest(Request.Method.POST,
                UserInfoDelApi.getRequest(),
                new Response.Listener<String>() {
                    @Override
                    /**
                     * Response.Listener<String>の実装メソッド
                     * レスポンス正常に受け取った場合のメソッド
                     */
                    public void onResponse(String response) {
                        onUserInfoDelResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    /**
                     * Response.ErrorListenerの実装メソッド
                     * レスポンスエラーを受け取った場合のメソッド
                     */
                    public void onErrorResponse(VolleyError error) {
                        AccountReleaseFragment.onReleaseRequestError(AccountReleaseFragment.this, error);
                    }
                }) {

            @Override
            /**
             * リクエストパラメータをセット
             */
            public Map getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("key", BaseAPI.getAPIKey());
                params.put("display_number", displayNumber);
                return params;
            }
        };

        // Uses C.Network.HTTP_CONNECTION_TIMEOUT as the initial timeout with Volley's default
        // retry count and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(
                C.Network.HTTP_CONNECTION_TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        ((BaseActivity) getActivity()).getRequestQueue().add(request);
        ((BaseActivity) getActivity()).writeEvent("ユーザ情報削除:送信", request.toString(), "web_api");
    }

    public void onUserInfoDelResponse(String response) {
        // A response arriving after the fragment has been detached is dropped without any dialog
        // or data change.
        if (getActivity() == null) {
            return;
        }

        UserInfoDel userInfoDel = new UserInfoDel();
        try {
            // Unparseable JSON is logged as a NAK event and shows the release error; local data is
            // kept.
            userInfoDel.parseJSON(new JSONObject(response));
        } catch (JSONException e) {
            LogUtils.e(e.getMessage());
            ((BaseActivity)getActivity()).writeEvent("ユーザ情報削除:NAK", e.getMessage(), "web_api");
            showAlertDialog(getString(R.string.m_err_0014));
            return;
        }

        // A parsed response whose result is not success is treated the same way as a parse
        // failure.
        if(!userInfoDel.isResultSuccess()) {

            LogUtils.e("Response#result is invalid value. " + userInfoDel.getMessage());
            ((BaseActivity)getActivity()).writeEvent("ユーザ情報削除:NAK", userInfoDel.getMessage(), "web_api");
            showAlertDialog(getString(R.string.m_err_0014));
            return;
        }

        ((BaseActivity)getActivity()).writeEvent("ユーザ情報削除:ACK", response, "web_api");

        // Local data is cleared only after the server has acknowledged the deletion.
        clearLocalUserData();

        showAlertDialog(getString(R.string.dlg_account_release), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                // NEW_TASK together with CLEAR_TASK removes every existing activity, so
                // MainActivity starts as the only screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                AccountReleaseFragment.this.startActivity(intent);
            }
        });
    }

    /**
     * Network failures are logged and written to the event log, then show the same release-error
     * message as a rejected response; a detached fragment is skipped.
     */
    public final void showReleaseError(VolleyError error) {
        if (getActivity() == null) {
            return;
        }

        LogUtils.e(error.getLocalizedMessage());
        ((BaseActivity)getActivity()).writeEvent("ユーザ情報登録:Error", error.getLocalizedMessage(), "web_api");
        showAlertDialog(getString(R.string.m_err_0014));
    }

    /**
     * Lets the Volley error listener reach the instance method through the fragment passed in.
     */
    public static void onReleaseRequestError(AccountReleaseFragment fragment, VolleyError error) {
        fragment.showReleaseError(error);
    }

    /**
     * Entry point for the release button; it only forwards to sendReleaseRequest.
     */
    public static void startRelease(AccountReleaseFragment fragment) {
        fragment.sendReleaseRequest();
    }
}
