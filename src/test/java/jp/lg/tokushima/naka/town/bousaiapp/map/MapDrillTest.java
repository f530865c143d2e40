/*
 * Exercises evacuation drills on the map screen: starting one at a selected facility, storing
 * fixes while it runs, replaying a stored drill from the drawer's history, and deleting one. Fixes
 * are fed with fix, and js returns the scripts sent to the page since its previous call, so a bare
 * js() empties that record before the step under test. Service state, stored rows, toasts,
 * notifications and the screen's texts are checked after each step.
 */
package jp.lg.tokushima.naka.town.bousaiapp.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.views.DrillStartDialogFragment;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.views.GooDialogFragment;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.views.HistoryFragment;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.views.MapFragment;
import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.db.entities.DrillEntity;
import jp.ne.gallenor.lib.db.models.DrillModel;
import jp.ne.gallenor.lib.db.models.LocationModel;
import jp.ne.gallenor.lib.location.LocationService;

/** M6: drill recording from a selected facility, its playback from the drawer's history, and deleting a drill. */
public class MapDrillTest extends MapTestBase {

    /**
     * Base timestamp in milliseconds; later fixes add whole minutes of 60000 ms, matching the
     * minutes-from-start text shown during playback.
     */
    private static final long T0 = 1725150600000L;

    /**
     * Title and message are joined with "|" so one assertion covers both.
     */
    private static String dialogText(GooDialogFragment dialog) {
        return ((TextView) dialog.getView().findViewById(R.id.dialog_tvTitle)).getText() + "|"
                + ((TextView) dialog.getView().findViewById(R.id.dialog_tvMessage)).getText();
    }

    /**
     * Callers fetch the list again after the history has been closed.
     */
    private ListView history() {
        drawer(R.id.map_bDrillPlay);
        return dialog(HistoryFragment.class).getView().findViewById(R.id.history_listView);
    }

    @Test
    public void drillStartsAtSelectedFacilityRecordsFixesAndStops() throws Exception {
        openLoadedMap(false);
        selectSchool();
        assertEquals("選択中：鷲敷中学校", text(R.id.map_tvInformation));
        assertEquals(View.VISIBLE, map.findViewById(R.id.map_ibDrill).getVisibility());

        // With no drill running the button asks first, then shows the start dialog, whose start
        // button begins recording.
        click(R.id.map_ibDrill);
        GooDialogFragment ask = dialog(GooDialogFragment.class);
        assertEquals("避難訓練の開始|鷲敷中学校（徳島県那賀郡那賀町和食郷字北川）を目的地として避難訓練を開始しますか？", dialogText(ask));
        click(ask, R.id.dialog_bPositive);
        click(dialog(DrillStartDialogFragment.class), R.id.drill_start_start_button);

        assertEquals("避難訓練を開始しました。", toast());
        assertTrue(service.isDrill());
        DrillEntity drill = DrillModel.selectLast(G.libDb);
        assertEquals("鷲敷中学校|01", drill.name + "|" + drill.datatype);
        assertNotNull(shadowOf(app().getSystemService(NotificationManager.class)).getNotification(LocationService.NOTIFICATION_ID));
        assertEquals("防災マップ（訓練中）", map.getSupportActionBar().getTitle().toString());
        assertEquals("選択中：鷲敷中学校（訓練中　目的地：鷲敷中学校）", text(R.id.map_tvInformation));

        js();
        fix(33.8570, 134.4970, 60, 1.2f, 8f, T0);
        fix(33.8580, 134.4980, 61, 1.2f, 8f, T0 + 60000);
        // Both fixes are stored against the drill, and the current marker follows the latest one,
        // printed with six decimals.
        assertEquals(2, LocationModel.count(G.libDb, drill.id));
        assertTrue(js().contains("plotCurrentMarker(33.858000,134.498000,null);"));

        // pressed while drilling: asks, then stops
        click(R.id.map_ibDrill);
        ask = dialog(GooDialogFragment.class);
        assertEquals("避難訓練の終了|鷲敷中学校（徳島県那賀郡那賀町和食郷字北川）への避難訓練を終了しますか？", dialogText(ask));
        click(ask, R.id.dialog_bPositive);
        assertEquals("避難訓練を終了しました。", toast());
        assertFalse(service.isDrill());
        assertNull(shadowOf(app().getSystemService(NotificationManager.class)).getNotification(LocationService.NOTIFICATION_ID));
        fix(33.8590, 134.4990, 62, 1.2f, 8f, T0 + 120000);
        assertEquals(2, LocationModel.count(G.libDb, drill.id));
    }

    @Test
    public void playbackDrawsPointsWithoutNoisePlaysPausesSeeksAndCloses() throws Exception {
        openLoadedMap(false);
        service.startDrill("鷲敷中学校", "01");
        fix(33.8560, 134.4970, 60, 1.2f, 8f, T0);
        fix(33.9000, 134.6000, 0, 0f, 150f, T0 + 60000); // noise: no speed and a radius over 100 m
        fix(33.8570, 134.4980, 62, 1.2f, 8f, T0 + 120000);
        fix(33.8580, 134.4990, 64, 1.2f, 8f, T0 + 300000);
        service.stopDrill();

        ListView list = history();
        assertEquals(1, list.getCount());
        assertTrue(texts(list.getAdapter().getView(0, null, list)).endsWith("鷲敷中学校"));
        js();
        list.performItemClick(null, 0, 0);
        idle();
        // Playback draws the three good fixes in time order and leaves out the noisy one at 33.9,
        // 134.6.
        assertTrue(js().contains(
                "drawDrillPlayback([{lat:33.856000,lng:134.497000},{lat:33.857000,lng:134.498000},{lat:33.858000,lng:134.499000}]);"));
        assertEquals(MapFragment.MapStatus.DRILL_PLAYBACK, fragment().getCurrentMapStatus());
        assertEquals("訓練の記録を再生中：鷲敷中学校", text(R.id.map_tvInformation));

        // the timer moves the marker (first tick after 3 s)
        waitForScript("plotDrillPlaybackMarker(33.857000,134.498000);");
        assertTrue(text(R.id.map_tvLocation).endsWith("（開始から5分）"));

        click(R.id.map_ibPlay); // pause
        assertFalse(fragment().isDrillPlaybackPlaying());
        SeekBar seek = map.findViewById(R.id.map_sbPlay);
        // The drag is replayed as a user makes it: start tracking, progress 0 with fromUser true,
        // stop tracking; after idle the marker and text return to the first point and minute 0.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seek);
        seek.setProgress(0);
        drag.onProgressChanged(seek, 0, true);
        drag.onStopTrackingTouch(seek);
        idle();
        assertTrue(js().contains("plotDrillPlaybackMarker(33.856000,134.497000);"));
        assertTrue(text(R.id.map_tvLocation).endsWith("（開始から0分）"));

        click(R.id.map_ibPlay); // play to the end
        // Playing on reaches the last fix, five minutes after the first, where playback stops by
        // itself.
        waitFor(() -> text(R.id.map_tvLocation).endsWith("（開始から5分）再生終了"));
        assertFalse(fragment().isDrillPlaybackPlaying());

        click(R.id.map_ibPlayerClose);
        assertTrue(js().contains("removeDrillPlayback();"));
        assertEquals(MapFragment.MapStatus.MAP, fragment().getCurrentMapStatus());
        assertEquals(View.GONE, map.findViewById(R.id.map_llDrillPlayer).getVisibility());
        assertNull(map.drillTimer);
    }

    @Test
    public void eightDrillsAreTheLimitEmptyDrillHasItsMessageAndDeleteAsksFirst() throws Exception {
        openLoadedMap(false);
        // Seven drills go straight into the table without fixes; the eighth is recorded with one
        // fix, so the store is at its limit of eight.
        for (int i = 1; i <= 7; i++) {
            DrillEntity drill = new DrillEntity();
            drill.name = "避難所" + i;
            drill.datatype = "01";
            DrillModel.insert(G.libDb, drill);
        }
        service.startDrill("避難所8", "01");
        fix(33.8560, 134.4970, 60, 1.2f, 8f, T0);
        service.stopDrill();
        long eighth = DrillModel.selectLast(G.libDb).id;
        selectSchool();
        // At the limit the start button shows a refusal with no positive button, and closing it
        // opens no start dialog.
        click(R.id.map_ibDrill);
        GooDialogFragment invalid = dialog(GooDialogFragment.class);
        assertEquals("避難訓練を開始できません|訓練の記録は8件までです。訓練の記録から不要なものを削除してください。", dialogText(invalid));
        assertEquals(View.GONE, invalid.getView().findViewById(R.id.dialog_bPositive).getVisibility());
        click(invalid, R.id.dialog_bClose);
        assertNull(dialog(DrillStartDialogFragment.class));

        // a drill without points
        ListView list = history();
        // The history lists newest first, so row 1 is one of the drills inserted without fixes and
        // opening it reports that there are no points.
        assertEquals(8, list.getCount());
        assertTrue(texts(list.getAdapter().getView(0, null, list)).endsWith("避難所8"));
        list.performItemClick(null, 1, 1);
        idle();
        assertEquals("この訓練には位置の記録がありません。", toast());
        assertEquals("位置の記録がありません。", text(R.id.map_tvLocation));
        click(R.id.map_ibPlayerClose);

        // long press → confirm → deleted with its points
        list = history();
        // Only the ends of the confirmation message are fixed, so only they are checked.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        idle();
        GooDialogFragment confirm = dialog(GooDialogFragment.class);
        assertTrue(dialogText(confirm), dialogText(confirm).startsWith("訓練の記録の削除|")
                && dialogText(confirm).endsWith(" の訓練（避難所8）を削除しますか？"));
        confirm.getView().findViewById(R.id.dialog_bPositive).performClick();
        // the user drags the list before the next frame
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 60, 0));
        idle();
        assertEquals("訓練の記録を削除しました。", toast());
        assertEquals(7, list.getCount());
        assertEquals(7, DrillModel.count(G.libDb));
        assertEquals(0, LocationModel.count(G.libDb, eighth));
        click(dialog(HistoryFragment.class), R.id.history_bPositive);

        // Seven drills are under the limit, so the start confirmation appears again.
        click(R.id.map_ibDrill);
        assertTrue(dialogText(dialog(GooDialogFragment.class)).startsWith("避難訓練の開始|"));
    }
}
