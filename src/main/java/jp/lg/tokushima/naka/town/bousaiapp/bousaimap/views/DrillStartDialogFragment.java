/*
 * Shows a full-screen confirmation for starting a drill, with a start and a cancel button, and
 * reports only the start choice to the fragment set as its target. Before showing the dialog, the
 * caller must set a target fragment that implements DialogCallbackListener, together with a
 * request code. onAttach reads that target into listener, and the start button uses it.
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

import androidx.fragment.app.DialogFragment;

import jp.lg.tokushima.naka.town.bousaiapp.R;

/**
    DrillStartDialogFragment.java
    訓練開始のConfirmを表示するためのDialogFragment
    Builderを使わないでFragmentのViewで表示
 */
public class DrillStartDialogFragment extends DialogFragment {
    /**
     * コールバックリスナー
     */
    private DialogCallbackListener listener;

    /**
     * インスタンス生成
     */
    public static DrillStartDialogFragment newInstance() {
        // No arguments are stored; everything the dialog reports comes from the target fragment
        // and its request code.
        DrillStartDialogFragment fragment = new DrillStartDialogFragment();

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // targetFragmentを取得
        try {
            // A target of another type fails here at attach time with a ClassCastException, rather
            // than on the first tap.
            this.listener = (DialogCallbackListener)this.getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Don't implement listener.");
        }
    }

    /**
     * The title is removed before DialogFragment sets the content from onCreateView, as
     * Window.requestFeature requires. Outside taps do not cancel the dialog, and the transparent
     * background leaves only the layout visible.
     */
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
        final View v = inflater.inflate(R.layout.fragment_drill_start, container, false);

        // スタートボタン
        Button start = v.findViewById(R.id.drill_start_start_button);
        // Passes the request code given with setTargetFragment and no messages, so the receiver
        // tells this dialog apart by the code alone.
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // リスナーをコール
                listener.onDialogClosedWithPositive(getTargetRequestCode(), null);
                // クローズ
                dismiss();
            }
        });

        // キャンセルボタン
        Button cancel = v.findViewById(R.id.drill_start_cancel_button);
        // Cancel does not call the listener, so the target gets no callback at all when the drill
        // is not started.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // クローズ
                dismiss();
            }
        });

        return v;
    }
}
