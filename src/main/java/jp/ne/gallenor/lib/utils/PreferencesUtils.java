package jp.ne.gallenor.lib.utils;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;

import java.util.Map;
import java.util.Set;

/** 共有設定値Utility.
 */
public class PreferencesUtils {

    /**
     * Thin wrapper over SharedPreferences. Each typed getter throws ClassCastException when the
     * key holds another type.
     */
    public SharedPreferences preferences;

    /** コンストラクタ.
     * @param preferences 共有設定値インスタンス
     */
    public PreferencesUtils(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /** 全設定値取得.
     * @return 全設定値のマップ
     */
    public Map<String, ?> getAll() {
        return this.preferences.getAll();
    }

    /** boolean設定値取得.
     * @param key キー
     * @param defaultValue デフォルト値
     * @return キーに対する値 or デフォルト値。
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return this.preferences.getBoolean(key, defaultValue);
    }

    /** double設定値取得.
     * @param key キー
     * @param defaultValue デフォルト値
     * @return キーに対する値 or デフォルト値。
     */
    public double getDouble(String key, double defaultValue) {
        // Doubles are stored as strings because SharedPreferences has no double type. A value that
        // is not a number throws NumberFormatException.
        String value = this.preferences.getString(key, null);
        return value == null ? defaultValue : Double.parseDouble(value);
    }

    /** int設定値取得.
     * @param key キー
     * @param defaultValue デフォルト値
     * @return キーに対する値 or デフォルト値。
     */
    public int getInt(String key, int defaultValue) {
        return this.preferences.getInt(key, defaultValue);
    }

    /** long設定値取得.
     * @param key キー
     * @param defaultValue デフォルト値
     * @return キーに対する値 or デフォルト値。
     */
    public long getLong(String key, long defaultValue) {
        return this.preferences.getLong(key, defaultValue);
    }

    /** string設定値取得.
     * @param key キー
     * @param defaultValue デフォルト値
     * @return キーに対する値 or デフォルト値。
     */
    public String getString(String key, String defaultValue) {
        return this.preferences.getString(key, defaultValue);
    }

    /** stringSet設定値取得.
     * @param key キー
     * @param defaultValue デフォルト値
     * @return キーに対する値 or デフォルト値。
     */
    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        // The returned set belongs to SharedPreferences and must not be modified. Copy it before
        // changing it.
        return this.preferences.getStringSet(key, defaultValue);
    }

    /** 設定値変更のリスナーを登録.
     * @param listener リスナー
     */
    public void registerOnChangeListener(final OnSharedPreferenceChangeListener listener) {
        // SharedPreferences holds listeners weakly, so the caller must keep its own reference or
        // the listener can stop firing.
        this.preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    /** boolean設定値の設定.
     * @param key キー
     * @param value 値
     */
    public void setBoolean(String key, boolean value) {
        // commit writes to disk before returning, unlike setInt's apply.
        this.preferences.edit().putBoolean(key, value).commit();
    }

    /** double設定値の設定.
     * @param key キー
     * @param value 値
     */
    public void setDouble(String key, double value) {
        this.preferences.edit().putString(key, String.valueOf(value)).commit();
    }

    /** int設定値の設定.
     * @param key キー
     * @param value 値
     */
    public void setInt(String key, int value) {
        // apply updates memory at once and writes to disk in the background. A read right after
        // sees the new value, but a crash can lose the write.
        this.preferences.edit().putInt(key, value).apply();
    }

    /** long設定値の設定.
     * @param key キー
     * @param value 値
     */
    public void setLong(String key, long value) {
        this.preferences.edit().putLong(key, value).commit();
    }

    /** string設定値の設定.
     * @param key キー
     * @param value 値
     */
    public void setString(String key, String value) {
        this.preferences.edit().putString(key, value).commit();
    }

    /** stringSet設定値の設定.
     * @param key キー
     * @param value 値
     */
    public void setStringSet(String key, Set<String> value) {
        this.preferences.edit().putStringSet(key, value).commit();
    }

    /** 設定値変更のリスナーを登録解除.
     * @param listener リスナー
     */
    public void unregisterOnChangeListener(final OnSharedPreferenceChangeListener listener) {
        this.preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

}
