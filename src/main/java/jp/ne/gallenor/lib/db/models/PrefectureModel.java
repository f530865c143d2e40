/*
 * Reads the prefecture table, in which rows with prefecture_id 0 serve as area entries and the
 * other rows are grouped under an area by area_id.
 */
package jp.ne.gallenor.lib.db.models;

import java.util.List;

import jp.ne.gallenor.lib.db.LibDatabase;
import jp.ne.gallenor.lib.db.entities.PrefectureEntity;

/** 地域／都道府県一覧 */
public final class PrefectureModel {

    /** @return エリア一覧 */
    public static List<PrefectureEntity> selectAreas(LibDatabase db) {
        return db.query(PrefectureEntity.class, "SELECT * FROM prefecture WHERE prefecture_id = 0");
    }

    /** @return 地域に属する都道府県一覧 */
    public static List<PrefectureEntity> selectByArea(LibDatabase db, int areaId) {
        // The int areaId is placed into the SQL text rather than bound as a parameter.
        return db.query(PrefectureEntity.class, "SELECT * FROM prefecture WHERE area_id = " + String.valueOf(areaId));
    }
}
