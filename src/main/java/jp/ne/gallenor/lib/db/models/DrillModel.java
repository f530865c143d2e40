/*
 * Static helpers that read and write the drills table through LibDatabase. Each method runs one
 * SQL statement, except delete, which also removes that drill's rows in locations. insert stamps
 * the row with DateUtil.getCurrentTime() instead of a value from the entity and returns no id.
 * select and selectLast treat the highest id as the newest, and selectLast throws
 * IllegalStateException when the table has no rows.
 */
package jp.ne.gallenor.lib.db.models;

import java.util.List;

import jp.ne.gallenor.lib.db.LibDatabase;
import jp.ne.gallenor.lib.db.entities.CountEntity;
import jp.ne.gallenor.lib.db.entities.DrillEntity;
import jp.ne.gallenor.lib.utils.DateUtil;

/**
 * 防災訓練の 防災訓練記録
 */
public final class DrillModel {

    /** @return drills レコード総数 */
    public static long count(LibDatabase db) {
        // COUNT(*) without GROUP BY yields one row even on an empty table, so index 0 is read
        // directly and gives 0 when there are no drills.
        List<CountEntity> l = db.query(CountEntity.class, "SELECT COUNT(*) AS count FROM drills");
        return l.get(0).count;
    }

    /** @param id 防災訓練 */
    public static void delete(LibDatabase db, long id) {
        // The drill row and its location rows (matched by locations.drill_id) are removed in two
        // separate statements, and the location delete runs even if no drill had this id.
        db.execute("DELETE FROM drills WHERE id = ?",
                id);
        db.execute("DELETE FROM locations WHERE drill_id = ?",
                id);
    }

    /** drills レコードの古い方を消す */
    public static void deleteFirst(LibDatabase db) {
        // Removes the row with the lowest id, the earliest inserted; on an empty table the
        // subquery gives NULL and nothing is deleted. Only drills is touched here, so unlike
        // delete, location rows for that drill stay.
        db.execute("DELETE FROM drills WHERE id = (SELECT id FROM drills ORDER BY id LIMIT 1)");
    }

    /** @param e 防災訓練 */
    public static void insert(LibDatabase db, DrillEntity e) {
        db.execute("INSERT INTO drills(name, datatype, distance, totaltime, time) VALUES(?, ?, ?, ?, ?)",
                e.name,
                e.datatype,
                e.distance,
                e.totaltime,
                DateUtil.getCurrentTime());
    }

    /** @return drills の全レコードを取得 */
    public static List<DrillEntity> select(LibDatabase db) {
        return db.query(DrillEntity.class, "SELECT * FROM drills ORDER BY id DESC");
    }

    /** @param id 防災訓練ID */
    public static DrillEntity selectId(LibDatabase db,
                                       String id) {
        // The id is bound as a String; zero results, or any count other than exactly one, give
        // null.
        List<DrillEntity> l =  db.query(DrillEntity.class, "SELECT * FROM drills WHERE id = ?", id);
        return (l.size() == 1) ? l.get(0) : null;
    }

    /** @return drills テーブルの最新のレコード */
    public static DrillEntity selectLast(LibDatabase db) {
        // Highest id is taken as most recent.
        List<DrillEntity> l = db.query(DrillEntity.class, "SELECT * FROM drills ORDER BY id DESC LIMIT 1");
        if (l.size() != 1) {
            throw new IllegalStateException("drills テーブルに直前に INSERT したはずのレコードが存在しない");
        }
        return l.get(0);
    }
}
