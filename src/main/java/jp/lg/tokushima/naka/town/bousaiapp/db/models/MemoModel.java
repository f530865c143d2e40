package jp.lg.tokushima.naka.town.bousaiapp.db.models;

import java.util.List;

import jp.lg.tokushima.naka.town.bousaiapp.db.entities.MemoEntity;
import jp.ne.gallenor.lib.db.Database;
import jp.ne.gallenor.lib.db.entities.CountEntity;

public final class MemoModel {

	/**
	 * メモの件数
	 * @param db Database
	 * @return メモ件数
	 */
	public static long count(Database db) {
		List<CountEntity> countEntities = db.query(CountEntity.class, "SELECT COUNT(*) AS count FROM memos");
		// COUNT(*) returns exactly one row, so get(0) does not fail on an empty table.
		return countEntities.get(0).count;
	}

	/**
	 * メモを削除
	 * @param db Database
	 * @param id id
	 */
	public static void delete(Database db, long id) {
		db.execute("DELETE FROM memos WHERE id = ?", id);
	}

	/**
	 * 最初の1件を削除
	 * @param db Database
	 */
	public static void deleteFirst(Database db) {
		// Deletes the memo with the lowest id; on an empty table nothing happens.
		db.execute("DELETE FROM memos WHERE id = (SELECT id FROM memos ORDER BY id LIMIT 1)");
	}

	/**
	 * メモを挿入する
	 * @param db Database
	 * @param memoEntity memoEntity
	 */
	public static void insert(Database db, MemoEntity memoEntity) {
		// Neither id nor time is bound here.
		db.execute("INSERT INTO memos(memo, picture, latitude, longitude) VALUES(?, ?, ?, ?)",
				memoEntity.memo,
				memoEntity.picture,
				memoEntity.latitude,
				memoEntity.longitude
		);
	}

	/**
	 * 最新のIDを取得する
	 * @param db Database
	 * @return 最新のID
	 */
	public static long lastInsertId(Database db) {
		List<MemoEntity> memoEntities = db.query(MemoEntity.class, "SELECT * FROM memos ORDER BY id DESC LIMIT 1");
		// Returns the highest id in memos, or 0 when the table is empty.
		return memoEntities.size() > 0 ? memoEntities.get(0).id : 0;
	}

	/**
	 * すべてのレコードを取得する
	 * @param db Database
	 * @return すべてのレコード
	 */
	public static List<MemoEntity> select(Database db) {
		return db.query(MemoEntity.class, "SELECT * FROM memos");
	}

	/**
	 * idからメモを取得する
	 * @param db Database
	 * @param id id
	 * @return メモ
	 */
	public static MemoEntity selectById(Database db, long id) {
		List<MemoEntity> memoEntities = db.query(MemoEntity.class, "SELECT * FROM memos WHERE id = ?", new String[]{String.valueOf(id)});
		// First match, or null when no memo has this id.
		return memoEntities.size() > 0 ? memoEntities.get(0) : null;
	}
}
