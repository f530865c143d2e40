/*
 * Keeps position samples recorded for a drill in the locations table, linked by drill_id. insert
 * copies the sample fields from the entity and adds a time stamp from DateUtil.getCurrentTime(),
 * while count, delete and select each filter on one drill_id.
 */
package jp.ne.gallenor.lib.db.models;

import java.util.List;

import jp.ne.gallenor.lib.db.LibDatabase;
import jp.ne.gallenor.lib.db.entities.CountEntity;
import jp.ne.gallenor.lib.db.entities.LocationEntity;
import jp.ne.gallenor.lib.utils.DateUtil;

/** 防災訓練の 位置情報 */
public final class LocationModel {

    /** locations テーブル / drill.id の総レコード数 */
    public static long count(LibDatabase db, long drillId) {
        // drillId is turned into a String before binding, as in select, while delete binds the
        // long directly.
        List<CountEntity> l = db.query(CountEntity.class, "SELECT COUNT(*) AS count FROM locations WHERE drill_id = ?",
                String.valueOf(drillId));
        return l.get(0).count;
    }

    /** drill.id に関連するレコードを消す */
    public static void delete(LibDatabase db, long drillId) {
        db.execute("DELETE FROM locations WHERE drill_id = ?",
                drillId);
    }

    /** @param e 位置情報 */
    public static void insert(LibDatabase db, LocationEntity e) {
        db.execute("INSERT INTO locations(drill_id, latitude, longitude, altitude, speed, accuracy, utctime, time) VALUES(?, ?, ?, ?, ?, ?, ?, ?)",
                e.drill_id,
                e.latitude,
                e.longitude,
                e.altitude,
                e.speed,
                e.accuracy,
                e.utctime,
                DateUtil.getCurrentTime());
    }

    /** @param drillId 防災訓練ID */
    public static List<LocationEntity> select(LibDatabase db, long drillId) {
        // There is no ORDER BY, so rows come back in whatever order the database returns them.
        return db.query(LocationEntity.class, "SELECT * FROM locations WHERE drill_id = ?",
                String.valueOf(drillId));
    }
}
