/*
 * Drives PrefPushActivity, the push notification settings screen, through the pickers it starts
 * for results, its toggles and spinners, and its area slot list. onPause writes every choice to
 * library prefs. Back or Up sends the settings with SetPushNotification and finishes once the send
 * succeeds or the user confirms the error dialog. Robolectric does not run the activities the
 * screen starts, so each picker is built by hand from the started intent and its result is fed
 * back with receiveResult. Swipes and drags are produced by calling ItemTouchHelper's callback,
 * reached by reflection, as the touch framework would.
 */
package jp.ne.gallenor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import jp.ne.gallenor.lib.activities.CityPickerActivity;
import jp.ne.gallenor.lib.activities.PrefPushActivity;
import jp.ne.gallenor.lib.activities.VolcanoSelectActivity;
import jp.ne.gallenor.lib.models.bousai.AreaInfo;

/** L5: PrefPushActivity with its pickers, saved on pause, sent with SetPushNotification on Back/Up. */
public class LibPrefPushTest extends LibTestBase {

    private static ActivityController<PrefPushActivity> open() {
        // The token goes in before setup, so the send carries it and server.pushSettings can look
        // the settings up by it.
        G.libPrefs.setString("lib_pref_gcm_registration_id", "resident-device-token"); // the FCM token (P2)
        ActivityController<PrefPushActivity> controller = Robolectric.buildActivity(PrefPushActivity.class).setup();
        idle();
        return controller;
    }

    /**
     * position is the spinner adapter index, not the value it shows.
     */
    private static void select(Activity activity, int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
    }

    /**
     * Both failure paths show the same server error message; the dialog is returned so the caller
     * can press OK.
     */
    private static AlertDialog errorDialog(Activity activity) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.jp_ne_gallenor_lib_error_server),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void settingsChosenOnScreenAreSentOnBack() {
        ActivityController<PrefPushActivity> controller = open();
        PrefPushActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);

        // area slot 1 -> CityPickerActivity: area -> prefecture -> city (GetAreaInfo)
        tap(activity, "未設定");
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(CityPickerActivity.class.getName(), pick.intent.getComponent().getClassName());
        CityPickerActivity picker = Robolectric.buildActivity(CityPickerActivity.class, pick.intent).setup().get();
        idle();
        tap(picker, "四国");
        tap(picker, "徳島県");
        waitFor(() -> find(picker.getWindow().getDecorView(), "那賀町") != null);
        tap(picker, "那賀町");
        assertTrue(picker.isFinishing());
        // The picker's own result code and intent are handed back, just as the framework would
        // deliver them.
        shadow.receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        // The filled slot shows prefecture and city joined by a space.
        assertNotNull(find(activity.getWindow().getDecorView(), "徳島県 那賀町"));

        // categories, spinners, time window
        tap(activity, "台風");
        assertEquals(View.GONE, activity.findViewById(R.id.jp_ne_gallenor_lib_pref_push_typhoon_distance).getVisibility());
        select(activity, R.id.jp_ne_gallenor_lib_pref_push_quake_intensity, 2);
        tap(activity, "時間帯を指定する");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.jp_ne_gallenor_lib_pref_push_time_appoint_group).getVisibility());
        // Start and end indices 8 and 20 are sent as 8:00:00 and 20:00:00.
        select(activity, R.id.jp_ne_gallenor_lib_pref_push_time_appoint_start, 8);
        select(activity, R.id.jp_ne_gallenor_lib_pref_push_time_appoint_end, 20);

        // volcano count via VolcanoSelectActivity
        tap(activity, "火山");
        tap(activity, activity.getString(R.string.jp_ne_gallenor_lib_pref_push_volcano_select));
        ShadowActivity.IntentForResult volcanoes = shadow.getNextStartedActivityForResult();
        assertEquals(VolcanoSelectActivity.class.getName(), volcanoes.intent.getComponent().getClassName());
        ActivityController<VolcanoSelectActivity> vc = Robolectric.buildActivity(VolcanoSelectActivity.class, volcanoes.intent).setup();
        idle();
        tap(vc.get(), "九州");
        tap(vc.get(), "桜島");
        // The volcano screen is destroyed before the result arrives; its checks are already in the
        // database, so the count shows 1 even with RESULT_CANCELED.
        vc.pause().stop().destroy();
        shadow.receiveResult(volcanoes.intent, Activity.RESULT_CANCELED, null);
        assertEquals("1" + activity.getString(R.string.jp_ne_gallenor_lib_pref_push_volcano_count),
                ((TextView) activity.findViewById(R.id.jp_ne_gallenor_lib_pref_push_volcano_count)).getText().toString());

        // leaving the screen saves (the interlock L2 reads, too); Back sends
        controller.pause();
        assertFalse(G.libPrefs.getBoolean("lib_pref_push_typhoon", true));
        assertTrue(G.libPrefs.getBoolean("lib_pref_push_area_interlock", false));
        assertEquals("3636800", new Gson().fromJson(G.libPrefs.getString("lib_pref_user_registered_area_1", ""), AreaInfo.class).cityCode);
        controller.resume();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The screen finishes only after the send completes, so the test waits for finishing.
        waitFor(activity::isFinishing);
        Map<String, String> sent = server.pushSettings("resident-device-token");
        StringBuilder categories = new StringBuilder();
        // Categories are indexed keys counted up from 0 until the first missing index.
        for (int i = 0; sent.containsKey("category_no[" + i + "]"); i++) {
            categories.append(sent.get("category_no[" + i + "]")).append(' ');
        }
        assertEquals("1 2 4 5 6 50 ", categories.toString());
        // volcano_code[1] is null because only one volcano was checked.
        assertEquals("36368 3636800 506 null 5 2 8:00:00 20:00:00 1", String.join(" ", sent.get("app_code"),
                sent.get("areaInformation_city_code[0]"), sent.get("volcano_code[0]"), sent.get("volcano_code[1]"),
                sent.get("earthquake_scale"), sent.get("push_mode"), sent.get("push_start_time"),
                sent.get("push_end_time"), sent.get("notify_current_location")));
    }

    @Test
    public void swipeClearsSlotAndNoNetworkOrServerFailureShowsErrorDialog() throws Exception {
        // Two slots are preloaded, so the swipe on slot 1 must move slot 2 up.
        G.libPrefs.setString("lib_pref_user_registered_area_1", new Gson().toJson(new AreaInfo("徳島県", "36", "阿南市", "3620400", "360020")));
        G.libPrefs.setString("lib_pref_user_registered_area_2", new Gson().toJson(new AreaInfo("徳島県", "36", "那賀町", "3636800", "360020")));
        PrefPushActivity activity = open().get();

        // the host's part: ItemTouchHelper recognises a right swipe on slot 1 and calls the screen's callback
        RecyclerView areas = activity.findViewById(R.id.jp_ne_gallenor_lib_pref_area);
        // ItemTouchHelper keeps its callback in the private field mCallback, and it is the list's
        // first item decoration; both points must hold for this lookup.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(areas.getItemDecorationAt(0)))
                .onSwiped(areas.findViewHolderForAdapterPosition(0), ItemTouchHelper.RIGHT);
        idle();

        // no network: Up saves, shows the error dialog, sends nothing; OK closes the screen
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the screen treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        AlertDialog dialog = errorDialog(activity);
        // Up saved before the dialog: the swipe moved the second city into slot 1 and emptied slot
        // 2.
        assertTrue(G.libPrefs.getString("lib_pref_user_registered_area_1", "").contains("3636800"));
        assertEquals("", G.libPrefs.getString("lib_pref_user_registered_area_2", null));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // Offline, no SetPushNotification request reaches the server.
        assertTrue(server.received("SetPushNotification").isEmpty());

        // server down: the send fails and the same dialog closes the screen
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        PrefPushActivity second = open().get();
        // Stopped after open, so setup is not affected and only the send on Back fails.
        server.stop();
        second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Waits for a new dialog, not the one left from the offline case.
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        errorDialog(second).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(second.isFinishing());
    }

    @Test
    public void draggedRowsKeepTheirAreasAndATapOnALeavingRowDoesNothing() throws Exception {
        G.libPrefs.setString("lib_pref_user_registered_area_1", new Gson().toJson(new AreaInfo("徳島県", "36", "阿南市", "3620400", "360020")));
        G.libPrefs.setString("lib_pref_user_registered_area_2", new Gson().toJson(new AreaInfo("徳島県", "36", "那賀町", "3636800", "360020")));
        ActivityController<PrefPushActivity> controller = open();
        RecyclerView areas = controller.get().findViewById(R.id.jp_ne_gallenor_lib_pref_area);
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ItemTouchHelper.Callback touch = (ItemTouchHelper.Callback) callback.get(areas.getItemDecorationAt(0));

        // the host's part: the user drags slot 1 below slot 2, swipes the top row (那賀町) away and taps it as it leaves
        touch.onMove(areas, areas.findViewHolderForAdapterPosition(0), areas.findViewHolderForAdapterPosition(1));
        idle();
        RecyclerView.ViewHolder top = areas.findViewHolderForAdapterPosition(0);
        assertNotNull(find(top.itemView, "徳島県 那賀町"));
        touch.onSwiped(top, ItemTouchHelper.RIGHT);
        // The click comes right after the swipe, before idle(), so it lands on the leaving row and
        // no picker is started.
        top.itemView.performClick();
        idle();
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
        controller.pause();
        // After the drag and the swipe, the remaining city is saved in slot 1 and slot 2 is
        // written as empty.
        assertTrue(G.libPrefs.getString("lib_pref_user_registered_area_1", "").contains("3620400"));
        assertEquals("", G.libPrefs.getString("lib_pref_user_registered_area_2", null));
    }
}
