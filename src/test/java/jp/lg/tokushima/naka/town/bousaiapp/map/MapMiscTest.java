/*
 * Covers map features outside the markers: the debug dialog's buttons, the compass heading sent
 * with the current-position marker, the help and home entries of the drawer, and a shape passed in
 * by URL scheme. Questions from the app to the page go out as scripts such as getCenter with a
 * callback key, and the test answers them with page under that key, as the web page would. The
 * sensors are registered on the shadow SensorManager, and urlScheme is set, before openLoadedMap.
 */
package jp.lg.tokushima.naka.town.bousaiapp.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.activities.ContentsListActivity;
import jp.lg.tokushima.naka.town.bousaiapp.activities.MainActivity;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.views.DebugDialogFragment;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.views.HistoryFragment;
import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.db.models.DrillModel;

/** M10: the debug dialog, the compass heading on the current marker, help and home, and the URL scheme's shape. */
public class MapMiscTest extends MapTestBase {

    /**
     * Opens the debug dialog from the drawer. A button id of 0 means the dialog is only opened, so
     * the caller can inspect it first.
     */
    private DebugDialogFragment debug(int button) {
        drawer(R.id.map_bDebug);
        DebugDialogFragment dialog = dialog(DebugDialogFragment.class);
        if (button != 0) {
            click(dialog, button);
        }
        return dialog;
    }

    @Test
    public void debugDialogButtonsWork() throws Exception {
        openLoadedMap(false);
        DebugDialogFragment dialog = debug(0);
        // The dialog text starts with the version code, the version name and the detail state,
        // which is still OFF before any toggle.
        assertTrue(texts(dialog.getView()).startsWith("VersionCode: 10700\nVersionName: 1.7.0\nDetailed display: OFF"));
        click(dialog, R.id.debug_btnClose);

        // The toggle turns the drill playback detail preference on; the preference listing and the
        // drill info later in this test depend on it.
        debug(R.id.debug_btnToggleDrillPlayerDetail);
        assertTrue(G.appPrefs.getBoolean("pref_is_drillplayback_detail", false));

        debug(R.id.debug_btnToastCenter);
        // The centre request carries the key getPosition:DEBUG. Answering under that key produces
        // a toast with each value on its own line.
        assertEquals("[getCenter('getPosition:DEBUG');]", js().toString());
        page("getPosition:DEBUG", new JSONObject().put("lat", 33.8567).put("lng", 134.4969).put("x", 14523).put("y", 6594).put("z", 14));
        assertEquals("lat: 33.8567\nlng: 134.4969\nx: 14523\ny: 6594\nz: 14", toast());

        debug(R.id.debug_btnShowMarkerCount);
        assertEquals("[getMarkerCount();]", js().toString());
        page("getMarkerCount", 12);
        assertEquals("marker=12", toast());

        debug(R.id.debug_btnShowMember);
        // The toast is passed as the assertion message, so a failure shows the text that came
        // back.
        assertTrue(toast(), toast().startsWith("mMapStatus: 2\nmMapType: 1\n"));
        debug(R.id.debug_btnShowPreferences);
        assertTrue(toast(), toast().contains("pref_is_drillplayback_detail : true\n"));

        // the test drills from assets/debug/drills.sql, played with the detail shown
        debug(R.id.debug_btnRegistDebugDrill);
        // The debug drills add two rows to the drill table.
        assertEquals(2, DrillModel.count(G.libDb));
        drawer(R.id.map_bDrillPlay);
        ListView list = dialog(HistoryFragment.class).getView().findViewById(R.id.history_listView);
        assertTrue(texts(list.getAdapter().getView(1, null, list)).endsWith("試験用避難所"));
        // Picking row 1 plays that drill. The first script is drawDrillPlayback with six-decimal
        // points, and the detail mode writes elapsed time, position, altitude, speed and accuracy
        // into the location text.
        list.performItemClick(null, 1, 1);
        idle();
        assertTrue(js().get(0).startsWith("drawDrillPlayback([{lat:33.856000,lng:134.497000},{lat:33.856400,"));
        String info = text(R.id.map_tvLocation);
        assertTrue(info, info.contains("（開始から1分）\n緯度 33.8564　経度 134.4975\n標高 62.0　速度 1.2　精度 10.0"));
    }

    @Test
    public void compassHeadingReachesCurrentMarker() throws Exception {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetic);
        // Both sensors are added before openLoadedMap, so they are present when the map starts.
        openLoadedMap(false);
        fix(33.8567, 134.4969, 60, 0f, 8f, System.currentTimeMillis());
        // Before any sensor event the heading argument is null.
        assertEquals("[plotCurrentMarker(33.856700,134.496900,null);]", js().toString());

        // held upright, the back camera facing north, then east (field pointing north and down)
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 9.8f, 0f}).build());
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(magnetic, new float[] {0f, -40f, -22f}).build());
        waitForScript("plotCurrentMarker(33.856700,134.496900,1);");
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(magnetic, new float[] {-22f, -40f, 0f}).build());
        waitForScript("plotCurrentMarker(33.856700,134.496900,5);");
        assertEquals(5, map.heading);
    }

    @Test
    public void helpByRoleAndHomeFromDrawer() {
        openLoadedMap(false);
        drawer(R.id.menu_navigation_help);
        // With no role stored, help opens contents 80100.
        Intent help = shadowOf(app()).getNextStartedActivity();
        assertEquals(ContentsListActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(80100, help.getIntExtra(ContentsListActivity.INTENT_EXTRA_KEY_CONTENTS_ID, 0));

        // signed in as a fire brigade member (what the login stores)
        G.appPrefs.setString("app_pref_display_number", "20000001");
        G.appPrefs.setString("app_pref_user_type", "2");
        // With user type "2" stored, help opens contents 80200, and the map stays open.
        drawer(R.id.menu_navigation_help);
        assertEquals(80200, shadowOf(app()).getNextStartedActivity().getIntExtra(ContentsListActivity.INTENT_EXTRA_KEY_CONTENTS_ID, 0));
        assertFalse(map.isFinishing());

        // Home starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP set and finishes the map.
        drawer(R.id.menu_navigation_home);
        Intent home = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(map.isFinishing());
    }

    @Test
    public void urlSchemeShapeIsDrawnWhenMapLoads() throws Exception {
        // The repeated path parameters become an array in their order. The percent-encoded title
        // is decoded, and 134.50 comes out as 134.5 because it is written as a JSON number.
        urlScheme = "bousaimap://shape?type=circle&centerlat=33.8567&centerlng=134.4969&radius=500"
                + "&path=33.85,134.49&path=33.86,134.50&title=%E9%81%BF%E9%9B%A3%E5%8C%BA%E5%9F%9F";
        openLoadedMap(false);
        // The shape is drawn only once the page reports completeMapLoad.
        page("completeMapLoad", "");
        assertEquals("[drawShape({\"type\":\"circle\",\"centerlat\":33.8567,\"centerlng\":134.4969,\"radius\":500,"
                + "\"path\":[{\"lat\":33.85,\"lng\":134.49},{\"lat\":33.86,\"lng\":134.5}],\"title\":\"避難区域\"});]",
                js().toString());
    }
}
