/*
 * Checks how the map screen loads its page: asking the server for the map key online, using the
 * cached key offline, the start place handed to the page, and recreation. init builds the exact
 * first script expected, and alert reads the latest dialog's message or null.
 */
package jp.lg.tokushima.naka.town.bousaiapp.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.views.MapFragment;
import jp.ne.gallenor.lib.G;

/** M1: the map page loads from the home's tile. */
public class MapLoadTest extends MapTestBase {

    private static String init(double lat, double lng, boolean plotCurrent) {
        // %f prints six decimals, so 33.85 becomes 33.850000; saveMapDir is the external files
        // directory plus "savemap".
        return String.format("initializeGoogleMap({logLv:LOG_LEVEL_INFO,lat:%f,lng:%f,saveMapDir:'%s',isProtCurrentMarker:%s});",
                lat, lng, new File(app().getExternalFilesDir(null), "savemap"), plotCurrent);
    }

    private static String alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Online the key is asked for; without the deployment's shared key it cannot be decrypted. */
    @Test
    public void onlineKeyRequestEndsInKeyError() {
        openMap();
        // The key request reaches the server once, yet no page URL is loaded, nothing is cached
        // and the status stays PREPARE.
        waitFor(() -> map.getString(R.string.m_err_0020).equals(alert()));
        assertEquals(Collections.singletonList(Collections.singletonMap("key", "naka-dev-api-key")),
                server.received("GetMapApiKey"));
        assertTrue(Recorder.urls.isEmpty());
        assertNull(G.appPrefs.getString("app_pref_pref_location", null));
        assertEquals(MapFragment.MapStatus.PREPARE, fragment().getCurrentMapStatus());
    }

    /** Offline the cached key loads the page; it starts at the default place and goes online with the network. */
    @Test
    public void offlineLoadsWithCachedKeyAndSwitchesOnlineWhenNetworkReturns() {
        setOnline(false);
        G.appPrefs.setString("app_pref_pref_location", "cached-key");
        openMap();
        // Offline the page loads at once with the cached key and no request is sent; the URLs are
        // cleared so later checks start empty.
        assertEquals(Collections.singletonList(PAGE + "cached-key"), Recorder.urls);
        Recorder.urls.clear();
        assertTrue(server.received("GetMapApiKey").isEmpty());

        finishLoad();
        // Without a saved centre or last fix the page starts at the default place without the
        // current marker.
        assertEquals(Collections.singletonList(init(33.8567, 134.4969, false) + "switchOfflineMap();"), js());
        assertEquals(map.getString(R.string.offline_msg_switch_map), toast());
        assertEquals(MapFragment.MapStatus.MAP, fragment().getCurrentMapStatus());
        assertEquals(View.GONE, map.findViewById(R.id.map_pbWait).getVisibility());
        assertEquals(View.VISIBLE, map.findViewById(R.id.map_llMapIcons).getVisibility());

        setOnline(true);
        assertEquals(Collections.singletonList("switchGoogleMap();"), js());
    }

    /** The start centre: the centre the page saved last, else the last fix (with the current marker). */
    @Test
    public void startsAtSavedCentreElseLastFix() throws Exception {
        // A last fix in the library prefs gives the start place and turns the current marker on.
        G.libPrefs.setDouble("lib_pref_sys_latitude", 33.85);
        G.libPrefs.setDouble("lib_pref_sys_longitude", 134.49);
        setOnline(false);
        G.appPrefs.setString("app_pref_pref_location", "cached-key");
        openMap();
        finishLoad();
        assertEquals(Arrays.asList(init(33.85, 134.49, true) + "switchOfflineMap();"), js());
        // The page reports a new centre, which after reopening wins over the last fix.
        page("saveCenterLatlng", new JSONObject().put("lat", 33.86).put("lng", 134.5));
        closeMap();

        openMap();
        finishLoad();
        assertEquals(Arrays.asList(init(33.86, 134.5, false) + "switchOfflineMap();"), js());
    }

    /** Turning the device recreates the map with its one restored map fragment. */
    @Test
    public void recreatedMapHasOneMapFragment() {
        openLoadedMap(false);
        // map is reassigned to the new activity before counting; one MapFragment means the
        // restored one was not added twice.
        controller.recreate();
        map = controller.get();
        idle();
        assertEquals(1, map.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof MapFragment).count());
    }
}
