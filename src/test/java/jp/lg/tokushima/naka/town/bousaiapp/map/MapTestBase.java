/*
 * Shared setup for the map tests. It resets the MapFragment singleton, grants permissions, binds a
 * built LocationService and opens MapActivity the way the menu's map tile does. Every URL the
 * WebView loads is recorded by the Recorder shadow, and js() hands out and clears only the
 * javascript: ones. Tests then simulate the host: network changes by broadcast, the page finishing
 * its load, the page calling NMJSI and location fixes. After each simulated step the main looper
 * is run so that its effects have landed before the assertions.
 */
package jp.lg.tokushima.naka.town.bousaiapp.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import jp.lg.tokushima.naka.town.bousaiapp.AppTestBase;
import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.activities.MainActivity;
import jp.lg.tokushima.naka.town.bousaiapp.activities.MenuActivity;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.controllers.MapActivity;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.views.MapFragment;
import jp.lg.tokushima.naka.town.bousaiapp.db.BousaiDatabaseHelper;
import jp.lg.tokushima.naka.town.bousaiapp.db.entities.PresetEntity;
import jp.lg.tokushima.naka.town.bousaiapp.db.models.PresetModel;
import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.db.Database;
import jp.ne.gallenor.lib.location.LocationService;

/**
 * Jobs M1-M10: the map as the home's tile opens it. The host's parts: the bound LocationService and its fixes,
 * the network state, the page load finishing and the page's calls into NMJSI; every URL loaded is kept.
 */
@Config(shadows = MapTestBase.Recorder.class)
public abstract class MapTestBase extends AppTestBase {

    /** Robolectric's WebView keeps only the last URL; this one keeps them all. */
    @Implements(WebView.class)
    public static class Recorder extends ShadowWebView {
        /**
         * Static, so it spans all WebViews; freshMap empties it for each test and js() empties it
         * after each read.
         */
        static final List<String> urls = new ArrayList<>();

        /**
         * Records the URL, then delegates so getLastLoadedUrl still works.
         */
        @Implementation
        protected void loadUrl(String url) {
            urls.add(url);
            super.loadUrl(url);
        }
    }

    /**
     * Page URL prefix; the key comes from the app_pref_pref_location pref, so openLoadedMap
     * expects PAGE followed by cached-key.
     */
    static final String PAGE = "file:///android_asset/html/html-map.html?key=";

    protected ActivityController<MapActivity> controller;
    protected MapActivity map;
    protected LocationService service;
    /** When set, openMap gives the tile's intent this ARG_STR_URL_SCHEME. */
    protected String urlScheme;

    /** The map fragment singleton starts empty in each test's process. */
    @Before
    public void freshMap() throws Exception {
        // Clears the static instance field by reflection, so a fragment bound to the previous
        // test's activity is never reused.
        Field instance = MapFragment.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Recorder.urls.clear();
    }

    /** The user leaves the map: its singleton fragment is free for the next opening. */
    @After
    public void closeMap() {
        if (controller != null) {
            // Takes the activity through pause, stop and destroy, so its teardown runs before the
            // next test.
            controller.pause().stop().destroy();
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Database db() {
        // Opens a new writable database on each call; callers must close it, as addPreset does.
        return Database.open(new BousaiDatabaseHelper(app()).getWritableDatabase());
    }

    /** The host's part: the network state Android reports, and its broadcast. */
    static void setOnline(boolean online) {
        // NetworkInfo.State and DetailedState share the names CONNECTED and DISCONNECTED, which is
        // why valueOf(state.name()) maps one to the other.
        NetworkInfo.State state = online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state));
        // The broadcast plus idle lets the app's connectivity receivers react before the caller
        // goes on.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** Agreed terms, location granted → menu → the home's map tile → MapActivity. */
    MapActivity openMap() {
        // Permissions and the agreed flag are set before MainActivity starts, so it proceeds to
        // the menu.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        G.appPrefs.setBoolean("app_pref_is_agree", true);
        // the host's part: Android binds the map's LocationService
        service = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), LocationService.class), service.binder);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        RecyclerView tiles = menu.findViewById(R.id.jp_ne_gallenor_lib_fragment_recycler_view_container_recycler_view);
        Intent open = null;
        // The RecyclerView binds only holders near what is shown, so each position is scrolled to
        // before findViewHolderForAdapterPosition. The loop stops at the first matching tile; if
        // none matches, open stays null and the class-name check throws.
        for (int i = 0; open == null && i < tiles.getAdapter().getItemCount(); i++) {
            tiles.scrollToPosition(i);
            idle();
            View tile = tiles.findViewHolderForAdapterPosition(i).itemView;
            if ("防災マップ".equals(((TextView) tile.findViewById(R.id.grid_item_info_menu_text)).getText().toString())) {
                tile.performClick();
                idle();
                open = shadowOf(menu).getNextStartedActivity();
            }
        }
        assertEquals(MapActivity.class.getName(), open.getComponent().getClassName());
        // The extra is added to the tile's own intent, so everything else about the opening stays
        // as the menu made it.
        if (urlScheme != null) {
            open.putExtra(MapActivity.ARG_STR_URL_SCHEME, urlScheme);
        }
        controller = Robolectric.buildActivity(MapActivity.class, open).setup();
        map = controller.get();
        idle();
        // Drops the activities started while opening, so later getNextStartedActivity checks see
        // only what a test triggers.
        shadowOf(app()).clearNextStartedActivities();
        return map;
    }

    /** Offline with a cached key the page loads; the WebView finishes it, then the network comes back if backOnline. */
    MapActivity openLoadedMap(boolean backOnline) {
        // Offline with a cached key, the page loads from the key alone. finishLoad then brings the
        // status to MAP with initializeGoogleMap as the first script.
        setOnline(false);
        G.appPrefs.setString("app_pref_pref_location", "cached-key");
        openMap();
        assertEquals(PAGE + "cached-key", shadowOf(MapFragment.getWebView()).getLastLoadedUrl());
        finishLoad();
        assertEquals(MapFragment.MapStatus.MAP, fragment().getCurrentMapStatus());
        assertTrue(js().get(0).startsWith("initializeGoogleMap("));
        if (backOnline) {
            setOnline(true);
            // Discards the scripts the reconnect sends, so tests start with an empty record.
            js();
        }
        return map;
    }

    /** The host's part: the WebView finishes loading the page. */
    static void finishLoad() {
        WebView web = MapFragment.getWebView();
        // Calls the installed client's onPageFinished with the last loaded URL, as the WebView
        // would on finishing.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        idle();
    }

    /** The page's call into NMJSI.callbackReceiver. */
    static void page(String event, Object value) throws Exception {
        // Takes the object registered under NMJSI and passes it the JSON message with event and
        // value, as the page's script would.
        MapFragment.MapJSInterface nmjsi =
                (MapFragment.MapJSInterface) shadowOf(MapFragment.getWebView()).getJavascriptInterface("NMJSI");
        nmjsi.callbackReceiver(new JSONObject().put("event", event).put("value", value).toString());
        idle();
    }

    /** The page reports a click on the junior high school's marker. */
    static void selectSchool() throws Exception {
        // GeoJSON order: the coordinates are longitude then latitude.
        page("geometrySelected", new JSONObject("{\"_id\":\"36368-0001\",\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\","
                + "\"coordinates\":[134.4991,33.8598]},\"properties\":{\"facilityType\":\"01\",\"name\":\"鷲敷中学校\","
                + "\"address\":\"徳島県那賀郡那賀町和食郷字北川\",\"alt\":62,\"hazardFlags\":5}}"));
    }

    /** The scripts sent to the page since the last call, without "javascript:". */
    static List<String> js() {
        // Page loads are dropped and only scripts kept; the record is cleared whatever it held, so
        // each call returns what was sent since the previous call.
        List<String> sent = new ArrayList<>();
        for (String url : Recorder.urls) {
            if (url.startsWith("javascript:")) {
                sent.add(url.substring("javascript:".length()));
            }
        }
        Recorder.urls.clear();
        return sent;
    }

    /** Runs the main looper (timers run meanwhile) until a script starting with this text was sent. */
    static void waitForScript(String start) {
        // Unlike js(), this leaves the record intact, so the caller can still read the scripts
        // afterwards.
        waitFor(() -> Recorder.urls.stream().anyMatch(u -> u.startsWith("javascript:" + start)));
    }

    /** The host's part: Play services hands a fix to the LocationService's listener. */
    void fix(double lat, double lng, double alt, float speed, float accuracy, long time) {
        // Builds a full fix and hands it to the service as its listener would receive it, then
        // idles so the map sees it.
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAltitude(alt);
        location.setSpeed(speed);
        location.setAccuracy(accuracy);
        location.setTime(time);
        service.onLocationChanged(location);
        idle();
    }

    static void addPreset(String name, double lat, double lng) {
        PresetEntity preset = new PresetEntity();
        preset.name = name;
        preset.lat = lat;
        preset.lng = lng;
        Database db = db();
        // The finally closes the database even if the insert throws.
        try {
            PresetModel.insert(db, preset);
        } finally {
            db.close();
        }
    }

    /** The visible texts of a view and its children, joined by spaces. */
    static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        // Only a visible TextView adds its own text. Visibility is not checked on groups, so the
        // children of a hidden group are still walked.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            sb.append(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String t = texts(((ViewGroup) view).getChildAt(i));
            // A space goes only between two non-empty parts: a visible "A" followed by children ""
            // and "B" gives "A B".
            sb.append(sb.length() > 0 && !t.isEmpty() ? " " : "").append(t);
        }
        return sb.toString();
    }

    String text(int id) {
        return ((TextView) map.findViewById(id)).getText().toString();
    }

    static String toast() {
        // Reads the text view inside the custom toast layout; this throws if no toast was shown.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_tvText)).getText().toString();
    }

    MapFragment fragment() {
        // The fragment is looked up by its class-name tag, the same scheme dialog() uses.
        return (MapFragment) map.getSupportFragmentManager().findFragmentByTag(MapFragment.class.getName());
    }

    <T extends Fragment> T dialog(Class<T> type) {
        // Returns null when no fragment with that tag is added, which tests use to assert that a
        // dialog did not open.
        return type.cast(map.getSupportFragmentManager().findFragmentByTag(type.getName()));
    }

    void click(int id) {
        map.findViewById(id).performClick();
        idle();
    }

    static void click(Fragment dialog, int id) {
        dialog.getView().findViewById(id).performClick();
        idle();
    }

    /** Taps a drawer item the user can see. */
    void drawer(int id) {
        // Checking visibility first makes a hidden item fail the test instead of being triggered
        // anyway.
        assertTrue(map.getNavigationView().getMenu().findItem(id).isVisible());
        map.getNavigationView().getMenu().performIdentifierAction(id, 0);
        idle();
    }
}
