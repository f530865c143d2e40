/*
 * Tests the contents lists that ContentsListActivity builds from the contents table. It checks the
 * help list, including a row inserted into the table before the menu starts, and the account list,
 * whose rows depend on the user-type pref. Each row is tapped to check the screen or intent it
 * opens. An id with no usable list must make setup throw an ApplicationException that names the
 * id.
 */
package jp.lg.tokushima.naka.town.bousaiapp.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.activities.AccountSettingsActivity;
import jp.lg.tokushima.naka.town.bousaiapp.activities.ContentsListActivity;
import jp.lg.tokushima.naka.town.bousaiapp.activities.MenuActivity;
import jp.lg.tokushima.naka.town.bousaiapp.db.BousaiDatabaseHelper;
import jp.lg.tokushima.naka.town.bousaiapp.db.entities.ContentsEntity;
import jp.lg.tokushima.naka.town.bousaiapp.db.models.ContentsModel;
import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.activities.WebContentsActivity;
import jp.ne.gallenor.lib.db.Database;
import jp.ne.gallenor.lib.exceptions.ApplicationException;

/** S3: the contents lists over the contents table. */
public class ContentsTest extends MenuTestBase {

    @Test
    public void helpListOpensItsPages() {
        // Inserts an extra row under parent 80100, the help list's id. Its intent type makes a tap
        // open ACTION_VIEW on the path instead of a web page.
        ContentsEntity link = new ContentsEntity();
        link.contents_id = 80103;
        link.parent_id = 80100;
        link.title = "町のホームページ";
        link.contents_type = "intent";
        link.path = "https://example.jp/";
        // The database is written and closed before the menu starts, so the list reads the new
        // row.
        Database db = Database.open(new BousaiDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase());
        ContentsModel.insert(db, link);
        db.close();

        MenuActivity menu = startMenu();
        ContentsListActivity help = start(ContentsListActivity.class, tap(menu, "ヘルプ"));
        assertEquals("ヘルプ", help.getSupportActionBar().getTitle().toString());
        // The inserted row comes after the existing help rows.
        assertEquals(Arrays.asList("アプリの使い方", "お知らせの見方", "町のホームページ"), rows(help));

        Intent page = tap(help, "アプリの使い方");
        assertScreen(WebContentsActivity.class, page);
        assertEquals("アプリの使い方", page.getStringExtra(WebContentsActivity.ARG_STR_TITLE));
        assertEquals("file:///android_asset/html/help/resident.html", page.getStringExtra(WebContentsActivity.ARG_STR_URL));
        assertTrue(page.getBooleanExtra(WebContentsActivity.ARG_BOOL_JS_ENABLE, false));

        // The intent-type row opens its path as an ACTION_VIEW intent's data.
        Intent view = tap(help, "町のホームページ");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.jp/", view.getDataString());
    }

    @Test
    public void accountListOpensTheAccountScreens() {
        // With user type 2, all five account rows are listed.
        G.appPrefs.setString("app_pref_display_number", "20000001");
        G.appPrefs.setString("app_pref_user_type", "2");
        MenuActivity menu = startMenu();
        ContentsListActivity account = start(ContentsListActivity.class, selectDrawerItem(menu, R.id.menu_navigation_pref_account));
        assertEquals("アカウント設定", account.getSupportActionBar().getTitle().toString());
        String[] titles = {"アカウント確認", "メールアドレス変更", "パスワード変更", "アカウント解除", "パスワードを忘れた方"};
        assertEquals(Arrays.asList(titles), rows(account));
        // The first four rows open AccountSettingsActivity with setting types 1 to 4 in row order:
        // the row at index type - 1 carries that type.
        for (int type = 1; type <= 4; type++) {
            Intent settings = tap(account, titles[type - 1]);
            assertScreen(AccountSettingsActivity.class, settings);
            assertEquals(type, settings.getIntExtra(AccountSettingsActivity.INTENT_EXTRA_KEY_SETTING_TYPE, -1));
        }
        // The last row opens a web page instead, titled like the row.
        Intent remind = tap(account, "パスワードを忘れた方");
        assertScreen(WebContentsActivity.class, remind);
        assertEquals("http://127.0.0.1:18080/static/remind_password.html", remind.getStringExtra(WebContentsActivity.ARG_STR_URL));
        assertEquals("パスワードを忘れた方", remind.getStringExtra(WebContentsActivity.ARG_STR_TITLE));
        // After the taps, no further activity was started from the list.
        assertNull(shadowOf(account).getNextStartedActivity());

        // A resident sees only the release.
        G.appPrefs.setString("app_pref_display_number", "10000001");
        // With user type 1 only the release row remains.
        G.appPrefs.setString("app_pref_user_type", "1");
        menu = startMenu();
        account = start(ContentsListActivity.class, selectDrawerItem(menu, R.id.menu_navigation_pref_account));
        assertEquals(Arrays.asList("アカウント解除"), rows(account));
    }

    @Test
    public void missingRowOrEmptyListRaises() {
        // For each id, setup must throw an ApplicationException whose message ends with
        // contents_id= followed by that id.
        for (int id : new int[]{12345, 90000}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentsListActivity.class)
                    .putExtra(ContentsListActivity.INTENT_EXTRA_KEY_CONTENTS_ID, id);
            ApplicationException e = assertThrows(ApplicationException.class,
                    () -> Robolectric.buildActivity(ContentsListActivity.class, intent).setup());
            assertTrue(e.getMessage(), e.getMessage().endsWith("contents_id=" + id));
        }
    }
}
