/*
 * Shows one saved memo in a full-screen dialog with its date, its text and an optional photo, and
 * lets the user close it or delete it. The photo is loaded from the camera folder under the app's
 * external files directory. The caller must put the MemoEntity into the arguments under "item" and
 * set a target fragment that implements DialogCallbackListener. Deleting removes the database row
 * first, then the photo file, and then passes the memo id to the target before dismissing.
 */
package jp.lg.tokushima.naka.town.bousaiapp.bousaimap.views;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.utils.DateUtils;
import jp.lg.tokushima.naka.town.bousaiapp.db.BousaiDatabaseHelper;
import jp.lg.tokushima.naka.town.bousaiapp.db.entities.MemoEntity;
import jp.lg.tokushima.naka.town.bousaiapp.db.models.MemoModel;
import jp.ne.gallenor.lib.db.Database;

/**
 * 防災マップのメモを表示するフラグメント。
 */
public class MemoFragment extends DialogFragment {

    /** ダイアログ操作の応答先。 */
    public DialogCallbackListener listener;

    /**
     * インスタンスを生成する。
     * @return インスタンス
     */
    public static MemoFragment newInstance() {
        MemoFragment fragment = new MemoFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The target fragment receives the result. A target that is not a
            // DialogCallbackListener fails with a ClassCastException, and a null target leaves
            // listener null.
            listener = (DialogCallbackListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Don't implement listener.");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Same window setup as the other dialogs: no outside-touch cancel, no title requested
        // before content is set, full screen, and a transparent background.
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

        final Activity activity = getActivity();

        // 呼び出し元でセットされた引数
        final MemoEntity entity = (MemoEntity)getArguments().getSerializable("item");

        // 画面の変数定義
        View parent = inflater.inflate(R.layout.fragment_memo, container, false);

        // 日付
        TextView tvDatetime = parent.findViewById(R.id.memo_tvDatetime);
        tvDatetime.setText(DateUtils.formatSqliteDate(entity.time));
        // メモ内容
        TextView tvMemo = parent.findViewById(R.id.memo_tvMemo);
        tvMemo.setText(entity.memo);
        // 写真
        if (!entity.picture.equals("")) {
            String fileName = activity.getApplicationContext().getExternalFilesDir(null) + "/camera/" + entity.picture;
            Bitmap bitmap = BitmapFactory.decodeFile(fileName);
            ImageView ivPicture = parent.findViewById(R.id.memo_ivPicture);
            ivPicture.setImageBitmap(bitmap);
        }

        // イベント : ︎Negative Button
        Button bClose = parent.findViewById(R.id.memo_bClose);
        bClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // イベント : ︎Positive Button
        Button bDelete = parent.findViewById(R.id.memo_bDelete);
        bDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // メモ情報の削除
                BousaiDatabaseHelper helper = new BousaiDatabaseHelper(getActivity());
                // A writable database is opened for each delete and closed in finally, so it is
                // closed even if MemoModel.delete throws.
                Database db = Database.open(helper.getWritableDatabase());
                try {
                    MemoModel.delete(db, entity.id);
                } finally {
                    db.close();
                }

                // 写真ファイルの削除
                if (!entity.picture.equals("")) {
                    // The file path is rebuilt the same way as for display. A file that no longer
                    // exists is skipped by the exists() check.
                    String fileName = activity.getApplicationContext().getExternalFilesDir(null) + "/camera/" + entity.picture;
                    File file = new File(fileName);
                    if (file.exists()) {
                        file.delete();
                    }
                }

                // 削除したメモのIDを呼び出し元に返す
                String[] result = new String[1];
                // The caller gets the deleted memo id as a one-element string array together with
                // this dialog's target request code, and this happens before dismiss.
                result[0] = String.valueOf(entity.id);
                listener.onDialogClosedWithPositive(getTargetRequestCode(), result);

                // ダイアログを閉じる
                dismiss();
            }
        });
        return parent;
    }

}
