/*
 * Shows a full-screen list of nearby facilities parsed from a JSON array of GeoJSON features
 * passed in as an argument, and hands the chosen feature back to the target fragment. newInstance
 * stores the array string and the target. onAttach casts the target to DialogCallbackListener.
 * onCreateView parses each feature into a NearFacility row for NearSelectorItemAdapter. Tapping a
 * row calls onDialogClosedWithPositive with the target request code and the feature's JSON, then
 * dismisses; the close button dismisses without any callback.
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
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.C;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.utils.GeometryUtils;
import jp.ne.gallenor.lib.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONObject;


/**
 * 近傍施設選択DialogFragment.
 *
 */
public class NearSelectorFragment extends DialogFragment {
    /**
     * Set in onAttach from the target fragment and called by the row tap handler, so a target has
     * to be set before the dialog attaches.
     */
    public DialogCallbackListener callbackListener;

    /**
     * インスタンス生成.
     *
     * @param geojsonsStr 施設情報を含むgeojsonFeatureの配列文字列
     * @param target コールバック実装Fragment
     * @return NearSelectorFragment
     */
    public static NearSelectorFragment newInstance(String geojsonsStr, Fragment target) {
        NearSelectorFragment fragment = new NearSelectorFragment();
        Bundle args = new Bundle();
        args.putString("geojsonsStr", geojsonsStr);
        fragment.setArguments(args);
        // Request code 0 is fixed here, so getTargetRequestCode in the row tap handler reports 0
        // to the target.
        fragment.setTargetFragment(target, 0);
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
        // Touches outside the window do not cancel the dialog.
        dialog.setCanceledOnTouchOutside(false);
        // The title feature has to be requested before the dialog gets its content, which
        // DialogFragment sets later from the view that onCreateView returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    /**
     * レイアウトとリスナのセットアップ.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // リストの作成
        List<NearFacility> listItems = new ArrayList<>();
        try {
            // Each element needs _id plus properties with distance, name, alt and facilityType; a
            // missing key or malformed JSON throws into the catch below.
            JSONArray geojsons = new JSONArray(getArguments().getString("geojsonsStr"));
            for (int i = 0; i < geojsons.length(); i++) {
                JSONObject geojson = geojsons.getJSONObject(i);
                JSONObject properties = geojson.getJSONObject("properties");
                double distance = properties.getDouble("distance");

                NearFacility item = new NearFacility();
                item.id = geojson.getString("_id");
                item.name = properties.getString("name");
                // Distance is rounded half-up to one decimal place, e.g. 1.25 becomes "1.3" and
                // 0.04 becomes "0.0", then formatted into the distance string resource.
                item.distanceText = getString(
                        R.string.near_selector_msg_distance,
                        new BigDecimal(distance).setScale(1, BigDecimal.ROUND_HALF_UP).toString());
                item.altitudeText = "";
                // The altitude text stays empty when alt equals C.Defaults.GEOMETRY_ALTITUDE;
                // otherwise the raw double is formatted into the altitude string.
                if (C.Defaults.GEOMETRY_ALTITUDE != properties.getDouble("alt")) {
                    item.altitudeText = getString(
                            R.string.near_selector_msg_altitude,
                            properties.getDouble("alt"));
                }
                item.iconResId = GeometryUtils.getIconByDatatype(properties.getString("facilityType"));
                // The whole feature is kept as a JSON string so the tap handler can return it as
                // parsed.
                item.json = geojson.toString();
                // Position in the parsed array, which matches the list position because rows are
                // added in array order.
                item.index = i;

                listItems.add(item);
            }
        } catch (Exception e) {
            // Any failure drops every row parsed so far, so a partly read array is never shown and
            // the not-found message appears instead.
            LogUtils.e(e.getMessage());
            listItems.clear();
        }

        View v = inflater.inflate(R.layout.fragment_near_selector, container, false);

        // 施設が1件もない場合、メッセージを変更
        if (listItems.isEmpty()) {
            ((TextView) v.findViewById(R.id.near_selector_tvMessage)).setText(
                    getActivity().getString(R.string.near_selector_dlg_msg_notfound));
        }

        // ポジティブボタンクリック
        Button bPositive  = v.findViewById(R.id.near_selector_bPositive);
        bPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // リストビュー
        ListView listView = v.findViewById(R.id.near_selector_listView);
        // Resource id 0 is passed because NearSelectorItemAdapter inflates its own row layout.
        NearSelectorItemAdapter adapter = new NearSelectorItemAdapter(getActivity(), 0, listItems);
        listView.setAdapter(adapter);

        // リストタップ
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // GeoJSONオブジェクトを配列に格納して返す
                ListView listView = (ListView) parent;
                // The adapter holds NearFacility objects, so the clicked position maps straight
                // back to its parsed item.
                NearFacility item = (NearFacility) listView.getItemAtPosition(position);
                String[] datas = new String[] { item.json };

                // The result is a one-element array holding the feature JSON string, sent with the
                // target request code before the dialog dismisses itself.
                NearSelectorFragment.this.callbackListener.onDialogClosedWithPositive(
                        NearSelectorFragment.this.getTargetRequestCode(), datas);
                NearSelectorFragment.this.dismiss();
            }
        });

        return v;
    }
}
