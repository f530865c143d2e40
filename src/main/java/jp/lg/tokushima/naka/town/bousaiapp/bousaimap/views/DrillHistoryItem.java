/*
 * Mutable row data with no behaviour: a nullable Long id, two strings and an int icon.
 */
package jp.lg.tokushima.naka.town.bousaiapp.bousaimap.views;

/** 訓練履歴の一覧の項目。 */
public class DrillHistoryItem {
    public Long id;
    public String time;
    public String name;
    public int icon;
}
