/*
 * Gives the menu tests one way into and through the screens. startMenu stores the agreement,
 * launches MainActivity and builds the screen it started through start, which keeps the newest
 * ActivityController for later pause, resume or recreate calls. List rows are read by scrolling
 * each position into view and gathering its visible texts. tap and selectDrawerItem click, then
 * return the next activity the shadow saw started. The main looper is idled after each step so
 * posted work has run before anything is checked.
 */
package jp.lg.tokushima.naka.town.bousaiapp.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import jp.lg.tokushima.naka.town.bousaiapp.AppTestBase;
import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.activities.MainActivity;
import jp.lg.tokushima.naka.town.bousaiapp.activities.MenuActivity;
import jp.ne.gallenor.lib.G;

/** Reaches the menu the way a user does after agreeing to the terms, and taps its tiles and drawer. */
public abstract class MenuTestBase extends AppTestBase {

    /**
     * Controller of the screen that start built last; each start call replaces it.
     */
    protected ActivityController<?> controller;

    /** Launches MainActivity with the terms agreed and builds the screen it starts. */
    protected MenuActivity startMenu() {
        // Without this flag, MainActivity starts the terms screen instead, as StartTest shows.
        G.appPrefs.setBoolean("app_pref_is_agree", true);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return start(MenuActivity.class, shadowOf(main).getNextStartedActivity());
    }

    protected static void assertScreen(Class<?> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    /** Builds the screen the intent names, as Android starts it; its controller is kept in {@link #controller}. */
    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // Checking the intent first makes a wrong next screen fail here rather than building the
        // wrong activity.
        assertScreen(type, intent);
        ActivityController<T> started = Robolectric.buildActivity(type, intent).setup();
        controller = started;
        // Idling runs the work the screen posted during setup before it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return started.get();
    }

    protected static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.jp_ne_gallenor_lib_fragment_recycler_view_container_recycler_view);
    }

    /** The row view at this position, scrolled into view. */
    protected static View row(Activity activity, int position) {
        RecyclerView recyclerView = list(activity);
        // A position off screen has no view holder until it is scrolled to, and idling lets the
        // layout that binds it run.
        recyclerView.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The texts of every row of the list, each row's texts joined by spaces. */
    protected static List<String> rows(Activity activity) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list(activity).getAdapter().getItemCount(); i++) {
            StringBuilder sb = new StringBuilder();
            texts(row(activity, i), sb);
            // trim drops the space that texts puts before the first text, so a tile reads like
            // 緊急情報 1未読.
            rows.add(sb.toString().trim());
        }
        return rows;
    }

    private static void texts(View view, StringBuilder sb) {
        // Hidden text views are skipped, so their text never joins the row.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            sb.append(' ').append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    /** Taps the row whose texts begin with this title and returns the next screen the activity started. */
    protected static Intent tap(Activity activity, String title) {
        List<String> rows = rows(activity);
        for (int i = 0; i < rows.size(); i++) {
            // Comparing only the first space-separated word lets a tile that carries a count, such
            // as 緊急情報 1未読, still be found by its title.
            if (rows.get(i).split(" ")[0].equals(title)) {
                row(activity, i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        throw new AssertionError("no row " + title + " in " + rows);
    }

    /** Opens the drawer with the toolbar's menu button, taps the item and lets the drawer close. */
    public static Intent selectDrawerItem(MenuActivity menu, int itemId) {
        // The toolbar's home button opens the drawer, and the frames let its slide finish before
        // the open check.
        shadowOf(menu).clickMenuItem(android.R.id.home);
        frames(menu);
        assertTrue(menu.getDrawerLayout().isDrawerOpen(GravityCompat.START));
        // Flag 0 runs the item's action the way a tap on it would.
        menu.getNavigationView().getMenu().performIdentifierAction(itemId, 0);
        frames(menu);
        assertFalse(menu.getDrawerLayout().isDrawerOpen(GravityCompat.START));
        return shadowOf(menu).getNextStartedActivity();
    }

    /** The host's part: draws frames for a second, so the drawer's slide runs to its end. */
    private static void frames(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Drawing the decor view into a bitmap of its size on every step moves the slide forward;
        // twenty steps of 50 ms make the second.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            decor.draw(new Canvas(bitmap));
        }
    }
}
