/*
 * Exercises PushSettingActivity, which loads the user's info and then the list of associations
 * from the test server, shows one switch row per association, and on save sends the chosen codes
 * to UserInfo/setAssoc. Rows are read from the RecyclerView after a forced measure and layout, and
 * compared as label-plus-on/off strings. Some tests hold the server's lock to decide when answers
 * arrive: to rotate the screen before they come, to break the server between the two loads, or to
 * leave while a save's answer is pending. Every failure shows a message dialog. A load failure
 * closes the screen once OK is pressed; a save failure keeps it open.
 */
package jp.lg.tokushima.naka.town.bousaiapp.push;

import static jp.lg.tokushima.naka.town.bousaiapp.push.PushTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import jp.lg.tokushima.naka.town.bousaiapp.AppTestBase;
import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.activities.MenuActivity;
import jp.lg.tokushima.naka.town.bousaiapp.activities.PushSettingActivity;
import jp.lg.tokushima.naka.town.bousaiapp.menu.MenuTestBase;
import jp.ne.gallenor.lib.G;

/** P5: the resident's association switches, opened from the menu's drawer. */
@Config(shadows = HostShadows.ShadowFirebaseMessaging.class)
public class PushSettingTest extends AppTestBase {

    private ActivityController<PushSettingActivity> controller;
    private PushSettingActivity activity;

    @Before
    public void startApp() {
        // The agreement flag is needed because the first test opens MenuActivity before the
        // settings screen.
        G.appPrefs.setBoolean("app_pref_is_agree", true);
        G.appPrefs.setString("app_pref_display_number", "10000001");
    }

    private void openSettings() {
        controller = Robolectric.buildActivity(PushSettingActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Forces an exact 1080x1600 measure and layout on every call so the adapter binds its rows
     * before they are read. All four rows fit in that space, so getChildCount matches the number
     * of associations.
     */
    private RecyclerView switches() {
        RecyclerView list = activity.findViewById(R.id.association_area);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1600);
        return list;
    }

    /** Each row as its label and "on"/"off". */
    private List<String> rows() {
        // Each call lays the list out again, so states changed by a click or a recreate are read
        // fresh.
        List<String> rows = new ArrayList<>();
        RecyclerView list = switches();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The cast relies on right_switch being a SwitchCompat in every row.
            rows.add(text(row, R.id.left_label) + " " + (((SwitchCompat) row.findViewById(R.id.right_switch)).isChecked() ? "on" : "off"));
        }
        return rows;
    }

    /**
     * Clicks OK on the most recent dialog, then idles the main looper so the click's follow-up,
     * such as finishing the screen, has run before the next assertion.
     */
    private static void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawerOpensSwitchesAndSaveSendsTheChosenAssociations() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertEquals(PushSettingActivity.class.getName(),
                MenuTestBase.selectDrawerItem(menu, R.id.menu_navigation_push_setting).getComponent().getClassName());

        openSettings();
        assertEquals("プッシュ通知設定", activity.getSupportActionBar().getTitle());
        // Four rows appear only after both the user info and the association list have answered.
        waitFor(() -> rows().size() == 4);
        assertEquals(Arrays.asList("和食自治会 on", "延野自治会 off", "仁宇自治会 on", "百合自治会 off"), rows());

        // Turns row 0 off and row 3 on. Rows 2 and 3 are then on, so the codes sent are A03 and
        // A04 in row order, and a size of four leaves no room for another code.
        switches().getChildAt(0).findViewById(R.id.right_switch).performClick();
        switches().getChildAt(3).findViewById(R.id.right_switch).performClick();
        activity.findViewById(R.id.save).performClick();
        // A successful save finishes the screen, so waiting for that also waits for the save's
        // requests.
        waitFor(activity::isFinishing);
        Map<String, String> saved = server.received("UserInfo/setAssoc").get(0);
        assertEquals("10000001", saved.get("display_number"));
        assertEquals("A03", saved.get("association_codes[0]"));
        assertEquals("A04", saved.get("association_codes[1]"));
        assertEquals(4, saved.size());
    }

    @Test
    public void loadFailuresCloseTheScreenAndASaveFailureKeepsIt() {
        // The user is unknown to the server.
        G.appPrefs.setString("app_pref_display_number", "99999999");
        openSettings();
        waitFor(() -> "アカウント情報を取得できませんでした。".equals(dialogMessage()));
        pressOk();
        assertTrue(activity.isFinishing());

        // The user is known, but saving finds it gone.
        G.appPrefs.setString("app_pref_display_number", "10000001");
        openSettings();
        waitFor(() -> rows().size() == 4);
        // The number is changed after the rows have loaded, so only the save's user-info lookup
        // fails. No setAssoc goes out, which shows the failure is caught before any codes are
        // sent.
        G.appPrefs.setString("app_pref_display_number", "99999999");
        activity.findViewById(R.id.save).performClick();
        waitFor(() -> "プッシュ通知設定を保存できませんでした。".equals(dialogMessage()));
        assertFalse(activity.isFinishing());
        assertTrue(server.received("UserInfo/setAssoc").isEmpty());

        // The association list cannot be fetched: the server is gone once the user info has come. The
        // stand-in answers under its own lock, so holding it keeps the user info back until then.
        G.appPrefs.setString("app_pref_display_number", "10000001");
        synchronized (server) {
            openSettings();
            // Changed while the lock holds back the user info, so the association list request,
            // which is made after that answer, goes to this address and fails.
            G.serverURL = "http://127.0.0.1:1/";
        }
        waitFor(() -> "地区の一覧を取得できませんでした。".equals(dialogMessage()));
        pressOk();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationKeepsTheSwitchesAsTheUserLeftThem() {
        // Rotated before the answers have come (the lock keeps them back).
        synchronized (server) {
            openSettings();
            // The recreated activity must still receive answers to the requests made before the
            // rotation.
            activity = controller.recreate().get();
        }
        waitFor(() -> rows().size() == 4);
        switches().getChildAt(0).findViewById(R.id.right_switch).performClick();
        switches().getChildAt(3).findViewById(R.id.right_switch).performClick();
        // The second recreate checks that the states the user toggled are restored, not the
        // server's original ones.
        activity = controller.recreate().get();
        assertEquals(Arrays.asList("和食自治会 off", "延野自治会 off", "仁宇自治会 on", "百合自治会 on"), rows());
    }

    @Test
    public void answerToASaveAfterLeavingIsDropped() {
        openSettings();
        waitFor(() -> rows().size() == 4);
        // Idling first runs any work that is still pending, so answerPosted below reacts only to
        // answers caused by the save.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.save).performClick();
        answerPosted();
        // The save's user info is handled; the lock keeps the answer to the codes it sends back.
        synchronized (server) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        leaveBeforeTheAnswer(controller);
        // The switches were left unchanged, so row 0 is on and its code A01 comes first.
        assertEquals("A01", server.received("UserInfo/setAssoc").get(0).get("association_codes[0]"));
    }
}
