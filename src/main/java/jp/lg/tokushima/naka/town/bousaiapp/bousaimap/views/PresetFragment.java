/*
 * Full-screen dialog listing saved route presets from the database: a tap selects a preset, a long
 * press deletes it, and a register button asks the target to register a new one. Results go to the
 * target fragment through callbackListener: a tap sends the preset id as a string, and register
 * sends null data. A long press opens a GooDialogFragment confirmation whose target is this
 * fragment and whose request code is the row position. Its positive callback lands in this class's
 * onDialogClosedWithPositive, which removes the row and the database record and reports the id
 * under MapFragment.DIALOG_PRESET_DELETED.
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
import jp.lg.tokushima.naka.town.bousaiapp.db.BousaiDatabaseHelper;
import jp.lg.tokushima.naka.town.bousaiapp.db.entities.PresetEntity;
import jp.lg.tokushima.naka.town.bousaiapp.db.models.PresetModel;
import jp.ne.gallenor.lib.db.Database;
import jp.ne.gallenor.lib.utils.LogUtils;


/**
 * 避難経路プリセットメンテナンスFragment.
 */
public class PresetFragment extends DialogFragment implements DialogCallbackListener {
    /**
     * Target fragment cast in onAttach; it receives selection, registration and deletion results.
     */
    public DialogCallbackListener callbackListener;
    /**
     * Null until onCreateView; the same list object backs PresetItemAdapter, so removing from it
     * changes what the ListView shows.
     */
    public List<PresetItem> presets = null;

    /**
     * インスタンス生成.
     *
     * @return PresetFragment
     */
    public static PresetFragment newInstance() {
        PresetFragment fragment = new PresetFragment();
        return fragment;
    }

    /**
     * ターゲットFragmentを設定.
     */
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // コールバックはオーナーではなくターゲットFragmentに転送
            this.callbackListener = (DialogCallbackListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Don't implement listener.");
        }
    }

    /**
     * タイトルなし・全画面・背景透過のダイアログを生成.
     */
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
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
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // DBから取得
        presets = new ArrayList<>();
        // Rows come from PresetModel.select in the order it returns them; only id and name are
        // copied into each PresetItem.
        Database db = Database.open(new BousaiDatabaseHelper(getActivity()).getWritableDatabase());
        for (PresetEntity p : PresetModel.select(db)) {
            PresetItem item = new PresetItem();
            item.id = p.id;
            item.name = p.name;
            presets.add(item);
        }

        View view = inflater.inflate(R.layout.fragment_preset, container, false);

        // 設定なしの場合はメッセージ
        if (presets.isEmpty()) {
            // The empty message is only ever made visible here, not hidden, so it reflects the
            // list when the view is created or after a delete empties it.
            view.findViewById(R.id.preset_tvMessage).setVisibility(View.VISIBLE);
        }

        // ボタン（閉じる）
        Button bButton = view.findViewById(R.id.preset_bClose);
        bButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // ボタン（登録）
        bButton = view.findViewById(R.id.preset_bRegist);
        bButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Register sends null in place of a data array, so the target receives only the
                // request code.
                PresetFragment.this.callbackListener.onDialogClosedWithPositive(
                        PresetFragment.this.getTargetRequestCode(), null);
                PresetFragment.this.dismiss();
            }
        });

        // リストビュー
        ListView listView = view.findViewById(R.id.preset_listView);
        PresetItemAdapter adapter = new PresetItemAdapter(getActivity(), 0, presets);
        listView.setAdapter(adapter);

        // リストタップ
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 選択
                ListView listView = (ListView) parent;
                PresetItem item = (PresetItem) listView.getItemAtPosition(position);
                // The preset id goes back as its decimal string, e.g. id 7 becomes {"7"}.
                String[] datas = new String[] { String.valueOf(item.id) };

                PresetFragment.this.callbackListener.onDialogClosedWithPositive(
                        PresetFragment.this.getTargetRequestCode(), datas);
                PresetFragment.this.dismiss();
            }
        });

        // リストタップ（削除）
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ListView listView = (ListView) parent;
                PresetItem item = (PresetItem) listView.getItemAtPosition(position);
                PresetFragment.this.showDeleteDialog(item, position);
                // Returning true consumes the long press, so the regular item click does not also
                // fire.
                return true;
            }
        });

        return view;
    }

    /**
     * 削除確認DIALOGを表示.
     *
     * @param item プリセットアイテム
     * @param position リスト位置
     */
    public final void showDeleteDialog(PresetItem item, int position) {
        LogUtils.d("pos=" + position);

        // Any earlier confirmation dialog with the same tag is removed in the same transaction, so
        // only one is shown.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(GooDialogFragment.class.getName());
        if (prev != null) { ft.remove(prev);}

        String msg = getString(R.string.preset_dlg_msg_delete_conf, item.name);
        GooDialogFragment dialog = GooDialogFragment.newInstance(
                GooDialogFragment.TYPE_CONFIRM, getString(R.string.preset_delconf_dlg_title), msg);
        // The row position is carried as the request code so the confirmation's positive callback
        // knows which row to delete; e.g. a long press on the third row passes 2.
        dialog.setTargetFragment(PresetFragment.this, position);
        // show commits the transaction, applying the removal and the add together.
        dialog.show(ft, GooDialogFragment.class.getName());
    }

    /**
     * GooDialogFragmentからのコールバック.
     */
    @Override
    public final void onDialogClosedWithPositive(int requestCode, String[] datas) {
        // Called back by the delete confirmation, so requestCode is the row position set in
        // showDeleteDialog, and datas is not read.
        LogUtils.d("request=" + requestCode);

        // 削除
        ListView listView = getView().findViewById(R.id.preset_listView);
        // The item is read before removal so its id is still available for the database delete and
        // the result.
        PresetItem item = presets.get(requestCode);
        // requestCode is an int, so List.remove(int) removes by index; with request code 2 the
        // third preset is dropped.
        presets.remove(requestCode);
        // invalidateViews redraws the visible rows from the shortened list that backs the adapter.
        listView.invalidateViews();

        // DBから削除
        Database db = Database.open(new BousaiDatabaseHelper(getActivity()).getWritableDatabase());
        // The database row is deleted by id after the list has been updated.
        PresetModel.delete(db, item.id);

        // ０件になった場合、メッセージを表示
        if (presets.isEmpty()) {
            getView().findViewById(R.id.preset_tvMessage).setVisibility(View.VISIBLE);
        }

        // 削除対象IDを配列に格納して呼び出し元に返す
        String[] idValues = new String[] { String.valueOf(item.id) };
        // Forwards the deleted id under MapFragment.DIALOG_PRESET_DELETED rather than this
        // dialog's target request code, so the target can tell a deletion from a selection.
        callbackListener.onDialogClosedWithPositive(
                MapFragment.DIALOG_PRESET_DELETED, idValues);
    }
}
