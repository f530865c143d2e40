/*
 * Shows the detail of one push notification that is kept in the local database, and reports back
 * to the server about it. onActivityCreated picks the distribution group and calls displayPush,
 * which loads the record by push id; if its full content has not been fetched yet,
 * fetchPushMessage queues a Volley request with this fragment as listener, and onResponse stores
 * the result and calls displayPush again. Once shown, an unread record is marked read and may
 * trigger sendNotifyResult, and confirmation buttons call sendConfirmation, whose success path
 * updates the row and redraws the confirmation area. Each database step opens its own connection
 * and closes it in a finally block.
 */
package jp.lg.tokushima.naka.town.bousaiapp.fragments;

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
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.lg.tokushima.naka.town.bousaiapp.C;
import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.activities.PushDetailActivity;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.utils.DateUtils;
import jp.lg.tokushima.naka.town.bousaiapp.databinding.FragmentPushDetailBinding;
import jp.lg.tokushima.naka.town.bousaiapp.db.BousaiDatabaseHelper;
import jp.lg.tokushima.naka.town.bousaiapp.db.entities.InformationEntity;
import jp.lg.tokushima.naka.town.bousaiapp.db.models.InformationModel;
import jp.lg.tokushima.naka.town.bousaiapp.webapi.apis.ArrivalConfirmationAPI;
import jp.lg.tokushima.naka.town.bousaiapp.webapi.apis.GetPushMessageAPI;
import jp.lg.tokushima.naka.town.bousaiapp.webapi.apis.NotifyResultAPI;
import jp.lg.tokushima.naka.town.bousaiapp.webapi.entities.ArrivalConfirmation;
import jp.lg.tokushima.naka.town.bousaiapp.webapi.entities.NotifyResult;
import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.base.BaseActivity;
import jp.ne.gallenor.lib.db.Database;
import jp.ne.gallenor.lib.exceptions.ApplicationException;
import jp.ne.gallenor.lib.network.webapi.bousai.BaseAPI;
import jp.ne.gallenor.lib.utils.DbUtils;
import jp.ne.gallenor.lib.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment itself is the JSON listener only for the push-message fetch; the two form POSTs use
 * anonymous listeners that forward to the handle methods below.
 */
public class PushDetailFragment extends BaseContentsFragment implements
        Response.Listener<JSONObject>, Response.ErrorListener {
    /**
     * Also prefixes both argument keys and is set as the tag of the root view.
     */
    public static String FRAGMENT_TAG = "jp.lg.tokushima.naka.town.bousaiapp.fragments.PushDetailFragment";

    /**
     * Holds the push id as a string; displayPush reads it with an empty-string default.
     */
    public static String ARG_PUSH_ID = FRAGMENT_TAG + ".arg.push.id";
    public static String ARG_GOO_DISTRIBUTION_GROUP = FRAGMENT_TAG + ".arg.goo_distribution_group";

    /**
     * Chooses the title and error dialog when the fetch fails; on a successful display the title
     * comes from the record instead.
     */
    public String distributionGroup;
    /**
     * Assigned in onCreateView; every view update reads it, so displayPush relies on onCreateView
     * having run, which the fragment lifecycle ensures before onActivityCreated.
     */
    public FragmentPushDetailBinding binding;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        distributionGroup = C.GooDistributionGroups.CITY;
        Bundle bundle = this.getArguments();
        if(bundle != null) {
            // Bundle.getString with a default also returns CITY when the key is absent or mapped
            // to null, so distributionGroup is non-null for the equals chain in
            // showDistributionError.
            distributionGroup = bundle.getString(ARG_GOO_DISTRIBUTION_GROUP, C.GooDistributionGroups.CITY);
        }

        // Rendering starts here, after the binding exists, rather than in onCreateView.
        displayPush();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_push_detail, container, false);
        binding.getRoot().setTag(FRAGMENT_TAG);
        return binding.getRoot();
    }

    @Override
    public void onResponse(JSONObject response) {
        // A response can arrive after the fragment has detached; returning early avoids the
        // activity casts and the database open on a null activity.
        if (getActivity() == null) {
            return;
        }
        if (BaseAPI.checkResponse(response)) {
            // API実行成功の場合
            ((BaseActivity) getActivity()).writeEvent("プッシュ通知履歴取得:ACK", response.toString(), "web_api");
            // Every parsed entity is written back, not only the one for this fragment's push id.
            List<InformationEntity> entities = GetPushMessageAPI.getEntity(response);
            Database db = Database.open(new BousaiDatabaseHelper(getActivity().getApplicationContext()).getWritableDatabase());
            try {
                // プッシュメッセージを更新する
                for(InformationEntity entity : entities) {
                    InformationModel.update(db, entity);
                }
            } finally {
                db.close();
            }
            // The screen is redrawn from the stored row, not from the response, so displayPush
            // runs its full path again, including the acquired check.
            displayPush();
        } else {
            // API実行失敗の場合
            LogUtils.e("Response#result is invalid value. " + BaseAPI.getMessage(response));
            ((BaseActivity) getActivity()).writeEvent("プッシュ通知履歴取得:NAK", BaseAPI.getMessage(response), "web_api");
            ((PushDetailActivity) getActivity()).changeTitle(distributionGroup);
            // The title is set from distributionGroup here because no record was loaded; a group
            // matching none of the four constants gets a title but no dialog.
            showDistributionError();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (getActivity() == null) {
            return;
        }
        // Transport failures such as timeouts land here after the retry policy is used up.
        LogUtils.e(error.getLocalizedMessage());
        ((BaseActivity) getActivity()).writeEvent("プッシュ通知履歴取得:Error", error.getLocalizedMessage(), "web_api");

        ((PushDetailActivity) getActivity()).changeTitle(distributionGroup);
        showDistributionError();
    }

    /**
     * プッシュ通知の取得に失敗した場合に配信グループごとのエラーを表示する
     */
    public final void showDistributionError() {
        // Each of the four known groups maps to its own message; any other value falls through
        // silently.
        if(distributionGroup.equals(C.GooDistributionGroups.URGENT)) {
            showAlertDialog(getString(R.string.m_err_0003));
        } else if(distributionGroup.equals(C.GooDistributionGroups.OFFICER)) {
            showAlertDialog(getString(R.string.m_err_0004));
        } else if(distributionGroup.equals(C.GooDistributionGroups.FIRE_BRIGADE)) {
            showAlertDialog(getString(R.string.m_err_0005));
        } else if(distributionGroup.equals(C.GooDistributionGroups.CITY)) {
            showAlertDialog(getString(R.string.m_err_0006));
        }
    }

    /**
     * 指定のIDのプッシュ通知の既読を設定する
     *
     * @param id DBのプッシュ通知テーブルのID
     */
    public final void markRead(long id) {
        // Uses a writable database because InformationModel.read changes the stored row;
        // getActivity must be non-null when called.
        Database db = Database.open(
                new BousaiDatabaseHelper(getActivity().getApplicationContext()).getWritableDatabase());
        try {
            InformationModel.read(db, id);
        } finally {
            db.close();
        }
    }

    /**
     * 情報到達確認の結果送信を行う
     *
     * @param entity 到達確認の対象となる情報レコード
     * @param confirmedStatus 到達確認の結果
     */
    public final void sendConfirmation(final InformationEntity entity, final String confirmedStatus) {
        // Both POSTs need the display number saved in preferences; a missing or empty value throws
        // ApplicationException(100) before any request is built or queued.
        final String displayNumber = G.appPrefs.getString("app_pref_display_number", null);
        if (displayNumber == null || displayNumber.isEmpty()) {
            throw new ApplicationException(100, "Failure get displayNumber from preferences.");
        }

        // Form-encoded POST; the retry policy copies fetchPushMessage's, and the event log records
        // request.toString() rather than the form values.
        StringRequest request = new StringRequest(
                Request.Method.POST,
                ArrivalConfirmationAPI.getRequest(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        handleConfirmationResponse(response, entity, confirmedStatus);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handleConfirmationError(error);
                    }
                }
        ) {
            // Volley calls getParams while building the body, so entity.transmit_id is read at
            // send time, not when the button was pressed.
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("key", BaseAPI.getAPIKey());
                params.put("display_number", displayNumber);
                params.put("transmit_id", entity.transmit_id);
                params.put("confirmation_status", confirmedStatus);
                return params;
            }
        };
        // タイムアウトの設定
        request.setRetryPolicy(new DefaultRetryPolicy(C.Network.HTTP_CONNECTION_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
        ((BaseActivity) getActivity()).getRequestQueue().add(request);
        ((BaseActivity) getActivity()).writeEvent("情報到達確認通知:送信", request.toString(), "web_api");
    }

    /**
     * 到達確認結果送信エラーコールバック
     *
     * @see #sendConfirmation(InformationEntity, String)
     */
    public final void handleConfirmationError(VolleyError error) {
        if (getActivity() == null) {
            return;
        }
        LogUtils.e(error.getLocalizedMessage());
        ((BaseActivity) getActivity()).writeEvent("情報到達確認通知:Error", error.getLocalizedMessage(), "web_api");
        showAlertDialog(getString(R.string.m_err_0008));
    }

    /**
     * 到達確認結果送信レスポンスコールバック
     *
     * @see #sendConfirmation(InformationEntity, String)
     */
    public final void handleConfirmationResponse(String response, InformationEntity entity, String confirmedStatus) {
        // The same detach guard as onResponse, since this runs on a later callback.
        if (getActivity() == null) {
            return;
        }
        ArrivalConfirmation result = new ArrivalConfirmation();
        try {
            // A body that is not valid JSON throws JSONException and takes the same dialog as a
            // server-side NAK.
            result.parseJSON(new JSONObject(response));
            if(result.isResultSuccess()) {
                ((BaseActivity) getActivity()).writeEvent("情報到達確認通知:ACK", response, "web_api");

                Database db = Database.open(
                        new BousaiDatabaseHelper(getActivity().getApplicationContext()).getWritableDatabase());
                try {
                    // The database is updated only after the server accepts the confirmation; a
                    // failure leaves the row unconfirmed and the buttons visible for a retry.
                    InformationModel.confirmed(db, entity.id, confirmedStatus);
                } finally {
                    db.close();
                }
                // The in-memory entity is updated too, so updateConfirmationView takes its
                // answered branch; for example a QNAIRE record answered YES hides both buttons and
                // shows confirmed_status_1.
                entity.confirmed_status = confirmedStatus;
                updateConfirmationView(entity);
            } else {
                LogUtils.e("Response#result is invalid value. " + result.getMessage());
                ((BaseActivity) getActivity()).writeEvent("情報到達確認通知:NAK", result.getMessage(), "web_api");
                showAlertDialog(getString(R.string.m_err_0008));
            }
        } catch (JSONException e) {
            LogUtils.e(e.getMessage());
            ((BaseActivity) getActivity()).writeEvent("情報到達確認通知:NAK", e.getMessage(), "web_api");
            showAlertDialog(getString(R.string.m_err_0008));
        }

    }

    /**
     * プッシュメッセージの実施結果通知を送信する
     *
     * @param entity 情報レコード
     */
    public final void sendNotifyResult(final InformationEntity entity) {
        // Same display-number precondition as sendConfirmation.
        final String displayNumber = G.appPrefs.getString("app_pref_display_number", null);
        if (displayNumber == null || displayNumber.isEmpty()) {
            throw new ApplicationException(100, "Failure get displayNumber from preferences.");
        }
        StringRequest request = new StringRequest(
                Request.Method.POST,
                NotifyResultAPI.getRequest(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        handleNotifyResult(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handleNotifyError(error);
                    }
                }
        ) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("key", BaseAPI.getAPIKey());
                params.put("display_number", displayNumber);
                params.put("transmit_id", entity.transmit_id);
                params.put("transmit_type", entity.transmit_type);
                // The result reported is always the literal success; the server also receives
                // transmit_type so it can tell message kinds apart.
                params.put("result_status", "success");
                return params;
            }
        };
        // タイムアウトの設定
        request.setRetryPolicy(new DefaultRetryPolicy(C.Network.HTTP_CONNECTION_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
        ((BaseActivity) getActivity()).getRequestQueue().add(request);
        ((BaseActivity) getActivity()).writeEvent("実施結果通知:送信", request.toString(), "web_api");
    }

    /**
     * プッシュメッセージの実施結果通知送信エラーコールバック
     *
     * @see #sendNotifyResult(InformationEntity)
     */
    public final void handleNotifyError(VolleyError error) {
        if (getActivity() == null) {
            return;
        }
        // Unlike the confirmation path, failures here are only logged and recorded, with no
        // dialog, so the user is not interrupted by a background report.
        LogUtils.e(error.getLocalizedMessage());
        ((BaseActivity) getActivity()).writeEvent("実施結果通知:Error", error.getLocalizedMessage(), "web_api");
    }

    /**
     * プッシュメッセージの実施結果通知レスポンスコールバック
     *
     * @see #sendNotifyResult(InformationEntity)
     */
    public final void handleNotifyResult(String response) {
        if (getActivity() == null) {
            return;
        }
        NotifyResult result = new NotifyResult();
        try {
            result.parseJSON(new JSONObject(response));
            // Success is only recorded; no local state depends on the outcome of this report.
            if(result.isResultSuccess()) {
                ((BaseActivity) getActivity()).writeEvent("実施結果通知:ACK", response, "web_api");
            } else {
                LogUtils.e("Response#result is invalid value. " + result.getMessage());
                ((BaseActivity) getActivity()).writeEvent("実施結果通知:NAK", result.getMessage(), "web_api");
            }
        } catch (JSONException e) {
            LogUtils.e(e.getMessage());
            ((BaseActivity) getActivity()).writeEvent("実施結果通知:NAK", e.getMessage(), "web_api");
        }
    }

    /**
     * プッシュ通知の情報を取得する。
     *
     * @param pushId プッシュ通知ID
     */
    public final void fetchPushMessage(String pushId) {
        // Volley's JsonObjectRequest uses GET when the request body is null, and the fragment's
        // onResponse and onErrorResponse receive the outcome.
        JsonObjectRequest request = new JsonObjectRequest(
                GetPushMessageAPI.getRequest(pushId),
                null,
                this,
                this
        );
        // タイムアウトの設定
        request.setRetryPolicy(new DefaultRetryPolicy(C.Network.HTTP_CONNECTION_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
        ((BaseActivity) getActivity()).getRequestQueue().add(request);
    }

    /**
     * Updates the confirmation area on the screen to match the entity.
     */
    public final void updateConfirmationView(final InformationEntity entity) {
        // With a null mode or NONE nothing is touched, so the area keeps the visibility the layout
        // gives it.
        if(entity.confirmation_mode != null && !entity.confirmation_mode.equals(C.ConfirmationMode.NONE)) {
            // A null or empty status counts as unanswered, which shows buttons for the mode and
            // hides the status text.
            if(entity.confirmed_status == null || entity.confirmed_status.isEmpty()) {
                // CONFIRM shows one button sending OK; QNAIRE shows a yes/no pair; another mode
                // shows no buttons but still reveals the area.
                if (entity.confirmation_mode.equals(C.ConfirmationMode.CONFIRM)) {
                    binding.confirmationSingleButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendConfirmation(entity, C.ConfirmedStatus.OK);
                        }
                    });
                    binding.confirmationSingleButton.setVisibility(View.VISIBLE);
                } else if (entity.confirmation_mode.equals(C.ConfirmationMode.QNAIRE)) {
                    binding.confirmationMultiPositiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendConfirmation(entity, C.ConfirmedStatus.YES);
                        }
                    });
                    binding.confirmationMultiNegativeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendConfirmation(entity, C.ConfirmedStatus.NO);
                        }
                    });
                    binding.confirmationMultiPositiveButton.setVisibility(View.VISIBLE);
                    binding.confirmationMultiNegativeButton.setVisibility(View.VISIBLE);
                }
                binding.confirmedStatus.setVisibility(View.GONE);
            } else {
                // An unrecognised status leaves the text as it was but still hides every button
                // and shows the status view.
                if (entity.confirmed_status.equals(C.ConfirmedStatus.OK)) {
                    binding.confirmedStatus.setText(getString(R.string.confirmed_status_0));
                } else if (entity.confirmed_status.equals(C.ConfirmedStatus.YES)) {
                    binding.confirmedStatus.setText(getString(R.string.confirmed_status_1));
                } else if (entity.confirmed_status.equals(C.ConfirmedStatus.NO)) {
                    binding.confirmedStatus.setText(getString(R.string.confirmed_status_2));
                }
                binding.confirmationSingleButton.setVisibility(View.GONE);
                binding.confirmationMultiPositiveButton.setVisibility(View.GONE);
                binding.confirmationMultiNegativeButton.setVisibility(View.GONE);
                binding.confirmedStatus.setVisibility(View.VISIBLE);
            }
            // Reached for both branches whenever the mode is something other than null or NONE.
            binding.confirmationStatusArea.setVisibility(View.VISIBLE);
        }
    }

    /**
     * pushIdに対応したプッシュメッセージをDBから取得し表示する
     */
    public final void displayPush() {
        // Without arguments nothing is displayed and no request is made.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            String pushId = bundle.getString(ARG_PUSH_ID, "");
            LogUtils.d("pushId = " + pushId);
            // A read-only connection is enough here; writes happen later through markRead and the
            // confirmation path, each with its own connection.
            Database db = Database.open(new BousaiDatabaseHelper(getActivity().getApplicationContext()).getReadableDatabase());
            InformationEntity push = null;
            try {
                push = InformationModel.selectPushId(db, pushId);
            } finally {
                db.close();
            }
            if (push == null) {
                // A push id with no stored record is treated as an application error rather than
                // an empty screen.
                throw new ApplicationException(200, "information record not found. push_id=" + pushId);
            } else {
                if(!DbUtils.getBoolean(push.is_acquired)) {
                    // The fetched data comes back through onResponse, which stores it and calls
                    // this method again; the redraw happens only then.
                    fetchPushMessage(push.push_id);
                    // 詳細情報の取得が終わっていない場合は取得を行い、
                    // レスポンスを受け取った後にこのメソッドが再度実行される
                    return;
                }

                ((PushDetailActivity) getActivity()).changeTitle(push.goo_distribution_group);

                // The pattern uses kk, so hours run 1 to 24; for example, midnight appears as
                // 24:00.
                final String reportTime = DateUtils.formatSqliteDate(push.report_time, "yyyy/MM/dd kk:mm", null);

                // Headline and date are always set, while the detail text and link button below
                // stay as the layout sets them unless their values are non-empty.
                binding.datetime.setText(reportTime);

                // 情報のタイトルを設定する
                binding.headline.setText(push.headline);

                // プッシュ対象の詳細文が存在すれば
                if (push.detail != null && !push.detail.isEmpty()) {
                    // 画面に表示する
                    binding.detailMessage.setVisibility(View.VISIBLE);
                    // Visibility is only ever set to VISIBLE here, so an empty detail relies on
                    // the layout default.
                    binding.detailMessage.setText(push.detail);
                }

                if (push.url != null && !push.url.isEmpty()) {
                    binding.detailButton.setVisibility(View.VISIBLE);
                    binding.detailButtonDescription.setVisibility(View.VISIBLE);
                    // The url is copied into a final local so the click listener can use it later.
                    final String link = push.url;
                    binding.detailButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dispatchWebActivity(getString(R.string.push_detail_web_title), link);
                        }
                    });
                }

                // 未読の場合は
                if(push.is_read.equals(DbUtils.setBoolean(false))) {
                    // 既読とする
                    markRead(push.id);

                    // 実施結果をサーバーに送信する
                    if(push.request_result != null && push.request_result.equals("1")) {
                        // This runs only when the loaded record is unread, after markRead; the
                        // report is sent only when request_result is the string 1, and
                        // updateConfirmationView runs either way.
                        sendNotifyResult(push);
                    }
                }
                // 情報到達の表示更新
                updateConfirmationView(push);
            }
        }
    }

}
