/*
 * Tests saving the map around its centre for offline use, and clearing it again. The settings
 * dialog switches the fragment to SAVEMAP_SELECT. Deciding asks the page for its centre, and the
 * page's answer starts a download of tiles at zooms 12 and 16 and of features into a savemap
 * directory under external files, reported by a progress dialog and a toast. A JVM-wide URL stream
 * handler installed once answers the tile server's URLs locally, and the static tilesFail flag
 * makes those answers fail.
 */
package jp.lg.tokushima.naka.town.bousaiapp.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Point;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.utils.GeometryUtils;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.views.MapFragment;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.views.PrefFragment;

/** M9: saving the map around the centre for offline use (features and GSI tiles), and clearing it. */
public class MapSaveTest extends MapTestBase {

    /**
     * Only URLs starting with this prefix are answered locally; every other https URL goes to the
     * JDK's handler.
     */
    private static final String GSI = "https://cyberjapandata.gsi.go.jp/xyz/std/";
    /** A 1×1 PNG, what the tile server answers here. */
    private static final String PNG =
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";
    /**
     * Volatile so a value set by the test thread is seen by whichever thread opens the tile
     * connections.
     */
    static volatile boolean tilesFail = false;

    /**
     * The network's part for the GSI tile server only: its URLs get the PNG (an error when tilesFail), every other
     * https URL goes to the JDK's own handler (taken from a URL made before). Settable once per JVM.
     */
    @BeforeClass
    public static void answerGsiTiles() throws IOException {
        // Built before the factory is installed, so it carries the JDK's https handler. new
        // URL(jdkHttps, spec) reuses that handler for https specs, which keeps non-tile requests
        // from coming back into this factory.
        URL jdkHttps = new URL("https://example.invalid/");
        try {
            // Returning null for other protocols makes URL fall back to its built-in handlers.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    if (!u.toString().startsWith(GSI)) {
                        return new URL(jdkHttps, u.toString()).openConnection();
                    }
                    // connect does nothing; each getInputStream decodes the PNG again, so every
                    // tile request gets a fresh stream.
                    return new URLConnection(u) {
                        @Override
                        public void connect() {
                        }

                        @Override
                        public InputStream getInputStream() throws IOException {
                            if (tilesFail) {
                                // Any failing tile is meant to end the whole save with the failure
                                // toast.
                                throw new IOException("tile server unreachable");
                            }
                            return new ByteArrayInputStream(Base64.decode(PNG, Base64.DEFAULT));
                        }
                    };
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier test class in this JVM
        }
    }

    /**
     * Drives a full save from the settings drawer item until the fragment is back in MAP status.
     */
    private void saveMapAt(double lat, double lng) throws Exception {
        drawer(R.id.map_bPref);
        click(dialog(PrefFragment.class), R.id.pref_bDownloadMap);
        assertEquals(MapFragment.MapStatus.SAVEMAP_SELECT, fragment().getCurrentMapStatus());
        assertEquals(View.VISIBLE, map.findViewById(R.id.map_llSaveMapSelectController).getVisibility());
        // Discards the scripts sent on entering select mode, so only the getCenter call is
        // compared next.
        js();
        click(R.id.map_bSaveMapDecide);
        assertEquals("[getCenter('getPosition:SAVEMAP');]", js().toString());
        // Answering the centre request starts the download at these coordinates.
        page("getPosition:SAVEMAP", new JSONObject().put("lat", lat).put("lng", lng));
        // about 170 tiles: longer than waitFor's 10 s on a busy machine
        waitFor(() -> fragment().getCurrentMapStatus() == MapFragment.MapStatus.MAP, 120000);
    }

    /**
     * Reads a TextView's text inside a dialog, such as the progress dialog.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void mapAroundCentreIsSavedWithProgressAndClearCacheEmptiesIt() throws Exception {
        // Going online after the load sends switchGoogleMap; reading it empties the script record
        // before the save.
        openLoadedMap(false);
        setOnline(true);
        assertEquals("[switchGoogleMap();]", js().toString());
        saveMapAt(33.8567, 134.4969);
        assertEquals("地図を保存しました。", toast());

        File saveDir = new File(app().getExternalFilesDir(null), "savemap");
        int tiles = 0;
        // Every tile in the range GeometryUtils gives for the centre with margin 3 must exist at
        // both zooms. The count of these tiles is the total the progress dialog must show.
        for (int z : new int[] {12, 16}) {
            Point[] range = GeometryUtils.getTileRange(33.8567, 134.4969, z, 3);
            for (int x = range[0].x; x <= range[1].x; x++) {
                for (int y = range[0].y; y <= range[1].y; y++) {
                    assertTrue(z + "/" + x + "/" + y, new File(saveDir, z + "/" + x + "/" + y + ".png").exists());
                    tiles++;
                }
            }
        }
        // With margin 0 the range is the single zoom-12 tile holding the centre; its JSON must
        // contain the school's feature.
        Point office = GeometryUtils.getTileRange(33.8567, 134.4969, 12, 0)[0];
        String features = new String(Files.readAllBytes(new File(saveDir, "12/" + office.x + "/" + office.y + ".json").toPath()));
        assertTrue(features, features.contains("\"_id\":\"36368-0001\"") && features.contains("鷲敷中学校"));

        // The latest dialog is the progress dialog: it ends at total / total and 100%, and it is
        // dismissed.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("地図の保存", text(progress, R.id.progress_tvTitle));
        assertEquals(tiles + " / " + tiles, text(progress, R.id.progress_tvCurrent));
        assertEquals("100%", text(progress, R.id.progress_tvPercent));
        assertFalse(progress.isShowing());

        // clear cache: saved map gone, the page loads again
        drawer(R.id.map_bPref);
        click(dialog(PrefFragment.class), R.id.pref_bClearCache);
        // Clearing happens off the test's flow, so this polls until the directory is gone. The
        // WebView cache is cleared and the page reloads with the cached key in PREPARE status
        // until the load finishes.
        waitFor(() -> !saveDir.exists());
        WebView web = MapFragment.getWebView();
        assertTrue(shadowOf(web).wasClearCacheCalled());
        assertEquals(PAGE + "cached-key", shadowOf(web).getLastLoadedUrl());
        assertEquals(MapFragment.MapStatus.PREPARE, fragment().getCurrentMapStatus());
        js();
        finishLoad();
        assertTrue(js().get(0).startsWith("initializeGoogleMap("));
        assertEquals(MapFragment.MapStatus.MAP, fragment().getCurrentMapStatus());
    }

    @Test
    public void offlineRefusesAndFailedTileEndsInFailureToast() throws Exception {
        // Offline, the save is refused with a toast and the status stays MAP.
        openLoadedMap(false);
        drawer(R.id.map_bPref);
        click(dialog(PrefFragment.class), R.id.pref_bDownloadMap);
        assertEquals("オフラインのため地図を保存できません。", toast());
        assertEquals(MapFragment.MapStatus.MAP, fragment().getCurrentMapStatus());

        setOnline(true);
        // The finally resets the static flag so it cannot make tiles fail in later tests in this
        // JVM.
        tilesFail = true;
        try {
            saveMapAt(33.8567, 134.4969);
        } finally {
            tilesFail = false;
        }
        assertEquals("地図を保存できませんでした。", toast());
        // The progress dialog is dismissed on failure too.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** At the map's western edge (Taveuni, Fiji: coarse tile column 0) the map is saved too. */
    @Test
    public void mapAtWesternEdgeIsSaved() throws Exception {
        openLoadedMap(true);
        // Longitude -179.95 puts the centre's tile range against column 0, yet the save must still
        // succeed.
        saveMapAt(-16.85, -179.95);
        assertEquals("地図を保存しました。", toast());
    }
}
