/*
 * Exercises LocationService by creating, starting and binding it under Robolectric, then feeding
 * fixes straight into onLocationChanged as the location provider would. Every fix stores its
 * latitude and longitude in library prefs. When the area interlock pref is on and the distance and
 * time gates pass, the service sends PutCurrentPosition to the test server, logs send and answer
 * events, and stores the returned AreaInfo and the registered point. During a drill, each fix is
 * also written as a LocationEntity row under the drill id, and an ongoing notification stays up
 * until stopDrill. All tests share the G prefs, the database and the server of the base class.
 */
package jp.ne.gallenor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jp.lg.tokushima.naka.town.bousaiapp.AppTestBase;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.controllers.MapActivity;
import jp.ne.gallenor.lib.db.entities.DrillEntity;
import jp.ne.gallenor.lib.db.entities.EventEntity;
import jp.ne.gallenor.lib.db.entities.LocationEntity;
import jp.ne.gallenor.lib.db.models.DrillModel;
import jp.ne.gallenor.lib.db.models.EventModel;
import jp.ne.gallenor.lib.db.models.LocationModel;
import jp.ne.gallenor.lib.location.LocationService;
import jp.ne.gallenor.lib.models.bousai.AreaInfo;

/** L2 (position and PutCurrentPosition) and L3 (drill recording) of LocationService. */
public class LibLocationServiceTest extends AppTestBase {

    /**
     * Rebuilt before each test, so no drill or registration state carries over between tests.
     */
    private LocationService service;

    @Before
    public void startService() {
        // Written before the service is created, so the token is in place for the device_code the
        // service sends.
        G.libPrefs.setString("lib_pref_gcm_registration_id", "resident-device-token"); // the FCM token (P2)
        // started as MenuActivity starts it and bound as BaseLocationActivity binds it
        service = Robolectric.buildService(LocationService.class,
                new Intent(RuntimeEnvironment.getApplication(), LocationService.class)).create().startCommand(0, 1).bind().get();
    }

    /** The host's part: Play services hands a fix to the listener the service registered (itself). */
    private void fix(double lat, double lng) {
        // The test sets altitude and time so the drill test can check they reach the stored row.
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAltitude(120.5);
        location.setAccuracy(8f);
        location.setTime(System.currentTimeMillis());
        // A direct call: the location provider is not involved, and each fix is handled
        // synchronously up to any network send.
        service.onLocationChanged(location);
    }

    @Test
    public void fixStoresPositionAndInterlockRegistersArea() {
        fix(33.86, 134.50);
        assertEquals(33.86, G.libPrefs.getDouble("lib_pref_sys_latitude", 0), 1e-9);
        assertEquals(134.50, G.libPrefs.getDouble("lib_pref_sys_longitude", 0), 1e-9);
        // With the interlock off, a fix only updates prefs and logs no web_api event.
        assertEquals(0, EventModel.count(G.libDb, "web_api")); // interlock off: nothing sent

        // interlock on, as PrefPushFragment.save writes it
        G.libPrefs.setBoolean("lib_pref_push_area_interlock", true);
        fix(33.8567, 134.4969);
        // The send runs off the test thread, so the test waits until the area info has been
        // stored.
        waitFor(() -> !G.libPrefs.getString("lib_pref_push_area_interlock_current_area_info", "").isEmpty());
        Map<String, String> p = server.received("PutCurrentPosition").get(0);
        assertEquals("33.8567 134.4969 resident-device-token 36368", String.join(" ",
                p.get("latitude"), p.get("longitude"), p.get("device_code"), p.get("app_code")));
        AreaInfo area = new Gson().fromJson(G.libPrefs.getString("lib_pref_push_area_interlock_current_area_info", ""), AreaInfo.class);
        assertEquals("36 那賀町 3636800", area.prefectureCode + " " + area.localName + " " + area.cityCode);
        assertEquals(33.8567, G.libPrefs.getDouble("lib_pref_push_area_interlock_last_latitude", 0), 1e-9);
    }

    @Test
    public void reRegistersOnlyAfterOneKmAndThirtyMinutesAndLogsNak() {
        G.libPrefs.setBoolean("lib_pref_push_area_interlock", true);
        fix(33.8567, 134.4969);
        // The registered latitude is written only after the first registration completes, so the
        // later counts start from a settled state.
        waitFor(() -> G.libPrefs.getDouble("lib_pref_push_area_interlock_last_latitude", 0) != 0);

        long events = EventModel.count(G.libDb, "web_api"); // send and ACK
        // 0.0433 degrees of latitude is about 111 km × 0.0433 ≈ 4.8 km, past the distance gate,
        // yet the time gate still blocks the send.
        fix(33.90, 134.4969); // about 4.8 km, but within 30 minutes
        assertEquals(events, EventModel.count(G.libDb, "web_api"));

        // Back-dating the last registration by 31 minutes opens the time gate for the next fixes.
        G.libPrefs.setLong("lib_pref_push_area_interlock_last_time", System.currentTimeMillis() - 31 * 60 * 1000L);
        // 33.8567 − 33.860 is 0.0033 degrees, about 0.37 km, so the distance gate blocks even
        // though the time gate is open; both gates must pass.
        fix(33.860, 134.4969); // 31 minutes on, but only about 0.4 km from the registered point
        assertEquals(events, EventModel.count(G.libDb, "web_api"));

        // far away and late: sent, and the server finds no area there (NAK)
        fix(35.6812, 139.7671);
        // Waits until the newest event is no longer the send entry, meaning the answer has been
        // logged.
        waitFor(() -> !EventModel.selectRecently(G.libDb, 1).get(0).title.startsWith("PutCurrentPosition:送信"));
        assertEquals(2, server.received("PutCurrentPosition").size());
        EventEntity nak = EventModel.selectRecently(G.libDb, 1).get(0);
        assertEquals("PutCurrentPosition:応答 NAK", nak.title);
        assertEquals("位置に該当する地域がありません", nak.detail);
        // A NAK leaves the registered point at the previously accepted coordinates.
        assertEquals(33.8567, G.libPrefs.getDouble("lib_pref_push_area_interlock_last_latitude", 0), 1e-9);
    }

    @Test
    public void drillRecordsEachFixWithOngoingNotification() {
        Context app = RuntimeEnvironment.getApplication();
        // The class in this pref is the component the drill notification's tap intent must open.
        G.libPrefs.setString("lib_pref_map_dispatch_activity", MapActivity.class.getName());
        G.libPrefs.setString("lib_pref_application_name", "那賀町防災");
        // Before startDrill, a fix writes no location row.
        fix(33.85, 134.49); // no drill: no row
        // startDrill inserts a DrillEntity with this name and datatype and keeps its id in
        // service.drillId for the rows that follow.
        service.startDrill("訓練2024", "1");
        assertTrue(service.isDrill());

        DrillEntity drill = DrillModel.selectLast(G.libDb);
        assertEquals("訓練2024 1", drill.name + " " + drill.datatype);
        assertEquals(drill.id, service.drillId);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(LocationService.NOTIFICATION_ID);
        assertNotNull(n);
        // FLAG_NO_CLEAR marks the drill notification as one the user cannot swipe away.
        assertTrue((n.flags & Notification.FLAG_NO_CLEAR) != 0);
        assertEquals("那賀町防災", shadowOf(n).getContentTitle());
        assertEquals(app.getString(R.string.jp_ne_gallenor_lib_drill), shadowOf(n).getContentText());
        assertEquals(MapActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        fix(33.8567, 134.4969);
        fix(33.8570, 134.4972);
        // Rows are checked in insertion order, so the first row is the 33.8567 fix.
        List<LocationEntity> rows = LocationModel.select(G.libDb, drill.id);
        assertEquals(2, rows.size());
        assertEquals(33.8567, rows.get(0).latitude, 1e-9);
        assertEquals(120.5, rows.get(0).altitude, 1e-9);
        assertFalse(rows.get(0).time.isEmpty());

        // stopDrill removes the notification and stops row writes; the drill row itself stays, so
        // the drill count remains 1.
        service.stopDrill();
        assertNull(shadowOf(nm).getNotification(LocationService.NOTIFICATION_ID));
        fix(33.8580, 134.4980);
        assertEquals(2, LocationModel.count(G.libDb, drill.id));
        assertEquals(1, DrillModel.count(G.libDb));
    }
}
