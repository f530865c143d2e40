/*
 * Holds one registered area as six strings, each starting as an empty string. Saved areas are read
 * back from preference JSON with Gson, and because a no-argument constructor exists, fields
 * missing from that JSON keep the empty default.
 */
package jp.ne.gallenor.lib.models.bousai;

import java.io.Serializable;

/**
 * モデル：登録地域情報格納クラス
 */
public class AreaInfo implements Serializable {

    /** 都道府県名 */
    public String prefecture = "";

    /** 都道府県コード */
    public String prefectureCode = "";

    /** 登録地域名 */
    public String localName = "";

    /** 登録地域コード */
    public String localCode = "";

    /** 行政区画コード */
    public String cityCode = "";

    /** goo 細分区域コード */
    public String subDivisionCode = "";

    // ####################################################
    // #                   Methods
    // ####################################################

    /**
     * Constructor
     */
    public AreaInfo() {
    }

    /**
     * Constructor
     * @param prefecture
     * @param prefectureCode
     * @param localName
     * @param cityCode
     * @param subDivisionCode
     */
    public AreaInfo(String prefecture, String prefectureCode, String localName, String cityCode, String subDivisionCode) {
        // The five-argument form sets every field except localCode, which stays empty.
        this.prefecture = prefecture;
        this.prefectureCode = prefectureCode;
        this.localName = localName;
        this.cityCode = cityCode;
        this.subDivisionCode = subDivisionCode;
    }

}
