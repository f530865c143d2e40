/*
 * Shows the saved drills from the library database as a full-screen list dialog, and lets the user
 * either pick one or delete one after a confirmation. onCreateView turns each DrillEntity into a
 * DrillHistoryItem stored in the items field, and that list backs the HistoryItemAdapter. A tap
 * sends the drill id to the target fragment through DialogCallbackListener. A long press opens a
 * GooDialogFragment whose request code is the row position. When the confirmation answers through
 * onDialogClosedWithPositive, that position is used as an index into items, so items must still be
 * in the order it had when the confirmation was opened.
 */
package jp.lg.tokushima.naka.town.bousaiapp.bousaimap.views;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.utils.DateUtils;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.utils.GeometryUtils;
import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.base.BaseActivity;
import jp.ne.gallenor.lib.db.entities.DrillEntity;
import jp.ne.gallenor.lib.db.models.DrillModel;
import jp.ne.gallenor.lib.db.models.LocationModel;
import jp.ne.gallenor.lib.utils.LogUtils;


/**
 * 防災マップの訓練履歴を表示するフラグメント。
 */
public class HistoryFragment extends DialogFragment implements DialogCallbackListener {

    /** ダイアログ操作の応答先 */
    public DialogCallbackListener listener;

    /** <code>ListView</code>に渡すリスト */
    public ArrayList<DrillHistoryItem> items = null;
    
    /**
     * インスタンスを生成する。
     * @return インスタンス
     */
    public static HistoryFragment newInstance() {
        HistoryFragment fragment = new HistoryFragment();
        return fragment;
    }
    
    /**
     * 履歴項目の削除を確認するダイアログを表示する。
     * @param item 削除する項目
     * @param pos <code>ListView</code>の位置
     */
    public final void showDeleteConfirm(DrillHistoryItem item, int pos) {
        LogUtils.d("pos=" + pos);
        
        // Any dialog already registered under the same tag is removed in this transaction, so an
        // older confirmation is not left behind next to the new one.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
      
        Fragment prev = getFragmentManager().findFragmentByTag(GooDialogFragment.class.getName());
        if (prev != null) { ft.remove(prev); }

        final String msg =
                getString(R.string.drillplayback_delconf_dlg_msg, DateUtils.formatSqliteDate(item.time), item.name);
        GooDialogFragment df = GooDialogFragment.newInstance(
                GooDialogFragment.TYPE_CONFIRM,
                getString(R.string.drillplayback_delconf_dlg_title),
                msg);
        // This fragment becomes the target, and the row position travels as the target request
        // code. onDialogClosedWithPositive later reads that code back as the index into items,
        // e.g. a long press on the third row gives pos 2.
        df.setTargetFragment(this, pos);
        df.show(ft, GooDialogFragment.class.getName());

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Results go to the target fragment set by the caller. A target that does not
            // implement DialogCallbackListener makes the cast fail, and attachment aborts with a
            // new ClassCastException. A null target casts without error and leaves listener null.
            listener = (DialogCallbackListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Don't implement listener.");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A touch outside does not close the dialog. The title feature is requested here, before
        // the fragment's view is set as the dialog content, because requestFeature must come
        // before content. The transparent window background leaves only the inflated layout
        // visible.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 表示用の項目へ変換
        List<DrillEntity> entities = DrillModel.select(G.libDb);
        items = new ArrayList<DrillHistoryItem>();
        for (DrillEntity entity : entities) {
            DrillHistoryItem item = new DrillHistoryItem();
            item.id = entity.id;
            item.time = entity.time;
            item.name = entity.name;
            item.icon = GeometryUtils.getIconByDatatype(entity.datatype);
            items.add(item);
        }

        View parent = inflater.inflate(R.layout.fragment_history, container, false);

        // データが無い場合
        if (items.isEmpty()) {
            parent.findViewById(R.id.history_tvMessage).setVisibility(View.VISIBLE);
        }

        // ︎Positive Button
        Button bPositive = parent.findViewById(R.id.history_bPositive);
        bPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ダイアログを閉じる
                dismiss();
            }
        });

        // データ一覧をリスト表示
        ListView lvHistory = parent.findViewById(R.id.history_listView);
        // ArrayAdapter keeps the list it is given, so removing from items and notifying the
        // adapter changes the visible rows. The resource id 0 is unused because HistoryItemAdapter
        // inflates its own rows.
        HistoryItemAdapter adapter = new HistoryItemAdapter(getActivity(), 0, items);
        lvHistory.setAdapter(adapter);
        lvHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 選択した防災マップのIDを取得
                ListView listView = (ListView)parent;
                DrillHistoryItem item = (DrillHistoryItem)listView.getItemAtPosition(position);

                // The chosen drill id goes back as a one-element string array, tagged with this
                // dialog's own target request code.
                String[] result = new String[1];
                result[0] = String.valueOf(item.id);
                listener.onDialogClosedWithPositive(getTargetRequestCode(), result);
                dismiss();
            }
        });
        lvHistory.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // 防災マップ削除を確認
                ListView listView = (ListView)parent;
                DrillHistoryItem item = (DrillHistoryItem)listView.getItemAtPosition(position);
                showDeleteConfirm(item, position);
                // Returning true consumes the long press, so the item click listener does not also
                // fire and select the drill.
                return true;
            }
        });
        
        return parent;
    }
    
    @Override
    public void onDialogClosedWithPositive(int requestCode, String[] result) {

        LogUtils.d("request=" + requestCode);
        
        // Runs as the confirmation's callback, where the request code is the list position handed
        // over in showDeleteConfirm.
        ListView lvHistory = getView().findViewById(R.id.history_listView);

        // リクエストコードを削除対象のリスト位置として扱う
        final int selectListIndex = requestCode;
        
        // The item is read before it is removed, so its id is still available for the database
        // delete below.
        DrillHistoryItem item = items.get(selectListIndex);
        LogUtils.d("entity id=" + item.id);
        
        // アダプタから削除 <=> リストビューへ反映
        items.remove(selectListIndex);
        // Tells the list view of the new count, then redraws the rows from the now shorter list.
        ((HistoryItemAdapter)lvHistory.getAdapter()).notifyDataSetChanged();
        lvHistory.invalidateViews();
        
        // 選択された防災マップの訓練位置履歴をデータベースから削除
        LogUtils.d("location count = " + LocationModel.count(G.libDb, item.id));
        DrillModel.delete(G.libDb, item.id);
        LogUtils.d("location count = " + LocationModel.count(G.libDb, item.id));
        
        // データが無くなった場合
        if (items.isEmpty()) {
            getView().findViewById(R.id.history_tvMessage).setVisibility(View.VISIBLE);
        }
        
        ((BaseActivity)getActivity()).showToast(getString(R.string.drillplayback_msg_deleteed));
    }


}
