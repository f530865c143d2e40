/*
 * Tests drawing a route from a starting point to the selected facility. Each test opens a loaded
 * map and selects the school through a simulated page callback, which makes the route button
 * visible. It then opens the route dialog and checks the single drawRoute script sent for each
 * start: the stored current place, the map centre (via a getCenter round trip) or a saved preset.
 * The page's routeSearched answer decides whether the fragment counts the route as displayed. A
 * second tap on the route button removes a shown route, and offline it only gives a toast.
 */
package jp.lg.tokushima.naka.town.bousaiapp.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.views.RouteSelectorFragment;
import jp.ne.gallenor.lib.G;

/** M5: a selected facility and the route to it. */
public class MapRouteTest extends MapTestBase {

    /**
     * Shared tail of every expected drawRoute script: the school's latitude and longitude with six
     * decimals, its quoted name and true. These are the coordinates selectSchool reports, there in
     * GeoJSON order as longitude then latitude.
     */
    private static final String TO = "33.859800,134.499100,'鷲敷中学校',true);";

    /**
     * Taps the route button, then finds the dialog by its class-name tag; this is null if the tap
     * did not open one.
     */
    private RouteSelectorFragment routeDialog() {
        click(R.id.map_ibRoute);
        return dialog(RouteSelectorFragment.class);
    }

    @Test
    public void routeFromCurrentPlaceToSelectedFacilityAndRemoved() throws Exception {
        // The current place comes from these library prefs and reaches the script formatted to six
        // decimals, so 33.85 becomes 33.850000.
        G.libPrefs.setDouble("lib_pref_sys_latitude", 33.85);
        G.libPrefs.setDouble("lib_pref_sys_longitude", 134.49);
        openLoadedMap(true);
        // Until a facility is selected, the route icons stay hidden.
        assertEquals(View.GONE, map.findViewById(R.id.map_llRouteIcons).getVisibility());
        selectSchool();
        assertEquals(View.VISIBLE, map.findViewById(R.id.map_ibRoute).getVisibility());
        assertEquals(View.VISIBLE, map.findViewById(R.id.map_ibDrill).getVisibility());
        assertEquals("選択中：鷲敷中学校", text(R.id.map_tvInformation));

        // The current-place start needs no page round trip: one drawRoute is sent straight from
        // the stored prefs.
        click(routeDialog(), R.id.route_bCurrent);
        assertEquals(Collections.singletonList("drawRoute(33.850000,134.490000," + TO), js());
        // Only the page's result true marks the route as displayed, and the information label is
        // hidden while it is shown.
        page("routeSearched", new JSONObject().put("result", true));
        assertTrue(fragment().isRouteDisplayed());
        assertEquals(View.GONE, map.findViewById(R.id.map_tvInformation).getVisibility());

        // With a route shown, the same button removes it instead of opening the dialog, as the
        // null dialog check confirms.
        click(R.id.map_ibRoute);
        assertEquals(Collections.singletonList("removeRoute();"), js());
        assertFalse(fragment().isRouteDisplayed());
        assertEquals(null, dialog(RouteSelectorFragment.class));
    }

    @Test
    public void routeFromMapCentreOrPresetFailureAndOffline() throws Exception {
        // The preset is inserted before the map opens, so the dialog lists it as the third button
        // after the current-place and centre buttons.
        addPreset("自宅", 33.855, 134.495);
        openLoadedMap(true);
        selectSchool();

        // The centre start asks the page first; the page's answer, tagged with the same event
        // name, is what triggers drawRoute.
        click(routeDialog(), R.id.route_bCenter);
        assertEquals(Collections.singletonList("getCenter('getPosition:ROUTESEARCH');"), js());
        page("getPosition:ROUTESEARCH", new JSONObject().put("lat", 33.8567).put("lng", 134.4969));
        assertEquals(Collections.singletonList("drawRoute(33.856700,134.496900," + TO), js());
        // A failed search leaves the route not displayed, so the route button opens the dialog
        // again.
        page("routeSearched", new JSONObject().put("result", false));
        assertEquals(map.getString(R.string.route_searched_msg_failure), toast());
        assertFalse(fragment().isRouteDisplayed());

        LinearLayout buttons = routeDialog().getView().findViewById(R.id.route_llButtons);
        Button preset = (Button) buttons.getChildAt(2);
        assertEquals("自宅から", preset.getText().toString());
        preset.performClick();
        idle();
        assertEquals(Collections.singletonList("drawRoute(33.855000,134.495000," + TO), js());

        // Offline, the route button only shows a toast and opens no dialog.
        setOnline(false);
        click(R.id.map_ibRoute);
        assertEquals(map.getString(R.string.offline_msg_route), toast());
        assertEquals(null, dialog(RouteSelectorFragment.class));
    }
}
