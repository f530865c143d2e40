/*
 * Edits push-notification settings: three registered areas in a reorderable list, plus checkboxes,
 * spinners and a radio group for alert types, thresholds, the delivery time window and a dialog
 * option. onCreate rebuilds the area list from JSON strings in G.libPrefs. onCreateView then binds
 * the widgets, restores the stored values and syncs which controls are visible. mAreaInfos and
 * mListItems are parallel lists kept in the same order, and each path here keeps them at the same
 * length. Settings are written back on pause, and before startCommunication posts them with
 * Volley; this fragment is the Volley listener, and it finishes the host activity after a success
 * or after the error dialog is dismissed.
 */
package jp.ne.gallenor.lib.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import java.util.LinkedList;
import java.util.Map;

import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.R;
import jp.ne.gallenor.lib.activities.PrefPushActivity;
import jp.ne.gallenor.lib.base.BaseActivity;
import jp.ne.gallenor.lib.base.BaseFragment;
import jp.ne.gallenor.lib.db.models.VolcanoModel;
import jp.ne.gallenor.lib.models.bousai.AreaInfo;
import jp.ne.gallenor.lib.network.webapi.bousai.SetPushNotification;
import jp.ne.gallenor.lib.utils.LogUtils;
import jp.ne.gallenor.lib.views.adapters.ListAdapter;

/**
 * One object serves as the row-click listener, the checkbox and radio-group listener, and both
 * Volley callbacks, so every callback below reads and writes the same view fields.
 */
public class PrefPushFragment extends BaseFragment implements ListAdapter.OnItemClickListener, RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener, Response.Listener<String>, Response.ErrorListener {

    /**
     * Used by getViewTag to tag the inflated root view.
     */
    public static String TAG = PrefPushFragment.class.getCanonicalName();

    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected RecyclerView mRecyclerView;
    protected ListAdapter mListAdapter;
    /**
     * Rows shown by the adapter, index-aligned with mAreaInfos; row id is the parsed city code, or
     * 0 for an unset slot.
     */
    protected LinkedList<ListAdapter.ListItem> mListItems;
    /**
     * Area data behind each row; an unset slot holds an AreaInfo whose fields are all empty
     * strings, and save writes such a slot as an empty preference.
     */
    protected LinkedList<AreaInfo> mAreaInfos;
    protected AppCompatCheckBox mAreaInterlock;
    protected AppCompatCheckBox mAlert;
    protected AppCompatCheckBox mQuake;
    protected AppCompatCheckBox mTyphoon;
    protected AppCompatCheckBox mTsunami;
    protected AppCompatCheckBox mVolcano;
    protected TextView mVolcanoSelect;
    protected AppCompatCheckBox mFlood;
    protected AppCompatCheckBox mDialog;
    protected RadioGroup mPushTime;
    protected AppCompatRadioButton mTimeAnytime;
    protected AppCompatRadioButton mTimeAppoint;
    protected LinearLayout mTimeAppointGroup;
    protected AppCompatTextView mTimeDescription;
    protected AppCompatSpinner mQuakeSpinner;
    protected AppCompatSpinner mTyphoonSpinner;
    protected AppCompatSpinner mStartTimeSpinner;
    protected AppCompatSpinner mEndTimeSpinner;
    protected AppCompatTextView mVolcanoCount;
    protected CardView mVolcanoSelectCard;

    /**
     * Kept in a field so the anonymous StringRequest built in startCommunication can return it
     * from getParams when Volley builds the POST body.
     */
    public Map requestParams;

    public String getViewTag() {
        return TAG;
    }

    public int getLayoutResourceId() {
        return R.layout.jp_ne_gallenor_lib_fragment_pref_push;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.dMethodName();

        // Both lists are filled here before any view exists, because prepareProperties hands
        // mListItems to the adapter.
        mListItems = new LinkedList<ListAdapter.ListItem>();
        mAreaInfos = new LinkedList<AreaInfo>();

        // 現在保存されている地点情報を作成
        String registeredAreas[] = new String[3];

        // One Gson instance decodes all three slots; the keys end in _1 to _3, matching the
        // index+1 suffix that save writes.
        Gson gson = new Gson();
        registeredAreas[0] = G.libPrefs.getString("lib_pref_user_registered_area_1", "");
        registeredAreas[1] = G.libPrefs.getString("lib_pref_user_registered_area_2", "");
        registeredAreas[2] = G.libPrefs.getString("lib_pref_user_registered_area_3", "");

        // Each slot adds exactly one entry to both lists, whether it parses or not, so both lists
        // leave onCreate with three entries in stored order.
        for (String s : registeredAreas) {
            LogUtils.d("restore : " + s);

            // 保存されている値から地点情報を作成してみる
            if (!s.isEmpty()) {

                AreaInfo areaInfo = null;

                try {
                    // A malformed string is caught and leaves areaInfo null, so that slot falls
                    // through to the not-set placeholder.
                    areaInfo = gson.fromJson(s, AreaInfo.class);
                } catch (Exception ex) {

                }

                if (areaInfo != null) {
                    mAreaInfos.add(areaInfo);
                    // The city code is parsed as an int to become the row id; the label is
                    // prefecture and local name joined by one space.
                    mListItems.add(new ListAdapter.ListItem(
                            Integer.parseInt(areaInfo.cityCode),
                            areaInfo.prefecture + " " + areaInfo.localName
                    ));
                } else {
                    // 失敗したので「未設定」
                    mAreaInfos.add(new AreaInfo("", "", "", "", ""));
                    // A stored string that is not empty but does not parse is shown as not set, so
                    // save will later overwrite it with an empty string.
                    mListItems.add(new ListAdapter.ListItem(0, getString(R.string.jp_ne_gallenor_lib_pref_area_not_set)));
                }
            } else {
                // 未設定
                mAreaInfos.add(new AreaInfo("", "", "", "", ""));
                // An empty preference gets the same placeholder pair as a failed parse.
                mListItems.add(new ListAdapter.ListItem(0, getString(R.string.jp_ne_gallenor_lib_pref_area_not_set)));
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.dMethodName();

        View view = inflater.inflate(getLayoutResourceId(), container, false);
        view.setTag(getViewTag());

        // Order matters: widgets must be bound before restore sets them, and restore must run
        // before the time-window visibility is synced.
        prepareProperties(view);
        restore();
        // The int argument selects the RadioGroup overload, which ignores its parameters and reads
        // mTimeAppoint, so a null group is accepted here.
        onCheckedChanged(null, 0);

        return view;
    }

    public void prepareProperties(View view) {

        mRecyclerView = view.findViewById(R.id.jp_ne_gallenor_lib_pref_area);
        // The adapter is built over mListItems itself, so the in-place edits in onMove, onSwiped
        // and setAreaInfo need only a notify call to show.
        mListAdapter = new ListAdapter(mListItems);
        mListAdapter.setOnItemClickListener(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mListAdapter);

        // Rows can be dragged up or down to reorder them, and swiped to the right to clear them.
        ItemTouchHelper helper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.RIGHT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

                // Both lists move with the displayed row, so mListItems and mAreaInfos stay aligned
                // with the screen, and returning true tells ItemTouchHelper that the move was applied.
                mListItems.add(target.getAdapterPosition(), mListItems.remove(viewHolder.getAdapterPosition()));
                mAreaInfos.add(target.getAdapterPosition(), mAreaInfos.remove(viewHolder.getAdapterPosition()));
                mListAdapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

                // The swiped row is removed from both lists at the same adapter position, keeping
                // them aligned.
                mListItems.remove(viewHolder.getAdapterPosition());
                mAreaInfos.remove(viewHolder.getAdapterPosition());

                mListAdapter.notifyItemRemoved(viewHolder.getAdapterPosition());
                // A not-set placeholder is appended at the end, so the list stays at three rows;
                // for example, swiping row 0 of [A, B, C] leaves [B, C, not set].
                mListItems.add(new ListAdapter.ListItem(0, getString(R.string.jp_ne_gallenor_lib_pref_area_not_set)));
                mListAdapter.notifyItemInserted(mListItems.size() - 1);
                // The matching empty AreaInfo goes last in mAreaInfos, so it lines up with the
                // placeholder row appended above.
                mAreaInfos.add(new AreaInfo("", "", "", "", ""));
            }
        });

        helper.attachToRecyclerView(mRecyclerView);

        mAreaInterlock = view.findViewById(R.id.jp_ne_gallenor_lib_pref_push_area_interlock);
        mAlert = view.findViewById(R.id.jp_ne_gallenor_lib_pref_push_alert);
        mQuake = view.findViewById(R.id.jp_ne_gallenor_lib_pref_push_quake);
        // Only quake, typhoon and volcano get this listener, because only they have dependent
        // controls to show or hide.
        mQuake.setOnCheckedChangeListener(this);
        mTyphoon = view.findViewById(R.id.jp_ne_gallenor_lib_pref_push_typhoon);
        mTyphoon.setOnCheckedChangeListener(this);
        mTsunami = view.findViewById(R.id.jp_ne_gallenor_lib_pref_push_tsunami);
        mVolcano = view.findViewById(R.id.jp_ne_gallenor_lib_pref_push_volcano);
        mVolcanoCount = view.findViewById(R.id.jp_ne_gallenor_lib_pref_push_volcano_count);
        mVolcano.setOnCheckedChangeListener(this);
        mFlood = view.findViewById(R.id.jp_ne_gallenor_lib_pref_push_flood);

        mPushTime = view.findViewById(R.id.jp_ne_gallenor_lib_pref_push_time);
        // The group's listener toggles the start/end spinners and description whenever the anytime
        // or appoint choice changes.
        mPushTime.setOnCheckedChangeListener(this);
        mTimeAnytime = view.findViewById(R.id.jp_ne_gallenor_lib_pref_push_time_anytime);
        mTimeAppoint = view.findViewById(R.id.jp_ne_gallenor_lib_pref_push_time_appoint);
        mTimeAppointGroup = view.findViewById(R.id.jp_ne_gallenor_lib_pref_push_time_appoint_group);
        mTimeDescription = view.findViewById(R.id.jp_ne_gallenor_lib_pref_push_time_description);

        mQuakeSpinner = view.findViewById(R.id.jp_ne_gallenor_lib_pref_push_quake_intensity);
        ArrayAdapter<CharSequence> quakeAdapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.jp_ne_gallenor_lib_pref_push_quake_intensity, android.R.layout.simple_spinner_item);
        quakeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mQuakeSpinner.setAdapter(quakeAdapter);

        mTyphoonSpinner = view.findViewById(R.id.jp_ne_gallenor_lib_pref_push_typhoon_distance);
        ArrayAdapter<CharSequence> typhoonAdapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.jp_ne_gallenor_lib_pref_push_typhoon_distance, android.R.layout.simple_spinner_item);
        typhoonAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTyphoonSpinner.setAdapter(typhoonAdapter);

        mStartTimeSpinner = view.findViewById(R.id.jp_ne_gallenor_lib_pref_push_time_appoint_start);
        ArrayAdapter<CharSequence> timeStartAdapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.jp_ne_gallenor_lib_pref_push_time, android.R.layout.simple_spinner_item);
        timeStartAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mStartTimeSpinner.setAdapter(timeStartAdapter);

        mEndTimeSpinner = view.findViewById(R.id.jp_ne_gallenor_lib_pref_push_time_appoint_end);
        ArrayAdapter<CharSequence> timeEndAdapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.jp_ne_gallenor_lib_pref_push_time, android.R.layout.simple_spinner_item);
        timeEndAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mEndTimeSpinner.setAdapter(timeStartAdapter);

        mVolcanoSelect = view.findViewById(R.id.jp_ne_gallenor_lib_pref_push_volcano_select);
        mVolcanoSelectCard = view.findViewById(R.id.jp_ne_gallenor_lib_pref_push_volcano_select_card);
        // Opening the volcano selection is left to the host, which must be a PrefPushActivity or
        // the cast throws.
        mVolcanoSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PrefPushActivity) getActivity()).onVolcanoClicked();
            }
        });

        // 表示している火山の件数を取得してビューへ反映
        updateSelectedVolcano();

        mDialog = view.findViewById(R.id.jp_ne_gallenor_lib_pref_push_dialog_enable);

        // These visibility checks use the layout's initial checked states; restore runs
        // afterwards, and its setChecked calls fire onCheckedChanged only for boxes whose state
        // actually changes.
        if (mQuake.isChecked()) {
            mQuakeSpinner.setVisibility(View.VISIBLE);
        } else {
            mQuakeSpinner.setVisibility(View.GONE);
        }

        if (mTyphoon.isChecked()) {
            mTyphoonSpinner.setVisibility(View.VISIBLE);
        } else {
            mTyphoonSpinner.setVisibility(View.GONE);
        }

        if (mVolcano.isChecked()) {
            mVolcanoCount.setVisibility(View.VISIBLE);
            mVolcanoSelectCard.setVisibility(View.VISIBLE);
        } else {
            mVolcanoCount.setVisibility(View.GONE);
            mVolcanoSelectCard.setVisibility(View.GONE);
        }

        mSwipeRefreshLayout = view.findViewById(R.id.jp_ne_gallenor_lib_fragment_recycler_view_container_swipe_refresh);
        mSwipeRefreshLayout.setColorSchemeColors(Color.CYAN, Color.BLUE, Color.GREEN, Color.YELLOW);
        // The pull gesture is disabled; the layout only serves as a progress indicator, which
        // endCommunication turns off.
        mSwipeRefreshLayout.setEnabled(false);
    }

    @Override
    public void onItemClick(ListAdapter adapter, int position, ListAdapter.ListItem item) {
        // The tapped index is forwarded to the host, which may later call setAreaInfo with that
        // position.
        LogUtils.d("pos = " + position);
        ((PrefPushActivity) getActivity()).onAreaClicked(position);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Each branch compares the sender's id, so one callback serves all three checkboxes;
        // unrelated ids fall through with no change.
        if (compoundButton.getId() == R.id.jp_ne_gallenor_lib_pref_push_quake) {
            if (mQuake.isChecked()) {
                mQuakeSpinner.setVisibility(View.VISIBLE);
            } else {
                mQuakeSpinner.setVisibility(View.GONE);
            }
        }

        if (compoundButton.getId() == R.id.jp_ne_gallenor_lib_pref_push_typhoon) {
            if (mTyphoon.isChecked()) {
                mTyphoonSpinner.setVisibility(View.VISIBLE);
            } else {
                mTyphoonSpinner.setVisibility(View.GONE);
            }
        }

        // Volcano drives three views: the select card, its label and the count text.
        if (compoundButton.getId() == R.id.jp_ne_gallenor_lib_pref_push_volcano) {
            if (mVolcano.isChecked()) {
                mVolcanoSelectCard.setVisibility(View.VISIBLE);
                mVolcanoSelect.setVisibility(View.VISIBLE);
                mVolcanoCount.setVisibility(View.VISIBLE);
            } else {
                mVolcanoSelectCard.setVisibility(View.GONE);
                mVolcanoSelect.setVisibility(View.GONE);
                mVolcanoCount.setVisibility(View.GONE);
            }
        }
    }

    public void restore() {
        // Defaults apply on first run: every alert type is on except volcano.
        mAreaInterlock.setChecked(G.libPrefs.getBoolean("lib_pref_push_area_interlock", true));
        mAlert.setChecked(G.libPrefs.getBoolean("lib_pref_push_alert", true));
        mQuake.setChecked(G.libPrefs.getBoolean("lib_pref_push_quake", true));
        mTyphoon.setChecked(G.libPrefs.getBoolean("lib_pref_push_typhoon", true));
        mTsunami.setChecked(G.libPrefs.getBoolean("lib_pref_push_tsunami", true));
        mVolcano.setChecked(G.libPrefs.getBoolean("lib_pref_push_volcano", false));
        mFlood.setChecked(G.libPrefs.getBoolean("lib_pref_push_flood", true));

        // Spinner preferences store item positions in the array resources, not the labels shown.
        mQuakeSpinner.setSelection(G.libPrefs.getInt("lib_pref_push_quake_intensity", 0));
        mTyphoonSpinner.setSelection(G.libPrefs.getInt("lib_pref_push_typhoon_distance", 0));

        // The radio group is checked to match the anytime flag, and that change fires the group
        // listener.
        mTimeAnytime.setChecked(G.libPrefs.getBoolean("lib_pref_push_time_anytime", true));
        if (mTimeAnytime.isChecked()) {
            mPushTime.check(R.id.jp_ne_gallenor_lib_pref_push_time_anytime);
        } else {
            mPushTime.check(R.id.jp_ne_gallenor_lib_pref_push_time_appoint);
        }
        mTimeAppoint.setChecked(G.libPrefs.getBoolean("lib_pref_push_time_appoint", false));
        // Start and end positions fall back to 6 and 23 in the time array; the keys say anytime
        // although the spinners belong to the appoint range.
        mStartTimeSpinner.setSelection(G.libPrefs.getInt("lib_pref_push_time_anytime_start", 6));
        mEndTimeSpinner.setSelection(G.libPrefs.getInt("lib_pref_push_time_anytime_end", 23));
        mDialog.setChecked(G.libPrefs.getBoolean("lib_pref_push_dialog_enabled", true));
    }

    public void save() {

        Gson gson = new Gson();
        // index tracks list position, so the first row in current order is stored under suffix 1;
        // reordering or swiping therefore changes which slot each area is saved in.
        int index = 0;

        for (AreaInfo info : mAreaInfos) {

            LogUtils.d("save : " + info.localName);

            // A blank local name, after trimming, marks an unset slot and is stored as an empty
            // string, which onCreate reads back as not set.
            if (!info.localName.trim().isEmpty()) {
                G.libPrefs.setString("lib_pref_user_registered_area_" + String.valueOf(index + 1), gson.toJson(info));
            } else {
                G.libPrefs.setString("lib_pref_user_registered_area_" + String.valueOf(index + 1), "");
            }

            index++;
        }

        G.libPrefs.setBoolean("lib_pref_push_area_interlock", mAreaInterlock.isChecked());
        G.libPrefs.setBoolean("lib_pref_push_alert", mAlert.isChecked());
        G.libPrefs.setBoolean("lib_pref_push_quake", mQuake.isChecked());
        G.libPrefs.setBoolean("lib_pref_push_typhoon", mTyphoon.isChecked());
        G.libPrefs.setBoolean("lib_pref_push_tsunami", mTsunami.isChecked());
        G.libPrefs.setBoolean("lib_pref_push_volcano", mVolcano.isChecked());
        G.libPrefs.setBoolean("lib_pref_push_flood", mFlood.isChecked());

        // The selected positions are saved, matching how restore passes the stored ints to
        // setSelection.
        G.libPrefs.setInt("lib_pref_push_quake_intensity", mQuakeSpinner.getSelectedItemPosition());
        G.libPrefs.setInt("lib_pref_push_typhoon_distance", mTyphoonSpinner.getSelectedItemPosition());

        G.libPrefs.setBoolean("lib_pref_push_time_anytime", mTimeAnytime.isChecked());
        G.libPrefs.setBoolean("lib_pref_push_time_appoint", mTimeAppoint.isChecked());
        G.libPrefs.setInt("lib_pref_push_time_anytime_start", mStartTimeSpinner.getSelectedItemPosition());
        G.libPrefs.setInt("lib_pref_push_time_anytime_end", mEndTimeSpinner.getSelectedItemPosition());

        // Setting(グループ設定)
        G.libPrefs.setStringSet("lib_pref_push_groups", null);

        // The dialog flag goes last, under the same key restore reads with a default of true.
        G.libPrefs.setBoolean("lib_pref_push_dialog_enabled", mDialog.isChecked());
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on every pause keeps edits even when the user leaves without sending.
        save();
    }

    public void setAreaInfo(int pos, AreaInfo areaInfo) {
        // pos must be a valid index of both lists (0 to 2 after onCreate), or LinkedList.get
        // throws; for example, prefecture A and local name B give the row text A B.
        mListItems.get(pos).id = Integer.parseInt(areaInfo.cityCode);
        mListItems.get(pos).text = areaInfo.prefecture + " " + areaInfo.localName;
        mAreaInfos.set(pos, areaInfo);
        mListAdapter.notifyItemChanged(pos);
    }

    /**
     * 設定値をサーバーへ送信してみる
     */
    public void startCommunication() {
        save();

        // The current values are written by save above, so they stay stored even if the network
        // check fails here.
        if (!((BaseActivity) getActivity()).isReadyNetwork()) {
            // 通信ができる状態じゃないので、エラーを表示して終了する
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.jp_ne_gallenor_lib_AppCompatAlertDialogStyle);
            builder.setMessage(getString(R.string.jp_ne_gallenor_lib_error_server));
            builder.setPositiveButton("OK", null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Dismissing the dialog, including through the OK button with its null
                    // listener, ends the host activity.
                    getActivity().finish();
                }
            });
            builder.show();
            return;
        }

        // Parameters come from the checked volcano rows in G.libDb and are kept in requestParams
        // for the request and the event log below.
        requestParams = SetPushNotification.getParams(VolcanoModel.selectChecked(G.libDb));

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                SetPushNotification.getRequest(),
                this,
                this) {

            // Volley calls this to form-encode the POST body, so it returns whatever requestParams
            // held when the request was built.
            @Override
            public Map getParams() {
                return requestParams;
            }
        };

        ((BaseActivity) getActivity()).getRequestQueue().add(stringRequest);

        ((BaseActivity) getActivity()).writeEvent("プッシュ通知条件登録 送信", requestParams.toString(), "web_api");

    }

    public void endCommunication() {
        // Stops the SwipeRefreshLayout's progress indicator; both the success and the error
        // callback call it.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * 表示対象に選択している火山の件数をビューに反映する
     */
    public void updateSelectedVolcano() {
        long count = VolcanoModel.countSelected(G.libDb);

        // With a nonzero count, the number is prefixed to the count suffix string, so 3 selected
        // gives 3 plus that suffix; zero gets a separate message.
        if (count != 0) {
            mVolcanoCount.setText(String.valueOf(count) + getString(R.string.jp_ne_gallenor_lib_pref_push_volcano_count));
        } else {
            mVolcanoCount.setText(getString(R.string.jp_ne_gallenor_lib_pref_push_volcano_no_count));
        }
    }

    @Override
    public void onResponse(String s) {

        LogUtils.d("response = " + s);

        // ACKがきたら終了
        ((BaseActivity) getActivity()).writeEvent("プッシュ通知条件登録 ACK", s, "web_api");

        // Volley delivers this callback on the main thread, so the views and the activity can be
        // touched directly.
        mSwipeRefreshLayout.setRefreshing(false);

        endCommunication();

        // A successful reply closes the settings screen.
        getActivity().finish();
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {

        LogUtils.dMethodName();

        // NAKがきたことを警告ダイアログで表示
        ((BaseActivity) getActivity()).writeEvent("プッシュ通知条件登録 NAK", volleyError.toString(), "web_api");

        endCommunication();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.jp_ne_gallenor_lib_AppCompatAlertDialogStyle);
        builder.setMessage(getString(R.string.jp_ne_gallenor_lib_error_server));
        builder.setPositiveButton("OK", null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // As in the offline case, the screen closes only after the user dismisses the
                // error message.
                getActivity().finish();
            }
        });
        builder.show();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The decision reads mTimeAppoint and not checkedId, so the call with (null, 0) from
        // onCreateView gives the same result as a real radio change.
        if (mTimeAppoint != null && mTimeAppoint.isChecked()) {
            mStartTimeSpinner.setVisibility(View.VISIBLE);
            mEndTimeSpinner.setVisibility(View.VISIBLE);
            mTimeAppointGroup.setVisibility(View.VISIBLE);
            mTimeDescription.setVisibility(View.VISIBLE);
        } else {
            mStartTimeSpinner.setVisibility(View.GONE);
            mEndTimeSpinner.setVisibility(View.GONE);
            mTimeAppointGroup.setVisibility(View.GONE);
            mTimeDescription.setVisibility(View.GONE);
        }
    }
}
