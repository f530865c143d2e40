/*
 * Exercises preset points. The settings dialog opens PresetFragment, and registering switches the
 * map into PRESET_SELECT mode, where a name is entered and confirmed; the map then asks the page
 * for its centre and stores the preset there. register performs this whole sequence and answers
 * the getCenter request with the given point. presets reads the stored rows through a database
 * that is always closed afterward. The tests check the mode, the visibility and drawer lock during
 * selection, the scripts sent, the messages, the stored rows and the limit of twenty.
 */
package jp.lg.tokushima.naka.town.bousaiapp.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.views.GooDialogFragment;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.views.MapFragment;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.views.PrefFragment;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.views.PresetFragment;
import jp.lg.tokushima.naka.town.bousaiapp.db.entities.PresetEntity;
import jp.lg.tokushima.naka.town.bousaiapp.db.models.PresetModel;
import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.db.Database;

/** M8: presets registered at the map centre, moved to and deleted, from the drawer's settings. */
public class MapPresetTest extends MapTestBase {

    private PresetFragment openPresets() {
        drawer(R.id.map_bPref);
        click(dialog(PrefFragment.class), R.id.pref_bPreset);
        // The settings dialog must close as the preset dialog opens.
        assertNull(dialog(PrefFragment.class));
        return dialog(PresetFragment.class);
    }

    private void register(String name, double lat, double lng) throws Exception {
        click(openPresets(), R.id.preset_bRegist);
        assertEquals(MapFragment.MapStatus.PRESET_SELECT, fragment().getCurrentMapStatus());
        assertEquals(View.VISIBLE, map.findViewById(R.id.map_llPresetSelectController).getVisibility());
        // While a point is being chosen, the drawer is locked closed.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, map.getDrawerLayout().getDrawerLockMode(map.getNavigationView()));
        ((EditText) map.findViewById(R.id.map_etPresetName)).setText(name);
        // The earlier scripts are read and dropped, so the first script after the decide button is
        // the centre request.
        js();
        click(R.id.map_bPresetDecide);
        assertEquals("getCenter('getPosition:PRESET');", js().get(0));
        page("getPosition:PRESET", new JSONObject().put("lat", lat).put("lng", lng));
    }

    private static List<PresetEntity> presets() {
        Database db = db();
        // The finally block closes the database even when the select throws.
        try {
            return PresetModel.select(db);
        } finally {
            db.close();
        }
    }

    @Test
    public void presetIsRegisteredAtCentreMovedToAndDeleted() throws Exception {
        openLoadedMap(false);
        PresetFragment empty = openPresets();
        // With no presets stored, the empty message is visible.
        assertEquals(View.VISIBLE, empty.getView().findViewById(R.id.preset_tvMessage).getVisibility());
        click(empty, R.id.preset_bClose);

        register("自宅", 33.8601, 134.5002);
        assertEquals("プリセット地点を登録しました。", toast());
        assertEquals(MapFragment.MapStatus.MAP, fragment().getCurrentMapStatus());
        assertEquals(View.GONE, map.findViewById(R.id.map_llPresetSelectController).getVisibility());
        assertTrue(G.appPrefs.getBoolean("pref_is_disp_marker_preset", false));
        // After registering, showAllMarkers is sent first and then a redraw request, with preset
        // markers now switched on.
        assertEquals("[showAllMarkers();, requestRedrawMarkers(63, -1, false);]", js().toString());
        // An empty name is stored as the default name checked below.
        register("", 33.8500, 134.4900);
        List<PresetEntity> rows = presets();
        // In this test the rows come back in the order they were registered.
        assertEquals("自宅|33.8601|134.5002", rows.get(0).name + "|" + rows.get(0).lat + "|" + rows.get(0).lng);
        assertEquals("名前なし", rows.get(1).name);

        // a tap moves the map there
        ListView list = openPresets().getView().findViewById(R.id.preset_listView);
        assertEquals("自宅", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        js();
        // A tap sends moveTo with six-decimal coordinates and closes the dialog.
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals("[moveTo(33.860100,134.500200);]", js().toString());
        assertNull(dialog(PresetFragment.class));

        // long press → confirm → deleted and its marker removed
        PresetFragment fragment = openPresets();
        list = fragment.getView().findViewById(R.id.preset_listView);
        // The long press is invoked directly through the listener on row 1. The confirmation names
        // that row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        idle();
        GooDialogFragment confirm = dialog(GooDialogFragment.class);
        assertEquals("「名前なし」を削除しますか？",
                ((TextView) confirm.getView().findViewById(R.id.dialog_tvMessage)).getText().toString());
        click(confirm, R.id.dialog_bPositive);
        assertEquals("プリセット地点を削除しました。", toast());
        // The removal script uses marker type 92 and the id of the stored row.
        assertEquals("[removeMarker('92'," + rows.get(1).id + ");]", js().toString());
        assertEquals(1, list.getCount());
        assertEquals(1, presets().size());
    }

    @Test
    public void twentyPresetsAreTheLimitAndCancelLeavesSelection() throws Exception {
        openLoadedMap(false);
        click(openPresets(), R.id.preset_bRegist);
        js();
        // Cancel sends only showAllMarkers, returns to MAP mode and stores nothing.
        click(R.id.map_bPresetCancel);
        assertEquals("[showAllMarkers();]", js().toString());
        assertEquals(MapFragment.MapStatus.MAP, fragment().getCurrentMapStatus());
        assertEquals(0, presets().size());

        for (int i = 0; i < 20; i++) {
            addPreset("地点", 33.85, 134.49);
        }
        // With twenty presets stored, registering is refused with a toast and the map stays in MAP
        // mode.
        click(openPresets(), R.id.preset_bRegist);
        assertEquals("プリセット地点は20件まで登録できます。", toast());
        assertEquals(MapFragment.MapStatus.MAP, fragment().getCurrentMapStatus());
    }
}
