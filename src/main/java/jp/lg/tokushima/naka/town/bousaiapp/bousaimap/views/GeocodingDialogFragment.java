/*
 * Shows a full-screen address search form and hands the typed keyword to the target fragment when
 * search is pressed. The target, set with setTargetFragment, must implement
 * DialogCallbackListener; onAttach casts it into listener. The search button passes the request
 * code and the text back before closing, while cancel closes without a callback.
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
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import jp.lg.tokushima.naka.town.bousaiapp.R;

/**
 * GeocodingDialogFragment.java
 * 住所検索するためのDialogFragment
 *
 * Builderを使わないでFragmentのViewで表示
 */
public class GeocodingDialogFragment extends DialogFragment {
    /**
     * コールバックリスナー
     */
    private DialogCallbackListener listener;

    /**
     * インスタンス生成
     */
    public static GeocodingDialogFragment newInstance() {
        // No arguments are stored; the caller supplies the target fragment and request code that
        // the search result goes back to.
        return new GeocodingDialogFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // targetFragmentを取得
        try {
            // A target that does not implement DialogCallbackListener fails here at attach time
            // with a ClassCastException.
            this.listener = (DialogCallbackListener)this.getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Don't implement listener.");
        }
    }

    /**
     * The title removal must come before DialogFragment sets the content from onCreateView.
     * Outside taps do not cancel the dialog, and the transparent background leaves only the layout
     * visible.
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
        final View v = inflater.inflate(R.layout.fragment_geocoding, container, false);

        // 検索キーワード入力
        final EditText searchField = v.findViewById(R.id.geocoding_etSearch);

        // 検索ボタン
        Button search = v.findViewById(R.id.geocoding_search_button);
        // The keyword is sent as a one-element array, so the receiver reads messages[0]. The text
        // is passed as typed, and an empty field arrives as an empty string.
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // リスナーをコール
                listener.onDialogClosedWithPositive(
                        getTargetRequestCode(), new String[] { searchField.getText().toString() });

                // クローズ
                dismiss();
            }
        });

        // キャンセルボタン
        Button cancel = v.findViewById(R.id.geocoding_cancel_button);
        // Cancel closes without calling the listener, so no keyword reaches the target.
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
