/*
 * Tests FcmAlertActivity, which shows a push in a DialogFragment, together with the library
 * preferences that MainActivity's start writes. The first test runs MainActivity so the dialog's
 * title and OK's target come from those preferences. It then shows that OK starts the dispatch
 * activity with the push's startUrl, cancels all notifications and finishes. The second test shows
 * that a new intent to the running activity replaces its dialog rather than adding a second one,
 * and that cancel finishes without starting anything.
 */
package jp.ne.gallenor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import jp.lg.tokushima.naka.town.bousaiapp.AppTestBase;
import jp.lg.tokushima.naka.town.bousaiapp.activities.MainActivity;
import jp.lg.tokushima.naka.town.bousaiapp.activities.MenuActivity;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.controllers.MapActivity;
import jp.ne.gallenor.lib.fcm.FcmAlertActivity;

/** L4: the push alert dialog; L9: LicenseFragment, run by the app's MainActivity, stores its arguments. */
public class LibFcmAlertTest extends AppTestBase {

    /**
     * Puts the same two extras that the FCM service passes when it launches the alert.
     */
    private static Intent push(String id, String text) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FcmAlertActivity.class);
        intent.putExtra("startUrl", id);
        intent.putExtra("contentText", text);
        return intent;
    }

    /**
     * Idling commits the pending fragment transaction, so the fragment can be found by its tag,
     * the activity's class name.
     */
    private static Dialog dialog(FcmAlertActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(FcmAlertActivity.class.getName())).getDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void startStoresLicenseArgumentsThenOkOpensDispatchActivityAndClearsNotifications() {
        Robolectric.buildActivity(MainActivity.class).setup(); // L9: MainActivity adds LicenseFragment
        Context app = RuntimeEnvironment.getApplication();
        String appName = app.getString(jp.lg.tokushima.naka.town.bousaiapp.R.string.app_name);
        assertEquals(appName, G.libPrefs.getString("lib_pref_application_name", null));
        assertEquals(MenuActivity.class.getName(), G.libPrefs.getString("lib_pref_gcm_dispatch_activity", null));
        assertEquals(MapActivity.class.getName(), G.libPrefs.getString("lib_pref_map_dispatch_activity", null));
        assertEquals(jp.lg.tokushima.naka.town.bousaiapp.R.drawable.ic_stat_bousai,
                G.libPrefs.getInt("lib_pref_application_notification_icon", -1));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted first so the test can observe that OK clears it.
        nm.notify(1, new Notification.Builder(app, "push").setSmallIcon(android.R.drawable.stat_notify_chat).build());

        FcmAlertActivity activity = Robolectric.buildActivity(FcmAlertActivity.class, push("1002", "消防団の出動要請です")).setup().get();
        Dialog dialog = dialog(activity);
        // The title is the app name that MainActivity stored in library preferences.
        assertEquals(appName, text(dialog, R.id.jp_ne_gallenor_lib_gcm_dialog_title));
        assertEquals("消防団の出動要請です", text(dialog, R.id.jp_ne_gallenor_lib_gcm_dialog_text));

        dialog.findViewById(R.id.jp_ne_gallenor_lib_gcm_dialog_positive).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The target is the dispatch activity that MainActivity stored, not a fixed class.
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1002", next.getStringExtra("startUrl"));
        // A size of 0 shows that OK cancelled the notification posted above.
        assertEquals(0, shadowOf(nm).size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newPushReplacesDialogAndCancelCloses() {
        ActivityController<FcmAlertActivity> controller = Robolectric.buildActivity(FcmAlertActivity.class, push("1002", "一通目")).setup();
        // The new intent reaches the already running activity instead of starting another one.
        controller.newIntent(push("1003", "二通目"));
        FcmAlertActivity activity = controller.get();
        Dialog dialog = dialog(activity);
        assertEquals("二通目", text(dialog, R.id.jp_ne_gallenor_lib_gcm_dialog_text));
        assertEquals("1003", activity.startUrl);
        // A single fragment shows that the first push's dialog was removed when the second one was
        // shown.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());

        dialog.findViewById(R.id.jp_ne_gallenor_lib_gcm_dialog_negative).performClick();
        assertTrue(activity.isFinishing());
        // Cancel closes the alert without starting any activity, unlike OK.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
