/*
 * Hands legacy GCM intents straight to the library's GcmIntentService and checks what one handling
 * leaves behind: a push row, a notification, an alert screen and an event. startApp first runs
 * MainActivity so the library has the values the service relies on, then clears the screens that
 * start opened so that only the service's screens show up. A push needs both startUrl and
 * contentText. Error message types, and a push missing either key, write only error events and
 * store, notify and start nothing.
 */
package jp.lg.tokushima.naka.town.bousaiapp.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jp.lg.tokushima.naka.town.bousaiapp.AppTestBase;
import jp.lg.tokushima.naka.town.bousaiapp.activities.MainActivity;
import jp.lg.tokushima.naka.town.bousaiapp.activities.MenuActivity;
import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.db.entities.EventEntity;
import jp.ne.gallenor.lib.db.entities.PushEntity;
import jp.ne.gallenor.lib.db.models.EventModel;
import jp.ne.gallenor.lib.db.models.PushModel;
import jp.ne.gallenor.lib.fcm.FcmAlertActivity;
import jp.ne.gallenor.lib.gcm.GcmIntentService;

/** P6: a legacy GCM push intent handled by the library's GcmIntentService (delivery is the host's part). */
public class GcmPushTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startApp() {
        // The program's start stores the dispatch activity, app name and notification icon.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Clearing the start's screens means any started activity seen later came from the
        // service.
        shadowOf(app).clearNextStartedActivities();
    }

    private void deliver(Intent push) {
        // Builds and creates the service, then calls onHandleIntent directly on the test thread,
        // so the handling is done when deliver returns.
        Robolectric.buildService(GcmIntentService.class, push).create().get().onHandleIntent(push);
    }

    /**
     * Arguments are read in pairs, key then value: push("startUrl", "1002") puts startUrl = 1002
     * as a string extra.
     */
    private static Intent push(String... keyValues) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GcmIntentService.class);
        for (int i = 0; i < keyValues.length; i += 2) {
            intent.putExtra(keyValues[i], keyValues[i + 1]);
        }
        return intent;
    }

    @Test
    public void pushIsStoredNotifiedAndAlerted() {
        Intent push = push("startUrl", "1002", "contentText", "那賀川の水位が上昇しています");
        // The manifest must declare the service for this intent to resolve.
        assertNotNull(app.getPackageManager().resolveService(push, 0));
        deliver(push);

        PushEntity row = PushModel.selectPushId(G.libDb, "1002");
        assertEquals("那賀川の水位が上昇しています", row.message);
        // The row is stored with is_acquired as the text false; the information list later fetches
        // rows like this one from the server.
        assertEquals("false", row.is_acquired);
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("那賀川の水位が上昇しています", shadowOf(notification).getContentText());
        // Tapping the notification opens MenuActivity with the same startUrl, which MenuTest shows
        // opening the detail once.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MenuActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("1002", tap.getStringExtra("startUrl"));
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(FcmAlertActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("那賀川の水位が上昇しています", alert.getStringExtra("contentText"));
        // The newest event records the GCM receipt.
        assertEquals("GCM受信", EventModel.selectRecently(G.libDb, 1).get(0).title);
    }

    @Test
    public void errorsWriteErrorEventsAndStoreNothing() {
        deliver(push("message_type", "send_error", "startUrl", "1003", "contentText", "送信エラー"));
        deliver(push("message_type", "deleted_messages", "startUrl", "1004", "contentText", "削除"));
        deliver(push("startUrl", "1005"));

        // Error events come back newest first, in reverse order of delivery: the push missing
        // contentText comes first and the send error last.
        List<EventEntity> errors = EventModel.selectRecently(G.libDb, 10, "error");
        assertEquals(3, errors.size());
        assertEquals("PUSH受信：startUrlかcontentTextが取得できない", errors.get(0).title);
        assertEquals("GCM：MESSAGE_TYPE_DELETED", errors.get(1).title);
        assertEquals("GCM：MESSAGE_TYPE_SEND_ERROR", errors.get(2).title);
        assertEquals(0, PushModel.count(G.libDb, "notification"));
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
