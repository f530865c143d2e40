/*
 * Mutable data for one facility row: id, display texts, icon resource, raw JSON text and a
 * position index.
 */
package jp.lg.tokushima.naka.town.bousaiapp.bousaimap.views;

/** 近くの施設の一覧の項目。 */
public class NearFacility {
    public String id;
    public String name;
    public String distanceText;
    public String altitudeText;
    public int iconResId;
    public String json;
    public int index;
}
