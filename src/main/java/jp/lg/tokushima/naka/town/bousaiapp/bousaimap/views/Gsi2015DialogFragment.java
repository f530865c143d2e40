/*
 * Shows a full-screen picker whose buttons each switch the map's Gsi2015 overlay, by passing a
 * fixed number to MapFragment.callJsSwitchGsi2015Overlay, and then close the dialog. getInstance
 * hands out one shared fragment. Each button looks up the MapFragment in this dialog's fragment
 * manager by its class-name tag and skips the call when none is found. The dialog is dismissed
 * either way, and the close button only dismisses.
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
 * Gsi2015DialogFragment.java
 * Gsi2015オーバーレイを選択するための設定ダイアログ
 *
 * Builderを使わないでFragmentのViewで表示。
 */
public class Gsi2015DialogFragment extends DialogFragment {
    /** シングルトンインスタンス */
    public static Gsi2015DialogFragment instance;

    /**
     * インスタンス取得
     */
    public static Gsi2015DialogFragment getInstance() {
        // Creates the fragment on the first call and returns that same object on every later call
        // while the static field stays set.
        if (instance == null) {
            instance = new Gsi2015DialogFragment();
        }

        return instance;
    }

    /**
     * Window.requestFeature must run before DialogFragment sets the content from onCreateView, so
     * the title removal happens here. Outside taps do not cancel the dialog, and the transparent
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
        View view = inflater.inflate(R.layout.fragment_gsi2015, container, false);

        // Buttons 1 to 6 each pass their own number to callJsSwitchGsi2015Overlay. When adding or
        // reordering buttons, keep the button id and the number passed in step.
        Button btn1 = view.findViewById(R.id.gsi2015_btn1);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lookup needs the MapFragment to be added to the same fragment manager under
                // its class name; when it is absent, the tap only closes the dialog.
                MapFragment map = (MapFragment) getFragmentManager()
                        .findFragmentByTag(MapFragment.class.getName());
                if (map != null) {
                    // The number is the only thing that differs between these handlers; it reaches
                    // the map unchanged.
                    map.callJsSwitchGsi2015Overlay(1);
                }

                // クローズ
                dismiss();
            }
        });

        Button btn2 = view.findViewById(R.id.gsi2015_btn2);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapFragment map = (MapFragment) getFragmentManager()
                        .findFragmentByTag(MapFragment.class.getName());
                if (map != null) {
                    map.callJsSwitchGsi2015Overlay(2);
                }

                // クローズ
                dismiss();
            }
        });

        Button btn3 = view.findViewById(R.id.gsi2015_btn3);
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapFragment map = (MapFragment) getFragmentManager()
                        .findFragmentByTag(MapFragment.class.getName());
                if (map != null) {
                    map.callJsSwitchGsi2015Overlay(3);
                }

                // クローズ
                dismiss();
            }
        });

        Button btn4 = view.findViewById(R.id.gsi2015_btn4);
        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapFragment map = (MapFragment) getFragmentManager()
                        .findFragmentByTag(MapFragment.class.getName());
                if (map != null) {
                    map.callJsSwitchGsi2015Overlay(4);
                }

                // クローズ
                dismiss();
            }
        });

        Button btn5 = view.findViewById(R.id.gsi2015_btn5);
        btn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapFragment map = (MapFragment) getFragmentManager()
                        .findFragmentByTag(MapFragment.class.getName());
                if (map != null) {
                    map.callJsSwitchGsi2015Overlay(5);
                }

                // クローズ
                dismiss();
            }
        });

        Button btn6 = view.findViewById(R.id.gsi2015_btn6);
        btn6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapFragment map = (MapFragment) getFragmentManager()
                        .findFragmentByTag(MapFragment.class.getName());
                if (map != null) {
                    map.callJsSwitchGsi2015Overlay(6);
                }

                // クローズ
                dismiss();
            }
        });

        // This button passes 0, the one value outside 1 to 6; its handler otherwise matches the
        // numbered ones, including the lookup and the dismiss.
        Button btn0 = view.findViewById(R.id.gsi2015_btn0);
        btn0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapFragment map = (MapFragment) getFragmentManager()
                        .findFragmentByTag(MapFragment.class.getName());
                if (map != null) {
                    map.callJsSwitchGsi2015Overlay(0);
                }

                // クローズ
                dismiss();
            }
        });

        // Close only dismisses and makes no overlay call, so the overlay stays as it was.
        Button btnClose = view.findViewById(R.id.gsi2015_btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // クローズ
                dismiss();
            }
        });

        return view;
    }
}
