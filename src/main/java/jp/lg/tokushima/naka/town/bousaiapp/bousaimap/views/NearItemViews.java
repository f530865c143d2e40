/*
 * Holds the name, distance and altitude TextViews and the icon ImageView of one facility row,
 * without logic.
 */
package jp.lg.tokushima.naka.town.bousaiapp.bousaimap.views;

import android.widget.ImageView;
import android.widget.TextView;

/** 近くの施設の一覧の行のビュー。 */
public class NearItemViews {
    public TextView nameView;
    public TextView distanceView;
    public TextView altitudeView;
    public ImageView iconView;
}
