/*
 * Persists and queries notification records in the push table, keyed by push_id and split by
 * push_type. insert and update both write last_update from the current epoch milliseconds, and
 * update matches on push_id without changing message. The listing methods return only rows whose
 * is_acquired is the text 'true', ordered by report_time and capped by a count bound as a string.
 * selectNotAcquired is the exception and returns the 'false' rows. selectCondition and
 * selectConditionForSomeCategories each choose among four SQL forms, depending on whether a
 * category filter and a non-blank headline search are given.
 */
package jp.ne.gallenor.lib.db.models;

import java.util.Date;
import java.util.List;

import jp.ne.gallenor.lib.db.LibDatabase;
import jp.ne.gallenor.lib.db.entities.CountEntity;
import jp.ne.gallenor.lib.db.entities.PushEntity;
import jp.ne.gallenor.lib.utils.DbUtils;

/**
 * push テーブルの操作
 */
public final class PushModel {

    /** @return push レコード総数 */
    public static long count(LibDatabase db, String pushType) {
        // COUNT(*) always yields one row, so get(0) gives the count, 0 when nothing matches
        // pushType.
        List<CountEntity> l = db.query(CountEntity.class, "SELECT COUNT(*) AS count FROM push WHERE push_type = ?",
                pushType);
        return l.get(0).count;
    }

    /** push_id を指定して削除 */
    public static void delete(LibDatabase db, String push_id) {
        // Deletes every row carrying this push_id, not just one.
        db.execute("DELETE FROM push WHERE push_id = ?",
                push_id);
    }

    /** @param e 各種データ */
    public static void insert(LibDatabase db, PushEntity e) {
        // Thirteen columns are bound in the order listed; is_acquired is stored as the entity
        // holds it, and last_update is the current time rather than a field of e.
        db.execute("INSERT INTO push(push_id, push_type, message, category, headline, detail, detail_en, url, url2, "
                        + "publisher, report_time, is_acquired, last_update) "
                        + "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                e.push_id,
                e.push_type,
                e.message,
                e.category,
                e.headline,
                e.detail,
                e.detail_en,
                e.url,
                e.url2,
                e.publisher,
                e.report_time,
                e.is_acquired,
                (new Date()).getTime());
    }

    /**
     * @param count 表示する件数
     * @param sort 降順（"DESC"）か、昇順（"ASC"）を指定
     */
    public static List<PushEntity> selectCondition(LibDatabase db, int count, String pushType, String category, String query, String sort) {
        // ORDER BY に連結するため、並び順は DESC / ASC のみ許可する
        String order = "DESC".equalsIgnoreCase(sort) ? "DESC" : "ASC";
        // A null category drops the category condition entirely, while an empty string is still
        // used as a filter and matches only rows whose category is empty.
        if (category != null) {
            // A query that is blank after trim, such as "  ", counts as no search. Otherwise the
            // untrimmed text is wrapped in % for a substring match on headline, so "rain" becomes
            // "%rain%", and any % or _ it contains also acts as a LIKE wildcard.
            if (query != null && !query.trim().isEmpty()) {
                // Because order was reduced to DESC or ASC above, any sort other than a
                // case-insensitive "desc", including null, sorts by report_time ascending.
                return db.query(PushEntity.class, "SELECT * FROM push WHERE push_type = ? AND is_acquired = 'true' "
                                        + " AND category = ? AND headline LIKE ?" +
                                        " ORDER BY report_time "
                                        + order + " LIMIT ?",
                                pushType, category, "%" + query + "%", String.valueOf(count));
            }else {
                return db.query(PushEntity.class, "SELECT * FROM push WHERE push_type = ? AND is_acquired = 'true' "
                                + " AND category = ?" +
                                " ORDER BY report_time "
                                + order + " LIMIT ?",
                        pushType, category, String.valueOf(count));
            }
        }else {
            if (query != null && !query.trim().isEmpty()) {
                return db.query(PushEntity.class, "SELECT * FROM push WHERE push_type = ? AND is_acquired = 'true' "
                                        + " AND headline LIKE ?" +
                                        " ORDER BY report_time "
                                        + order + " LIMIT ?",
                                pushType, "%" + query + "%", String.valueOf(count));
            }else {
                return db.query(PushEntity.class, "SELECT * FROM push WHERE push_type = ? AND is_acquired = 'true' "
                                + " ORDER BY report_time "
                                + order + " LIMIT ?",
                        pushType, String.valueOf(count));
            }
        }
    }

    /**
     * @param count 表示する件数
     * @param sort 降順（"DESC"）か、昇順（"ASC"）を指定
     */
    public static List<PushEntity> selectConditionForSomeCategories(LibDatabase db, int count,
            String pushType, String[] categories, String query, String sort) {
        // ORDER BY に連結するため、並び順は DESC / ASC のみ許可する
        String order = "DESC".equalsIgnoreCase(sort) ? "DESC" : "ASC";
        // A null or zero-length categories array falls back to the same two queries that
        // selectCondition uses for a null category.
        if (categories == null || categories.length <= 0) {
            if (query != null && !query.trim().isEmpty()) {
                return db.query(PushEntity.class, "SELECT * FROM push WHERE push_type = ? AND is_acquired = 'true' "
                                        + " AND headline LIKE ?" +
                                        " ORDER BY report_time "
                                        + order + " LIMIT ?",
                                pushType, "%" + query + "%", String.valueOf(count));
            }else {
                return db.query(PushEntity.class, "SELECT * FROM push WHERE push_type = ? AND is_acquired = 'true' "
                                + " ORDER BY report_time "
                                + order + " LIMIT ?",
                        pushType, String.valueOf(count));
            }
        }
        // The joined category text goes straight into the SQL instead of through placeholders, so
        // the bound values are only pushType, then the LIKE pattern when searching, then count.
        String categoryString = DbUtils.joinArrayForInQuery(categories, true);
        if (query != null && !query.trim().isEmpty()) {
            return db.query(PushEntity.class, "SELECT * FROM push WHERE push_type = ? AND is_acquired = 'true' "
                                    + " AND category IN ("+categoryString+") AND headline LIKE ?" +
                                    " ORDER BY report_time "
                                    + order + " LIMIT ?",
                            pushType, "%" + query + "%", String.valueOf(count));
        }else {
            return db.query(PushEntity.class, "SELECT * FROM push WHERE push_type = ? AND is_acquired = 'true' "
                                    + " AND category IN ("+categoryString+")" +
                                    " ORDER BY report_time "
                                    + order + " LIMIT ?",
                            pushType, String.valueOf(count));
        }
    }


    /** 非取得のものを選択 */
    public static List<PushEntity> selectNotAcquired(LibDatabase db, int count, String pushType) {
        // Only rows with is_acquired 'false' are returned, the opposite of the other listings,
        // with the newest report_time first.
        return db.query(PushEntity.class, "SELECT * FROM push WHERE push_type = ? AND is_acquired = 'false' ORDER BY report_time DESC LIMIT ?",
                pushType, String.valueOf(count));
    }

    /** @return push_id に一致したレコード */
    public static PushEntity selectPushId(LibDatabase db, String push_id) {
        // If several rows share the push_id, the first one the database returns is used; no match
        // gives null.
        List<PushEntity> l = db.query(PushEntity.class, "SELECT * FROM push WHERE push_id = ?", push_id);
        if (l.size() == 0) {
            return null;
        }
        return l.get(0);
    }

    /** @param count 件数 @param pushType プッシュ種別 */
    public static List<PushEntity> selectRecently(LibDatabase db, int count, String pushType) {
        // Gives the same rows as selectCondition with a null category, no query and sort "DESC".
        return db.query(PushEntity.class, "SELECT * FROM push WHERE push_type = ? AND is_acquired = 'true' " +
                        "ORDER BY report_time DESC LIMIT ?",
                pushType, String.valueOf(count));
    }

    /** @param e 各種データ */
    public static void update(LibDatabase db, PushEntity e) {
        // Replaces every listed column from e on the row matching e.push_id, not just the changed
        // ones. message is never updated here, and nothing is written if no row has that push_id.
        db.execute("UPDATE push SET push_type = ?, category = ?, headline = ?, detail = ?, detail_en = ?, "
                        + "url = ?, url2 = ?, publisher = ?, report_time = ?, is_acquired = ?, last_update = ? "
                        + "WHERE push_id = ?",
                e.push_type,
                e.category,
                e.headline,
                e.detail,
                e.detail_en,
                e.url,
                e.url2,
                e.publisher,
                e.report_time,
                e.is_acquired,
                (new Date()).getTime(),
                e.push_id);
    }
}
