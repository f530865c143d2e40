/*
 * Bare data for one preset row: a nullable Long id and a name.
 */
package jp.lg.tokushima.naka.town.bousaiapp.bousaimap.views;

/** プリセット地点の一覧の項目。 */
public class PresetItem {
    public Long id;
    public String name;
}
