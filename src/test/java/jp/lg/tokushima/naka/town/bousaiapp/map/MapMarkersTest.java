/*
 * Drives the map's marker drawing through its page bridge and checks the scripts that come back.
 * The helper draw asks for the tile that holds the town office at a given zoom and waits until a
 * request has been recorded. It then scans every collected script with PLOT and turns each
 * plotMarker call into "type:id args"; types trims those entries to the two-character facility
 * type for counting. The tests combine this with the display selector's preferences, the altitude
 * bar, the height button and tile files saved on the device, and they assert both the stored
 * preferences and the exact scripts sent.
 */
package jp.lg.tokushima.naka.town.bousaiapp.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.widget.SeekBar;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.utils.CommonUtils;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.utils.GeometryUtils;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.views.IconSelectorFragment;
import jp.lg.tokushima.naka.town.bousaiapp.db.entities.MemoEntity;
import jp.lg.tokushima.naka.town.bousaiapp.db.models.MemoModel;
import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.db.Database;

/** M2: markers for the tiles the page asks for, the display selector, the altitude bar and the tile switch. */
public class MapMarkersTest extends MapTestBase {

    /**
     * Group 1 takes the feature JSON lazily up to the first "}}", where the properties object and
     * the feature close together. Group 2 takes the remaining call arguments up to the semicolon.
     */
    private static final Pattern PLOT = Pattern.compile("plotMarker\\((\\{.*?\\}\\}),([^;]*)\\);");

    /** The page asks for the markers of tile z/x/y around the town office; each plotMarker as "type:id args". */
    private static List<String> draw(int z) throws Exception {
        // The tile is computed with the same GeometryUtils call the app uses, so the request names
        // the tile x/y that really contains the point at zoom z.
        Point tile = GeometryUtils.getTileXY(33.8567, 134.4969, z);
        page("requestDrawMarkers", new JSONObject().put("x", tile.x).put("y", tile.y).put("z", z));
        // The markers arrive asynchronously, so the scripts are read only once Recorder.urls has
        // an entry. One script may hold several plotMarker calls, hence the inner while loop.
        waitFor(() -> !Recorder.urls.isEmpty());
        List<String> plotted = new ArrayList<>();
        for (String script : js()) {
            Matcher m = PLOT.matcher(script);
            while (m.find()) {
                JSONObject f = new JSONObject(m.group(1));
                // Example: a feature with _id "36368-0005", facilityType "02" and the arguments
                // 63,-1,18 becomes "02:36368-0005 63,-1,18".
                plotted.add(f.getJSONObject("properties").getString("facilityType") + ":" + f.get("_id") + " " + m.group(2));
            }
        }
        return plotted;
    }

    private static List<String> types(List<String> plotted) {
        List<String> types = new ArrayList<>();
        for (String p : plotted) {
            // Every entry starts with "type:", so its first two characters are the facility type;
            // an entry shorter than two characters would throw.
            types.add(p.substring(0, 2));
        }
        return types;
    }

    @Test
    public void drawsServerFacilitiesWithMemosAndPresets() throws Exception {
        // A memo and a preset are stored before drawing, so they come back as types 91 and 92,
        // with null arguments, next to the server facility.
        openLoadedMap(true);
        MemoEntity memo = new MemoEntity();
        memo.memo = "集合場所";
        memo.latitude = 33.857;
        memo.longitude = 134.497;
        Database db = db();
        try {
            // The database is closed in finally, so a failed insert does not leave it open for the
            // rest of the test.
            MemoModel.insert(db, memo);
        } finally {
            db.close();
        }
        addPreset("自宅", 33.855, 134.495);

        // zoom 18: every feature of the tile
        assertEquals(Arrays.asList("02:36368-0005 63,-1,18", "91:1 null,null,null", "92:1 null,null,null"), draw(18));
        // zoom 12: the summary keeps 5 public telephones (07) of 6
        List<String> types = types(draw(12));
        // 18 entries are 5 of type 07, 4 of type 01 and 2 of type 08, plus 7 of other types that
        // are not counted here.
        assertEquals(18, types.size());
        assertEquals(5, Collections.frequency(types, "07"));
        assertEquals(4, Collections.frequency(types, "01"));
        assertEquals(2, Collections.frequency(types, "08"));
    }

    @Test
    public void iconSelectorOkRedrawsAndCloseDiscards() throws Exception {
        openLoadedMap(true);
        drawer(R.id.map_bDisplay);
        IconSelectorFragment selector = dialog(IconSelectorFragment.class);
        click(selector, R.id.icon_selector_bHinanshisetsu);
        click(selector, R.id.icon_selector_bYakusho);
        // Closing after two toggles must leave both preferences at true and send no script at all.
        click(selector, R.id.icon_selector_bClose);
        assertTrue(G.appPrefs.getBoolean("pref_is_disp_marker_yakusho", false));
        assertTrue(G.appPrefs.getBoolean("pref_is_disp_marker_hinanshisetsu_tsunami", false));
        assertTrue(js().isEmpty());

        drawer(R.id.map_bDisplay);
        selector = dialog(IconSelectorFragment.class);
        click(selector, R.id.icon_selector_bHinanshisetsu);
        click(selector, R.id.icon_selector_bYakusho);
        // Positive stores the same two toggles as false and sends a single script: both marker
        // types are removed, then one redraw is requested.
        click(selector, R.id.icon_selector_bPositive);
        assertFalse(G.appPrefs.getBoolean("pref_is_disp_marker_yakusho", true));
        assertFalse(G.appPrefs.getBoolean("pref_is_disp_marker_hinanshisetsu_tsunami", true));
        assertEquals(Collections.singletonList(
                "removeMarkers(\"01\");removeMarkers(\"02\");requestRedrawMarkers(0, -1, false);"), js());
        // With both types switched off, the zoom-12 summary holds no 01 or 02 entries.
        List<String> types = types(draw(12));
        assertEquals(11, types.size());
        assertFalse(types.contains("01") || types.contains("02"));
    }

    @Test
    public void altitudeBarFiltersMarkersAndHeightButtonSwitchesTiles() throws Exception {
        openLoadedMap(true);
        SeekBar bar = map.findViewById(R.id.map_sbAltitude);
        bar.setProgress(51);
        // setProgress alone does not call onStopTrackingTouch, so the listener is invoked directly
        // to apply the value as releasing the thumb would.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
        assertEquals("標高：50m以上", text(R.id.map_tvAltitude));
        // Progress 51 gives the 50 m label and filterMarkers(63,50). The same 50 then appears as
        // the second plotMarker argument in place of -1.
        assertEquals(Collections.singletonList("filterMarkers(63,50);"), js());
        assertEquals(Collections.singletonList("02:36368-0005 63,50,18"), draw(18));

        // Each press alternates the map, first to relief and then back to the ordinary map.
        click(R.id.map_ibHeight);
        assertEquals(Collections.singletonList("switchReliefMap();"), js());
        click(R.id.map_ibHeight);
        assertEquals(Collections.singletonList("switchGoogleMap();"), js());
    }

    @Test
    public void offlineMarkersComeFromSavedFilesAndReliefIsRefused() throws Exception {
        openLoadedMap(false);
        Point tile = GeometryUtils.getTileXY(33.8567, 134.4969, 16);
        // The file path is savemap/16/x/y.json under the external files folder, using the same
        // tile that draw(16) will request.
        File file = new File(app().getExternalFilesDir(null), "savemap/16/" + tile.x + "/" + tile.y + ".json");
        file.getParentFile().mkdirs();
        String feature = "{\"_id\":\"%s\",\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[134.4969,33.8567]},"
                + "\"properties\":{\"facilityType\":\"%s\",\"name\":\"n\",\"address\":\"a\",\"alt\":55,\"hazardFlags\":0}}";
        Files.write(file.toPath(), ("[" + String.format(feature, "s1", "01") + "," + String.format(feature, "s2", "02") + "]")
                .getBytes(StandardCharsets.UTF_8));
        // The offline result shows that this preference hides type 02, so only s1 of type 01 is
        // plotted.
        G.appPrefs.setBoolean("pref_is_disp_marker_yakusho", false);
        assertEquals(Collections.singletonList("01:s1 63,-1,16"), draw(16));

        // Offline, the height button shows a toast instead of switching and sends no script.
        click(R.id.map_ibHeight);
        assertEquals(map.getString(R.string.offline_msg_relief_map), toast());
        assertTrue(js().isEmpty());
    }

    /** The summary call's type list as CSV: leading empty fields keep their commas. */
    @Test
    public void csvKeepsLeadingEmptyFields() {
        // Empty strings are kept as empty fields, so "", "", "07" joins to two commas before 07.
        assertEquals(",,07", CommonUtils.array2csv(new String[] {"", "", "07"}));
    }
}
