/*
 * Opens MenuActivity with shadows that supply Play services and a fixed Firebase token. It then
 * checks that the token and the app version are stored in library preferences during setup. After
 * that, a server check (Token/CheckToken) runs, followed by an update (Token/UpdateToken) when the
 * server lacks the token, and app_token_update_flg is set at the end. The flag gates the check:
 * once it is true, later menu starts send no check, and after a failed check it stays false, so
 * the next start tries again.
 */
package jp.lg.tokushima.naka.town.bousaiapp.push;

import static jp.lg.tokushima.naka.town.bousaiapp.push.PushTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import jp.lg.tokushima.naka.town.bousaiapp.AppTestBase;
import jp.lg.tokushima.naka.town.bousaiapp.activities.MenuActivity;
import jp.ne.gallenor.lib.G;

/**
 * P2: the menu registers the Firebase token (BousaiActivity) and its home fragment checks and updates
 * it on the server (BaseContentsFragment). Play services and the token are the host's part.
 */
@Config(shadows = {HostShadows.ShadowFirebaseMessaging.class, HostShadows.ShadowFirebaseInstanceId.class,
        HostShadows.ShadowGooglePlayServicesUtil.class})
public class PushTokenTest extends AppTestBase {

    @Before
    public void startApp() {
        // The static token is what the token shadow hands out; each test sets its own before
        // opening the menu.
        HostShadows.token = "fcm-token-new";
        G.appPrefs.setBoolean("app_pref_is_agree", true);
        G.appPrefs.setString("app_pref_display_number", "10000001");
    }

    private static void openMenu() {
        Robolectric.buildActivity(MenuActivity.class).setup();
    }

    @Test
    public void menuRegistersTheTokenAndUpdatesTheServerOnce() {
        openMenu();
        // The token is stored during setup itself, so it is asserted without waiting.
        assertEquals("fcm-token-new", G.libPrefs.getString("lib_pref_gcm_registration_id", ""));
        assertEquals(G.versionCode, G.libPrefs.getInt("lib_pref_version_at_gcm_registration", 0));

        // The flag is set last, so once it is true both server requests have been recorded.
        waitFor(() -> G.appPrefs.getBoolean("app_token_update_flg", false));
        Map<String, String> check = server.received("Token/CheckToken").get(0);
        assertEquals("10000001", check.get("display_number"));
        assertEquals("fcm-token-new", check.get("device_code"));
        Map<String, String> update = server.received("Token/UpdateToken").get(0);
        assertEquals("10000001", update.get("display_number"));
        assertEquals("fcm-token-new", update.get("device_code"));

        // The flag stops the check on the next start.
        openMenu();
        settle();
        // Only the first start sent a check; the second was stopped by the flag.
        assertEquals(1, server.received("Token/CheckToken").size());
    }

    @Test
    public void versionChangeRegistersAgainAndAKnownTokenNeedsNoUpdate() {
        // A stored token and a version one lower than the current one, so the menu registers again
        // and keeps the previous token under the old-token key.
        G.libPrefs.setString("lib_pref_gcm_registration_id", "old-token");
        G.libPrefs.setInt("lib_pref_version_at_gcm_registration", G.versionCode - 1);
        // This token is one the server already holds, so CheckToken finds it.
        HostShadows.token = "resident-device-token";

        openMenu();
        assertEquals("resident-device-token", G.libPrefs.getString("lib_pref_gcm_registration_id", ""));
        assertEquals("old-token", G.libPrefs.getString("lib_pref_old_gcm_registration_id", ""));
        assertEquals(G.versionCode, G.libPrefs.getInt("lib_pref_version_at_gcm_registration", 0));

        // The server already has this token, so only the flag is set.
        waitFor(() -> G.appPrefs.getBoolean("app_token_update_flg", false));
        assertTrue(server.received("Token/UpdateToken").isEmpty());
    }

    @Test
    public void failedCheckIsRetriedOnTheNextStart() {
        // The server does not know this user, so the check fails.
        G.appPrefs.setString("app_pref_display_number", "99999999");
        openMenu();
        waitFor(() -> server.received("Token/CheckToken").size() == 1);
        // settle gives any update that would follow time to be sent, so the empty list is
        // meaningful.
        settle();
        assertFalse(G.appPrefs.getBoolean("app_token_update_flg", false));
        assertTrue(server.received("Token/UpdateToken").isEmpty());

        openMenu();
        // The second start sends a new check because the flag is still false.
        waitFor(() -> server.received("Token/CheckToken").size() == 2);
    }
}
