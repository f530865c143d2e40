/*
 * Non-cancelable full-screen waiting dialog whose title, message and icon depend on an int type
 * set in newInstance. Only TYPE_NEAR_SEARCHING gets text and an icon; any other type leaves the
 * layout as inflated. The dialog dismisses itself when the fragment pauses.
 */
package jp.lg.tokushima.naka.town.bousaiapp.bousaimap.views;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import jp.lg.tokushima.naka.town.bousaiapp.R;

/**
 * 待機中ダイアログFragment.
 *
 */
public class WaitingDialogFragment extends DialogFragment {
    /**
     * The only type value that onCreateView recognises.
     */
    public static final int TYPE_NEAR_SEARCHING = 1;

    /**
     * インスタンス生成.
     *
     * @param type ダイアログタイプ
     * @return WaitingDialogFragment
     */
    public static WaitingDialogFragment newInstance(int type) {
        WaitingDialogFragment fragment = new WaitingDialogFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        // setCancelable(false) stops the back key from dismissing the dialog, so it stays until
        // code dismisses it or the fragment pauses.
        fragment.setCancelable(false);
        return fragment;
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
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_waiting_dialog, container, false);
        TextView tvTitle = view.findViewById(R.id.waiting_tvTitle);
        TextView tvMessage = view.findViewById(R.id.waiting_tvMessage);

        // タイプ別でタイトル、メッセージ、アイコンを設定
        int type = getArguments().getInt("type");
        if (type == TYPE_NEAR_SEARCHING) {
            tvTitle.setText(R.string.waiting_title_near_searching);
            tvMessage.setText(R.string.waiting_msg_near_searching);
            // The icon goes at the left of the title at its intrinsic size; 0 leaves the other
            // sides empty.
            tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_goo_47, 0, 0, 0);
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on pause keeps this non-cancelable dialog from remaining on screen once the
        // fragment leaves the foreground.
        dismiss();
    }
}
