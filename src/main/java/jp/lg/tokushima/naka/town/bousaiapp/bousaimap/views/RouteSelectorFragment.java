/*
 * Full-screen dialog for choosing where a route starts: the current location, the map center, or
 * one of the saved presets. The two fixed buttons return a one-element array holding
 * CURRENT_LOCATION or CENTER_OF_MAP. One button per preset read from the database is added to
 * route_llButtons and returns PRESET followed by the preset id. Every choice goes, with the target
 * request code, to the target fragment cast in onAttach, and then the dialog dismisses.
 */
package jp.lg.tokushima.naka.town.bousaiapp.bousaimap.views;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import java.util.List;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.db.BousaiDatabaseHelper;
import jp.lg.tokushima.naka.town.bousaiapp.db.entities.PresetEntity;
import jp.lg.tokushima.naka.town.bousaiapp.db.models.PresetModel;
import jp.ne.gallenor.lib.db.Database;

/**
 * 経路選択Fragment.
 *
 */
public class RouteSelectorFragment extends DialogFragment {
    /**
     * Marker strings sent as the first element of the result array; the target compares against
     * these to learn which button was chosen.
     */
    public static final String CURRENT_LOCATION = "current_location";
    public static final String CENTER_OF_MAP = "center_of_map";
    /**
     * Followed in the result by the preset id as a second element.
     */
    public static final String PRESET = "preset";

    /**
     * Target fragment set in onAttach; each choice button calls it.
     */
    public DialogCallbackListener callbackListener;

    /**
     * インスタンス生成.
     *
     * @return RouteSelectorFragment
     */
    public static RouteSelectorFragment newInstance() {
        RouteSelectorFragment fragment = new RouteSelectorFragment();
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
        // Touches outside the window do not cancel this dialog.
        dialog.setCanceledOnTouchOutside(false);
        // The title feature is requested before the dialog content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    /**
     * レイアウトエリア.
     * ボタンは固定のもの以外をプリセットから生成.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_route_select, container, false);

        // 閉じるボタン
        Button bSaveButton = view.findViewById(R.id.route_bClose);
        // The close button dismisses with no callback, so the target receives nothing in that
        // case.
        bSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // 現在地から経路選択
        Button bCurrentButton = view.findViewById(R.id.route_bCurrent);
        bCurrentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 指定文字列を配列に格納して返す
                String[] datas = new String[] { CURRENT_LOCATION };
                RouteSelectorFragment.this.callbackListener.onDialogClosedWithPositive(
                        RouteSelectorFragment.this.getTargetRequestCode(), datas);
                RouteSelectorFragment.this.dismiss();
            }
        });

        // 地図中央から経路選択
        Button bCenterButton = view.findViewById(R.id.route_bCenter);
        bCenterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 指定文字列を配列に格納して返す
                String[] datas = new String[] { CENTER_OF_MAP };
                RouteSelectorFragment.this.callbackListener.onDialogClosedWithPositive(
                        RouteSelectorFragment.this.getTargetRequestCode(), datas);
                RouteSelectorFragment.this.dismiss();
            }
        });

        // ボタン生成
        Database db = Database.open(new BousaiDatabaseHelper(getActivity()).getWritableDatabase());
        // Presets are read each time the view is created, so added or deleted presets show up the
        // next time the dialog opens.
        List<PresetEntity> presets = PresetModel.select(db);
        DisplayMetrics metrics = new DisplayMetrics();
        // Screen metrics are needed only for scaledDensity in the button margin below.
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        LinearLayout llButtons = view.findViewById(R.id.route_llButtons);

        // The loop variable is final so each click listener captures its own preset; buttons are
        // appended in the order PresetModel.select returns.
        for (final PresetEntity p : presets) {
            // 内容
            Button button = new Button(getActivity());
            button.setText(getString(R.string.route_select_btn_preset, p.name));

            // スタイル
            button.setBackgroundResource(R.drawable.btn_dialog_positive);
            // getDimension already returns pixels, so the size is applied in COMPLEX_UNIT_PX to
            // avoid scaling it twice.
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fontL));
            button.setTextColor(Color.WHITE);

            // リスナー
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // プリセットIDを配列に格納して返す
                    String[] datas = new String[] { PRESET , String.valueOf(p.id)};
                    RouteSelectorFragment.this.callbackListener.onDialogClosedWithPositive(
                            RouteSelectorFragment.this.getTargetRequestCode(), datas);
                    RouteSelectorFragment.this.dismiss();
                }
            });

            // 位置設定
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The cast binds to scaledDensity before the multiply, so the density is truncated
            // first: 2.625 becomes 2 and the top margin is 16 px; a density below 1.0 becomes 0
            // and leaves no gap.
            layoutParams.setMargins(0, 8 * (int) metrics.scaledDensity, 0, 0);

            // セット
            llButtons.addView(button, layoutParams);
        }

        return view;
    }
}
