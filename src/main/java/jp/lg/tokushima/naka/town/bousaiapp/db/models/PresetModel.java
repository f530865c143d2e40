package jp.lg.tokushima.naka.town.bousaiapp.db.models;

import java.util.List;

import jp.lg.tokushima.naka.town.bousaiapp.db.entities.PresetEntity;
import jp.ne.gallenor.lib.db.Database;
import jp.ne.gallenor.lib.db.entities.CountEntity;

public final class PresetModel {

	/**
	 * 登録数
	 * @param db Database
	 * @return 登録数
	 */
	public static long count(Database db) {
		List<CountEntity> countEntities = db.query(CountEntity.class, "SELECT COUNT(*) AS count FROM presets");
		// COUNT(*) returns exactly one row, so get(0) does not fail on an empty table.
		return countEntities.get(0).count;
	}

	/**
	 * プリセットを削除
	 * @param db Database
	 * @param id id
	 */
	public static void delete(Database db, long id) {
		db.execute("DELETE FROM presets WHERE id = ?", id);
	}

	/**
	 * 最初の1件を削除
	 * @param db Database
	 */
	public static void deleteFirst(Database db) {
		// Deletes the preset with the lowest id; on an empty table nothing happens.
		db.execute("DELETE FROM presets WHERE id = (SELECT id FROM presets ORDER BY id LIMIT 1)");
	}

	/**
	 * プリセットを挿入する
	 * @param db Database
	 * @param presetEntity プリセットEntity
	 */
	public static void insert(Database db, PresetEntity presetEntity) {
		// Neither id nor time is bound here.
		db.execute("INSERT INTO presets(name, lat, lng) VALUES(?, ?, ?)",
				presetEntity.name,
				presetEntity.lat,
				presetEntity.lng
		);
	}

	/**
	 * 最新のIDを取得する
	 * @param db Database
	 * @return 最新のID
	 */
	public static long lastInsertId(Database db) {
		List<PresetEntity> presetEntities = db.query(PresetEntity.class, "SELECT * FROM presets ORDER BY id DESC LIMIT 1");
		// Returns the highest id in presets, or 0 when the table is empty.
		return presetEntities.size() > 0 ? presetEntities.get(0).id : 0;
	}

	/**
	 * すべてのレコードを取得する
	 * @param db Database
	 * @return すべてのレコード
	 */
	public static List<PresetEntity> select(Database db) {
		return db.query(PresetEntity.class, "SELECT * FROM presets");
	}

	/**
	 * プリセットを取得する
	 * @param db Database
	 * @param id id
	 * @return プリセットEntity
	 */
	public static PresetEntity selectById(Database db, long id) {
		List<PresetEntity> presetEntities = db.query(PresetEntity.class, "SELECT * FROM presets WHERE id = ?", new String[]{String.valueOf(id)});
		// First match, or null when no preset has this id.
		return presetEntities.size() > 0 ? presetEntities.get(0) : null;
	}
}
