/*
 * Lets the user change their password in two chained POST requests. A click on the update button
 * runs local input checks, then sends the current password with the stored display number to the
 * user info API. Only when that response parses and reports success is the new password sent to
 * the user info set API. Both requests go through the hosting BaseActivity's request queue, and
 * every send, ACK, NAK and error is written to its event log. Each callback checks getActivity()
 * first because the fragment may be detached while a request is in flight.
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
 * パスワード変更画面
 */
public class PasswordUpdateFragment extends AccountSettingsFragment {

    /**
     * getClassTag returns this package-qualified name as the fragment's identifier.
     */
    public static String TAG = "jp.lg.tokushima.naka.town.bousaiapp.fragments.PasswordUpdateFragment";

    /** UI:現在のパスワード */
    private AppCompatEditText currentPasswordField;

    /** UI:新しいパスワード */
    private AppCompatEditText newPasswordField;

    /** UI:新しいパスワード（確認） */
    private AppCompatEditText confirmPasswordField;

    /** UI:更新ボタン */
    private CardView updateButton;

    @Override
    public String getClassTag() {
        return TAG;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_password_update;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 各種UIを取得
        currentPasswordField = view.findViewById(R.id.password_update_current_passwd);
        newPasswordField     = view.findViewById(R.id.password_update_new_passwd);
        confirmPasswordField = view.findViewById(R.id.password_update_new_passwd_conf);
        updateButton = view.findViewById(R.id.password_update_btn_update);

        // 更新ボタンのクリックリスナを登録
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The whole update flow starts from this click; nothing is sent until the stored
                // ID is found and validateInputs passes.
                requestUserInfo();
            }
        });
    }

    /**
     * ユーザ情報リクエスト実行
     *
     * 現在のパスワードでユーザ情報取得APIリクエストを行い、
     * 成功した場合にパスワード更新APIリクエストを実行する。
     */
    private void requestUserInfo() {

        // アプリ設定からIDを取得
        final String displayNumber = G.appPrefs.getString("app_pref_display_number", null);

        // A missing or empty display number throws instead of showing a dialog, so the exception
        // leaves the click handler; this runs before any input is checked.
        if (displayNumber == null || displayNumber.isEmpty()) {

            // IDが取得できない場合は例外
            throw new ApplicationException(100, "Failure get displayNumber from preferences.");
        }

        // 入力チェック
        String err_msg = validateInputs();

        // validateInputs stops at the first failing rule, so only one problem is shown per tap and
        // no request is queued.
        if (err_msg != null) {
            showAlertDialog(err_msg);
            return;
        }

        // ユーザ情報取得リクエスト
        final String currentPassword = this.currentPasswordField.getText().toString();

        // 現在のパスワードは URL やイベントログに残らないよう POST の本文で送る
        StringRequest reqUserInfo =  new StringRequest(
                Request.Method.POST,
                UserInfoApi.getRequest(displayNumber, null, null),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        sendPasswordUpdate(response, displayNumber);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handleUserInfoError(error);
                    }
                }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // 現在のパスワード
                params.put("user_password", currentPassword);
                return params;
            }
        };

        // The arguments are the timeout from C.Network, one retry and a backoff multiplier of 1.0.
        // Volley grows the timeout by timeout times the multiplier on each retry, so with a 10000
        // ms timeout the single retry waits 20000 ms.
        reqUserInfo.setRetryPolicy(new DefaultRetryPolicy(C.Network.HTTP_CONNECTION_TIMEOUT, 1, 1.0F));
        ((BaseActivity)getActivity()).getRequestQueue().add(reqUserInfo);
        ((BaseActivity)getActivity()).writeEvent("ユーザ情報取得:送信", reqUserInfo.toString(), "web_api");
    }

    /**
     * ユーザ情報取得APIのレスポンスを確認し、パスワード更新APIリクエストを実行する。
     *
     * @param response レスポンス文字列
     * @param displayNumber ID
     */
    private void sendPasswordUpdate(String response, final String displayNumber) {
        // The response arrives asynchronously; once the fragment is detached the BaseActivity
        // casts below would fail, so the response is dropped without a dialog.
        if (getActivity() == null) {
            return;
        }

        UserInfo userInfo = new UserInfo();

        // A malformed body, a non-success result and a network error all show m_err_0016, the same
        // message as a failed current-password check. Only the event log label (NAK or Error)
        // tells them apart.
        try {

            // JSONをパースしてレスポンスオブジェクトに値を格納
            userInfo.parseJSON(new JSONObject(response));
        } catch (JSONException e) {

            // APIからの返り値文字列にエラーがある場合。
            LogUtils.e(e.getMessage());
            ((BaseActivity)getActivity()).writeEvent("ユーザ情報取得:NAK", e.getMessage(), "web_api");
            showAlertDialog(getString(R.string.m_err_0016));
            return;
        }

        // 返り値オブジェクトからのエラー対応
        if (userInfo.isResultSuccess() == false) {

            LogUtils.e("Response#result is invalid value. " + userInfo.getMessage());
            ((BaseActivity)getActivity()).writeEvent("ユーザ情報取得:NAK", userInfo.getMessage(), "web_api");
            showAlertDialog(getString(R.string.m_err_0016));
            return;
        }

        ((BaseActivity)getActivity()).writeEvent("ユーザ情報取得:ACK", response, "web_api");

        // ユーザ更新リクエスト
        // 送信するのは API KEY、ID、新しいパスワードのみ。
        StringRequest reqUserSet = new StringRequest(
                Request.Method.POST,
                UserInfoSetApi.getRequest(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        onUserInfoSetResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handlePasswordUpdateError(error);
                    }
                }) {
            @Override
            public Map<String, String> getParams() {

                // getParams runs when Volley builds the request body, so the new password is read
                // from the field at that moment, after the lookup has returned, not when
                // validation ran.
                Map<String, String> params = new HashMap<>();

                // API KEY
                params.put("key", BaseAPI.getAPIKey());

                // ID
                params.put("display_number", displayNumber);

                // 新しいパスワード
                params.put("user_password", newPasswordField.getText().toString());

                return params;
            }
        };

        // Same retry policy as the lookup: one retry with the timeout doubled.
        reqUserSet.setRetryPolicy(new DefaultRetryPolicy(C.Network.HTTP_CONNECTION_TIMEOUT, 1, 1.0F));
        ((BaseActivity)getActivity()).getRequestQueue().add(reqUserSet);
        ((BaseActivity)getActivity()).writeEvent("ユーザ情報登録:送信", reqUserSet.toString(), "web_api");
    }

    /**
     * ユーザ情報更新APIレスポンスリスナ。
     *
     * @param response レスポンス文字列
     */
    public void onUserInfoSetResponse(String response) {
        // Same detach guard as the lookup response; without it getString and the casts below would
        // run against a missing activity.
        if (getActivity() == null) {
            return;
        }

        UserInfoSet userInfoSet = new UserInfoSet();

        try {

            // JSONをパースしてレスポンスオブジェクトに値を格納
            userInfoSet.parseJSON(new JSONObject(response));
        } catch (JSONException e) {

            // APIからの返り値文字列にエラーがある場合。
            LogUtils.e(e.getMessage());
            ((BaseActivity)getActivity()).writeEvent("ユーザ情報登録:NAK", e.getMessage(), "web_api");
            // Update failures use m_err_0013, distinct from the lookup's m_err_0016, so the user
            // can tell which step failed.
            showAlertDialog(getString(R.string.m_err_0013));
            return;
        }

        // 返り値オブジェクトからのエラー対応
        if (userInfoSet.isResultSuccess() == false) {

            LogUtils.e("Response#result is invalid value. " + userInfoSet.getMessage());
            ((BaseActivity)getActivity()).writeEvent("ユーザ情報登録:NAK", userInfoSet.getMessage(), "web_api");
            showAlertDialog(getString(R.string.m_err_0013));
            return;
        }
        ((BaseActivity)getActivity()).writeEvent("ユーザ情報登録:ACK", response, "web_api");

        // ダイアログでの OK タップ後に Activity を終了する。
        showAlertDialog(getString(R.string.dlg_password_update), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The fragment may be detached between showing the dialog and the tap, hence the
                // null check before finish().
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
    }

    /**
     * Handles network or HTTP failures of the lookup and ends the chain there; no update request
     * is sent.
     */
    private void handleUserInfoError(VolleyError error) {
        if (getActivity() == null) {
            return;
        }

        LogUtils.e(error.getLocalizedMessage());
        ((BaseActivity)getActivity()).writeEvent("ユーザ情報取得:Error", error.getLocalizedMessage(), "web_api");
        showAlertDialog(getString(R.string.m_err_0016));
    }

    /**
     * Handles network or HTTP failures of the update request; the password is left as the server
     * last had it.
     */
    private void handlePasswordUpdateError(VolleyError error) {
        if (getActivity() == null) {
            return;
        }

        LogUtils.e(error.getLocalizedMessage());
        ((BaseActivity)getActivity()).writeEvent("ユーザ情報登録:Error", error.getLocalizedMessage(), "web_api");
        showAlertDialog(getString(R.string.m_err_0013));
    }

    /**
     * Returns the message for the first failing rule, or null when all pass, checking the current
     * password, then the new one, then the confirmation. Current-password failures all give the
     * same m_err_0016 with no detail. New-password failures fill the m_valid templates with the
     * field label, plus the limit 32 or the alphanumeric label.
     */
    private String validateInputs() {

        String currentPassword = currentPasswordField.getText().toString();
        String newPassword     = newPasswordField.getText().toString();
        String confPassword    = confirmPasswordField.getText().toString();

        String err_msg;

        // 現在のパスワード
        err_msg = CheckUtil.checkRequired(currentPassword) ? null : getString(R.string.m_err_0016);
        if (err_msg != null) {
            return err_msg;
        }

        // Both passwords are checked against the same limit of 32 and the same alphanumeric rule.
        err_msg = CheckUtil.checkLength(currentPassword, 32) ? null : getString(R.string.m_err_0016);
        if (err_msg != null) {
            return err_msg;
        }

        err_msg = CheckUtil.checkCharType(currentPassword, CheckUtil.CHAR_TYPE_ALPHANUMERIC) ? null : getString(R.string.m_err_0016);
        if (err_msg != null) {
            return err_msg;
        }

        // 新しいパスワード
        err_msg = CheckUtil.checkRequired(newPassword) ? null : getString(R.string.m_valid_0001, getString(R.string.password_update_new_passwd));
        if (err_msg != null) {
            return err_msg;
        }

        // The 32 passed to checkLength is also passed into m_valid_0002, so the shown limit
        // matches the checked one only while both literals agree.
        err_msg = CheckUtil.checkLength(newPassword, 32) ? null : getString(R.string.m_valid_0002, getString(R.string.password_update_new_passwd), 32);
        if (err_msg != null)  {
            return err_msg;
        }

        err_msg = CheckUtil.checkCharType(newPassword, CheckUtil.CHAR_TYPE_ALPHANUMERIC) ? null : getString(R.string.m_valid_0004, getString(R.string.password_update_new_passwd), getString(R.string.validate_chartype_alphanumeric));
        if (err_msg != null) {
            return err_msg;
        }

        // 新しいパスワード（確認）
        err_msg = newPassword.equals(confPassword) ? null : getString(R.string.m_valid_0003, getString(R.string.password_update_new_passwd), getString(R.string.password_update_new_passwd_conf));
        if (err_msg != null)  {
            return err_msg;
        }

        return null;
    }
}
