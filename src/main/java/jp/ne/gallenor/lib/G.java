/*
 * Application base that loads shared process state into static fields at start-up: two preference
 * stores, the library database, package version data and settings from manifest meta-data. The
 * statics stay null or zero until onCreate has run. In debug builds it also installs an
 * uncaught-exception handler that offers the stack trace for mailing, then passes the crash to the
 * handler it replaced. onTerminate closes the database opened in onCreate.
 */
package jp.ne.gallenor.lib;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.multidex.MultiDexApplication;

import java.io.PrintWriter;
import java.io.StringWriter;

import jp.ne.gallenor.lib.db.LibDatabase;
import jp.ne.gallenor.lib.db.LibDatabaseHelper;
import jp.ne.gallenor.lib.utils.LogUtils;
import jp.ne.gallenor.lib.utils.PreferencesUtils;

/**
 * このライブラリを使用するアプリのベースとなるクラスです。
 */
public class G extends MultiDexApplication {

    public static PreferencesUtils appPrefs;
    public static PreferencesUtils libPrefs;
    public static LibDatabase libDb;
    public static String versionName;
    /**
     * Set from PackageInfo; left at 0 or null when the package lookup fails.
     */
    public static int versionCode;
    public static String packageName;

    /**
     * Filled from manifest meta-data in onCreate; null when the key is absent.
     */
    public static String productType;
    public static String licenceKey;
    public static String appCode;

    /** API access key. */
    public static String apiKey;
    /** Server URL for API access. */
    public static String serverURL;
    /** Static server URL for html hosting. */
    public static String serverStaticURL;
    /** Map server URL. */
    public static String mapServerURL;
    /** Map api key. */
    public static String mapApiKey;
    /** Map default location latitude. */
    public static Double mapDefaultLat;
    /** Map default location longitude. */
    public static Double mapDefaultLng;
    /** Twitter api key. */
    public static String twitterApiKey ;
    /** Twitter api secret. */
    public static String twitterApiSecret ;

    @Override
    public void onCreate() {
        super.onCreate();

        LogUtils.dMethodName();

        // The file names come from G.class rather than getClass(), so a subclass still uses
        // "G.app" and "G.lib", which keeps app and library values apart.
        appPrefs = new PreferencesUtils(getSharedPreferences(G.class.getSimpleName() + ".app", MODE_PRIVATE));
        libPrefs = new PreferencesUtils(getSharedPreferences(G.class.getSimpleName() + ".lib", MODE_PRIVATE));
        // Opened writable once for the process and held in a static; onTerminate closes it.
        libDb = LibDatabase.open(new LibDatabaseHelper(getApplicationContext()).getWritableDatabase());
        PackageManager pm = getApplicationContext().getPackageManager();
        if (pm != null) {
            try {
                PackageInfo packageInfo = pm.getPackageInfo(getApplicationContext().getPackageName(), 0);
                versionName = packageInfo.versionName;
                versionCode = packageInfo.versionCode;
                packageName = packageInfo.packageName;
            } catch (PackageManager.NameNotFoundException e) {
                LogUtils.w(e.getMessage());
            }
        }

        try {
            // Bundle.getString returns null for a missing key, so an absent setting leaves its
            // field null instead of failing start-up.
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            productType = appInfo.metaData.getString("jp.ne.gallenor.bousai.lib.ProductType");
            licenceKey = appInfo.metaData.getString("jp.ne.gallenor.bousai.lib.licenceKey");
            appCode = appInfo.metaData.getString("jp.ne.gallenor.bousai.lib.appCode");

            apiKey = appInfo.metaData.getString("jp.ne.gallenor.bousai.lib.apiKey");
            serverURL = appInfo.metaData.getString("jp.ne.gallenor.bousai.lib.serverUrl");
            serverStaticURL = appInfo.metaData.getString("jp.ne.gallenor.bousai.lib.serverStaticUrl");
            mapServerURL = appInfo.metaData.getString("jp.ne.gallenor.bousai.lib.MapServerUrl");
            mapApiKey = appInfo.metaData.getString("jp.ne.gallenor.bousai.lib.MapApiKey");

            // Expected as "latitude,longitude". For example, "35.5, 139.25" splits into "35.5" and
            // " 139.25", which trim and parse to 35.5 and 139.25. A null or empty value leaves
            // both fields null.
            String defaultLatLng = appInfo.metaData.getString("jp.ne.gallenor.bousai.lib.MapDefaultLatLng");
            if (defaultLatLng != null && !defaultLatLng.isEmpty()) {
                String[] items = defaultLatLng.split(",");
                mapDefaultLat = Double.parseDouble(items[0].trim());
                mapDefaultLng = Double.parseDouble(items[1].trim());
            }

            twitterApiKey = appInfo.metaData.getString("jp.ne.gallenor.bousai.lib.TwitterAPIKey");
            twitterApiSecret = appInfo.metaData.getString("jp.ne.gallenor.bousai.lib.TwitterAPISecret");

            LogUtils.d("productType: " + productType);

        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e("Androidマニフェストファイルにgoo防災ライブラリに必要な情報がありません。");
        }

        // デバッグ時は未捕捉例外の情報をメールで送れるようにする
        if (BuildConfig.DEBUG) {
            // Captured before the handler is replaced, so the crash still reaches the earlier
            // handling once the report has started.
            final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                // Volatile and set before reporting, so later uncaught exceptions on any thread
                // skip the report and go straight to the previous handler.
                public volatile boolean reporting = false;

                @Override
                public void uncaughtException(Thread thread, Throwable throwable) {
                    try {
                        if (!reporting) {
                            reporting = true;
                            reportUncaughtException(G.this, throwable);
                        }
                    } finally {
                        // In finally, so the previous handler runs even when building or starting
                        // the report throws.
                        previousHandler.uncaughtException(thread, throwable);
                    }
                }
            });
        }
    }

    /**
     * Forwards to the given application's sendErrorReport.
     */
    public static void reportUncaughtException(G application, Throwable throwable) {
        application.sendErrorReport(throwable);
    }


    public final void sendErrorReport(Throwable throwable) {
        LogUtils.dMethodName();

        // BuildConfig here is the library's own class in this package, so this follows the
        // library's debug flag. The check also covers direct calls, since the method is public.
        if (BuildConfig.DEBUG) {
            StringWriter sw = new StringWriter();
            throwable.printStackTrace(new PrintWriter(sw));
            String stackTraceString = sw.toString();
            String msg = "ご迷惑をおかけしております。\n" +
                    "品質向上のため、エラー情報の収集にご協力頂きますようお願いいたします。\n"
                    + stackTraceString;

            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{LC.Build.EXCEPTION_MAIL_ADDRESS});
            i.putExtra(Intent.EXTRA_SUBJECT, "エラー情報の送付");
            i.putExtra(Intent.EXTRA_TEXT, msg);
            i.setType("message/rfc822");

            Intent chooser = Intent.createChooser(i, "choose email client");
            // The chooser is started from the Application context rather than an Activity, which
            // Android only allows with FLAG_ACTIVITY_NEW_TASK.
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(chooser);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Android calls onTerminate only in emulated process environments, so on a device this
        // close is normally not reached.
        libDb.close();
    }
}
