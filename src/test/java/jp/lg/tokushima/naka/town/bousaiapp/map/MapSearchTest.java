/*
 * Tests the address search. The geocoding dialog sends a geocode script carrying the address as a
 * double-quoted string plus an event tag. The page's answer under that tag either moves the map
 * (error 0) or shows a toast and sends nothing. Offline, the search is refused before any script
 * is sent.
 */
package jp.lg.tokushima.naka.town.bousaiapp.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.views.GeocodingDialogFragment;

/** M3: the address search. */
public class MapSearchTest extends MapTestBase {

    /**
     * Opens the geocoding dialog, types the address and presses search.
     */
    private void search(String address) {
        click(R.id.map_ibGeocoding);
        GeocodingDialogFragment dialog = dialog(GeocodingDialogFragment.class);
        ((EditText) dialog.getView().findViewById(R.id.geocoding_etSearch)).setText(address);
        click(dialog, R.id.geocoding_search_button);
    }

    @Test
    public void addressIsGeocodedAndTheMapMovesOrSaysWhy() throws Exception {
        openLoadedMap(true);
        search("那賀町和食郷字南川104-1");
        assertEquals(Collections.singletonList("geocode(\"那賀町和食郷字南川104-1\",'geocode:MOVETO');"), js());

        // Error 0 sends moveTo with the coordinates formatted to six decimals.
        page("geocode:MOVETO", new JSONObject().put("error", 0).put("lat", 33.8567).put("lng", 134.4969));
        assertEquals(Collections.singletonList("moveTo(33.856700,134.496900);"), js());

        // Error 2 gives the zero-result toast and no script.
        page("geocode:MOVETO", new JSONObject().put("error", 2).put("lat", 0).put("lng", 0));
        assertEquals(map.getString(R.string.geocode_msg_status_zero_result), toast());
        assertTrue(js().isEmpty());
    }

    @Test
    public void offlineSearchIsRefused() {
        openLoadedMap(false);
        search("那賀町和食郷");
        assertEquals(map.getString(R.string.offline_msg_geocode), toast());
        assertTrue(js().isEmpty());
    }

    /** An address with a quote reaches the page as one string. */
    @Test
    public void quotedAddressReachesThePageAsOneString() {
        openLoadedMap(true);
        search("那賀町和食郷 'コーポ南川' 1");
        // The single quotes stay inside the double-quoted string, so the page receives the address
        // as one argument.
        assertEquals(Collections.singletonList("geocode(\"那賀町和食郷 'コーポ南川' 1\",'geocode:MOVETO');"), js());
    }
}
