/*
 * Lets a user change the registered mail address after proving the current password, using a chain
 * of two Volley POSTs. A click on the update button runs requestUserInfo, which checks the stored
 * display number and the form, then fetches user info with the current password. Its success
 * callback sendUserInfoUpdate posts the new address only when that reply parses and reports
 * success. onUserInfoSetResponse then shows a confirmation whose button finishes the host
 * activity. Fetch-stage failures end in the m_err_0016 dialog and update-stage failures in
 * m_err_0012; the edit fields assigned in onViewCreated must exist before any of this runs.
 */
package jp.lg.tokushima.naka.town.bousaiapp.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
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
import jp.lg.tokushima.naka.town.bousaiapp.webapi.apis.UserInfoApi;
import jp.lg.tokushima.naka.town.bousaiapp.webapi.apis.UserInfoSetApi;
import jp.lg.tokushima.naka.town.bousaiapp.webapi.entities.UserInfo;
import jp.lg.tokushima.naka.town.bousaiapp.webapi.entities.UserInfoSet;
import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.base.BaseActivity;
import jp.ne.gallenor.lib.exceptions.ApplicationException;
import jp.ne.gallenor.lib.network.webapi.bousai.BaseAPI;
import jp.ne.gallenor.lib.utils.CheckUtil;
import jp.ne.gallenor.lib.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * アカウント情報更新画面
 */
public class AccountUpdateFragment extends AccountSettingsFragment {
    /** ログ出力用タグ */
    public static String TAG = "jp.lg.tokushima.naka.town.bousaiapp.fragments.AccountUpdateFragment";

    @Override
    public String getClassTag() {
        return TAG;
    }

    @Override
    public int getLayoutId() {
        // The layout must contain the four view ids looked up in onViewCreated; without the button
        // id, updateButton is null and setOnClickListener throws.
        return R.layout.fragment_account_update;
    }

    /**
     * These public view fields stay null until onViewCreated assigns them, and validateForm,
     * requestUserInfo and the update parameters all read them, so those calls rely on the view
     * having been created.
     */
    public AppCompatEditText newMailAddressEdit;
    public AppCompatEditText newMailAddressConfirmEdit;
    public AppCompatEditText currentPasswordEdit;
    public CardView updateButton;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        newMailAddressEdit = view.findViewById(R.id.account_update_new_mailaddress);
        newMailAddressConfirmEdit = view.findViewById(R.id.account_update_new_mailaddress_conf);
        currentPasswordEdit = view.findViewById(R.id.account_update_current_passwd);
        updateButton = view.findViewById(R.id.account_update_btn_update);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestUserInfo();
            }
        });
    }

    /**
     * ユーザ情報を取得する
     */
    public final void requestUserInfo() {
        // アプリ内部に保存した管理番号を取得する
        final String displayNumber = G.appPrefs.getString("app_pref_display_number", null);
        // A missing or empty display number does not produce a dialog: ApplicationException with
        // code 100 is thrown, and nothing in this class catches it, so it propagates out of the
        // click handler.
        if (displayNumber == null || displayNumber.isEmpty()) {
            throw new ApplicationException(100,
                    "Failure get displayNumber from preferences.");
        }

        // validateForm returns the first failing message or null, and only null lets the request
        // go out, so an invalid form never reaches the server.
        String errorMessage;
        // フォーム内容を検証
        if ((errorMessage = validateForm()) != null) {
            // エラーがあるならダイアログを表示して後続処理をしない
            showAlertDialog(errorMessage);
            return;
        }

        // 現在登録されているパスワードから、ユーザ情報取得APIを呼び出す
        final String currentPassword = currentPasswordEdit.getText().toString();
        // The fetch with the current password is the gate: only a successful, well-formed result
        // leads to the update. Any failure in this step ends in the m_err_0016 dialog. The password
        // goes in the POST body, so neither the URL nor the logged request holds it.
        StringRequest request = new StringRequest(
                Request.Method.POST, UserInfoApi.getRequest(displayNumber, null, null),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String json) {
                        sendUserInfoUpdate(json, displayNumber);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleUserInfoError(error);
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_password", currentPassword);
                return params;
            }
        };
        // With DefaultRetryPolicy(timeout, 1, 1.0f) Volley retries at most once, and because the
        // timeout grows by itself times 1.0, the retry waits twice the configured timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(C.Network.HTTP_CONNECTION_TIMEOUT, 1, 1.0f));
        ((BaseActivity) getActivity()).getRequestQueue().add(request);
        ((BaseActivity) getActivity()).writeEvent("ユーザ情報取得:送信", request.toString(), "web_api");
    }

    /**
     * ユーザ情報を更新する
     * @param json ユーザ情報取得APIのレスポンス
     * @param displayNumber 管理番号
     */
    public final void sendUserInfoUpdate(String json, final String displayNumber) {
        // The reply can arrive after the fragment has left its activity; without an activity,
        // getString and the BaseActivity casts below cannot be used, so the reply is dropped.
        if (getActivity() == null) {
            return;
        }
        // JSON を解析
        UserInfo userInfo = new UserInfo();
        try {
            // The parsed object is used here only to test isResultSuccess; a body that is not a
            // JSON object throws JSONException, ends the chain with m_err_0016 and sends no
            // update.
            userInfo.parseJSON(new JSONObject(json));
        } catch (JSONException e) {
            LogUtils.e(e.getMessage());
            ((BaseActivity) getActivity()).writeEvent("ユーザ情報取得:NAK", e.getMessage(), "web_api");
            showAlertDialog(getString(R.string.m_err_0016));
            return;
        }

        // A well-formed reply that does not report success also stops with m_err_0016, so every
        // fetch-stage failure shows the same text; the server's message goes only to the log and
        // the event record.
        if (! userInfo.isResultSuccess()) {
            LogUtils.e("Response#result is invalid value. " + userInfo.getMessage());
            ((BaseActivity) getActivity()).writeEvent("ユーザ情報取得:NAK",
                    userInfo.getMessage(), "web_api");
            showAlertDialog(getString(R.string.m_err_0016));
            return;
        }

        ((BaseActivity) getActivity()).writeEvent("ユーザ情報取得:ACK", json, "web_api");

        // The update posts the API key, the display number and the new address; the current
        // password is not part of this request, because its check was the earlier fetch.
        Request<String> request = new StringRequest(
                Request.Method.POST, UserInfoSetApi.getRequest(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String json) {
                        onUserInfoSetResponse(json);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handleUserInfoSetError(error);
                    }
                }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("key", BaseAPI.getAPIKey());
                params.put("display_number", displayNumber);
                params.put("mail_address", newMailAddressEdit.getText().toString());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(C.Network.HTTP_CONNECTION_TIMEOUT, 1, 1.0f));
        ((BaseActivity) getActivity()).getRequestQueue().add(request);
        ((BaseActivity) getActivity()).writeEvent("ユーザ情報登録:送信", request.toString(), "web_api");
    }

    /**
     * ユーザ情報設定API 実行時にエラーが発生した
     * @param error 発生したエラー
     */
    public final void handleUserInfoSetError(VolleyError error) {
        // As in the other callbacks, a detached fragment drops the error; otherwise a network or
        // HTTP failure in the update stage shows m_err_0012, the message shared by every
        // update-stage failure.
        if (getActivity() == null) {
            return;
        }
        LogUtils.e(error.getLocalizedMessage());
        ((BaseActivity) getActivity()).writeEvent("ユーザ情報登録:Error", error.getLocalizedMessage(), "web_api");
        showAlertDialog(getString(R.string.m_err_0012));
    }

    /**
     * ユーザ情報設定API のレスポンスを処理する
     * @param json ユーザ情報設定APIのレスポンス
     */
    public void onUserInfoSetResponse(String json) {
        if (getActivity() == null) {
            return;
        }
        // JSON を解析
        UserInfoSet userInfoSet = new UserInfoSet();
        try {
            userInfoSet.parseJSON(new JSONObject(json));
        } catch (JSONException e) {
            LogUtils.e(e.getMessage());
            ((BaseActivity) getActivity()).writeEvent("ユーザ情報登録:NAK", e.getMessage(), "web_api");
            showAlertDialog(getString(R.string.m_err_0012));
            return;
        }

        if (! userInfoSet.isResultSuccess()) {
            LogUtils.e("Response#result is invalid value. " + userInfoSet.getMessage());
            ((BaseActivity) getActivity()).writeEvent("ユーザ情報登録:NAK",
                    userInfoSet.getMessage(), "web_api");
            showAlertDialog(getString(R.string.m_err_0012));
            return;
        }

        ((BaseActivity) getActivity()).writeEvent("ユーザ情報登録:ACK", json, "web_api");
        // 正常にアカウント情報が更新された
        showAlertDialog(getString(R.string.dlg_account_update),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // この画面を閉じる
                    Activity activity = getActivity();
                    // The screen closes only after the user taps the success dialog; finish() ends
                    // the whole host activity, and the null check covers a tap that comes after
                    // detachment.
                    if (activity != null) {
                        activity.finish();
                    }
                }
            });
    }

    /**
     * ユーザ情報取得に失敗した
     * @param error 発生したエラー
     */
    private void handleUserInfoError(VolleyError error) {
        if (getActivity() == null) {
            return;
        }
        LogUtils.e(error.getLocalizedMessage());
        ((BaseActivity) getActivity()).writeEvent("ユーザ情報取得:Error", error.getLocalizedMessage(), "web_api");
        // Network and HTTP errors in the fetch stage share m_err_0016 with parse and result
        // failures; only the log and the event record keep Volley's message.
        showAlertDialog(getString(R.string.m_err_0016));
    }

    /**
     * フォームの内容を検証する
     * @return エラーメッセージ。問題がなければ null
     */
    public final String validateForm() {
        String newMailAddress = newMailAddressEdit.getText().toString();
        String newMailAddressConf = newMailAddressConfirmEdit.getText().toString();
        String currentPassword = currentPasswordEdit.getText().toString();

        // 変更用のメールアドレス
        if (! CheckUtil.checkRequired(newMailAddress)) {
            return getString(R.string.m_valid_0001,
                    getString(R.string.account_update_new_mailaddr));
        } else if (! CheckUtil.checkLength(newMailAddress,
                64)) {
            return getString(R.string.m_valid_0002,
                    getString(R.string.account_update_new_mailaddr),
                    64);
        } else if (! CheckUtil.checkMailAddress(newMailAddress)) {
            return getString(R.string.m_valid_0005,
                    getString(R.string.account_update_new_mailaddr));
        } else if (! newMailAddress.equals(newMailAddressConf)) {
            return getString(R.string.m_valid_0003,
                    getString(R.string.account_update_new_mailaddr),
                    getString(R.string.account_update_new_mailaddr_conf));
        }
        // 現在のパスワード
        if (! CheckUtil.checkRequired(currentPassword)) {
            // Every password check returns m_err_0016, the same text as a failed fetch, so an
            // empty password, one beyond 32, or a non-alphanumeric one all get one message, while
            // the address messages name the field through format arguments.
            return getString(R.string.m_err_0016);
        } else if (! CheckUtil.checkLength(currentPassword,
                32)) {
            return getString(R.string.m_err_0016);
        } else if (! CheckUtil.checkCharType(currentPassword,
                CheckUtil.CHAR_TYPE_ALPHANUMERIC)) {
            return getString(R.string.m_err_0016);
        }
        return null;
    }
}
