/*
 * Checks that the event console, opened from the menu drawer, shows only the 100 newest events,
 * newest first. It starts the menu through MenuTestBase and waits until the start's stored failed
 * communication-log record is empty. It then writes 120 events through the menu and opens the
 * console to read its list rows.
 */
package jp.lg.tokushima.naka.town.bousaiapp.menu;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.activities.EventConsoleActivity;
import jp.lg.tokushima.naka.town.bousaiapp.activities.MenuActivity;
import jp.ne.gallenor.lib.G;

/** S5: the event console lists the last 100 events, newest first. */
public class EventConsoleTest extends MenuTestBase {

    @Test
    public void consoleListsTheLast100EventsNewestFirst() {
        MenuActivity menu = startMenu();
        // The start's communication log is answered first, so its events come before these.
        waitFor(() -> G.libPrefs.getString("lib_pref_communication_log_ng", "x").isEmpty());
        // Writing 120 events while only 100 are shown drops events 1 to 20, so row 0 must be event
        // 120 and row 99 must be event 21.
        for (int i = 1; i <= 120; i++) {
            menu.writeEvent("イベント " + i, "詳細 " + i, "test");
        }
        EventConsoleActivity console = start(EventConsoleActivity.class,
                selectDrawerItem(menu, R.id.menu_navigation_debug_console));
        assertEquals("イベントコンソール", console.getSupportActionBar().getTitle().toString());
        assertEquals(100, list(console).getAdapter().getItemCount());
        assertEquals("イベント 120", title(console, 0));
        assertEquals("イベント 21", title(console, 99));
    }

    private static String title(Activity console, int position) {
        // Scrolls the row into view through row, then reads only its event title view.
        return ((TextView) row(console, position).findViewById(R.id.jp_ne_gallenor_lib_grid_item_event_title)).getText().toString();
    }
}
