/*
 * Static SQL helpers over the information table, which stores pushed notices keyed by push_id and
 * grouped by goo_distribution_group. Reads return InformationEntity lists from db.query; writes go
 * through db.execute with bound parameters and stamp last_update with the current time in
 * milliseconds. The list queries return only rows whose is_acquired is 'true', and
 * selectNotAcquired returns the pending rest. Each insert and update ends with trimOldAcquired,
 * which issues a DELETE for acquired rows beyond keepLimit in each of four groups.
 */
package jp.lg.tokushima.naka.town.bousaiapp.db.models;

import java.util.Date;
import java.util.List;

import jp.lg.tokushima.naka.town.bousaiapp.C;
import jp.lg.tokushima.naka.town.bousaiapp.db.entities.InformationEntity;
import jp.ne.gallenor.lib.db.Database;
import jp.ne.gallenor.lib.db.entities.CountEntity;
import jp.ne.gallenor.lib.utils.DbUtils;

/**
 * Holds no state except keepLimit; every method takes the Database and runs one or a few
 * statements on it.
 */
public final class InformationModel {

	/**
	 * Number of acquired rows per group that trimOldAcquired keeps; it is public and mutable and
	 * read on each trim, so a change applies from the next insert or update.
	 */
	public static int keepLimit = 100;

	/**
	 * 指定されたプッシュタイプの件数
	 *
	 * @param db   Database
	 * @param push push type
	 * @return 件数
	 */
	public static long count(Database db, String push) {
		// COUNT(*) without GROUP BY yields one row even when nothing matches, so get(0) is read
		// directly and an unknown push type gives 0; rows are counted whatever their is_acquired
		// value.
		return db.query(CountEntity.class, "SELECT COUNT(*) AS count FROM information WHERE push_type = ?", new String[]{push}).get(0).count;
	}

	/**
	 * 指定された配信グループの未読件数を返す(最大100件)
	 *
	 * @param db    Database
	 * @param group 配信グループ
	 * @return 件数
	 */
	public static long countUnread(Database db, String group) {
		// Counts by fetching up to 100 full rows and taking the list size, so the result caps at
		// 100: a group with 150 unread rows returns 100. Only is_read equal to the text 'false'
		// counts, so a row left at the entity default '' is not unread here, and is_acquired is
		// not checked.
		List<InformationEntity> list = db.query(InformationEntity.class, "SELECT * FROM information WHERE goo_distribution_group = ? AND is_read = 'false' LIMIT 100", new String[]{group});
		return list.size();
	}

	/**
	 * 指定IDから削除する
	 *
	 * @param db      db
	 * @param push_id push_id
	 */
	public static void delete(Database db, String push_id) {
		// Removes every row with this push_id; a push_id matching nothing changes nothing.
		db.execute("DELETE FROM information WHERE push_id = ?", push_id);
	}

	/**
	 * 全部削除
	 *
	 * @param db Database
	 */
	public static void deleteAll(Database db) {
		// Clears pending and acquired rows alike, in every group.
		db.execute("DELETE FROM information");
	}

	/**
	 * 状態を確認済みに設定する
	 *
	 * @param db                 Database
	 * @param id                 ID
	 * @param confirmedStatusStr 確認済み状態
	 */
	public static void confirmed(Database db, long id, String confirmedStatusStr) {
		// Milliseconds since the epoch, stored as last_update together with the new status.
		long now = new Date().getTime();

		db.execute("UPDATE information SET confirmed_status = ?, last_update = ? WHERE id = ?", confirmedStatusStr, now, id);
	}
	/**
	 * 既読に設定する
	 *
	 * @param db Database
	 * @param id ID
	 */
	public static void read(Database db, long id) {
		long now = new Date().getTime();

		// is_read becomes the text 'true', the counterpart of the 'false' literal that countUnread
		// looks for.
		db.execute("UPDATE information SET is_read = ?, last_update = ? WHERE id = ?", "true", now, id);
	}

	/**
	 * 最新のインフォメーション情報取得
	 *
	 * @param db      Database
	 * @param limit   取得件数
	 * @param pushType push type
	 * @return List<InformationEntity>
	 */
	public static List<InformationEntity> selectRecently(Database db, int limit, String pushType) {
		// Returns at most limit acquired rows of the push type, latest report_time first; limit is
		// bound as a string parameter for LIMIT ?.
		return db.query(InformationEntity.class, "SELECT * FROM information WHERE push_type = ? AND is_acquired = 'true' ORDER BY report_time DESC LIMIT ?", new String[]{pushType, String.valueOf(limit)});
	}

	/**
	 * push_idからインフォメーション情報取得
	 *
	 * @param db      Database
	 * @param push_id push_id
	 * @return InfomationEntity
	 */
	public static InformationEntity selectPushId(Database db, String push_id) {
		final List<InformationEntity> list = db.query(InformationEntity.class, "SELECT * FROM information WHERE push_id = ?", new String[]{push_id});
		// If several rows share the push_id, the first one returned is used; no match gives null.
		if (list.size() != 0) return list.get(0);
		else return null;
	}

	/**
	 * フィルター検索
	 *
	 * @param db       Database
	 * @param limit    取得件数
	 * @param pushType  push type
	 * @param category category
	 * @param keyword  キーワード
	 * @param order    ソート
	 * @return List<InformationEntity>
	 */
	public static List<InformationEntity> selectCondition(Database db, int limit, String pushType, String category, String keyword, String order) {
		// order is concatenated into the SQL rather than bound, so it must be a sort keyword such
		// as ASC or DESC; category and keyword pick one of four fixed queries.
		if (category != null) {
			// A null, empty or all-space keyword adds no headline filter; otherwise the untrimmed
			// keyword is wrapped in % for a substring match, so "rain" becomes "%rain%" while "
			// rain " becomes "% rain %" and needs the spaces.
			if (keyword != null && !keyword.trim().isEmpty()) {
				return db.query(InformationEntity.class, "SELECT * FROM information WHERE push_type = ? AND is_acquired = 'true'  AND category = ? AND headline LIKE ? ORDER BY report_time " + order + " LIMIT ?", new String[]{pushType, category, "%" + keyword + "%", String.valueOf(limit)});
			} else {
				return db.query(InformationEntity.class, "SELECT * FROM information WHERE push_type = ? AND is_acquired = 'true'  AND category = ? ORDER BY report_time " + order + " LIMIT ?", new String[]{pushType, category, String.valueOf(limit)});
			}
		} else {
			// Only null drops the category condition; an empty string category still filters and
			// matches only rows whose category is ''.
			if (keyword != null && !keyword.trim().isEmpty()) {
				return db.query(InformationEntity.class, "SELECT * FROM information WHERE push_type = ? AND is_acquired = 'true'  AND headline LIKE ? ORDER BY report_time " + order + " LIMIT ?", new String[]{pushType, "%" + keyword + "%", String.valueOf(limit)});
			} else {
				return db.query(InformationEntity.class, "SELECT * FROM information WHERE push_type = ? AND is_acquired = 'true'  ORDER BY report_time " + order + " LIMIT ?", new String[]{pushType, String.valueOf(limit)});
			}
		}
	}

	/**
	 * フィルター検索
	 * ２つ以上のカテゴリーを指定した場合はこのメソッドを使う
	 *
	 * @param db       Database
	 * @param limit    取得件数
	 * @param pushType  push type
	 * @param category category
	 * @param keyword  キーワード
	 * @param order    ソート
	 * @return List<InformationEntity>
	 */
	public static List<InformationEntity> selectConditionForSomeCategories(Database db, int limit, String pushType, String[] category, String keyword, String order) {
		// An empty array behaves like null and applies no category filter. The IN list comes from
		// DbUtils and is placed in the SQL, so only pushType, the keyword pattern and limit are
		// bound.
		if (category != null && category.length > 0) {
			String inCond = DbUtils.joinArrayForInQuery(category, true);
			if (keyword != null && !keyword.trim().isEmpty()) {
				return db.query(InformationEntity.class, "SELECT * FROM information WHERE push_type = ? AND is_acquired = 'true'  AND category IN (" + inCond + ") AND headline LIKE ? ORDER BY report_time " + order + " LIMIT ?",
						new String[]{pushType, "%" + keyword + "%", String.valueOf(limit)});
			} else {
				return db.query(InformationEntity.class, "SELECT * FROM information WHERE push_type = ? AND is_acquired = 'true'  AND category IN (" + inCond + ") ORDER BY report_time " + order + " LIMIT ?",
						new String[]{pushType, String.valueOf(limit)});
			}
		} else {
			// With no categories this branch runs the same SQL as selectCondition with a null
			// category, including the same blank-keyword rule.
			if (keyword != null && !keyword.trim().isEmpty()) {
				return db.query(InformationEntity.class, "SELECT * FROM information WHERE push_type = ? AND is_acquired = 'true'  AND headline LIKE ? ORDER BY report_time " + order + " LIMIT ?", new String[]{pushType, "%" + keyword + "%", String.valueOf(limit)});
			} else {
				return db.query(InformationEntity.class, "SELECT * FROM information WHERE push_type = ? AND is_acquired = 'true'  ORDER BY report_time " + order + " LIMIT ?", new String[]{pushType, String.valueOf(limit)});
			}
		}
	}

	/**
	 * 防災情報 > 一覧
	 *
	 * @param db        Database
	 * @param group     配信グループ
	 * @param keyword   キーワード
	 * @param isWatched (0:すべて表示, それ以外:既読状態で絞り込み)
	 * @param order     ソート(0:DESC, それ以外:ASC)
	 * @param limit     取得件数
	 * @return List<InformationEntity>
	 */
	public static List<InformationEntity> selectList(Database db, String group, String keyword, int isWatched, int order, int limit) {
		// isWatched 0 skips the read filter; any other value filters on is_read, where 2 compares
		// against DbUtils.setBoolean(true) and every other nonzero value, such as 1, against
		// DbUtils.setBoolean(false).
		if (isWatched != 0) {
			// keyword is not checked here: null becomes the pattern "%null%", and an empty keyword
			// gives "%%", which matches every non-null headline. order 0 sorts DESC and any other
			// value ASC, built from fixed literals.
			return db.query(InformationEntity.class, "SELECT * FROM information WHERE is_acquired = 'true' AND goo_distribution_group = ? AND headline LIKE ? AND is_read = ? ORDER BY report_time " + (order == 0 ? "DESC" : "ASC") + " LIMIT ?", new String[]{group, "%" + keyword + "%", DbUtils.setBoolean(isWatched == 2), String.valueOf(limit)});
		} else {
			return db.query(InformationEntity.class, "SELECT * FROM information WHERE is_acquired = 'true' AND goo_distribution_group = ? AND headline LIKE ? ORDER BY report_time " + (order == 0 ? "DESC" : "ASC") + " LIMIT ?", new String[]{group, "%" + keyword + "%", String.valueOf(limit)});
		}
	}

	/**
	 * 保存数制限(配信グループごとに取得済みの新しいものをkeepLimit件残す)
	 *
	 * @param db Database
	 */
	public static void trimOldAcquired(Database db) {
		// Only these four groups are trimmed; rows in any other goo_distribution_group are never
		// removed here.
		String[] gooGroupArray = new String[]{C.GooDistributionGroups.URGENT, C.GooDistributionGroups.FIRE_BRIGADE, C.GooDistributionGroups.OFFICER, C.GooDistributionGroups.CITY};
		String[] param = null;
		String subQuery;
		String query;
		for (String group : gooGroupArray) {
			param = new String[]{group};
			// Counting first skips the DELETE for groups at or under keepLimit: with keepLimit
			// 100, a group holding 100 acquired rows is left alone and one holding 130 goes on to
			// the delete.
			List<CountEntity> countResult = db.query(CountEntity.class, "SELECT COUNT(*) AS count FROM information WHERE goo_distribution_group = ? AND is_acquired = 'true'", param);
			// A null result or one without exactly one row is treated as nothing to trim.
			if (countResult == null || countResult.size() != 1 || countResult.get(0).count <= keepLimit) {
				continue;
			}

			// keepLimit is concatenated, not bound. Ordering by id DESC keeps the rows with the
			// highest ids rather than the latest report_time.
			subQuery = "SELECT id FROM information WHERE goo_distribution_group = ? AND is_acquired = 'true' ORDER BY id DESC LIMIT " + keepLimit;
			// Both the outer DELETE and the subquery filter on the group, so the parameter array
			// repeats it for the two placeholders; for 130 rows the 30 with the lowest ids are
			// targeted, and unacquired rows are untouched.
			query = "DELETE FROM information WHERE goo_distribution_group = ? AND is_acquired = 'true' AND id NOT IN(" + subQuery + ")";
			param = new String[]{group, group};
			// The DELETE runs through db.query, and the returned list is not used.
			db.query(InformationEntity.class, query, param);
		}
	}

	/**
	 * インフォメーション情報登録
	 *
	 * @param db          Database
	 * @param information Information情報
	 */
	public static void insert(Database db, InformationEntity information) {
		// last_update comes from the clock here; the entity's own last_update is ignored.
		long now = new Date().getTime();

		// Column and value lists are in the same order, and id is left to the database.
		db.execute("INSERT INTO information(push_id, push_type, message, category, headline, detail, detail_en, url, url2, audio_url, publisher, report_time, is_acquired, last_update, transmit_id, transmit_type, confirmation_mode, request_result, goo_distribution_group, is_read, confirmed_status) " +
						"VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				information.push_id,
				information.push_type,
				information.message,
				information.category,
				information.headline,
				information.detail,
				information.detail_en,
				information.url,
				information.url2,
				information.audio_url,
				information.publisher,
				information.report_time,
				information.is_acquired,
				now,
				information.transmit_id,
				information.transmit_type,
				information.confirmation_mode,
				information.request_result,
				information.goo_distribution_group,
				information.is_read,
				information.confirmed_status
		);

		// Trimming follows every insert, so inserting the 101st acquired row of a group also
		// targets that group's lowest-id acquired row in the same call.
		trimOldAcquired(db);
	}

	/**
	 * インフォメーション情報更新
	 *
	 * @param db          Database
	 * @param information Information情報
	 */
	public static void update(Database db, InformationEntity information) {
		long now = new Date().getTime();

		// Rows are matched by push_id, which is not itself changed; message is absent from the SET
		// list and keeps its stored value. Every row sharing the push_id is updated.
		db.execute("UPDATE information SET push_type = ?, category = ?, headline = ?, detail = ?, detail_en = ?, url = ?, url2 = ?, audio_url = ?, publisher = ?, report_time = ?, is_acquired = ?, last_update = ?, transmit_id = ?, transmit_type = ?, confirmation_mode = ?, request_result = ?, goo_distribution_group = ?, is_read = ?, confirmed_status = ? WHERE push_id = ?",
				information.push_type,
				information.category,
				information.headline,
				information.detail,
				information.detail_en,
				information.url,
				information.url2,
				information.audio_url,
				information.publisher,
				information.report_time,
				information.is_acquired,
				now,
				information.transmit_id,
				information.transmit_type,
				information.confirmation_mode,
				information.request_result,
				information.goo_distribution_group,
				information.is_read,
				information.confirmed_status,
				information.push_id
		);

		// Trims again because the update may set is_acquired to 'true' or move the row into
		// another group.
		trimOldAcquired(db);
	}

	/**
	 * 未取得のインフォメーション情報取得
	 *
	 * @param db        Database
	 * @param push_type 通知種別
	 * @return List<InformationEntity>
	 */
	public static List<InformationEntity> selectNotAcquired(Database db, String push_type) {
		// Returns every pending row of the type, with no LIMIT, latest report_time first; these
		// are the rows the list queries leave out.
		return db.query(InformationEntity.class, "SELECT * FROM information WHERE push_type = ? AND is_acquired = 'false' ORDER BY report_time DESC", new String[]{push_type});
	}
}
