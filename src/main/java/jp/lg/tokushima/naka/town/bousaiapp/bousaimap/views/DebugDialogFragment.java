/*
 * Shows a full-screen debug dialog that lists the version code, the version name and the
 * detail-display flag, with buttons that each run one debug action and then close the dialog.
 * getInstance hands out one shared fragment. onCreateDialog sets up the window before onCreateView
 * inflates the layout and wires the buttons. The map actions first look up a MapFragment in this
 * dialog's fragment manager by its class-name tag and skip the call when none is found. The drill
 * button instead reads an asset script and runs it line by line through G.libDb.
 */
package jp.lg.tokushima.naka.town.bousaiapp.bousaimap.views;

import android.app.Dialog;
import android.content.res.AssetManager;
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

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.base.BaseActivity;
import jp.ne.gallenor.lib.utils.LogUtils;

/**
 * DebugDialogFragment
 */
public class DebugDialogFragment extends DialogFragment {
    /** シングルトンインスタンス */
    public static DebugDialogFragment instance;

    /**
     * Creates the fragment on the first call and returns that same object on every later call
     * while the static field stays set.
     */
    public static DebugDialogFragment getInstance() {
        if (instance == null) {
            instance = new DebugDialogFragment();
        }

        return instance;
    }

    /**
     * バージョン、オプション値の表示用文字列を返す
     */
    public String getDebugInfo() {
        // Builds three lines, for example "VersionCode: <code>", "VersionName: <name>" and
        // "Detailed display: ON". The flag shows ON when pref_is_drillplayback_detail is true and
        // OFF when it is false or unset.
        StringBuilder sb = new StringBuilder();
        sb.append("VersionCode: ").append(G.versionCode);
        sb.append("\nVersionName: ").append(G.versionName);
        sb.append("\nDetailed display: ").append(
                G.appPrefs.getBoolean("pref_is_drillplayback_detail", false) ? "ON" : "OFF");

        return sb.toString();
    }

    /**
     * Window.requestFeature must run before the dialog gets its content, and DialogFragment sets
     * that content from onCreateView after this method returns, so the title removal belongs here.
     * Outside taps do not cancel the dialog. The transparent background leaves only the inflated
     * layout visible.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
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
        // The text is built only when the view is created, so a toggle made with the button below
        // shows up the next time the dialog is opened.
        View view = inflater.inflate(R.layout.fragment_debug, container, false);

        ((TextView) view.findViewById(R.id.debug_text)).setText(this.getDebugInfo());

        Button btnToggleDetail = view.findViewById(R.id.debug_btnToggleDrillPlayerDetail);
        btnToggleDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The read defaults to false, so an unset key becomes true on the first tap.
                boolean flag = G.appPrefs.getBoolean("pref_is_drillplayback_detail", false);
                G.appPrefs.setBoolean("pref_is_drillplayback_detail", !flag);
                dismiss();
            }
        });

        Button btnClear = view.findViewById(R.id.debug_btnToastCenter);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag lookup only finds a MapFragment that was added under its class name to
                // the same fragment manager as this dialog; otherwise the button just closes the
                // dialog.
                MapFragment map = (MapFragment) getFragmentManager()
                        .findFragmentByTag(MapFragment.class.getName());
                if (map != null) {
                    map.callJsGetCenter("getPosition:DEBUG");
                }

                // クローズ
                dismiss();
            }
        });

        Button btnShowMember = view.findViewById(R.id.debug_btnShowMember);
        btnShowMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapFragment map = (MapFragment) getFragmentManager()
                        .findFragmentByTag(MapFragment.class.getName());
                if (map != null) {
                    // The host activity is cast to BaseActivity to reach showToast, which is given
                    // the text from toStringMember.
                    BaseActivity ac = (BaseActivity) getActivity();
                    ac.showToast(map.toStringMember());
                }

                // クローズ
                dismiss();
            }
        });

        Button btnShowPreferences = view.findViewById(R.id.debug_btnShowPreferences);
        btnShowPreferences.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapFragment map = (MapFragment) getFragmentManager()
                        .findFragmentByTag(MapFragment.class.getName());
                if (map != null) {
                    Map<String,?> keys = G.appPrefs.getAll();
                    // Copying the keys into a TreeSet sorts them, so the text has one "key :
                    // value" line per preference in key order, e.g. "a : 1\nb : true\n".
                    Set<String> set = new TreeSet<>(keys.keySet());
                    StringBuilder sb = new StringBuilder();
                    for (String k : set) {
                        sb.append(k).append(" : ").append(keys.get(k).toString()).append("\n");
                    }

                    BaseActivity ac = (BaseActivity) getActivity();
                    ac.showToast(sb.toString());
                }

                // クローズ
                dismiss();
            }
        });

        Button btnShowMarkerCount = view.findViewById(R.id.debug_btnShowMarkerCount);
        btnShowMarkerCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapFragment map = (MapFragment) getFragmentManager()
                        .findFragmentByTag(MapFragment.class.getName());
                if (map != null) {
                    map.callJsGetMarkerCount();
                }

                // クローズ
                dismiss();
            }
        });

        Button btnRegistDebugDrill = view.findViewById(R.id.debug_btnRegistDebugDrill);
        btnRegistDebugDrill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Each line of the asset debug/drills.sql is passed on its own to
                    // G.libDb.execute, so each statement must fit on one line. The text is decoded
                    // with the platform default charset.
                    AssetManager am = getActivity().getResources().getAssets();
                    InputStream is = am.open("debug/drills.sql");
                    try {
                        InputStreamReader isr;
                        isr = new InputStreamReader(is, Charset.defaultCharset());
                        BufferedReader br = new BufferedReader(isr);
                        String line;
                        while ((line = br.readLine()) != null) {
                            G.libDb.execute(line);
                        }
                    } finally {
                        // Closing in finally releases the stream even when a statement throws; in
                        // that case the remaining lines are not run.
                        is.close();
                    }
                } catch (Exception e) {
                    // Any failure, including a missing asset, is only logged by its message.
                    // Statements that already ran stay applied, and the dialog still closes.
                    LogUtils.e(e.getMessage());
                }

                // クローズ
                dismiss();
            }
        });

        Button btnClose = view.findViewById(R.id.debug_btnClose);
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
