/*
 * Validates the mail address and password fields before anything is sent, then chains two Volley
 * POSTs whose listeners call back into this fragment. The first reply is parsed into UserInfo. Its
 * user type and mail address, not the typed values, are captured for the second request, which
 * also needs the device registration id from the hosting BousaiActivity. Each step writes a send,
 * ACK, NAK or Error event to the activity. While the fragment is attached, failures of the lookup
 * step show m_err_0002 and failures of the registration step show m_err_0001.
 */
package jp.lg.tokushima.naka.town.bousaiapp.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import jp.lg.tokushima.naka.town.bousaiapp.C;
import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.activities.BousaiActivity;
import jp.lg.tokushima.naka.town.bousaiapp.databinding.FragmentLoginBinding;
import jp.lg.tokushima.naka.town.bousaiapp.webapi.apis.UserInfoApi;
import jp.lg.tokushima.naka.town.bousaiapp.webapi.apis.UserInfoSetApi;
import jp.lg.tokushima.naka.town.bousaiapp.webapi.entities.UserInfo;
import jp.lg.tokushima.naka.town.bousaiapp.webapi.entities.UserInfoSet;
import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.base.BaseActivity;
import jp.ne.gallenor.lib.network.webapi.bousai.BaseAPI;
import jp.ne.gallenor.lib.utils.CheckUtil;
import jp.ne.gallenor.lib.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two-step login. A POST checks the mail address and password, and only when the returned user type
 * equals ARG_USER_TYPE is this device registered by POST. On success the display number and user
 * type are saved and the activity finishes with result 1.
 */
public class LoginFragment extends NakachoFragment {
    public static String TAG = LoginFragment.class.getCanonicalName();
    /**
     * Argument key for the user type the account must have; getUserType reads it, and when it is
     * absent every login is rejected because equals(null) is false.
     */
    public static String ARG_USER_TYPE = TAG + ".arg.user_type";

    public FragmentLoginBinding binding;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_login, container, false);
        View view = binding.getRoot();
        view.setTag(TAG);
        // A tap only starts the flow; the outcome arrives later through the Volley callbacks.
        binding.loginDoLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View source) {
                onLoginClick();
            }
        });

        return view;
    }

    public final void onLoginClick() {
        // A non-null message is the first failed check, and nothing is sent in that case.
        String errorMessage = validateInput();
        if (null != errorMessage) {
            showAlertDialog(errorMessage);
        } else {
            String mailAddress = binding.loginMailaddress.getText().toString();
            // Final so the anonymous request can read it when Volley asks for the POST parameters.
            final String password =  binding.loginPassword.getText().toString();

            // The password goes in the POST body, so neither the URL nor the logged request holds it.
            Request request = new StringRequest(Request.Method.POST,
                    UserInfoApi.getRequest(null, mailAddress, null),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            onUserInfoResponse(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showUserInfoError(error);
                        }
                    }){
                //POST
                @Override
                public Map getParams(){
                    Map params = new HashMap();
                    params.put("user_password", password);
                    return params;
                }
            };
            // 通信のタイムアウトの設定
            request.setRetryPolicy(new DefaultRetryPolicy(
                    C.Network.HTTP_CONNECTION_TIMEOUT,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            ((BaseActivity) getActivity()).getRequestQueue().add(request);

            ((BaseActivity) getActivity()).writeEvent("ユーザ情報取得:送信", request.toString(), "web_api");
        }
    }

    /**
     * Checks run in order and the first failure wins; for example, an empty password with a valid
     * address stops at the password required check. Only a bad mail format gets a message naming
     * the field, every other failure returns the same m_err_0002, and null means all checks
     * passed.
     */
    public final String validateInput() {
        String mailAddress = binding.loginMailaddress.getText().toString();
        String password =  binding.loginPassword.getText().toString();

        if (!CheckUtil.checkRequired(mailAddress)) {
            return getString(R.string.m_err_0002);
        }
        if (!CheckUtil.checkLength(mailAddress, 64)) {
            return getString(R.string.m_err_0002);
        }
        if (!CheckUtil.checkMailAddress(mailAddress)) {
            return getString(R.string.m_valid_0005, getString(R.string.login_mailaddr));
        }
        if (!CheckUtil.checkRequired(password)) {
            return getString(R.string.m_err_0002);
        }
        if (!CheckUtil.checkLength(password, 32)) {
            return getString(R.string.m_err_0002);
        }
        // The password must also pass the alphanumeric character type check, after the required
        // and 32 length checks.
        if (!CheckUtil.checkCharType(password, CheckUtil.CHAR_TYPE_ALPHANUMERIC)) {
            return getString(R.string.m_err_0002);
        }
        return null;
    }

    public final void onUserInfoResponse(String response) {
        // The reply can arrive after the fragment is detached, and the casts and getString below
        // need an activity.
        if (getActivity() == null) {
            return;
        }
        UserInfo userInfo = new UserInfo();
        try {
            // A body that is not JSON is treated like a failed result: a NAK event, m_err_0002 and
            // no second request.
            userInfo.parseJSON(new JSONObject(response));
        } catch (JSONException e) {
            LogUtils.e(e.getMessage());
            ((BaseActivity) getActivity()).writeEvent("ユーザ情報取得:NAK", e.getMessage(), "web_api");
            showAlertDialog(getString(R.string.m_err_0002));
            return;
        }
        if (!userInfo.isResultSuccess()) {
            LogUtils.e("Response#result is invalid value. " + userInfo.getMessage());
            ((BaseActivity) getActivity()).writeEvent("ユーザ情報取得:NAK", userInfo.getMessage(), "web_api");
            showAlertDialog(getString(R.string.m_err_0002));
            return;
        }

        // The account's type must equal this fragment's ARG_USER_TYPE; a null type from the server
        // never matches, so it goes to the NAK branch.
        if ((userInfo.userType != null) && userInfo.userType.equals(getUserType())) {
            ((BaseActivity) getActivity()).writeEvent("ユーザ情報取得:ACK", response, "web_api");
            // This cast means the hosting activity must be a BousaiActivity, not only a
            // BaseActivity.
            final String registrationId = ((BousaiActivity) getActivity()).getRegistrationId();
            if (registrationId == null || registrationId.isEmpty()) {
                // Without a registration id nothing can be registered, so the registration error
                // path shows m_err_0001 instead of a request being sent.
                showUserInfoSetError(new VolleyError("device code is empty."));
                return;
            }
            // Taken from the reply rather than from the input fields, and made final for the
            // callback and getParams below.
            final String userType = userInfo.userType;
            final String mailAddress = userInfo.mailAddress;
            //端末情報登録API
            Request request = new StringRequest(Request.Method.POST,
                    UserInfoSetApi.getRequest(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            onUserInfoSetResponse(response, userType);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showUserInfoSetError(error);
                        }
                    }){
                //POST
                @Override
                public Map getParams(){
                    // The registration body carries the API key, the registration id as
                    // device_code, and the reply's mail address and user type;
                    // onUserInfoSetResponse gets the same user type to save.
                    Map params = new HashMap();
                    params.put("key", BaseAPI.getAPIKey());                   //API KEY
                    params.put("device_code", registrationId);               //トークン
                    params.put("device_type", "2");                          //固定
                    params.put("mail_address", mailAddress);                  //ログインID
                    params.put("user_type", userType);
                    return params;
                }
            };
            // 通信のタイムアウトの設定
            request.setRetryPolicy(new DefaultRetryPolicy(
                    C.Network.HTTP_CONNECTION_TIMEOUT,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            ((BaseActivity) getActivity()).getRequestQueue().add(request);

            ((BaseActivity) getActivity()).writeEvent("ユーザ情報登録:送信", request.toString(), "web_api");
        } else {
            // Covers both a missing and a different user type; either is shown to the user as a
            // failed login.
            LogUtils.e("Response#user_type is different value. expected:" + getUserType() + " user_type:" + userInfo.result);
            ((BaseActivity) getActivity()).writeEvent("ユーザ情報取得:NAK", userInfo.getMessage(), "web_api");
            showAlertDialog(getString(R.string.m_err_0002));
        }
    }

    /**
     * Handles transport failures of the lookup request only; registration failures go to
     * showUserInfoSetError.
     */
    public final void showUserInfoError(VolleyError error) {
        if (getActivity() == null) {
            return;
        }
        LogUtils.e(error.getLocalizedMessage());
        ((BaseActivity) getActivity()).writeEvent("ユーザ情報取得:Error", error.getLocalizedMessage(), "web_api");
        showAlertDialog(getString(R.string.m_err_0002));
    }

    /**
     * Unlike the other handlers, the activity check comes after parsing and logging, and on
     * success the two preferences are saved even if the activity is already gone.
     */
    public void onUserInfoSetResponse(String response, String userType) {
        final UserInfoSet userInfoSet = new UserInfoSet();
        try {
            userInfoSet.parseJSON(new JSONObject(response));
        } catch (JSONException e) {
            LogUtils.e(e.getMessage());
            if (getActivity() == null) {
                return;
            }
            ((BaseActivity) getActivity()).writeEvent("ユーザ情報登録:NAK", e.getMessage(), "web_api");
            showAlertDialog(getString(R.string.m_err_0001));
            return;
        }

        if (!userInfoSet.isResultSuccess()) {
            LogUtils.e("Response#result is invalid value. " + userInfoSet.getMessage());
            if (getActivity() == null) {
                return;
            }
            ((BaseActivity)getActivity()).writeEvent("ユーザ情報登録:NAK", userInfoSet.getMessage(), "web_api");
            showAlertDialog(getString(R.string.m_err_0001));
            return;
        }
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).writeEvent("ユーザ情報登録:ACK", response, "web_api");
        }

        // Saved before finishing: the display number from the registration reply and the user type
        // checked in the lookup step.
        G.appPrefs.setString("app_pref_display_number", userInfoSet.displayNumber);
        G.appPrefs.setString("app_pref_user_type",  userType);

        //ログイン画面を終了する
        Activity owner = getActivity();
        if(null != owner){
            final int RESULT_LOGIN = 1;
            // Result code 1 tells the caller the login completed; the activity is closed only
            // while the fragment is still attached.
            owner.setResult(RESULT_LOGIN);
            owner.finish();
        }
    }

    /**
     * Also reached without any network error when the registration id is empty.
     */
    public final void showUserInfoSetError(VolleyError error) {
        if (getActivity() == null) {
            return;
        }
        LogUtils.e(error.getLocalizedMessage());
        ((BaseActivity) getActivity()).writeEvent("ユーザ情報登録:Error", error.getLocalizedMessage(), "web_api");
        showAlertDialog(getString(R.string.m_err_0001));
    }

    /**
     * Null when there are no arguments, and Bundle.getString also returns null when the key is
     * missing.
     */
    public final String getUserType() {
        Bundle bundle = getArguments();
        if( null != bundle){
            return bundle.getString(ARG_USER_TYPE);
        }else {
            return null;
        }
    }
}
