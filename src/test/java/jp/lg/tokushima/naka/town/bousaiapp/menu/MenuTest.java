/*
 * Drives the menu screen against the town server that the base classes start. It taps home tiles
 * and drawer items and checks the intents they start. It waits for the start's background push
 * fetch and communication-log upload to reach the app database, the event table and the library
 * prefs. It also feeds permission answers and activity results in by hand. Each startMenu call
 * replaces the shared controller, so later pause, resume or recreate calls act on the newest menu.
 * Prefs written between starts, such as the user type, shape the next start's drawer and tiles.
 */
package jp.lg.tokushima.naka.town.bousaiapp.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.activities.ContentsListActivity;
import jp.lg.tokushima.naka.town.bousaiapp.activities.EventConsoleActivity;
import jp.lg.tokushima.naka.town.bousaiapp.activities.InformationActivity;
import jp.lg.tokushima.naka.town.bousaiapp.activities.LoginActivity;
import jp.lg.tokushima.naka.town.bousaiapp.activities.MenuActivity;
import jp.lg.tokushima.naka.town.bousaiapp.activities.PushDetailActivity;
import jp.lg.tokushima.naka.town.bousaiapp.activities.PushSettingActivity;
import jp.lg.tokushima.naka.town.bousaiapp.activities.WeatherActivity;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.controllers.MapActivity;
import jp.lg.tokushima.naka.town.bousaiapp.db.BousaiDatabaseHelper;
import jp.lg.tokushima.naka.town.bousaiapp.db.entities.InformationEntity;
import jp.lg.tokushima.naka.town.bousaiapp.db.models.InformationModel;
import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.activities.WebContentsActivity;
import jp.ne.gallenor.lib.db.Database;
import jp.ne.gallenor.lib.db.entities.EventEntity;
import jp.ne.gallenor.lib.db.models.EventModel;
import jp.ne.gallenor.lib.location.LocationService;
import townserver.TownServer;

/** S2: the menu's home tiles, drawer, permission answer, communication log and pending push. */
public class MenuTest extends MenuTestBase {

    @Test
    public void homeTilesOpenTheirScreens() {
        MenuActivity menu = startMenu();
        // Each pair is a tile title and the distribution group extra that its InformationActivity
        // intent must carry.
        String[][] groups = {{"緊急情報", "100"}, {"職員向け情報", "102"}, {"消防団向け情報", "101"}, {"町からのお知らせ", "103"}};
        for (String[] group : groups) {
            Intent intent = tap(menu, group[0]);
            assertScreen(InformationActivity.class, intent);
            assertEquals(group[1], intent.getStringExtra(InformationActivity.EXTRAKEY_GOO_DISTRIBUTION_GROUP));
        }
        assertScreen(MapActivity.class, tap(menu, "防災マップ"));
        assertScreen(WeatherActivity.class, tap(menu, "気象情報"));
        Intent help = tap(menu, "ヘルプ");
        assertScreen(ContentsListActivity.class, help);
        // With no user type stored, the help tile opens contents 80100, the same id that user type
        // 1 gets in the drawer test.
        assertEquals(80100, help.getIntExtra(ContentsListActivity.INTENT_EXTRA_KEY_CONTENTS_ID, 0));

        tap(menu, "職員ログイン（一般）");
        // The login tile starts its screen for a result, so the request is read from the
        // for-result queue to get its intent for receiveResult.
        ShadowActivity.IntentForResult login = shadowOf(menu).getNextStartedActivityForResult();
        assertScreen(LoginActivity.class, login.intent);
        // User type 3 is the one the drawer test maps to help contents 80300.
        assertEquals("3", login.intent.getStringExtra(LoginActivity.INTENT_EXTRA_KEY_USER_TYPE));
        // The login screen answers 1 on success: the menu restarts itself.
        shadowOf(menu).receiveResult(login.intent, 1, null);
        assertTrue(menu.isFinishing());
        assertScreen(MenuActivity.class, shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void latestPushIsStoredAndTilesCountUnread() {
        MenuActivity menu = startMenu();
        // The latest-push debug item starts no screen. The wait below then expects five
        // notification rows stored from the server's GetPushMessage answer, which is sent with the
        // dev API key.
        assertNull(selectDrawerItem(menu, R.id.menu_navigation_debug_latest_push));
        waitFor(() -> information().size() == 5);
        assertEquals("naka-dev-api-key", server.received("GetPushMessage").get(0).get("key"));
        InformationEntity urgent = InformationModel.selectPushId(db(), "1002");
        assertEquals("【緊急】那賀川の水位が上昇しています", urgent.headline);
        assertEquals("100", urgent.goo_distribution_group);

        // Pausing and resuming recounts the tiles from the stored rows: the town notice group has
        // two unread rows and the other groups one each.
        controller.pause().resume();
        assertEquals(Arrays.asList("緊急情報 1未読", "職員向け情報 1未読", "消防団向け情報 1未読", "町からのお知らせ 2未読"),
                rows(menu).subList(0, 4));
        Database db = db();
        // Marking the urgent row read leaves its group with no unread rows, so after the next
        // resume the first tile shows its bare title.
        InformationModel.read(db, urgent.id);
        db.close();
        controller.pause().resume();
        assertEquals("緊急情報", rows(menu).get(0));
    }

    /**
     * Opens the app's own database through a new helper; the caller must close it, as information
     * does.
     */
    private static Database db() {
        return Database.open(new BousaiDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase());
    }

    private static List<InformationEntity> information() {
        Database db = db();
        try {
            // Reads the recent notification rows, capped at 100, and closes the database even if
            // the read throws.
            return InformationModel.selectRecently(db, 100, "notification");
        } finally {
            db.close();
        }
    }

    @Test
    public void drawerItemsFollowLoginAndRole() {
        MenuActivity menu = startMenu();
        Menu items = menu.getNavigationView().getMenu();
        assertFalse(items.findItem(R.id.menu_navigation_push_setting).isVisible());
        assertFalse(items.findItem(R.id.menu_navigation_pref_account).isVisible());
        assertEquals("バージョン 1.7.0", items.findItem(R.id.menu_app_version).getTitle().toString());
        Intent terms = selectDrawerItem(menu, R.id.menu_navigation_terms_of_service);
        assertScreen(WebContentsActivity.class, terms);
        assertEquals("file:///android_asset/html/terms.html", terms.getStringExtra(WebContentsActivity.ARG_STR_URL));
        assertEquals("利用規約", terms.getStringExtra(WebContentsActivity.ARG_STR_TITLE));
        assertScreen(EventConsoleActivity.class, selectDrawerItem(menu, R.id.menu_navigation_debug_console));
        // Before login, the help drawer item opens the same contents 80100 as the help tile.
        assertEquals(80100, selectDrawerItem(menu, R.id.menu_navigation_help)
                .getIntExtra(ContentsListActivity.INTENT_EXTRA_KEY_CONTENTS_ID, 0));

        // Logged in as a fire brigade member, as the login screen stores it.
        G.appPrefs.setString("app_pref_display_number", "20000001");
        G.appPrefs.setString("app_pref_user_type", "2");
        // Starting again rebuilds the drawer and tiles from the login just stored.
        menu = startMenu();
        items = menu.getNavigationView().getMenu();
        assertTrue(items.findItem(R.id.menu_navigation_push_setting).isVisible());
        assertTrue(items.findItem(R.id.menu_navigation_pref_account).isVisible());
        assertFalse(rows(menu).contains("消防団員ログイン"));
        // Seven rows, against the ten that a start without a login shows.
        assertEquals(7, rows(menu).size());
        assertScreen(PushSettingActivity.class, selectDrawerItem(menu, R.id.menu_navigation_push_setting));
        Intent account = selectDrawerItem(menu, R.id.menu_navigation_pref_account);
        assertScreen(ContentsListActivity.class, account);
        assertEquals(70000, account.getIntExtra(ContentsListActivity.INTENT_EXTRA_KEY_CONTENTS_ID, 0));
        // Each pair is a user type and the help contents id it must open. The help item reads the
        // stored type on every tap, so no restart is needed between roles.
        String[][] help = {{"2", "80200"}, {"3", "80300"}, {"4", "80400"}, {"1", "80100"}};
        for (String[] role : help) {
            G.appPrefs.setString("app_pref_user_type", role[0]);
            assertEquals(Integer.parseInt(role[1]), selectDrawerItem(menu, R.id.menu_navigation_help)
                    .getIntExtra(ContentsListActivity.INTENT_EXTRA_KEY_CONTENTS_ID, 0));
        }
    }

    @Test
    public void locationPermissionAnswerStartsLocationService() {
        MenuActivity menu = startMenu();
        assertNull(shadowOf(menu).getNextStartedService());
        AlertDialog asked = null;
        // Picks the location explanation dialog out of every shown dialog by its message text,
        // passing over any others.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (menu.getString(R.string.implore_fine_location).equals(
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString())) {
                asked = (AlertDialog) dialog;
            }
        }
        // The positive button leads to the system permission request, which is recorded only once
        // the main looper has run.
        asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(menu).getLastRequestedPermission();
        // The request must carry the menu's own locationRequestCode and ask for fine location
        // alone.
        assertEquals(menu.locationRequestCode, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));

        // The host's part: the user denies, then grants.
        menu.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // A denied answer starts no service.
        assertNull(shadowOf(menu).getNextStartedService());
        // Granting in the shadow application as well as in the answer makes the permission still
        // hold at the next start, which then starts the service with no dialog.
        shadowOf(menu.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        menu.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertScreen(LocationService.class, shadowOf(menu).getNextStartedService());

        // Granted before: the next start starts the service at once.
        menu = startMenu();
        assertScreen(LocationService.class, shadowOf(menu).getNextStartedService());
    }

    @Test
    public void communicationLogKeepsTheFailedRecordUntilAnAck() throws Exception {
        // The port is kept so the server can come back on the same port later.
        int port = server.port();
        server.stop();
        MenuActivity menu = startMenu();
        // Starting with the server down makes the log upload fail, writing an error event and
        // keeping the record in the library prefs.
        waitFor(() -> logged("ログメッセージ登録 エラー"));
        String failed = G.libPrefs.getString("lib_pref_communication_log_ng", "");
        // The kept record is a 14-digit timestamp, NG, the position 0.0,0.0, the number 2 and a
        // text with no tab, because tabs separate records when they are sent.
        assertTrue(failed, failed.matches("\\d{14}#NG#0\\.0,0\\.0#2#[^\t]+"));

        // Restarts the server on the same port from the stub data directory.
        server = TownServer.start(port, Paths.get("stubs/server/data"));
        menu = startMenu();
        waitFor(() -> logged("ログメッセージ登録 ACK"));
        // The ACK clears the kept record to an empty string.
        assertEquals("", G.libPrefs.getString("lib_pref_communication_log_ng", "x"));
        Map<String, String> sent = server.received("PutLogMessage").get(0);
        assertEquals("naka-dev-api-key", sent.get("key"));
        // The upload joins records with tabs: first the new OK record, then the kept failed record
        // unchanged, so two records in all.
        String[] records = sent.get("message").split("\t");
        assertEquals(2, records.length);
        assertTrue(records[0], records[0].matches("\\d{14}#OK#0\\.0,0\\.0#2#.+"));
        assertEquals(failed, records[1]);
    }

    /**
     * True once an event with exactly this title is among the 100 newest in the library's event
     * database.
     */
    private static boolean logged(String title) {
        for (EventEntity event : EventModel.selectRecently(G.libDb, 100)) {
            if (event.title.equals(title)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pushHandedToTheMenuOpensItsDetailOnce() {
        // The agreement is set here because this test builds the menu from its own intent rather
        // than through startMenu.
        G.appPrefs.setBoolean("app_pref_is_agree", true);
        // As the push alert's OK button starts the dispatch activity.
        Intent fromAlert = new Intent().setClassName(RuntimeEnvironment.getApplication(), MenuActivity.class.getName()).putExtra("startUrl", "1002");
        MenuActivity menu = start(MenuActivity.class, fromAlert);
        Intent detail = shadowOf(menu).getNextStartedActivity();
        assertScreen(PushDetailActivity.class, detail);
        assertEquals("1002", detail.getStringExtra("startUrl"));

        // The startUrl is handled only once: neither a resume nor a recreate followed by an idle
        // looper starts a second detail screen.
        controller.pause().resume();
        assertNull(shadowOf(menu).getNextStartedActivity());
        Activity recreated = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(recreated).getNextStartedActivity());
    }
}
