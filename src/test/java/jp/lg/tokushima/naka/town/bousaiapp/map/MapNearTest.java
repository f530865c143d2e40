/*
 * Checks the nearby-facility list, which the map builds from a centre it must first ask the page
 * for. The helper near clicks the button, expects exactly one getCenter request with the key
 * getPosition:NEARLIST, answers it with the given point and waits for NearSelectorFragment to
 * appear. rows and names read the adapter's items back, so the tests see the data behind the rows
 * rather than the drawn views. The tests assert the order, the distance and altitude texts, the
 * effect of the hazard preferences and the altitude bar, and what picking a row sends to the page.
 */
package jp.lg.tokushima.naka.town.bousaiapp.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.views.NearFacility;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.views.NearSelectorFragment;
import jp.ne.gallenor.lib.G;

/** M4: nearby facilities around the map centre (the town office). */
public class MapNearTest extends MapTestBase {

    private NearSelectorFragment near() throws Exception {
        return near(33.8567, 134.4969);
    }

    private NearSelectorFragment near(double lat, double lng) throws Exception {
        click(R.id.map_ibNear);
        assertEquals(Collections.singletonList("getCenter('getPosition:NEARLIST');"), js());
        page("getPosition:NEARLIST", new JSONObject().put("lat", lat).put("lng", lng));
        // The dialog appears asynchronously after the answer, so the helper waits for it before
        // returning it.
        waitFor(() -> dialog(NearSelectorFragment.class) != null);
        return dialog(NearSelectorFragment.class);
    }

    private static List<NearFacility> rows(NearSelectorFragment dialog) {
        ListView list = dialog.getView().findViewById(R.id.near_selector_listView);
        List<NearFacility> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add((NearFacility) list.getAdapter().getItem(i));
        }
        return rows;
    }

    private static List<String> names(NearSelectorFragment dialog) {
        List<String> names = new ArrayList<>();
        for (NearFacility row : rows(dialog)) {
            names.add(row.name);
        }
        return names;
    }

    @Test
    public void nearListSortedByDistanceAndPickZoomsToFacility() throws Exception {
        openLoadedMap(true);
        NearSelectorFragment dialog = near();
        List<NearFacility> rows = rows(dialog);
        assertEquals(17, rows.size());
        assertEquals("那賀町役場", rows.get(0).name);
        assertEquals("0.0km", rows.get(0).distanceText);
        assertEquals("標高55.0m", rows.get(0).altitudeText);
        // Distances are compared as numbers parsed from texts such as "0.0km". The check is <=
        // because rounding to one decimal can make neighbouring rows equal.
        for (int i = 1; i < rows.size(); i++) {
            assertTrue(Double.parseDouble(rows.get(i - 1).distanceText.replace("km", ""))
                    <= Double.parseDouble(rows.get(i).distanceText.replace("km", "")));
        }
        // the facility of unknown altitude stays while the altitude filter is off
        int unknown = names(dialog).indexOf("和食集会所");
        assertEquals("", rows.get(unknown).altitudeText);

        int school = names(dialog).indexOf("鷲敷中学校");
        ListView list = dialog.getView().findViewById(R.id.near_selector_listView);
        // Picking the school sends one script that plots and selects its marker, then a zoom-in to
        // level 18 at its coordinates.
        list.performItemClick(null, school, 0);
        idle();
        List<String> sent = js();
        assertEquals(2, sent.size());
        assertTrue(sent.get(0), sent.get(0).startsWith("plotMarker({\"_id\":\"36368-0001\""));
        assertTrue(sent.get(0), sent.get(0).endsWith(",63,-1,null);triggerClickMarker('01','36368-0001');"));
        assertEquals("moveToWithZoomIn(33.859800,134.499100,18);", sent.get(1));
    }

    @Test
    public void nearListKeepsAltitudeAndHazardAndSaysWhenNone() throws Exception {
        openLoadedMap(true);
        // Four hazard kinds are turned off; the tsunami preference is left untouched.
        for (String hazard : new String[] {"earthquake", "windflood", "volcanic", "nospec"}) {
            G.appPrefs.setBoolean("pref_is_disp_marker_hinanshisetsu_" + hazard, false);
        }
        SeekBar bar = map.findViewById(R.id.map_sbAltitude);
        // No stop-tracking call is made here, yet the list that follows reflects progress 57.
        bar.setProgress(57);
        NearSelectorFragment dialog = near();
        List<String> names = names(dialog);
        // Both lists are sorted, because only which facilities are present is checked, not their
        // order.
        Collections.sort(names);
        List<String> expected = Arrays.asList("鷲敷体育館", "那賀町消防本部", "鷲敷診療所", "公衆電話 和食橋東", "公衆電話 中山口",
                "公衆電話 仁宇口", "特設公衆電話 鷲敷中学校", "特設公衆電話 鷲敷体育館");
        Collections.sort(expected);
        assertEquals(expected, names);
        click(dialog, R.id.near_selector_bPositive);

        // At progress 121 no facility remains, and the dialog shows the not-found message instead.
        bar.setProgress(121);
        dialog = near();
        assertTrue(rows(dialog).isEmpty());
        assertEquals(map.getString(R.string.near_selector_dlg_msg_notfound),
                ((TextView) dialog.getView().findViewById(R.id.near_selector_tvMessage)).getText().toString());
    }

    /** A centre a hair (1 cm) off the school, where the cosine rounds above 1: the school comes first at 0.0km. */
    @Test
    public void centreOnAFacilityListsItFirstAtZero() throws Exception {
        openLoadedMap(true);
        List<NearFacility> rows = rows(near(33.8598001, 134.4991));
        assertEquals("鷲敷中学校|0.0km", rows.get(0).name + "|" + rows.get(0).distanceText);
    }
}
