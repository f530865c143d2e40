package jp.lg.tokushima.naka.town.bousaiapp.db.models;

import java.util.List;

import jp.lg.tokushima.naka.town.bousaiapp.db.entities.ContentsEntity;
import jp.ne.gallenor.lib.db.Database;
import jp.ne.gallenor.lib.db.entities.CountEntity;

public class ContentsModel {
	/**
	 * コンテンツの件数
	 * @param db Database
	 * @return コンテンツの件数
	 */
	public static long count(Database db) {
		// COUNT(*) returns exactly one row, so get(0) does not fail on an empty table; the count
		// is then 0.
		return db.query(CountEntity.class, "SELECT COUNT(*) AS count FROM contents").get(0).count;
	}

	/**
	 * コンテンツを挿入する
	 * @param db Database
	 * @param contents コンテンツ
	 */
	public static void insert(Database db, ContentsEntity contents) {
		db.execute("INSERT INTO contents(contents_id, parent_id, title, contents_type, path, version) VALUES(?, ?, ?, ?, ?, ?)",
				contents.contents_id, contents.parent_id, contents.title, contents.contents_type, contents.path, contents.version);
	}

	/**
	 * 親コンテンツIDからコンテンツを検索する
	 * @param db Database
	 * @param parent_id 親ID
	 * @return コンテンツ
	 */
	public static List<ContentsEntity> selectChildren(Database db, int parent_id) {
		// An unmatched parent_id yields an empty list.
		return db.query(ContentsEntity.class, "SELECT * FROM contents WHERE parent_id = ?", new String[]{String.valueOf(parent_id)});
	}

	/**
	 * コンテンツIDからコンテンツを検索する
	 * @param db Database
	 * @param contents_id コンテンツID
	 * @return コンテンツ
	 */
	public static ContentsEntity selectContentsId(Database db, int contents_id) {
		List<ContentsEntity> contents = db.query(ContentsEntity.class, "SELECT * FROM contents WHERE contents_id = ?", new String[]{String.valueOf(contents_id)});
		// Returns null both when nothing matches and when contents_id is duplicated, because only
		// a single match is accepted.
		if (contents.size() == 1) return contents.get(0);
		else return null;
	}

	/**
	 * idからコンテンツを検索する
	 * @param db Database
	 * @param id ID
	 * @return コンテンツ
	 */
	public static ContentsEntity selectId(Database db, String id) {
		List<ContentsEntity> contents = db.query(ContentsEntity.class, "SELECT * FROM contents WHERE id = ?", new String[]{id});
		// Null for zero matches and also for more than one.
		if (contents.size() == 1) return contents.get(0);
		else return null;
	}
}
