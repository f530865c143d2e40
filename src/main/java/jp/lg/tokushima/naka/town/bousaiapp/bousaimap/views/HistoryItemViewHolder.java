/*
 * Bundles one row's date and goal TextViews and its icon ImageView as public fields, with no
 * logic.
 */
package jp.lg.tokushima.naka.town.bousaiapp.bousaimap.views;

import android.widget.ImageView;
import android.widget.TextView;

/** 訓練履歴の一覧の行のビュー。 */
public class HistoryItemViewHolder {
    public TextView dateView;
    public TextView goalView;
    public ImageView iconView;
}
