/*
 * Has no view of its own: on creation it copies setup values from its arguments into the library's
 * preferences, where other library code reads them. It stores the application name, which
 * FcmAlertDialogFragment shows, and the dispatch activity class name, which FcmAlertActivity
 * starts. It also stores a second activity name and two icon resource ids. The license key is read
 * but only logged masked. Callers put the arguments under the public key constants declared below.
 */
package jp.ne.gallenor.lib.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.utils.LogUtils;

/**
 * ライセンス登録用フラグメント.
 */
public class LicenseFragment extends Fragment {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtils.dMethodName();
        // Arguments must be set; a missing string argument becomes "" and a missing icon becomes
        // 0.
        String licenseKey = this.getArguments().getString(LICENSE_KEY, "");
        String fcmDispatchActivity = this.getArguments().getString(FCM_DISPATCH_ACTIVITY, "");
        String mapDispatchActivity = this.getArguments().getString(MAP_DISPATCH_ACTIVITY, "");
        String applicationTitle = this.getArguments().getString(APPLICATION_TITLE, "");
        // the key itself is not written to the log
        LogUtils.i("goo Bousai Library: license key = " + (licenseKey.isEmpty() ? "" : "***")
                + ", main activity = " + fcmDispatchActivity
                + ", application title = " + applicationTitle);
        // These preference keys are the ones FcmAlertDialogFragment and FcmAlertActivity read
        // back.
        G.libPrefs.setString("lib_pref_application_name", applicationTitle);
        G.libPrefs.setString("lib_pref_gcm_dispatch_activity", fcmDispatchActivity);
        G.libPrefs.setString("lib_pref_map_dispatch_activity", mapDispatchActivity);
        // Resource ids are stored as ints, with 0 when the argument was not supplied.
        G.libPrefs.setInt("lib_pref_application_icon", this.getArguments().getInt(APPLICATION_ICON, 0));
        G.libPrefs.setInt("lib_pref_application_notification_icon", this.getArguments().getInt(APPLICATION_NOTIFICATION_ICON, 0));
    }

    @SuppressWarnings("javadoc")
    public static final String TAG = LicenseFragment.class.getName();

    /**
     * Every argument key begins with the fully qualified class name, for example that name
     * followed by ".arg.license.key", so the keys stay apart from other Bundle entries.
     */
    @SuppressWarnings("javadoc")
    public static final String LICENSE_KEY = LicenseFragment.class.getName() + ".arg.license.key";

    /**
     * Its value is the class name stored under "lib_pref_gcm_dispatch_activity", which the
     * positive button of FcmAlertActivity launches.
     */
    @SuppressWarnings("javadoc")
    public static final String FCM_DISPATCH_ACTIVITY = LicenseFragment.class.getName() + ".arg.gcm.dispatch.activity";

    @SuppressWarnings("javadoc")
    public static final String MAP_DISPATCH_ACTIVITY = LicenseFragment.class.getName() + ".arg.map.dispatch.activity";

    @SuppressWarnings("javadoc")
    public static final String APPLICATION_TITLE = LicenseFragment.class.getName() + ".arg.application.title";

    @SuppressWarnings("javadoc")
    public static final String APPLICATION_ICON = LicenseFragment.class.getName() + ".arg.application.icon";

    @SuppressWarnings("javadoc")
    public static final String APPLICATION_NOTIFICATION_ICON = LicenseFragment.class.getName() + ".arg.application.notification.icon";
}
