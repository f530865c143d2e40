/*
 * Lets the user choose which marker types the map shows by toggling buttons whose on/off state is
 * stored in G.appPrefs under boolean keys. prefKeys and buttonIds are parallel arrays, so index i
 * pairs a button with its key. groupButtons maps a group button to the individual buttons it
 * covers. Opening the dialog copies the stored values into selectionState, and toggles change only
 * that buffer and the button looks. Only the positive button writes the buffer back to the
 * preferences and notifies the target fragment; the close button discards the buffer.
 */
package jp.lg.tokushima.naka.town.bousaiapp.bousaimap.views;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.ne.gallenor.lib.G;

/**
 * 防災マップで表示するアイコン種別を選択するフラグメント。
 */
public class IconSelectorFragment extends DialogFragment implements View.OnClickListener {

    /** ダイアログ操作の応答先。 */
    public DialogCallbackListener listener;

    /**
     * インスタンスを生成する。
     * @return インスタンス
     */
    public static IconSelectorFragment newInstance() {
        return new IconSelectorFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Results go to the target fragment. A target that is not a DialogCallbackListener
            // fails here with a ClassCastException, and a null target leaves listener null.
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

        View parent = inflater.inflate(R.layout.fragment_icon_selector, container, false);

        // 選択状態を一時保存するバッファ
        selectionState = new HashMap<String, Boolean>();
        
        // 各ボタンを処理
        for (int i = 0; i < buttonIds.length; i++) {
            
            final int buttonId = buttonIds[i];
            final String key = prefKeys[i];
            
            // ボタンにクリックリスナーを設定
            Button button = parent.findViewById(buttonId);
            // Every individual button shares this fragment's onClick, which finds the key from the
            // clicked view id.
            button.setOnClickListener(this);
            
            // 設定値をバッファへ取り込み
            boolean value = G.appPrefs.getBoolean(key, false);
            selectionState.put(key, value);
            
        }
 
        // 選択状態に応じてボタンの表示を更新
        updateButtonStyles(parent);
        
        // まとめ選択ボタンを処理
        for (int i = 0; i < groupButtons.size(); i++) {
            
            // まとめ選択ボタンに対応する個別ボタンのリスト
            // (匿名クラス内で直接参照できるようにfinalが必要)
            final List<Integer> buttons = groupButtons.valueAt(i);
            // Group buttons get their own listener instead of this fragment's onClick, where
            // findPrefKey would return an empty key for them.
            final int buttonId = groupButtons.keyAt(i);
            parent.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                    // 対応する個別ボタンの選択状態を取得
                    boolean allSelected = false;
                    // allSelected becomes true as soon as one covered button is off, and it ends
                    // false when every covered button with a key is on. Example: earthquake on and
                    // tsunami off gives true at tsunami, so all six are turned on. With all six
                    // on, the next press turns all six off.
                    for (int id : buttons) {
                        String key = findPrefKey(id);
                        if (key.isEmpty() || !selectionState.containsKey(key)) {
                            continue;
                        }
                        allSelected = !selectionState.get(key);
                        if (allSelected) {
                            break;
                        }
                    }
                    
                    // 文字とボタンの色を定義
                    int textColor = getResources().getColor(allSelected ? R.color.textSelected : R.color.textUnselected);
                    int backgroundResId = allSelected ? R.drawable.btn_icon_on : R.drawable.btn_icon;
                    
                    // まとめ選択ボタンの外観を更新
                    Button button = (Button)v;
                    // The group button's look follows the action just taken. After a turn-all-on
                    // press it shows as selected, which matches the any-selected rule in
                    // updateButtonStyles.
                    button.setTextColor(textColor);
                    button.setBackgroundResource(backgroundResId);
                    
                    // 対応する個別ボタンの選択状態を一括変更
                    for (int id : buttons) {
                        String key = findPrefKey(id);
                        if (key.isEmpty()) {
                            continue;
                        }
                        // Each covered button's buffered state and its look are changed together
                        // here, without calling updateButtonStyles.
                        selectionState.put(key, allSelected);
                        ((Button)getView().findViewById(id)).setTextColor(textColor);
                        getView().findViewById(id).setBackgroundResource(backgroundResId);
                    }
                }
            });
        }
        
        // ︎Close Button
        Button bClose = parent.findViewById(R.id.icon_selector_bClose);
        bClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        
        // ︎Positive Button
        Button bPositive = parent.findViewById(R.id.icon_selector_bPositive);
        bPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                // 更新された設定を適用
                for (int i = 0; i < IconSelectorFragment.buttonIds.length; i++) {
                    // Every key is written, including unchanged ones. The listener gets a null
                    // result, so the caller receives no values and has to read the preferences
                    // itself.
                    final String key = prefKeys[i];
                    boolean value = selectionState.get(key);
                    G.appPrefs.setBoolean(key, value);
                }
                
                // 呼び出し元へ通知
                listener.onDialogClosedWithPositive(getTargetRequestCode(), null);
                
                // ダイアログを閉じる
                dismiss();

            }
        });

        return parent;
    }

    //------------------------------------------------------------
    // 各ボタンのクリックイベントを処理

    @Override
    public void onClick(View v) {

        // 現在の選択状態を取得
        String key = findPrefKey(v.getId());
        // An empty key means the view is not one of buttonIds, so only the restyle runs. Restyling
        // every button, not just the clicked one, keeps the group button in step with its members.
        if (!key.isEmpty()) {
            boolean selected = selectionState.get(key);
            selected = !selected;
            selectionState.put(key, selected);
        }

        // ボタンの表示を更新
        updateButtonStyles(getView());
    }

    //------------------------------------------------------------

    /**
     * ボタンの選択状態に応じて、文字とボタン背景の色を更新する。<br>
     * まとめ選択ボタンは、対応する個別ボタンのどれかが選択されている場合に、選択状態となる。
     *
     * @param parent 各ボタンを含む<code>View</code>
     */
    public final void updateButtonStyles(View parent) {

        // getView() returns null when the fragment has no view, so the onClick path can pass null
        // here.
        if (null == parent)
            return;

        // 個別ボタンを更新
        for (int i = 0; i < prefKeys.length; i++) {

            final int buttonId = buttonIds[i];
            final String key = prefKeys[i];
            // Every prefKeys entry must be in selectionState; onCreateView puts each of them
            // there.
            final boolean selected = selectionState.get(key);
            if (selected) {
                ((Button)parent.findViewById(buttonId)).setTextColor(
                        getResources().getColor(R.color.textSelected));
                parent.findViewById(buttonId).setBackgroundResource(
                        R.drawable.btn_icon_on);
            } else {
                ((Button)parent.findViewById(buttonId)).setTextColor(
                        getResources().getColor(R.color.textUnselected));
                    parent.findViewById(buttonId).setBackgroundResource(
                            R.drawable.btn_icon);
            }
        }

        // まとめ選択ボタンを更新
        for (int i = 0; i < groupButtons.size(); i++) {
            // A group button shows as selected when any covered button is on, e.g. only volcanic
            // on is enough. Keys that are not in the buffer are skipped.
            boolean existsSelected  = false;
            List<Integer> buttons = groupButtons.valueAt(i);
            for (int id : buttons) {
                String key = findPrefKey(id);
                if (key.isEmpty() || !selectionState.containsKey(key)) {
                    continue;
                }
                existsSelected = selectionState.get(key);
                if (existsSelected) {
                    break;
                }
            }
            int buttonId = groupButtons.keyAt(i);
            if (existsSelected) {
                ((Button)parent.findViewById(buttonId)).setTextColor(
                        getResources().getColor(R.color.textSelected));
                parent.findViewById(buttonId).setBackgroundResource(
                        R.drawable.btn_icon_on);
            } else {
                ((Button)parent.findViewById(buttonId)).setTextColor(
                        getResources().getColor(R.color.textUnselected));
                parent.findViewById(buttonId).setBackgroundResource(
                        R.drawable.btn_icon);
            }
        }
    }

    /**
     * 個別ボタンに対応する設定キーを検索する。<br>
     * 引数はまとめ選択ボタンを指定しても良いが、常に空文字列を返す。
     * @param buttonId ボタンのID
     * @return 設定キー
     */
    public static String findPrefKey(int buttonId) {
        // A linear search through the parallel array. An id that is not in buttonIds, such as a
        // group button id, yields the empty string that callers test for.
        for (int i = 0; i < buttonIds.length; i++) {
            if (buttonIds[i] == buttonId) {
                return prefKeys[i];
            }
        }
        return "";
    }

    //------------------------------------------------------------

    /** 選択状態を保存するためのキー。<br />{@link #buttonIds}と対応。 */
    public static final String[] prefKeys = {
        "pref_is_disp_marker_hinanshisetsu_earthquake",
        "pref_is_disp_marker_hinanshisetsu_tsunami",
        "pref_is_disp_marker_hinanshisetsu_windflood",
        "pref_is_disp_marker_hinanshisetsu_volcanic",
        "pref_is_disp_marker_hinanshisetsu_other",
        "pref_is_disp_marker_hinanshisetsu_nospec",
        "pref_is_disp_marker_yakusho",
        "pref_is_disp_marker_keisatsu",
        "pref_is_disp_marker_shoubou",
        "pref_is_disp_marker_iryoukikan",
        "pref_is_disp_marker_fukushi",
        "pref_is_disp_marker_tel_general",
        "pref_is_disp_marker_tel_special",
        "pref_is_disp_marker_memo",
        "pref_is_disp_marker_preset"
    };

    /** 選択状態を保持するバッファ。{@link #prefKeys}をキーとする。 */
    public HashMap<String, Boolean> selectionState = null;

    /** アイコン種別に対応するボタンのID。<br >{@link #prefKeys}と対応。 */
    public static final int[] buttonIds = {
        R.id.icon_selector_bHinanshisetsuEarthquake,
        R.id.icon_selector_bHinanshisetsuTsunami,
        R.id.icon_selector_bHinanshisetsuWindflood,
        R.id.icon_selector_bHinanshisetsuVolcanic,
        R.id.icon_selector_bHinanshisetsuOther,
        R.id.icon_selector_bHinanshisetsuNospec,
        R.id.icon_selector_bYakusho,
        R.id.icon_selector_bKeisatsu,
        R.id.icon_selector_bShoubou,
        R.id.icon_selector_bIryoukikan,
        R.id.icon_selector_bFukushi,
        R.id.icon_selector_bTelGeneral,
        R.id.icon_selector_bTelSpecial,
        R.id.icon_selector_bUser_memo,
        R.id.icon_selector_bUser_preset
    };
    
    /** 各アイコン種別のうち、まとめ選択ボタンに対応する個別ボタンのID対応表。 */
    public static final SparseArray<List<Integer>> groupButtons = new SparseArray<List<Integer>>() {
        {
           // Only one group is registered: R.id.icon_selector_bHinanshisetsu, covering the first
           // six entries of buttonIds. The anonymous subclass's initializer fills the map once,
           // when the class is loaded.
           put(R.id.icon_selector_bHinanshisetsu, new ArrayList<Integer>(Arrays.asList(
                   R.id.icon_selector_bHinanshisetsuEarthquake,
                   R.id.icon_selector_bHinanshisetsuTsunami,
                   R.id.icon_selector_bHinanshisetsuWindflood,
                   R.id.icon_selector_bHinanshisetsuVolcanic,
                   R.id.icon_selector_bHinanshisetsuOther,
                   R.id.icon_selector_bHinanshisetsuNospec)));
        }
    };
}
