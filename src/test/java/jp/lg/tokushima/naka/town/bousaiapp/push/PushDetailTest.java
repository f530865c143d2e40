/*
 * Opens PushDetailActivity on rows seeded the way the FCM service leaves them, then checks the
 * round trips it makes to the test server: GetPushMessage fetches the detail, NotifyResult reports
 * that the push was received, and ArrivalConfirmation carries the resident's answer. The requests
 * the server recorded, read through server.received, are the main evidence, together with the
 * views and the stored row. Every request carries the display number, which is set before each
 * test: the server knows 10000001 and does not know 99999999. The optional group extra changes the
 * screen's title and its failure messages.
 */
package jp.lg.tokushima.naka.town.bousaiapp.push;

import static jp.lg.tokushima.naka.town.bousaiapp.push.PushTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import jp.lg.tokushima.naka.town.bousaiapp.AppTestBase;
import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.activities.PushDetailActivity;
import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.activities.WebContentsActivity;
import jp.ne.gallenor.lib.exceptions.ApplicationException;

/** P4: the detail of one push, opened with its startUrl as the menu and the list open it. */
@Config(shadows = HostShadows.ShadowFirebaseMessaging.class)
public class PushDetailTest extends AppTestBase {

    private ActivityController<PushDetailActivity> controller;
    private PushDetailActivity activity;

    @Before
    public void startApp() {
        // Every request sent by the detail screen reads this number, so it must be in place before
        // any screen opens.
        G.appPrefs.setString("app_pref_display_number", "10000001");
    }

    /**
     * setup() takes the activity from create to resume at once, so the fetch has started when this
     * returns. A null group leaves the extra out altogether rather than putting a null value. Each
     * call replaces controller and activity, so later assertions always see the most recent
     * screen.
     */
    private void openDetail(String pushId, String group) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PushDetailActivity.class).putExtra("startUrl", pushId);
        if (group != null) {
            intent.putExtra(PushDetailActivity.EXTRAKEY_GOO_DISTRIBUTION_GROUP, group);
        }
        controller = Robolectric.buildActivity(PushDetailActivity.class, intent).setup();
        activity = controller.get();
    }

    @Test
    public void detailIsFetchedShownMarkedReadAndConfirmed() {
        // The row has to exist before the screen opens, because opening an id with no stored row
        // throws ApplicationException (see the last step of failuresShowTheirMessages).
        pushesArrived("1002");
        openDetail("1002", null);

        // The headline appears only after GetPushMessage has answered, so the test polls for it
        // instead of asserting straight away.
        waitFor(() -> text(activity, R.id.headline).equals("【緊急】那賀川の水位が上昇しています"));
        // The push id is sent as the first element of an array, under the key ids[0].
        assertEquals("1002", server.received("GetPushMessage").get(0).get("ids[0]"));
        assertEquals("緊急情報", activity.getSupportActionBar().getTitle());
        assertEquals("2024/06/15 06:30", text(activity, R.id.datetime));
        assertTrue(text(activity, R.id.detail_message).startsWith("那賀川の水位が氾濫危険水位に達する見込みです。"));
        // is_read is written as the string "true" once the detail has been shown.
        assertEquals("true", stored("1002").is_read);
        // NotifyResult is sent after the detail arrives, so the test waits for it on its own. It
        // carries the transmit id taken from the fetched detail, not the push id.
        waitFor(() -> server.received("NotifyResult").size() == 1);
        Map<String, String> result = server.received("NotifyResult").get(0);
        assertEquals("T2024061501", result.get("transmit_id"));
        assertEquals("1", result.get("transmit_type"));
        assertEquals("success", result.get("result_status"));
        assertEquals("10000001", result.get("display_number"));

        // The button opens the URL that came with the fetched detail in WebContentsActivity, with
        // a fixed title.
        activity.findViewById(R.id.detail_button).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebContentsActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/static/river.html", web.getStringExtra(WebContentsActivity.ARG_STR_URL));
        assertEquals("詳細情報", web.getStringExtra(WebContentsActivity.ARG_STR_TITLE));

        // Mode 1: one button, answered with status 0.
        assertFalse(shown(activity, R.id.confirmation_multi_positive_button));
        activity.findViewById(R.id.confirmation_single_button).performClick();
        waitFor(() -> shown(activity, R.id.confirmed_status));
        Map<String, String> confirmation = server.received("ArrivalConfirmation").get(0);
        assertEquals("T2024061501", confirmation.get("transmit_id"));
        // Status 0 is the answer from the single button; the yes/no test below shows that "no"
        // sends 2.
        assertEquals("0", confirmation.get("confirmation_status"));
        assertEquals("確認済みです。", text(activity, R.id.confirmed_status));
        assertFalse(shown(activity, R.id.confirmation_single_button));
        // The answered status is stored on the row as a string, so a later opening can show it.
        assertEquals("0", stored("1002").confirmed_status);
    }

    @Test
    public void yesNoAnswerAndResultOnlyWhenAskedOnce() {
        // 1003 is answered in this test; 1004 is opened later to show a push whose detail asks for
        // no result.
        pushesArrived("1003", "1004");
        openDetail("1003", "101");
        waitFor(() -> shown(activity, R.id.confirmation_multi_negative_button));
        assertTrue(shown(activity, R.id.confirmation_multi_positive_button));
        assertFalse(shown(activity, R.id.confirmation_single_button));
        activity.findViewById(R.id.confirmation_multi_negative_button).performClick();
        waitFor(() -> text(activity, R.id.confirmed_status).equals("「いいえ」と回答済みです。"));
        assertEquals("2", server.received("ArrivalConfirmation").get(0).get("confirmation_status"));

        // Opened again: read and answered already, so no new result and no buttons.
        openDetail("1003", "101");
        // This is asserted without waiting, so the answered state is on screen as soon as setup
        // returns.
        assertEquals("「いいえ」と回答済みです。", text(activity, R.id.confirmed_status));
        assertFalse(shown(activity, R.id.confirmation_multi_negative_button));
        // requestResult 0: no result is sent.
        openDetail("1004", "102");
        waitFor(() -> shown(activity, R.id.confirmation_single_button));
        // settle gives any NotifyResult that would be sent time to arrive. The count of one then
        // proves that neither the reopened 1003 nor 1004 sent a result.
        settle();
        assertEquals(1, server.received("NotifyResult").size());
        assertEquals("T2024061502", server.received("NotifyResult").get(0).get("transmit_id"));
    }

    @Test
    public void failuresShowTheirMessages() {
        // The server does not know this push: the group's message under the group's title.
        pushesArrived("9999");
        openDetail("9999", "102");
        // The test waits for any dialog to appear, then checks its text.
        waitFor(() -> dialogMessage() != null);
        assertEquals("職員向け情報を取得できませんでした。", dialogMessage());
        assertEquals("職員向け情報", activity.getSupportActionBar().getTitle());

        // The server does not know the user: the answer is not taken, the button stays.
        G.appPrefs.setString("app_pref_display_number", "99999999");
        // The row is seeded here, after the display number has changed, so only the confirmation
        // request meets the unknown user.
        pushesArrived("1004");
        openDetail("1004", "102");
        waitFor(() -> shown(activity, R.id.confirmation_single_button));
        activity.findViewById(R.id.confirmation_single_button).performClick();
        waitFor(() -> "確認結果を送信できませんでした。".equals(dialogMessage()));
        assertTrue(shown(activity, R.id.confirmation_single_button));
        // The empty status shows that the failed answer was not written to the row.
        assertEquals("", stored("1004").confirmed_status);

        // No stored row for the id.
        assertThrows(ApplicationException.class, () -> openDetail("8888", null));
    }

    @Test
    public void answerAfterLeavingIsDropped() {
        pushesArrived("1002");
        // The stand-in answers under its own lock, so holding it keeps the answer back until the
        // screen is up and the looper is idle.
        synchronized (server) {
            openDetail("1002", null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Waits until the fetch's answer is posted, destroys the screen, and then lets the answer
        // run; the test passes if handling it does not throw.
        leaveBeforeTheAnswer(controller);
        // The request itself went out; only its answer reached a screen that had already been
        // destroyed.
        assertEquals("1002", server.received("GetPushMessage").get(0).get("ids[0]"));
    }
}
