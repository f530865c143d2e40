/*
 * Extends the base application class and, on start, reads the remindPassword value from the
 * manifest's application meta-data into a static field.
 */
package jp.lg.tokushima.naka.town.bousaiapp;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import jp.ne.gallenor.lib.utils.LogUtils;

public class G extends jp.ne.gallenor.lib.G {

    /**
     * Null before onCreate runs, when the meta-data key is absent, or when the package lookup
     * fails.
     */
    public static String remindPassword = null;

    @Override
    public void onCreate(){
        super.onCreate();

        // Androidマニフェストファイルのメタデータからパラメータを取得する
        ApplicationInfo application;
        try {
            application = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = application.metaData;

            remindPassword = bundle.getString("jp.ne.gallenor.bousai.lib.remindPassword");

        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e("Android" + "マニフェストファイルにgoo防災ライブラリに必要な情報がありません。");
        }

    }

}
