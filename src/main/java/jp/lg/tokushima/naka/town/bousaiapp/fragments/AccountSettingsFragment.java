/*
 * Abstract base for the account screens. Each subclass supplies a layout and a tag. After the view
 * is created it requires a stored display number. If none is stored, it shows the lookup error,
 * and the dialog's button closes the activity. For a non-resident it GETs the user's info and
 * shows the registered mail address. For a resident it hides the mail-address label and value
 * without any request. Every lookup failure (network, bad JSON or rejected result) shows
 * m_err_0011, and the dialog's button finishes the host activity.
 */
package jp.lg.tokushima.naka.town.bousaiapp.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import jp.lg.tokushima.naka.town.bousaiapp.C;
import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.util.LoginUtil;
import jp.lg.tokushima.naka.town.bousaiapp.webapi.apis.UserInfoApi;
import jp.lg.tokushima.naka.town.bousaiapp.webapi.entities.UserInfo;
import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.base.BaseActivity;
import jp.ne.gallenor.lib.base.BaseFragment;
import jp.ne.gallenor.lib.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AccountSettingsFragment extends NakachoFragment {

    /**
     * Bound in onViewCreated; stays null if the subclass layout lacks the view, which setText or
     * setVisibility below would then hit.
     */
    protected AppCompatTextView mCurrentMailAddress;

    /**
     * Dialog button handler that closes the host screen; the null check covers a click after the
     * fragment has detached.
     */
    public DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(getLayoutId(), container, false);
        v.setTag(BaseFragment.TAG);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mCurrentMailAddress = view.findViewById(R.id.account_settings_current_mailaddress);

        // ユーザ登録済みかどうか確認
        String displayNumber = G.appPrefs.getString("app_pref_display_number", null);
        // An unregistered user (e.g. a screen turned after its release) gets the lookup error,
        // whose OK button closes the screen, before any request.
        if (displayNumber == null || displayNumber.isEmpty()) {
            showAlertDialog(getString(R.string.m_err_0011), finishListener);
            return;
        }
        // Residents skip the network lookup entirely; only non-residents have a mail address to
        // show.
        if(!LoginUtil.isResident()) {
            // Only the display number is sent; the two other request arguments are passed as null.
            Request<String> request = new StringRequest(Request.Method.GET,
                    UserInfoApi.getRequest(displayNumber, null, null),
                    new Response.Listener<String>() {
                        @Override
                        /**
                         * Response.Listener<String>の実装メソッド
                         * レスポンス正常に受け取った場合のメソッド
                         */
                        public void onResponse(String response) {
                            AccountSettingsFragment.handleUserInfoResponse(AccountSettingsFragment.this, response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        /**
                         * Response.ErrorListenerの実装メソッド
                         * レスポンスエラーを受け取った場合のメソッド
                         */
                        public void onErrorResponse(VolleyError error) {
                            AccountSettingsFragment.handleUserInfoError(AccountSettingsFragment.this, error);
                        }
                    });

            request.setRetryPolicy(new DefaultRetryPolicy(
                    C.Network.HTTP_CONNECTION_TIMEOUT,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            ((BaseActivity) getActivity()).getRequestQueue().add(request);
            ((BaseActivity) getActivity()).writeEvent("ユーザ情報取得:送信", request.toString(), "web_api");
        } else {
            mCurrentMailAddress.setVisibility(View.GONE);
            view.findViewById(R.id.account_settings_label_current_mailaddress).setVisibility(View.GONE);
        }
    }

    public final void showUserInfoError(VolleyError error) {
        // Errors delivered after the fragment has been detached are ignored.
        if (getActivity() == null) {
            return;
        }
        LogUtils.e(error.getLocalizedMessage());
        ((BaseActivity)getActivity()).writeEvent("ユーザ情報取得:Error", error.getLocalizedMessage(), "web_api");
        showAlertDialog(getString(R.string.m_err_0011), finishListener);
    }

    public final void processUserInfo(String response) {
        if (getActivity() == null) {
            return;
        }

        UserInfo userInfo = new UserInfo();

        try {
            // A JSON failure is logged as a NAK event and closes the screen through finishListener
            // once the user confirms.
            userInfo.parseJSON(new JSONObject(response));
        } catch (JSONException e) {
            LogUtils.e(e.getMessage());
            ((BaseActivity)getActivity()).writeEvent("ユーザ情報取得:NAK", e.getMessage(), "web_api");
            showAlertDialog(getString(R.string.m_err_0011), finishListener);
            return;
        }

        // A well-formed response that does not report success is handled the same way as
        // unparseable JSON.
        if(!userInfo.isResultSuccess()) {
            LogUtils.e("Response#result is invalid value. " + userInfo.getMessage());
            ((BaseActivity)getActivity()).writeEvent("ユーザ情報取得:NAK", userInfo.getMessage(), "web_api");
            showAlertDialog(getString(R.string.m_err_0011), finishListener);
            return;
        }

        ((BaseActivity)getActivity()).writeEvent("ユーザ情報取得:ACK", response, "web_api");

        // 現在登録されているメールアドレスを表示
        mCurrentMailAddress.setText(userInfo.mailAddress);
    }

    /**
     * Bridges the Volley success callback to the instance that issued the request.
     */
    public static void handleUserInfoResponse(AccountSettingsFragment fragment, String response) {
        fragment.processUserInfo(response);
    }

    /**
     * Bridges the Volley error callback to the instance that issued the request.
     */
    public static void handleUserInfoError(AccountSettingsFragment fragment, VolleyError error) {
        fragment.showUserInfoError(error);
    }

    /**
     * The returned layout must contain the current-mail-address view and its label, which
     * onViewCreated looks up by ID.
     */
    public abstract int getLayoutId();

    /**
     * Each subclass returns its own canonical-name tag.
     */
    public abstract String getClassTag();
}
