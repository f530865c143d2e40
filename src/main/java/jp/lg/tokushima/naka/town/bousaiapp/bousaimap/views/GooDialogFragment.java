/*
 * Shows a full-screen message dialog whose type, title and message come from the arguments set in
 * newInstance. A TYPE_CONFIRM dialog shows OK and close, and OK calls the target's
 * DialogCallbackListener. Any other type shows an icon beside the title and only the close button.
 * onAttach reads the target only for the confirm type, so other dialogs can be shown without a
 * target fragment.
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
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import jp.lg.tokushima.naka.town.bousaiapp.R;

/**
 * GooDialogFragment.java
 * 汎用DialogFragment
 * Builderを使わないでFragmentのViewで表示。
 * タイトルアイコンとメッセージを表示できるダイアログ。
 */
public class GooDialogFragment extends DialogFragment {
    /** ダイアログの種別 - 確認 */
    public static final int TYPE_CONFIRM = 0;
    /** ダイアログの種別 - エラー */
    public static final int TYPE_ERROR = 1;

    /** コールバックリスナー */
    private DialogCallbackListener listener;

    /**
     * インスタンス生成
     */
    public static GooDialogFragment newInstance(int type, String title, String message) {
        // The values go into the arguments Bundle rather than fields, and the fragment framework
        // keeps that Bundle when it recreates the fragment.
        GooDialogFragment fragment = new GooDialogFragment();

        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("title", title);
        args.putString("message", message);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // targetFragmentを取得
        if (this.getArguments().getInt("type") == GooDialogFragment.TYPE_CONFIRM) {
            try {
                this.listener = (DialogCallbackListener)this.getTargetFragment();
            } catch (ClassCastException e) {
                throw new ClassCastException("Don't implement listener.");
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // ダイアログの作成
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // 外側のタッチ不可
        dialog.setCanceledOnTouchOutside(false);

        // タイトル非表示
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // ウィンドウフラグの設定
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // ダイアログの余白を透明に
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_dialog, container, false);
        // Only TYPE_CONFIRM takes the first branch. TYPE_ERROR and any other value, e.g. 5, get
        // the icon and lose the OK button.
        int type = this.getArguments().getInt("type");

        // タイトル・メッセージ
        TextView title = v.findViewById(R.id.dialog_tvTitle);
        title.setText(this.getArguments().getString("title"));
        TextView message = v.findViewById(R.id.dialog_tvMessage);
        message.setText(this.getArguments().getString("message"));

        final Button ok = v.findViewById(R.id.dialog_bPositive);
        if (type == GooDialogFragment.TYPE_CONFIRM ) {
            // OKボタン
            ok.setOnClickListener(new View.OnClickListener() {
                // Passes the target's request code and no messages, then closes.
                @Override
                public void onClick(View v) {
                    // リスナーをコール
                    listener.onDialogClosedWithPositive(getTargetRequestCode(), null);
                    // クローズ
                    dismiss();
                }
            });
        } else {
            // エラー
            title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_goo_53, 0, 0, 0);
            // OKは与えない
            ok.setVisibility(View.GONE);
            // The spacer view is hidden along with the OK button whenever OK is not offered.
            View space = v.findViewById(R.id.dialog_bSpacer);
            space.setVisibility(View.GONE);
        }

        final Button close = v.findViewById(R.id.dialog_bClose);
        // Close never calls the listener, for either type.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // クローズ
                dismiss();
            }
        });

        return v;
    }
}
