/*
 * Static helpers shared by the push tests, which import them statically. They seed and read
 * information rows through a fresh writable database that each helper closes again, read text and
 * visibility from views and from the latest dialog, and control timing through the main looper.
 * settle runs the main looper while it waits, and answerPosted does not. leaveBeforeTheAnswer
 * combines the two to destroy a screen exactly between a server answer being posted and that
 * answer being handled.
 */
package jp.lg.tokushima.naka.town.bousaiapp.push;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.lg.tokushima.naka.town.bousaiapp.AppTestBase;
import jp.lg.tokushima.naka.town.bousaiapp.db.BousaiDatabaseHelper;
import jp.lg.tokushima.naka.town.bousaiapp.db.entities.InformationEntity;
import jp.lg.tokushima.naka.town.bousaiapp.db.models.InformationModel;
import jp.ne.gallenor.lib.db.Database;

/** Small helpers shared by the push tests. */
final class PushTestSupport {

    /** Rows as NakachoFcmService leaves them: id and message only, not yet acquired. */
    static void pushesArrived(String... ids) {
        // Opens its own connection and closes it in finally, even if an insert throws.
        Database db = open();
        try {
            for (String id : ids) {
                InformationEntity row = new InformationEntity();
                row.push_id = id;
                row.message = "通知 " + id;
                // push_type "notification" is the type that PushArrivalTest's
                // InformationModel.count call filters on.
                row.push_type = "notification";
                row.is_acquired = "false";
                InformationModel.insert(db, row);
            }
        } finally {
            db.close();
        }
    }

    static InformationEntity stored(String pushId) {
        Database db = open();
        try {
            // The return value is evaluated before finally runs, so the row is read before the
            // database closes.
            return InformationModel.selectPushId(db, pushId);
        } finally {
            db.close();
        }
    }

    /** Runs the main looper for half a second, long enough for a request that would be sent to arrive. */
    static void settle() {
        long end = System.currentTimeMillis() + 500;
        // The condition turns true only as time passes, so this keeps the looper running for about
        // 500 ms.
        AppTestBase.waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Waits, without running the main looper, until a server answer waits on it (Volley posts it there). */
    static void answerPosted() {
        long end = System.currentTimeMillis() + 10000;
        // Loops while the main looper is idle, that is, until something is queued on it. It never
        // runs that queue, so the posted answer stays pending for the caller.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            if (System.currentTimeMillis() > end) {
                // Gives up after ten seconds if nothing is ever posted.
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling until the deadline.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The user leaves the screen while a server answer waits on the main looper; then the answer runs. */
    static void leaveBeforeTheAnswer(ActivityController<?> screen) {
        answerPosted();
        // Runs pause, stop and destroy in lifecycle order; settle then lets the pending answer run
        // against the destroyed activity.
        screen.pause().stop().destroy();
        settle();
    }

    static Database open() {
        // Builds a new helper on every call; callers must close the Database it returns.
        return Database.open(new BousaiDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase());
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        // Searches from the decor view so that ids anywhere in the window are found.
        return text(activity.getWindow().getDecorView(), id);
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String dialogMessage() {
        // Returns null when no dialog has been shown; otherwise it returns the text of the
        // standard android message view of the most recent dialog.
        return ShadowDialog.getLatestDialog() == null ? null
                : text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
    }
}
