/*
 * Full-screen settings dialog whose buttons pass preset maintenance, web cache clearing and map
 * download on to the MapFragment. That fragment is found under its class name as tag in the
 * activity's fragment manager. Each action button calls the matching MapFragment method when that
 * fragment exists and then dismisses; the close button only dismisses. No arguments or result
 * callback are used.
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
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import jp.lg.tokushima.naka.town.bousaiapp.R;

/**
 * 環境設定ダイアログFragment.
 *
 */
public class PrefFragment extends DialogFragment {
    /**
     * インスタンス生成.
     *
     * @return PrefFragment
     */
    public static PrefFragment newInstance() {
        PrefFragment fragment = new PrefFragment();
        return fragment;
    }

    /**
     * タイトルなし・全画面・背景透過のダイアログを生成.
     */
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Touches outside the window do not cancel this dialog.
        dialog.setCanceledOnTouchOutside(false);
        // The title feature must be requested before the dialog receives its content view.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pref, container, false);

        // プリセットメンテナンス
        view.findViewById(R.id.pref_bPreset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ダイアログを起動
                MapFragment fragment = (MapFragment) getActivity().getSupportFragmentManager().findFragmentByTag(MapFragment.class.getName());
                if (fragment != null) {
                    fragment.showPresetDialog();
                }
                dismiss();
            }
        });

        // ローカルキャッシュ削除
        view.findViewById(R.id.pref_bClearCache).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // オーナーFragmentを取得して指示
                MapFragment fragment = (MapFragment) getActivity().getSupportFragmentManager().findFragmentByTag(MapFragment.class.getName());
                if (fragment != null) {
                    // Cache clearing is done entirely by MapFragment; this dialog only forwards
                    // the request.
                    fragment.clearWebCache();
                }
                dismiss();
            }
        });

        // 地図取得
        view.findViewById(R.id.pref_bDownloadMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // オーナーFragmentを取得して指示
                MapFragment fragment = (MapFragment) getActivity().getSupportFragmentManager().findFragmentByTag(MapFragment.class.getName());
                if (fragment != null) {
                    // Starts the map save selection in MapFragment; the dismiss below runs whether
                    // or not the fragment was found.
                    fragment.startSaveMapSelect();
                }
                dismiss();
            }
        });

        // 閉じる
        Button bPositive  = view.findViewById(R.id.pref_bPositive);
        bPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
