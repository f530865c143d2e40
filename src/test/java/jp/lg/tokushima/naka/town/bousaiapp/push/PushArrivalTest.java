/*
 * Drives NakachoFcmService directly with data messages built from key/value pairs, then checks
 * every effect one arrival has: the stored information row, the notification and its channel, the
 * launch of the alert activity and the logged event. MainActivity is set up before each test, and
 * the launches it queued are then cleared, so each test sees only the launches its own pushes
 * cause. The first test follows the notification's tap through MenuActivity to PushDetailActivity.
 * The second shows that duplicates and messages lacking startUrl or contentText leave no trace.
 * The third covers a token refresh.
 */
package jp.lg.tokushima.naka.town.bousaiapp.push;

import static jp.lg.tokushima.naka.town.bousaiapp.push.PushTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.lg.tokushima.naka.town.bousaiapp.AppTestBase;
import jp.lg.tokushima.naka.town.bousaiapp.activities.MainActivity;
import jp.lg.tokushima.naka.town.bousaiapp.activities.MenuActivity;
import jp.lg.tokushima.naka.town.bousaiapp.activities.PushDetailActivity;
import jp.lg.tokushima.naka.town.bousaiapp.db.entities.InformationEntity;
import jp.lg.tokushima.naka.town.bousaiapp.db.models.InformationModel;
import jp.lg.tokushima.naka.town.bousaiapp.fcm.NakachoFcmService;
import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.db.Database;
import jp.ne.gallenor.lib.db.models.EventModel;
import jp.ne.gallenor.lib.fcm.FcmAlertActivity;

/** P1: a Firebase data message reaches NakachoFcmService (Firebase's delivery is the host's part). */
@Config(shadows = HostShadows.ShadowFirebaseMessaging.class)
public class PushArrivalTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created fresh in startApp for every test, so no state carries over between tests except what
     * is stored in the database and preferences.
     */
    private NakachoFcmService service;
    private NotificationManager notifications;

    @Before
    public void startApp() {
        // The program's start stores the dispatch activity, app name and notification icon.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Discards the launches queued by MainActivity's setup, so that getNextStartedActivity in
        // each test returns only an activity started by a push.
        shadowOf(app).clearNextStartedActivities();
        // setupService runs the service's onCreate, so onMessageReceived can be called on it
        // directly without any Firebase delivery.
        service = Robolectric.setupService(NakachoFcmService.class);
        notifications = app.getSystemService(NotificationManager.class);
    }

    /**
     * Reads the arguments as alternating keys and values, so callers must pass an even count or
     * keyValues[i + 1] runs past the end. For example, receive("startUrl", "1002", "contentText",
     * "x") puts two string entries into the bundle.
     */
    private void receive(String... keyValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.putString(keyValues[i], keyValues[i + 1]);
        }
        // The RemoteMessage is built around the bundle, so the bundle's entries are the message's
        // data.
        service.onMessageReceived(new RemoteMessage(data));
    }

    /**
     * Asks for at most 1000 recent events, so the count is exact only while fewer are stored. The
     * tests use it only to compare a count taken before with one taken after.
     */
    private int events() {
        return EventModel.selectRecently(G.libDb, 1000).size();
    }

    @Test
    public void pushIsStoredNotifiedAlertedAndOpensItsDetail() {
        receive("startUrl", "1002", "contentText", "那賀川の水位が上昇しています");

        InformationEntity row = stored("1002");
        assertEquals("那賀川の水位が上昇しています", row.message);
        // is_acquired stays "false" because the service stores only the id and the text; the
        // detail screen fetches the rest of the push later.
        assertEquals("false", row.is_acquired);
        Notification notification = shadowOf(notifications).getNotification(NakachoFcmService.NOTIFICATION_ID);
        assertEquals(NakachoFcmService.channelId, notification.getChannelId());
        assertNotNull(notifications.getNotificationChannel(NakachoFcmService.channelId));
        assertEquals("那賀川の水位が上昇しています", shadowOf(notification).getContentText());
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(FcmAlertActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("1002", alert.getStringExtra("startUrl"));
        // The newest event is the one logged for this receipt, because nothing else has run since
        // the push arrived.
        assertEquals("FCM受信", EventModel.selectRecently(G.libDb, 1).get(0).title);

        // A tap on the notification opens the dispatch activity, which opens the push's detail.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MenuActivity.class.getName(), tap.getComponent().getClassName());
        // The agreement flag is set before MenuActivity is built from the tap's intent, as every
        // test that opens the menu does.
        G.appPrefs.setBoolean("app_pref_is_agree", true);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, tap).setup().get();
        Intent detail = shadowOf(menu).getNextStartedActivity();
        assertEquals(PushDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1002", detail.getStringExtra("startUrl"));
    }

    @Test
    public void repeatedOrIncompletePushesAreIgnored() {
        // This first push is received and its effects are wiped, and only then is the baseline
        // taken, so anything that appears after it can come only from the three pushes below.
        receive("startUrl", "1003", "contentText", "消防団員の参集について");
        shadowOf(app).clearNextStartedActivities();
        notifications.cancelAll();
        int events = events();

        // The same id and text a second time, then two pushes that each lack one of the two
        // required keys.
        receive("startUrl", "1003", "contentText", "消防団員の参集について");
        receive("startUrl", "1004");
        receive("contentText", "本文だけの通知");

        Database db = open();
        // Only the first row for 1003 exists: neither the duplicate nor the incomplete pushes
        // inserted a row.
        assertEquals(1, InformationModel.count(db, "notification"));
        db.close();
        // The list is empty because cancelAll removed the first push's notification and none of
        // the ignored pushes posted a new one.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(events, events());

        // With the dialog setting off a new push is stored and notified, but no alert opens.
        G.libPrefs.setBoolean("lib_pref_push_dialog_enabled", false);
        receive("startUrl", "1005", "contentText", "避難所の開設について");
        assertNotNull(stored("1005"));
        // There is exactly one notification because the earlier ones were cancelled and the
        // ignored pushes added none.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void newTokenIsStoredAndMarkedForTheServer() {
        // The flag is set to true first, so the assertion shows that onNewToken clears it, marking
        // the new token as not yet sent to the server.
        G.appPrefs.setBoolean("app_token_update_flg", true);
        service.onNewToken("fcm-token-2");
        // The default "" is returned when no token is stored at all.
        assertEquals("fcm-token-2", G.libPrefs.getString("lib_pref_gcm_registration_id", ""));
        assertFalse(G.appPrefs.getBoolean("app_token_update_flg", true));
    }
}
