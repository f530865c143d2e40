/*
 * Shows one on/off switch per association for push notifications and saves the user's choice
 * through a web API. On first display it fetches the user's record by the stored display number
 * and collects the registered association codes into selectedCodes. Only then does it request the
 * full association list, and buildAssociationList joins the two into SwitchItem rows in a
 * RecyclerView. Saving repeats the user-info GET and, if that succeeds, POSTs the code of every
 * switch that is on, finishing the activity when the server accepts. The three list fields are the
 * shared state; they survive recreation as JSON strings and code lists in the saved-instance
 * Bundle.
 */
package jp.lg.tokushima.naka.town.bousaiapp.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.lg.tokushima.naka.town.bousaiapp.C;
import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.databinding.FragmentPushSettingBinding;
import jp.lg.tokushima.naka.town.bousaiapp.views.adapters.NakachoGridAdapter;
import jp.lg.tokushima.naka.town.bousaiapp.views.items.SwitchItem;
import jp.lg.tokushima.naka.town.bousaiapp.webapi.apis.GetAssociationListApi;
import jp.lg.tokushima.naka.town.bousaiapp.webapi.apis.UserInfoApi;
import jp.lg.tokushima.naka.town.bousaiapp.webapi.apis.UserInfoSetAssocApi;
import jp.lg.tokushima.naka.town.bousaiapp.webapi.entities.Association;
import jp.lg.tokushima.naka.town.bousaiapp.webapi.entities.NakachoBaseEntity;
import jp.lg.tokushima.naka.town.bousaiapp.webapi.entities.UserInfo;
import jp.lg.tokushima.naka.town.bousaiapp.webapi.entities.UserInfoSet;
import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.base.BaseActivity;
import jp.ne.gallenor.lib.exceptions.ApplicationException;
import jp.ne.gallenor.lib.network.webapi.bousai.BaseAPI;
import jp.ne.gallenor.lib.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PushSettingFragment extends NakachoFragment
{
    // [定数]
    public static String TAG = PushSettingFragment.class.getCanonicalName();
    /**
     * Bundle keys for onSaveInstanceState and onCreate, built from TAG plus a suffix so each key
     * carries this class's canonical name.
     */
    public static final String ARG_ASSOCIATIONS     = TAG + ".arg.str.list.associations";
    public static final String ARG_SELECTED_CODES   = TAG + ".arg.str.list.selected.codes";

    // [メンバー変数]
    public FragmentPushSettingBinding binding;
    /**
     * Association list from the server or from saved state. It stays null until one of them
     * supplies it, and buildAssociationList draws nothing while it is null.
     */
    public List<Association> associations;
    /**
     * Codes the user already has registered. Membership in this set decides each switch's starting
     * state, and null means the user-info response has not arrived yet.
     */
    public Set<String> selectedCodes;
    /**
     * Raw list of SwitchItem rows that is handed to the adapter. onSaveInstanceState and the save
     * POST read isOn from whichever list is assigned here when they run.
     */
    public ArrayList switchItems;

    {
        // Starts as an empty list so the casting loops in onSaveInstanceState and getParams run
        // zero times before any rows are built.
        switchItems = new ArrayList<SwitchItem>();
    }

    //----------------------------------------------------------------------------------------------
    // [ライフサイクル系コールバックメソッド]

    /** ライフサイクルコールバック：onCreate */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Association はJson文字列として保存されている。
        // 保存値を利用できるケースであれば取り出しておく。
        if(savedInstanceState != null)
        {
            // On restore, selectedCodes becomes non-null even when no codes were saved. If
            // associations were also saved, onViewCreated can then skip the network.
            this.selectedCodes = new HashSet<>();
            ArrayList<String> values = savedInstanceState.getStringArrayList(PushSettingFragment.ARG_SELECTED_CODES);
            if(values != null)
            {
                this.selectedCodes.addAll(values);
            }

            this.associations  = new ArrayList<Association>();
            values = savedInstanceState.getStringArrayList(PushSettingFragment.ARG_ASSOCIATIONS);
            if(values != null)
            {
                // i counts from 1 so that only the last JSON string gets isTail true; with 3
                // strings, i equals values.size() only on the third.
                int           i = 1;
                for(String json : values)
                {
                    boolean isTail = (i == values.size());
                    Association association = new Gson().fromJson(json, Association.class);
                    // 項目が選択済みかどうか
                    boolean isOn = this.selectedCodes.contains(association.code);
                    // The item index is the list size before adding, giving 0, 1, 2 in list order.
                    // buildAssociationList later replaces this list with one built the same way.
                    this.switchItems.add(new SwitchItem(this.switchItems.size(), association.code, association.name, isOn, isTail));
                    this.associations.add(association);
                    i++;
                }
            }
        }
    }

    /** ライフサイクルコールバック：onCreateView */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState)
    {
        View view;

        // The last argument false leaves attaching to container to the fragment framework, which
        // adds the returned view itself.
        this.binding = DataBindingUtil.inflate(inflater, R.layout.fragment_push_setting, container, false);
        view = this.binding.getRoot();
        view.setTag(PushSettingFragment.TAG);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // 保存するデータはJson文字列とする
        ArrayList<String> values = new ArrayList<String>();
        // Each Association is stored as a Gson JSON string and read back with fromJson in
        // onCreate. Before the list has arrived nothing is stored, and the restored screen asks
        // again.
        if(this.associations != null)
        for(Association i : this.associations)
        {
            String json = new Gson().toJson(i);
            values.add(json);
        }
        outState.putStringArrayList(PushSettingFragment.ARG_ASSOCIATIONS, values);

        ArrayList<String> listv = new ArrayList<String>();
        // The codes whose switches are on now, so the user's toggles survive a rotation. On
        // restore only membership is checked, so the list order does not matter.
        for( SwitchItem i : (ArrayList<SwitchItem>)this.switchItems )
        {
            if(i.isOn) listv.add(i.code);
        }
        outState.putStringArrayList(PushSettingFragment.ARG_SELECTED_CODES, listv);
    }

    /** ライフサイクルコールバック：ViewCreated */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The save button starts a chain of two requests: a user-info GET, then, from
        // handleUserInfoForSave, the POST of the selected codes.
        this.binding.save.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PushSettingFragment.this.requestUserInfoForSave();
            }
        });

        // 登録済み選択項目情報があればそれを利用し、（無ければ問い合わせ）、チェックボックスを構成する。
        if (this.selectedCodes == null || this.associations.isEmpty()) {
            // A fresh start (selectedCodes null), or a restore without saved associations, goes to
            // the network: requestUserInfo, then onUserInfoGetResponse, then the association list
            // request.
            this.requestUserInfo();
        } else {
            this.buildAssociationList();
        }

        // While the data is still pending, selectedCodes or associations is null and
        // buildAssociationList returns without drawing; onAssociationListResponse draws the list
        // later.
        this.buildAssociationList();
    }

    //----------------------------------------------------------------------------------------------
    // Web-API系コールバック処理

    /** Web-API コールバック：エリア一覧取得 */
    public void onAssociationListResponse(String response)
    {
        // A response can arrive after the fragment has left its activity. Returning early avoids
        // logging and showing dialogs through a null activity.
        if(this.getActivity() == null)
        {
            return;
        }
        // This entity is parsed only to check the result status and message. The list itself is
        // read from the raw response by GetAssociationListApi.parseResponse further down.
        NakachoBaseEntity entity = new NakachoBaseEntity();

        try
        {
            // レスポンスから情報を抽出
            entity.parseJSON(new JSONObject(response));
        }
        catch(JSONException e)
        {
            LogUtils.e(e.getMessage());
            ((BaseActivity) this.getActivity()).writeEvent("エリア情報取得:NAK", e.getMessage(), "web_api");
            // Without the association list the screen has nothing to show, so the dialog's button
            // finishes the activity.
            this.showAssociationErrorAndFinish();
            return;
        }

        // 処理の結果が正常ではない場合
        if(! entity.isResultSuccess())
        {
            LogUtils.e("Response#result is invalid value. " + entity.getMessage());
            ((BaseActivity) this.getActivity()).writeEvent("エリア情報取得:NAK", entity.getMessage(), "web_api");
            this.showAssociationErrorAndFinish();
            return;
        }
        ((BaseActivity) this.getActivity()).writeEvent("エリア情報取得:ACK", response, "web_api");

        // エリア一覧を保持し、チェックボックスを構成する
        this.associations = GetAssociationListApi.parseResponse(response);
        // selectedCodes was filled in onUserInfoGetResponse before this request was sent, so both
        // inputs are present and the switches get drawn here.
        this.buildAssociationList();
    }

    /** Web-API コールバック：ユーザ情報取得（表示時用） */
    public void onUserInfoGetResponse(String response)
    {
        // Same guard as the other callbacks: a late response after detach is dropped.
        if(this.getActivity() == null)
        {
            return;
        }
        UserInfo  userInfo = new UserInfo();
        Exception err      = null;

        try
        {
            // レスポンスから情報を抽出
            userInfo.parseJSON(new JSONObject(response));
        } catch(JSONException e)
        {
            LogUtils.e(e.getMessage());
            err = e;
            ((BaseActivity) this.getActivity()).writeEvent("ユーザ情報取得:NAK", err.getMessage(), "web_api");
            // Unlike the save path, a failure while loading ends the screen after the dialog,
            // because there is nothing to edit.
            this.showUserInfoErrorAndFinish();
            return;
        }

        // 処理の結果が正常ではない場合
        if(! userInfo.isResultSuccess())
        {
            err = new Exception("Response#result is invalid value. " + userInfo.getMessage());
            LogUtils.e(err.getMessage());
            ((BaseActivity) this.getActivity()).writeEvent("ユーザ情報取得:NAK", userInfo.getMessage(), "web_api");

            this.showUserInfoErrorAndFinish();
            return;
        }
        ((BaseActivity) this.getActivity()).writeEvent("ユーザ情報取得:ACK", response, "web_api");

        //
        // ユーザ情報を更新する（登録済みのコードを保存）
        //
        this.selectedCodes = new HashSet<>();
        // The set is rebuilt each time so codes from an earlier response do not linger. Duplicate
        // codes in the response collapse into one entry.
        for(Association association : userInfo.associations)
        {
            selectedCodes.add(association.code);
        }

        //
        // 【エリア一覧取得】
        //
        Request<String> request;

        // リクエストの作成
        request = new StringRequest(Request.Method.GET, GetAssociationListApi.getRequest(), new Response.Listener<String>()
        {
            /**
             * Success Call Back
             *
             * @param response
             */
            @Override
            public void onResponse(String response)
            {
                // The association list is requested only inside this user-info success path, so
                // selectedCodes is always set before onAssociationListResponse runs.
                PushSettingFragment.this.onAssociationListResponse(response);
            }
        }, new Response.ErrorListener()
        {
            /**
             * Error Call Back
             *
             * @param error
             */
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Network failure of the list request ends the screen the same way a bad response
                // does.
                PushSettingFragment.this.handleAssociationListError(error);
            }
        });

        // タイムアウト 10s, リトライ 1回
        request.setRetryPolicy(new DefaultRetryPolicy(C.Network.HTTP_CONNECTION_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // リクエストの実行
        ((BaseActivity) getActivity()).getRequestQueue().add(request);

        ((BaseActivity) this.getActivity()).writeEvent("エリア情報取得:送信", request.toString(), "web_api");

    }

    /** Web-API コールバック：ユーザ情報設定（保存時利用） */
    public void onUserInfoSetResponse(String response)
    {
        // Guards against a save response arriving after the fragment left its activity.
        if(this.getActivity() == null)
        {
            return;
        }
        // A failed save only shows a plain alert and keeps the screen open, so the user can change
        // switches and press save again.
        UserInfoSet userInfoSet = new UserInfoSet();
        Exception err           = null;

        //
        // APIより返答された情報を解析する
        //
        try
        {
            // レスポンスから情報を抽出
            userInfoSet.parseJSON(new JSONObject(response));
        }
        catch(JSONException e)
        {
            LogUtils.e(e.getMessage());
            err = e;
            ((BaseActivity)this.getActivity()).writeEvent("ユーザ情報登録:NAK", err.getMessage(), "web_api");

            //
            // 登録失敗を通知する
            //
            this.showAlertDialog(this.getString(R.string.m_err_0017));
            return;
        }

        // 処理の結果が正常ではない場合
        if (! userInfoSet.isResultSuccess())
        {
            err = new Exception("Response#result is invalid value. " + userInfoSet.getMessage());
            LogUtils.e(err.getMessage());
            ((BaseActivity)this.getActivity()).writeEvent("ユーザ情報登録:NAK", userInfoSet.getMessage(), "web_api");

            //
            // 登録失敗を通知する
            //
            this.showAlertDialog(this.getString(R.string.m_err_0017));
            return;
        }
        ((BaseActivity)this.getActivity()).writeEvent("ユーザ情報登録:ACK", response, "web_api");

        //
        // 自分自身を破棄する（戻る処理をする）
        //
        Activity activity = this.getActivity();

        // Finishing the activity is the only way the screen closes on success; no result is passed
        // back.
        if(activity != null)
        {
            activity.finish();
        }
    }

    //----------------------------------------------------------------------------------------------
    // [内部処理メソッド]

    /** 利用不可エラーを通知後、自信を終了する */
    public final void showAssociationErrorAndFinish()
    {
        // エラー通知
        this.showAlertDialog(
                this.getString(R.string.m_err_0018) , new DialogInterface.OnClickListener() {
                    // Runs when the dialog button is tapped, so the user reads the message before
                    // the activity closes.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        //
                        // アクティビティを終了する
                        //
                        Activity activity = PushSettingFragment.this.getActivity();

                        // The fragment may already be detached when the dialog is dismissed, so a
                        // null activity is skipped.
                        if(activity != null) {
                            activity.finish();
                        }
                    }
                });
    }

    /** 利用不可エラーを通知後、自信を終了する */
    public final void showUserInfoErrorAndFinish()
    {
        // エラー通知
        this.showAlertDialog(
                this.getString(R.string.m_err_0011), new DialogInterface.OnClickListener()
                {
                    // Same finish-on-tap behavior as showAssociationErrorAndFinish, with the
                    // user-info message instead.
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        //
                        // アクティビティを終了する
                        //
                        Activity activity = PushSettingFragment.this.getActivity();

                        if(activity != null)
                        {
                            activity.finish();
                        }
                    }
                });
    }

    /**
     * Alert without a finish callback, used by the save path so that a failure leaves the screen
     * and its switches as they are.
     */
    public final void showUserInfoErrorAlert()
    {
        this.showAlertDialog(this.getString(R.string.m_err_0017));
    }

    /** 保存ボタン押下時：ユーザ情報を取得する */
    public final void requestUserInfoForSave()
    {
        // 引数取得　→　利用不可の際には例外として（=アプリを強制終了とし）ログに残す
        String displayNumber = G.appPrefs.getString("app_pref_display_number", null);
        // A missing or empty display number throws ApplicationException with code 100 instead of
        // sending a request without it.
        if(displayNumber == null || displayNumber.isEmpty())
        {
            throw new ApplicationException(100, "Failure get displayNumber from preferences.");
        }

        // API URL生成(GET)
        String       url     = UserInfoApi.getRequest(displayNumber, null, null);
        Request<String> request;

        // リクエストの作成
        request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>()
                {
                    /**
                     * Success Call Back
                     *
                     * @param response
                     */
                    @Override
                    public void onResponse(String response)
                    {
                        // handleUserInfoForSave only checks this response for success; none of its
                        // content goes into the POST.
                        PushSettingFragment.this.handleUserInfoForSave(response);
                    }
                }, new Response.ErrorListener()
                {
                    /**
                     * Error Call Back
                     *
                     * @param error
                     */
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // A network failure of this GET is reported like a failed save: an alert,
                        // with the screen left open.
                        handleUserInfoSetError(error);
                    }
                });

        // タイムアウト 10s, リトライ 1回
        request.setRetryPolicy(new DefaultRetryPolicy(C.Network.HTTP_CONNECTION_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // リクエストの実行
        ((BaseActivity)getActivity()).getRequestQueue().add(request);

        ((BaseActivity)this.getActivity()).writeEvent("ユーザ情報取得:送信", request.toString(), "web_api");
    }

    /** Web-API コールバック：設定ボタン選択時ユーザ情報取得　 */
    public final void handleUserInfoForSave(String response)
    {
        // Drops a late response when the fragment is no longer attached.
        if(this.getActivity() == null)
        {
            return;
        }
        UserInfo  userInfo = new UserInfo();
        Exception err      = null;

        // レスポンスから情報を抽出
        try
        {
            userInfo.parseJSON(new JSONObject(response));
        }
        catch(JSONException e)
        {
            LogUtils.e(e.getMessage());
            err = e;
            ((BaseActivity)this.getActivity()).writeEvent("ユーザ情報取得:NAK", err.getMessage(), "web_api");
            // A parse failure stops the save before anything is posted.
            this.showUserInfoErrorAlert();
            return;
        }

        // 処理の結果が正常ではない場合
        if(! userInfo.isResultSuccess()) {
            err = new Exception("Response#result is invalid value. " + userInfo.getMessage());
            LogUtils.e(err.getMessage());
            ((BaseActivity)this.getActivity()).writeEvent("ユーザ情報取得:NAK", userInfo.getMessage(), "web_api");
            this.showUserInfoErrorAlert();
            return;
        }

        ((BaseActivity) this.getActivity()).writeEvent("ユーザ情報取得:ACK", response, "web_api");

        // 引数取得　→　利用不可の際には例外として（=アプリを強制終了とし）ログに残す
        final String displayNumber = G.appPrefs.getString("app_pref_display_number", null);
        // The display number is read again here rather than passed in. It is final so that the
        // anonymous getParams override can capture it.
        if(displayNumber == null || displayNumber.isEmpty())
        {
            throw new ApplicationException(100, "Failure get displayNumber from preferences.");
        }

        //
        // api呼び出し
        // [API利用時の条件]
        // * 引数: 多次元配列でエリアコードを設定
        //
        Request<String> request = new StringRequest(Request.Method.POST, UserInfoSetAssocApi.getRequest(), new Response.Listener<String>()
                {
                    /**
                     * Success Call Back
                     *
                     * @param response
                     */
                    @Override
                    public void onResponse(String response)
                    {
                        PushSettingFragment.this.onUserInfoSetResponse(response);
                    }
                }, new Response.ErrorListener()
                {
                    /**
                     * Error Call Back
                     *
                     * @param error
                     */
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        PushSettingFragment.this.handleUserInfoSetError(error);
                    }
                }
                ) {
            @Override
            public Map getParams()
            {
                // Volley calls getParams when it builds the POST body, so switch states are read
                // at send time, not when the request object is created.
                Map params = new HashMap();

                // i counts only switches that are on, so the indices stay contiguous: with A on, B
                // off and C on, the keys are association_codes[0]=A and association_codes[1]=C.
                int i = 0;
                params.put("key", BaseAPI.getAPIKey());
                params.put("display_number", displayNumber);

                // チェックマークが入ってる項目だけ取得
                for(SwitchItem item : (ArrayList<SwitchItem>)PushSettingFragment.this.switchItems)
                {
                    if(item.isOn) //　選択状態
                    {
                        params.put("association_codes[" + i + "]", item.code);
                        i++;
                    }
                }

                // With no switch on, only key and display_number are sent.
                return params;
            }
        };
        // タイムアウト 10s, リトライ 1回
        request.setRetryPolicy(new DefaultRetryPolicy(C.Network.HTTP_CONNECTION_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // リクエストの実行
        ((BaseActivity) getActivity()).getRequestQueue().add(request);

        ((BaseActivity) this.getActivity()).writeEvent("ユーザ情報登録:送信", request.toString(), "web_api");
    }

    /**
     * Web-API コールバック：エリア一覧取得エラー
     *
     * @param error VolleyError
     */
    public final void handleAssociationListError(VolleyError error)
    {
        // Drops the error when the fragment is no longer attached.
        if(this.getActivity() == null)
        {
            return;
        }
        // The same message goes to the local log and to the activity's event record.
        LogUtils.e(error.getLocalizedMessage());
        ((BaseActivity) this.getActivity()).writeEvent("エリア情報取得:Error", error.getLocalizedMessage(), "web_api");

        //
        // 利用不可が発生したアクティビティを破棄する
        //
        this.showAssociationErrorAndFinish();
    }
    /**
     * Web-API コールバック：ユーザ情報取得エラー（情報取得時用）
     *
     * @param error VolleyError
     */
    public final void handleUserInfoGetError(VolleyError error)
    {
        // Holds the activity once for the null check; a detached fragment ignores the error.
        Activity activity = this.getActivity();

        if(activity == null)
        {
            return;
        }

        LogUtils.e(error.getLocalizedMessage());
        ((BaseActivity) this.getActivity()).writeEvent("ユーザ情報取得:Error", error.getLocalizedMessage(), "web_api");

        //
        // 利用不可が発生したアクティビティを破棄する
        //
        this.showUserInfoErrorAndFinish();
    }

    /**
     * Web-API コールバック：ユーザ情報設定エラー（保存時用）
     *
     * @param error VolleyError
     */
    public final void handleUserInfoSetError(VolleyError error)
    {
        // Drops the error when the fragment is no longer attached, as the other handlers do.
        if(this.getActivity() == null)
        {
            return;
        }
        LogUtils.e(error.getLocalizedMessage());
        ((BaseActivity) this.getActivity()).writeEvent("ユーザ情報登録:Error", error.getLocalizedMessage(), "web_api");

        //
        // 登録処理失敗を通知し、画面遷移なし
        //
        this.showUserInfoErrorAlert();
    }

    /** チェックボックス要素を構成する */
    public final void buildAssociationList()
    {
        // Does nothing until both inputs exist. It is called from onViewCreated and after the
        // association list arrives, so the later of the two draws the list.
        if(this.associations != null && this.selectedCodes != null)
        {
            // A new list replaces the old one, so rows from onCreate or from an earlier call are
            // dropped, together with any toggles made on them.
            this.switchItems = new ArrayList<SwitchItem>();
            int           i = 1;
            for(Association association : this.associations)
            {
                // isTail marks only the last association; with 4 associations, i equals the size
                // only on the fourth.
                boolean isTail = (i == this.associations.size());
                // 項目が選択済みかどうか
                boolean isOn = this.selectedCodes.contains(association.code);
                this.switchItems.add(new SwitchItem(this.switchItems.size(), association.code, association.name, isOn, isTail));
                i++;
            }


            //
            // RecyclerView設定
            //
            NakachoGridAdapter adapter = new NakachoGridAdapter(this.switchItems);

            // A new layout manager and adapter are installed on every rebuild, so the RecyclerView
            // always shows the current switchItems.
            this.binding.associationArea.setLayoutManager(new LinearLayoutManager(this.getActivity().getApplicationContext()));
            // Tells RecyclerView that changes to the adapter's contents do not change its own
            // size.
            this.binding.associationArea.setHasFixedSize(true);
            this.binding.associationArea.setAdapter(adapter);
        }
    }

    /** ユーザ情報を取得する */
    public final void requestUserInfo()
    {
        // 引数取得　→　利用不可の際には例外として（=アプリを強制終了とし）ログに残す
        String displayNumber = G.appPrefs.getString("app_pref_display_number", null);
        // The same check as in requestUserInfoForSave: a missing display number throws
        // ApplicationException with code 100.
        if (displayNumber == null || displayNumber.isEmpty()) {
            throw new ApplicationException(100, "Failure get displayNumber from preferences.");
        }

        // API URL生成(GET)
        String url = UserInfoApi.getRequest(displayNumber, null, null);
        Request<String> request;

        // リクエストの作成
        request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>()
        {
            /**
             * Success Call Back
             *
             * @param response
             */
            @Override
            public void onResponse(String response)
            {
                // Success leads on to onUserInfoGetResponse, which fills selectedCodes and then
                // requests the association list.
                PushSettingFragment.this.onUserInfoGetResponse(response);
            }
        }, new Response.ErrorListener()
        {
            /**
             * Error Call Back
             *
             * @param error
             */
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // A network failure here shows the user-info error and finishes the activity on
                // tap.
                handleUserInfoGetError(error);
            }
        });

        // タイムアウト 10s, リトライ 1回
        request.setRetryPolicy(new DefaultRetryPolicy(C.Network.HTTP_CONNECTION_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // リクエストの実行
        ((BaseActivity) getActivity()).getRequestQueue().add(request);

        ((BaseActivity) this.getActivity()).writeEvent("ユーザ情報取得:送信", request.toString(), "web_api");
    }

}
