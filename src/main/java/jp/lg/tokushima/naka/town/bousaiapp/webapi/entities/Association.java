/*
 * One association entry; Gson fills it by matching JSON keys to field names.
 */
package jp.lg.tokushima.naka.town.bousaiapp.webapi.entities;

public class Association {
    public String name;

    public String name_kana;

    public String code;
}
