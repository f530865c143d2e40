/*
 * Keeps the single name TextView of one preset row.
 */
package jp.lg.tokushima.naka.town.bousaiapp.bousaimap.views;

import android.widget.TextView;

/** プリセット地点の一覧の行のビュー。 */
public class PresetItemViews {
    public TextView nameView;
}
