/*
 * Walks the city picker through its area, prefecture and city steps by tapping visible text. Both
 * the library CityPickerActivity and the app's subclass are covered, with each city list fetched
 * from the test server through GetAreaInfo. Picking a city finishes the activity with an AreaInfo
 * result extra. Back and Up each step one level back, and Up on the first step finishes with no
 * result. Further tests cover recreation at the city step, a city list answer that arrives while
 * the activity is stopped, and a server failure. A last test shows that VolcanoSelectActivity
 * writes its checks to the database when its volcano list is left.
 */
package jp.ne.gallenor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.ne.gallenor.lib.activities.CityPickerActivity;
import jp.ne.gallenor.lib.activities.VolcanoSelectActivity;
import jp.ne.gallenor.lib.db.entities.VolcanoEntity;
import jp.ne.gallenor.lib.db.models.VolcanoModel;
import jp.ne.gallenor.lib.models.bousai.AreaInfo;

/** L6: the city pickers (library and the app's subclass) and VolcanoSelectActivity. */
public class LibPickerTest extends LibTestBase {

    /**
     * Full name because the app's subclass has the same simple name as the library class imported
     * above.
     */
    private static final Class<? extends CityPickerActivity> APP_PICKER = jp.lg.tokushima.naka.town.bousaiapp.activities.CityPickerActivity.class;

    /** Started with the intent PrefPushActivity builds for an area slot. */
    private static CityPickerActivity picker(Class<? extends CityPickerActivity> type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // With remove-duplicate on, a city already stored in a registered-area slot is left out of
        // the city list.
        intent.putExtra(CityPickerActivity.ARG_BOOLEAN_REMOVE_DUPLICATE, true);
        CityPickerActivity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static void back(android.app.Activity activity) {
        // Only ACTION_DOWN is dispatched; the tests rely on the activity stepping back on it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void appPickerListsWithoutHeadersAndFallsBackWhenLookupFails() {
        CityPickerActivity app = picker(APP_PICKER);
        tap(app, "四国");
        tap(app, "徳島県");
        // The city list arrives asynchronously after the prefecture tap, so the test waits for it.
        waitFor(() -> shown(app, "鳴門市"));
        // The app's subclass shows no area or prefecture header rows above the cities.
        assertTrue(!shown(app, "四国") && !shown(app, "徳島県")); // no header rows
        tap(app, "鳴門市");
        // The result carries the AreaInfo as a Serializable extra keyed by the AreaInfo class
        // name.
        AreaInfo area = (AreaInfo) shadowOf(app).getResultIntent().getSerializableExtra(AreaInfo.class.getName());
        assertEquals("徳島県 36 鳴門市 3620200", String.join(" ", area.prefecture, area.prefectureCode, area.localName, area.cityCode));

        // 愛媛県: the server has no cities for it (NAK) -> city step with the manual-choice message
        CityPickerActivity failing = picker(APP_PICKER);
        tap(failing, "四国");
        tap(failing, "愛媛県");
        // The failed lookup shows a dialog, so the test waits for it instead of a city row.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(failing.getString(jp.lg.tokushima.naka.town.bousaiapp.R.string.m_err_0010),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The title has moved to the city step even though no city list arrived.
        assertEquals(failing.getString(R.string.jp_ne_gallenor_lib_pref_select_city), failing.getSupportActionBar().getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        back(failing); // city -> prefecture
        assertTrue(shown(failing, "愛媛県"));
    }

    @Test
    public void libraryPickerSkipsRegisteredAreasStepsBackAndReportsServerError() {
        // Slot 1 already holds this city, so the remove-duplicate picker must skip it.
        G.libPrefs.setString("lib_pref_user_registered_area_1", new Gson().toJson(new AreaInfo("徳島県", "36", "那賀町", "3636800", "360020")));
        CityPickerActivity activity = picker(CityPickerActivity.class);
        tap(activity, "四国");
        assertEquals(activity.getString(R.string.jp_ne_gallenor_lib_pref_select_prefecture), activity.getSupportActionBar().getTitle());
        // On the prefecture step, this tap hits the area header row, which starts no lookup.
        tap(activity, "四国"); // the area header row does nothing
        assertTrue(server.received("GetAreaInfo").isEmpty());
        tap(activity, "徳島県");
        waitFor(() -> shown(activity, "美波町"));
        // The registered city is absent while its neighbours are shown.
        assertTrue(!shown(activity, "那賀町"));

        back(activity);
        assertTrue(shown(activity, "香川県"));
        back(activity);
        assertTrue(shown(activity, "近畿"));
        assertEquals(activity.getString(R.string.jp_ne_gallenor_lib_pref_select_area), activity.getSupportActionBar().getTitle());

        // With the server stopped, the next lookup fails and the error text appears in the list
        // itself.
        server.stop();
        tap(activity, "四国");
        tap(activity, "高知県");
        waitFor(() -> shown(activity, activity.getString(R.string.jp_ne_gallenor_lib_error_server)));
        // Two Ups: the first steps back from prefecture to area, the second finishes with no
        // result intent.
        shadowOf(activity).clickMenuItem(android.R.id.home); // prefecture -> area
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void cityStepSurvivesRecreationAndAnAnswerAfterTheUserLeft() {
        // Built without the remove-duplicate extra, so the registered-area filter plays no part
        // here.
        ActivityController<CityPickerActivity> controller = Robolectric.buildActivity(CityPickerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CityPickerActivity.class)).setup();
        idle();
        tap(controller.get(), "四国");
        tap(controller.get(), "徳島県");
        waitFor(() -> shown(controller.get(), "那賀町"));

        // recreate() simulates rotation: the city step, its title and the fetched list must
        // survive without a new lookup.
        controller.recreate(); // rotation: the same city list and step come back
        idle();
        CityPickerActivity activity = controller.get();
        assertTrue(shown(activity, "那賀町"));
        assertEquals(activity.getString(R.string.jp_ne_gallenor_lib_pref_select_city), activity.getSupportActionBar().getTitle());
        back(activity); // city -> prefecture
        assertTrue(shown(activity, "香川県"));

        // the city list arrives after the user has left the app
        find(activity.getWindow().getDecorView(), "徳島県").performClick();
        controller.pause().stop().saveInstanceState(new Bundle());
        // Waits until the answer has moved the stopped activity to the city step.
        waitFor(() -> activity.getString(R.string.jp_ne_gallenor_lib_pref_select_city).equals(activity.getSupportActionBar().getTitle()));
        controller.restart().resume();
        idle();
        // After restart and resume, the city delivered while stopped is tappable and returns its
        // AreaInfo.
        tap(activity, "那賀町");
        AreaInfo area = (AreaInfo) shadowOf(activity).getResultIntent().getSerializableExtra(AreaInfo.class.getName());
        assertEquals("3636800", area.cityCode);
    }

    @Test
    public void volcanoChecksAreSavedAndBackReturnsToAreas() {
        VolcanoSelectActivity activity = Robolectric.buildActivity(VolcanoSelectActivity.class).setup().get();
        idle();
        tap(activity, "関東・中部");
        tap(activity, "富士山");
        // Leaving the volcano list writes its checks, so Mount Fuji is saved before the test reads
        // the database.
        back(activity); // leaves the volcano list: its checks are written
        assertTrue(shown(activity, "九州"));
        List<VolcanoEntity> checked = VolcanoModel.selectChecked(G.libDb);
        assertEquals(1, checked.size());
        // 314 is the id the database holds for Mount Fuji.
        assertEquals(314, checked.get(0).volcano_id.intValue());

        tap(activity, "関東・中部");
        // Reopening the region reads the checks back, so Mount Fuji's box is shown checked.
        assertTrue(((CheckBox) find(activity.getWindow().getDecorView(), "富士山")).isChecked());
        // Up from the volcano list returns to the regions; a second Up finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(shown(activity, "九州"));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    /**
     * Searches the whole window's view tree, so dialogs and rows outside the list are not found by
     * this helper.
     */
    private static boolean shown(android.app.Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }
}
