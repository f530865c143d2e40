/*
 * Stores and reads rows of the event table, one SQL statement per method through LibDatabase,
 * mostly keyed by event_type. insert sets last_update from the current epoch milliseconds, and the
 * two selectRecently overloads return the newest rows by descending id, with or without an
 * event_type filter.
 */
package jp.ne.gallenor.lib.db.models;

import java.util.Date;
import java.util.List;

import jp.ne.gallenor.lib.db.LibDatabase;
import jp.ne.gallenor.lib.db.entities.CountEntity;
import jp.ne.gallenor.lib.db.entities.EventEntity;

/**
 * イベント情報
 */
public final class EventModel {

    /** @return event レコード総数 */
    public static long count(LibDatabase db, String eventType) {
        // COUNT(*) always returns one row, so get(0) is read, giving 0 when no rows have this
        // eventType.
        List<CountEntity> l = db.query(CountEntity.class, "SELECT COUNT(*) AS count FROM event WHERE event_type = ?",
                eventType);
        return l.get(0).count;
    }

    /** event_type の全レコードを削除 */
    public static void delete(LibDatabase db, String eventType) {
        // Clears every row of the given event_type at once, not a single event.
        db.execute("DELETE FROM event WHERE event_type = ?",
                eventType);
    }

    /** @param e 各種データ */
    public static void insert(LibDatabase db, EventEntity e) {
        // last_update comes from new Date().getTime(), milliseconds since the epoch, set here and
        // not taken from e.
        db.execute("INSERT INTO event(event_type, title, detail, latitude, longitude, network, last_update) VALUES(?, ?, ?, ?, ?, ?, ?)",
                e.event_type,
                e.title,
                e.detail,
                e.latitude,
                e.longitude,
                e.network,
                (new Date()).getTime());
    }

    /** @param count 件数 @param eventType イベント種別 */
    public static List<EventEntity> selectRecently(LibDatabase db, int count, String eventType) {
        // LIMIT is bound as a String built from count; id DESC puts the newest first, so count 5
        // returns the five highest ids of that type.
        return db.query(EventEntity.class, "SELECT * FROM event WHERE event_type = ? ORDER BY id DESC LIMIT ?",
                eventType, String.valueOf(count));
    }

    /** @param count 件数 */
    public static List<EventEntity> selectRecently(LibDatabase db, int count) {
        return db.query(EventEntity.class, "SELECT * FROM event ORDER BY id DESC LIMIT ?",
                String.valueOf(count));
    }
}
