/*
 * Reads the volcano table and keeps track of which volcanoes are checked through the is_selected
 * text column. Rows with volcano_id 0 serve as area entries, and the others belong to an area
 * through area_id. updateChecked writes the flag through DbUtils.setBoolean, and countSelected and
 * selectChecked read the rows where it equals 'true'.
 */
package jp.ne.gallenor.lib.db.models;

import java.util.List;

import jp.ne.gallenor.lib.db.LibDatabase;
import jp.ne.gallenor.lib.db.entities.CountEntity;
import jp.ne.gallenor.lib.db.entities.VolcanoEntity;
import jp.ne.gallenor.lib.utils.DbUtils;

/** 火山情報一覧 */
public final class VolcanoModel {

    /** @return volcano レコード総数 */
    public static long count(LibDatabase db) {
        List<CountEntity> l = db.query(CountEntity.class, "SELECT COUNT(*) AS count FROM volcano");
        // COUNT(*) without grouping always yields one row, so index 0 is read directly.
        return l.get(0).count;
    }

    /** @return チェック済みの火山数 */
    public static long countSelected(LibDatabase db) {
        // Grouping by volcano_id and taking the list size counts distinct checked volcanoes, so a
        // volcano_id on several rows counts once; the grouped rows are still all loaded just to
        // get the number.
        return db.query(VolcanoEntity.class, "SELECT * FROM volcano WHERE is_selected = 'true' GROUP BY volcano_id").size();
    }

    /** @return 火山全件 */
    public static List<VolcanoEntity> selectAll(LibDatabase db) {
        return db.query(VolcanoEntity.class, "SELECT * FROM volcano");
    }

    /** @return エリア一覧 */
    public static List<VolcanoEntity> selectAreas(LibDatabase db) {
        return db.query(VolcanoEntity.class, "SELECT * FROM volcano WHERE volcano_id = 0");
    }

    /** @return 地域に属する火山一覧 */
    public static List<VolcanoEntity> selectByArea(LibDatabase db, int areaId) {
        // The int areaId is placed into the SQL text rather than bound as a parameter.
        return db.query(VolcanoEntity.class, "SELECT * FROM volcano WHERE area_id = " + String.valueOf(areaId));
    }

    /** チェックした火山 */
    public static List<VolcanoEntity> selectChecked(LibDatabase db) {
        // Sorted by volcano_id with no grouping, so unlike countSelected every checked row
        // appears, even repeated volcano_id values.
        return db.query(VolcanoEntity.class, "SELECT * FROM volcano WHERE is_selected = 'true' ORDER BY volcano_id");
    }

    /** volcano_id のisSelected 状態を更新します */
    public static void updateChecked(LibDatabase db, int volcanoId, boolean isSelected) {
        // Every row sharing volcanoId is updated together, which keeps repeated rows of one
        // volcano in the same checked state.
        db.execute("UPDATE volcano SET is_selected = ? WHERE volcano_id = ?", DbUtils.setBoolean(isSelected), volcanoId);
    }
}
