package jp.lg.tokushima.naka.town.bousaiapp.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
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
 * Jobs M1-M5: the map opened from the home's tile. The host's parts are the network state, the page load
 * finishing and the page's calls into NMJSI; every URL the Java loads into the WebView is kept.
 */
@Config(shadows = MapScreenTestBase.Recorder.class)
public abstract class MapScreenTestBase extends AppTestBase {

    /** Robolectric's WebView keeps only the last URL; this one keeps them all. */
    @Implements(WebView.class)
    public static class Recorder extends ShadowWebView {
        static final List<String> urls = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            urls.add(url);
            super.loadUrl(url);
        }
    }

    static final String PAGE = "file:///android_asset/html/html-map.html?key=";

    protected ActivityController<MapActivity> controller;
    protected MapActivity map;

    /**
     * A fresh process each test: the map fragment singleton starts empty, and so does the shared Database
     * (a dialog that never closes it would keep the last test's database file).
     */
    @Before
    public void freshStart() throws Exception {
        Field instance = MapFragment.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Database.instance = null;
        Recorder.urls.clear();
    }

    /** The user leaves the map. */
    void closeMap() {
        controller.pause().stop().destroy();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host's part: the network state Android reports. */
    static void setOnline(boolean online) {
        NetworkInfo.State state = online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    /** Agreed terms → menu → the home's map tile → MapActivity. */
    protected MapActivity openMap() {
        G.appPrefs.setBoolean("app_pref_is_agree", true);
        // the host's part: Android binds the map's LocationService
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), LocationService.class), service.binder);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        RecyclerView tiles = menu.findViewById(R.id.jp_ne_gallenor_lib_fragment_recycler_view_container_recycler_view);
        Intent open = null;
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
        controller = Robolectric.buildActivity(MapActivity.class, open).setup();
        map = controller.get();
        idle();
        return map;
    }

    /** Offline with a cached key the page loads; the WebView finishes it, then the network comes back. */
    protected MapActivity openLoadedMap(boolean backOnline) {
        setOnline(false);
        G.appPrefs.setString("app_pref_pref_location", "cached-key");
        openMap();
        finishLoad();
        if (backOnline) {
            setOnline(true);
            app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle();
        }
        js();
        return map;
    }

    /** The host's part: the WebView finishes loading the page. */
    static void finishLoad() {
        WebView web = MapFragment.getWebView();
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        idle();
    }

    /** The page's call into NMJSI.callbackReceiver. */
    static void page(String event, Object value) throws Exception {
        MapFragment.MapJSInterface nmjsi =
                (MapFragment.MapJSInterface) shadowOf(MapFragment.getWebView()).getJavascriptInterface("NMJSI");
        nmjsi.callbackReceiver(new JSONObject().put("event", event).put("value", value).toString());
        idle();
    }

    /** The scripts sent to the page since the last call, without "javascript:". */
    static List<String> js() {
        List<String> sent = new ArrayList<>();
        for (String url : Recorder.urls) {
            if (url.startsWith("javascript:")) {
                sent.add(url.substring("javascript:".length()));
            }
        }
        Recorder.urls.clear();
        return sent;
    }

    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_tvText)).getText().toString();
    }

    static void addPreset(String name, double lat, double lng) {
        PresetEntity preset = new PresetEntity();
        preset.name = name;
        preset.lat = lat;
        preset.lng = lng;
        Database db = Database.open(new BousaiDatabaseHelper(app()).getWritableDatabase());
        try {
            PresetModel.insert(db, preset);
        } finally {
            db.close();
        }
    }

    MapFragment fragment() {
        return (MapFragment) map.getSupportFragmentManager().findFragmentByTag(MapFragment.class.getName());
    }

    <T extends Fragment> T dialog(Class<T> type) {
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
}
