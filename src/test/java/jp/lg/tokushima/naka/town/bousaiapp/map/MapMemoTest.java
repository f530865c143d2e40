/*
 * Walks the memo flow from the map's note button through MemoActivity and CameraActivity and back.
 * The test does by hand what the system would do between activities: it builds each started
 * activity from its intent, fires the surface callbacks, touches the surface and passes every
 * result to the caller with receiveResult. The camera is prepared with backCamera, or replaced by
 * BusyCamera through @Config, before the map opens. The first test follows one memo from its photo
 * to its stored row, its marker on the page, its dialog and its deletion. The others cover the
 * limit of twenty memos, a missing fix, an unknown memo id, an unwritable photo folder and a busy
 * camera.
 */
package jp.lg.tokushima.naka.town.bousaiapp.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.controllers.CameraActivity;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.controllers.MemoActivity;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.views.MemoFragment;
import jp.lg.tokushima.naka.town.bousaiapp.db.entities.MemoEntity;
import jp.lg.tokushima.naka.town.bousaiapp.db.models.MemoModel;
import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.db.Database;

/** M7: a memo with a photo at the last fix, its marker, showing and deleting it; the limit and the no-fix path. */
public class MapMemoTest extends MapTestBase {

    /** The note button opens MemoActivity for a result; returns it built from that intent. */
    private MemoActivity openMemo() {
        click(R.id.map_ibNote);
        // The note button must start MemoActivity for a result, so that its answer comes back to
        // the map. The assertion checks the component the intent names.
        Intent intent = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(MemoActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs the activity through create, start and resume, so its menu and views exist
        // when it is returned.
        MemoActivity memo = Robolectric.buildActivity(MemoActivity.class, intent).setup().get();
        idle();
        return memo;
    }

    /** Saves the memo and hands its result back to the map, as Android does when it finishes. */
    private void save(MemoActivity memo, String text) {
        ((EditText) memo.findViewById(R.id.memo_input_etMemo)).setText(text);
        // The save menu item must finish the activity. Its result code and intent are then handed
        // to the map together with the request intent, which is how the map learns what happened.
        shadowOf(memo).clickMenuItem(R.id.action_memo);
        assertTrue(memo.isFinishing());
        shadowOf(map).receiveResult(memo.getIntent(), shadowOf(memo).getResultCode(), shadowOf(memo).getResultIntent());
        idle();
    }

    /** The host's part: the camera service refuses, as when another app holds the camera. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            // Every open call throws, so CameraActivity has to cope with a camera it cannot
            // connect to.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    private static void backCamera() {
        // One back-facing camera at id 0, plus the camera permission, lets CameraActivity open
        // camera 0.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** CameraActivity with the host's part: the surface appears, the user touches it, the camera shoots. */
    private CameraActivity shoot(MemoActivity memo) {
        shadowOf(memo).clickMenuItem(R.id.action_camera);
        Intent intent = shadowOf(memo).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        SurfaceView surface = camera.findViewById(R.id.surface_view);
        SurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The callbacks are called by hand here: surfaceCreated first, then surfaceChanged, which
        // gives the activity a 1280 by 720 surface before the touch.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 17, 1280, 720);
        }
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (10,10) is the touch that makes the activity shoot.
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        return camera;
    }

    private void takePicture(MemoActivity memo) {
        CameraActivity camera = shoot(memo);
        // Id 0 shows that the back camera registered in backCamera was the one opened.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // The result goes to the memo screen and not to the map, because the memo screen started
        // the camera.
        shadowOf(memo).receiveResult(camera.getIntent(), Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        idle();
    }

    @Test
    public void memoWithPhotoIsSavedAtLastFixMarkedShownAndDeleted() throws Exception {
        backCamera();
        openLoadedMap(false);
        // This fix is the last location the map knows; the memo is later stored at exactly these
        // coordinates.
        fix(33.8575, 134.4980, 60, 1.2f, 8f, System.currentTimeMillis());

        MemoActivity memo = openMemo();
        // The camera item is visible only because backCamera registered a camera.
        assertTrue(memo.getToolbar().getMenu().findItem(R.id.action_camera).isVisible());
        takePicture(memo);
        File camDir = new File(app().getExternalFilesDir(null), "camera");
        // The photo is first written as memo.jpg in the camera folder.
        assertTrue(new File(camDir, "memo.jpg").exists());
        assertNotNull(((ImageView) memo.findViewById(R.id.memo_input_ivPicture)).getDrawable());
        // The scripts collected so far are read and dropped, so the check after saving sees only
        // the scripts the save causes.
        js();
        save(memo, "給水所はここ");

        Database db = db();
        MemoEntity row = MemoModel.selectById(db, 1);
        db.close();
        // The double 134.4980 prints as 134.498. The picture takes the name of the row id, 1.
        assertEquals("給水所はここ|1.jpg|33.8575|134.498", row.memo + "|" + row.picture + "|" + row.latitude + "|" + row.longitude);
        assertTrue(new File(camDir, "1.jpg").exists());
        // Saving renames memo.jpg to 1.jpg, so no memo.jpg remains.
        assertFalse(new File(camDir, "memo.jpg").exists());

        // back on the map: memo markers on, redrawn, moved there
        assertTrue(G.appPrefs.getBoolean("pref_is_disp_marker_memo", false));
        // Saving turns the memo markers on, requests a redraw, then moves to the memo with
        // six-decimal coordinates.
        assertEquals("[requestRedrawMarkers(63, -1, false);, moveTo(33.857500,134.498000);]", js().toString());
        // Tile 14523/6594 at zoom 14 holds the memo, whose plotMarker has the numeric _id 1 and
        // the type 91.
        page("requestDrawMarkers", new JSONObject().put("x", 14523).put("y", 6594).put("z", 14));
        waitForScript("plotMarker(");
        assertTrue(js().get(0).contains("plotMarker({\"_id\":1,\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\","
                + "\"coordinates\":[134.498,33.8575]},\"properties\":{\"facilityType\":\"91\""));

        // the page reports a tap on the memo marker
        page("memoClicked", 1);
        MemoFragment shown = dialog(MemoFragment.class);
        assertEquals("給水所はここ", ((TextView) shown.getView().findViewById(R.id.memo_tvMemo)).getText().toString());
        assertNotNull(((ImageView) shown.getView().findViewById(R.id.memo_ivPicture)).getDrawable());
        // Delete removes the row, the photo file and marker 91/1, shows a toast and closes the
        // dialog; each of these is checked below.
        click(shown, R.id.memo_bDelete);
        assertEquals("メモを削除しました。", toast());
        assertTrue(js().contains("removeMarker('91',1);"));
        db = db();
        assertEquals(0, MemoModel.count(db));
        db.close();
        assertFalse(new File(camDir, "1.jpg").exists());
        assertNull(dialog(MemoFragment.class));
    }

    @Test
    public void twentyMemosAreTheLimitNoFixCancelsAndMissingMemoIsReported() throws Exception {
        ShadowCamera.clearCameraInfo(); // a device without a camera
        openLoadedMap(false);
        MemoActivity memo = openMemo();
        assertFalse(memo.getToolbar().getMenu().findItem(R.id.action_camera).isVisible());
        // no fix yet: nothing stored, the map shows why
        save(memo, "メモ");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(memo).getResultCode());
        assertEquals("現在地を取得できません。", toast());
        Database db = db();
        assertEquals(0, MemoModel.count(db));

        MemoEntity entity = new MemoEntity();
        entity.memo = "メモ";
        entity.picture = "";
        entity.latitude = 33.85;
        entity.longitude = 134.49;
        // The same entity is inserted twenty times, which reaches the limit the note button then
        // enforces.
        for (int i = 0; i < 20; i++) {
            MemoModel.insert(db, entity);
        }
        db.close();
        // This clears the MemoActivity start recorded earlier, so the null check sees only what
        // the next click starts.
        shadowOf(app()).clearNextStartedActivities();
        click(R.id.map_ibNote);
        assertEquals("メモは20件まで登録できます。", toast());
        assertNull(shadowOf(app()).getNextStartedActivity());

        // An id with no row gives a toast and opens no dialog.
        page("memoClicked", 99);
        assertEquals("メモが見つかりません。", toast());
        assertNull(dialog(MemoFragment.class));
    }

    /** The photo cannot be written (a file stands where its folder goes): the camera cancels and names no file. */
    @Test
    public void photoThatCannotBeWrittenCancels() throws Exception {
        backCamera();
        openLoadedMap(false);
        // An empty file named camera takes the path of the photo folder, so the photo cannot be
        // written.
        new File(app().getExternalFilesDir(null), "camera").createNewFile();
        CameraActivity camera = shoot(openMemo());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        // The temporary photo preference is left as an empty string, not absent.
        assertEquals("", G.appPrefs.getString("pref_memo_pict_temporary", null));
    }

    /** The camera is busy elsewhere: the screen takes no picture and closes its surface without a crash. */
    @Test
    @Config(shadows = BusyCamera.class)
    public void busyCameraClosesWithoutCrash() throws Exception {
        backCamera();
        openLoadedMap(false);
        CameraActivity camera = shoot(openMemo());
        // A failed open does not finish the activity. surfaceDestroyed is then called to show that
        // closing the surface without an open camera does not throw.
        assertFalse(camera.isFinishing());
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) camera.findViewById(R.id.surface_view)).getFakeSurfaceHolder();
        holder.getCallbacks().forEach(callback -> callback.surfaceDestroyed(holder));
    }
}
