/*
 * Exercises the four screens AccountSettingsActivity can show (confirm, mail change, password
 * change and release) against the local TownServer. Each test writes the login preferences
 * directly with logIn instead of logging in. Most tests build the screen from a setting-type
 * extra; the first reaches it through the menu drawer and the contents list. Results are read from
 * three places: the latest dialog's message, which the helpers reset before each action; the
 * parameters the server recorded per path; and the preferences and unread count left in the app.
 */
package jp.lg.tokushima.naka.town.bousaiapp.account;

import static jp.lg.tokushima.naka.town.bousaiapp.account.LoginTest.assertNotLogged;
import static jp.lg.tokushima.naka.town.bousaiapp.account.LoginTest.closeBeforeAnswer;
import static jp.lg.tokushima.naka.town.bousaiapp.account.LoginTest.dialogMessage;
import static jp.lg.tokushima.naka.town.bousaiapp.account.LoginTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;


import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.AppTestBase;
import jp.lg.tokushima.naka.town.bousaiapp.activities.AccountSettingsActivity;
import jp.lg.tokushima.naka.town.bousaiapp.activities.ContentsListActivity;
import jp.lg.tokushima.naka.town.bousaiapp.activities.MainActivity;
import jp.lg.tokushima.naka.town.bousaiapp.activities.MenuActivity;
import jp.lg.tokushima.naka.town.bousaiapp.db.BousaiDatabaseHelper;
import jp.lg.tokushima.naka.town.bousaiapp.db.entities.InformationEntity;
import jp.lg.tokushima.naka.town.bousaiapp.db.models.InformationModel;
import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.db.Database;

/** A2: the account screens under contents row 70000, opened from the menu drawer's account item. */
public class AccountSettingsTest extends AppTestBase {

    @Test
    public void accountScreensFromDrawer() {
        // User type 3 with a display number for which the server returns a mail address, so the
        // confirm screen has one to show.
        logIn("30000001", "3");
        // One unread item in group 100, so the release step can later show the count dropping to
        // 0.
        addInformation("1002");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.getDrawerLayout().openDrawer(GravityCompat.START, false);
        // Triggers the drawer's account item as a tap would, and the menu records the list screen
        // it starts.
        menu.getNavigationView().getMenu().performIdentifierAction(R.id.menu_navigation_pref_account, 0);
        menu.getDrawerLayout().closeDrawer(GravityCompat.START, false); // the drawer's slide ends
        Activity list = Robolectric.buildActivity(ContentsListActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();

        Activity confirm = open(list, "アカウント確認");
        TextView mail = confirm.findViewById(R.id.account_settings_current_mailaddress);
        // The address arrives later, in the UserInfo answer, so the test waits for the text
        // instead of reading it once.
        waitFor(() -> "shokuin@example.jp".contentEquals(mail.getText()));

        Activity update = open(list, "メールアドレス変更");
        fill(update, R.id.account_update_new_mailaddress, "shokuin2@example.jp");
        fill(update, R.id.account_update_new_mailaddress_conf, "shokuin2@example.jp");
        fill(update, R.id.account_update_current_passwd, "Shokuin2024");
        update.findViewById(R.id.account_update_btn_update).performClick();
        waitFor(() -> "メールアドレスを変更しました。".equals(dialogMessage()));
        // received returns each recorded request's parameters in arrival order; index 0 is this
        // first set call.
        Map<String, String> set = server.received("UserInfo/set").get(0);
        assertEquals("30000001", set.get("display_number"));
        assertEquals("shokuin2@example.jp", set.get("mail_address"));
        assertNotLogged("Shokuin2024");
        // Pressing OK on the success dialog is what finishes the screen.
        pressOk();
        assertTrue(update.isFinishing());

        Activity password = open(list, "パスワード変更");
        fill(password, R.id.password_update_current_passwd, "Shokuin2024");
        fill(password, R.id.password_update_new_passwd, "Shokuin2025");
        fill(password, R.id.password_update_new_passwd_conf, "Shokuin2025");
        password.findViewById(R.id.password_update_btn_update).performClick();
        waitFor(() -> "パスワードを変更しました。".equals(dialogMessage()));
        // Index 1 because the mail change above was the first set call.
        assertEquals("Shokuin2025", server.received("UserInfo/set").get(1).get("user_password"));
        assertNotLogged("Shokuin2024");
        pressOk();
        assertTrue(password.isFinishing());

        Activity release = open(list, "アカウント解除");
        release.findViewById(R.id.account_release_release).performClick();
        waitFor(() -> "アカウントを解除しました。".equals(dialogMessage()));
        // A successful release clears the display number and user type, turns agreement off and
        // leaves no unread item. getBoolean with default true can only return false if the flag
        // was written as false or removed.
        assertEquals("30000001", server.received("UserInfo/del").get(0).get("display_number"));
        assertNull(G.appPrefs.getString("app_pref_display_number", null));
        assertNull(G.appPrefs.getString("app_pref_user_type", null));
        assertFalse(G.appPrefs.getBoolean("app_pref_is_agree", true));
        assertEquals(0, unread());
        pressOk();
        // The release screen restarts MainActivity in a new task that replaces the old one;
        // assertEquals on getFlags fails if any other flag is added.
        Intent next = shadowOf(release).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    }

    @Test
    public void confirmHidesMailForResidentsAndClosesOnFetchFailure() {
        // A resident (type 1) gets the mail label and value hidden. The single UserInfo request
        // counted below comes from the unknown staff number, so the resident screen sent none.
        logIn("10000001", "1");
        Activity resident = settings(AccountSettingsActivity.SETTING_TYPE_ACCOUNT_CONFIRM);
        assertEquals(View.GONE, resident.findViewById(R.id.account_settings_current_mailaddress).getVisibility());
        assertEquals(View.GONE, resident.findViewById(R.id.account_settings_label_current_mailaddress).getVisibility());

        logIn("39999999", "3");
        Activity unknown = settings(AccountSettingsActivity.SETTING_TYPE_ACCOUNT_CONFIRM);
        waitFor(() -> "アカウント情報を取得できませんでした。".equals(dialogMessage()));
        assertEquals(1, server.received("UserInfo").size());
        pressOk();
        assertTrue(unknown.isFinishing());
    }

    @Test
    public void updateMailChecks() {
        logIn("30000001", "3");
        Activity update = settings(AccountSettingsActivity.SETTING_TYPE_ACCOUNT_UPDATE);
        // The screen's own lookup is request 1; the local checks that follow must not add any,
        // which the later count confirms.
        waitFor(() -> server.received("UserInfo").size() == 1); // the screen's own lookup
        // 54 letters plus an 11-character domain part give 65 characters, one over the 64 limit.
        String longMail = "a".repeat(54) + "@example.jp";
        assertEquals("新しいメールアドレスを入力してください。", updateMail(update, "", "", "Shokuin2024"));
        assertEquals("新しいメールアドレスは64文字以内で入力してください。", updateMail(update, longMail, longMail, "Shokuin2024"));
        assertEquals("新しいメールアドレスの形式が正しくありません。", updateMail(update, "new.example.jp", "new.example.jp", "Shokuin2024"));
        // Only the capital N differs, so the match is case-sensitive.
        assertEquals("新しいメールアドレスと新しいメールアドレス（確認）が一致しません。",
                updateMail(update, "new@example.jp", "New@example.jp", "Shokuin2024"));
        // An empty password fails locally, without asking the server.
        assertEquals("現在のパスワードが正しくありません。", updateMail(update, "new@example.jp", "new@example.jp", ""));
        assertEquals(1, server.received("UserInfo").size());

        // A non-empty wrong password is only rejected after a second UserInfo lookup, hence the
        // wait for both.
        updateMail(update, "new@example.jp", "new@example.jp", "Shokuin2025");
        waitFor(() -> server.received("UserInfo").size() == 2 && "現在のパスワードが正しくありません。".equals(dialogMessage()));
        ShadowDialog.reset();
        // With the right password this address reaches UserInfo/set, which fails: there is exactly
        // one set call, the failure dialog appears, and the screen stays open.
        updateMail(update, "shobodan@example.jp", "shobodan@example.jp", "Shokuin2024");
        waitFor(() -> "メールアドレスを変更できませんでした。".equals(dialogMessage()));
        assertEquals(1, server.received("UserInfo/set").size());
        assertFalse(update.isFinishing());
    }

    @Test
    public void updatePasswordChecks() {
        logIn("30000001", "3");
        Activity password = settings(AccountSettingsActivity.SETTING_TYPE_PASSWORD_UPDATE);
        waitFor(() -> server.received("UserInfo").size() == 1);
        String wrong = "現在のパスワードが正しくありません。";
        assertEquals(wrong, updatePassword(password, "", "Shokuin2025", "Shokuin2025"));
        assertEquals("新しいパスワードを入力してください。", updatePassword(password, "Shokuin2024", "", ""));
        // 33 characters, one over the 32 limit.
        String longPassword = "a".repeat(33);
        assertEquals("新しいパスワードは32文字以内で入力してください。",
                updatePassword(password, "Shokuin2024", longPassword, longPassword));
        // The hyphen is the only non-alphanumeric character here.
        assertEquals("新しいパスワードは半角英数字で入力してください。",
                updatePassword(password, "Shokuin2024", "Shokuin-2025", "Shokuin-2025"));
        assertEquals("新しいパスワードと新しいパスワード（確認）が一致しません。",
                updatePassword(password, "Shokuin2024", "Shokuin2025", "Shokuin2026"));
        assertEquals(1, server.received("UserInfo").size());

        // A wrong but non-empty current password triggers lookup 2 and no set call at all.
        updatePassword(password, "Shokuin2023", "Shokuin2025", "Shokuin2025");
        waitFor(() -> server.received("UserInfo").size() == 2 && wrong.equals(dialogMessage()));
        assertTrue(server.received("UserInfo/set").isEmpty());
    }

    @Test
    public void releaseFailureKeepsLocalData() {
        logIn("10000001", "1");
        addInformation("1001");
        Activity release = settings(AccountSettingsActivity.SETTING_TYPE_ACCOUNT_DELETE);
        // Stopping the server makes the release request fail, and the test then checks that
        // nothing local was cleared.
        server.stop();
        release.findViewById(R.id.account_release_release).performClick();
        waitFor(() -> "アカウントを解除できませんでした。".equals(dialogMessage()));
        assertEquals("10000001", G.appPrefs.getString("app_pref_display_number", null));
        assertTrue(G.appPrefs.getBoolean("app_pref_is_agree", false));
        assertEquals(1, unread());
    }

    @Test
    public void releaseAgainOrTurnedAfterRelease() {
        logIn("10000001", "1");
        ActivityController<AccountSettingsActivity> release = controller(AccountSettingsActivity.SETTING_TYPE_ACCOUNT_DELETE).setup();
        release.get().findViewById(R.id.account_release_release).performClick();
        waitFor(() -> "アカウントを解除しました。".equals(dialogMessage()));
        // Cancelling stands for the back key; the reset makes the next dialogMessage refer only to
        // the second click.
        ShadowDialog.getLatestDialog().cancel(); // back closes the dialog
        ShadowDialog.reset();
        release.get().findViewById(R.id.account_release_release).performClick();
        // The message is read without waiting, so the second attempt fails at once, and the del
        // count stays 1: with the local data already cleared, nothing more was sent.
        assertEquals("アカウントを解除できませんでした。", dialogMessage());
        assertEquals(1, server.received("UserInfo/del").size());
        // Recreating the screen after the release makes its lookup fail straight away, again
        // without waiting.
        release.recreate(); // turned
        assertEquals("アカウント情報を取得できませんでした。", dialogMessage());
        pressOk();
        assertTrue(release.get().isFinishing());
    }

    @Test
    public void answersToClosedScreensAreDropped() {
        logIn("30000001", "3");
        // The last argument is that path's request count so far. The confirm lookup is UserInfo 1;
        // each later screen adds one lookup and one update, giving 3 and then 5; the release is
        // del 1. The confirm screen is only created and started, not resumed.
        closeBeforeAnswer(server, controller(AccountSettingsActivity.SETTING_TYPE_ACCOUNT_CONFIRM).create().start(), "UserInfo", 1);

        ActivityController<AccountSettingsActivity> password = lookedUp(AccountSettingsActivity.SETTING_TYPE_PASSWORD_UPDATE);
        updatePassword(password.get(), "Shokuin2024", "Shokuin2025", "Shokuin2025");
        closeBeforeAnswer(server, password, "UserInfo", 3);

        ActivityController<AccountSettingsActivity> update = lookedUp(AccountSettingsActivity.SETTING_TYPE_ACCOUNT_UPDATE);
        updateMail(update.get(), "new@example.jp", "new@example.jp", "Shokuin2024");
        closeBeforeAnswer(server, update, "UserInfo", 5);

        // The prefs are rewritten to a resident before the release screen is built.
        logIn("10000001", "1");
        ActivityController<AccountSettingsActivity> release = controller(AccountSettingsActivity.SETTING_TYPE_ACCOUNT_DELETE).setup();
        release.get().findViewById(R.id.account_release_release).performClick();
        closeBeforeAnswer(server, release, "UserInfo/del", 1);
    }

    /** A staff account screen once its own lookup has shown the mail address. */
    private static ActivityController<AccountSettingsActivity> lookedUp(int type) {
        // Waiting for the address means the screen's own lookup has been answered, so later
        // request counts start from a known number.
        ActivityController<AccountSettingsActivity> screen = controller(type).setup();
        TextView mail = screen.get().findViewById(R.id.account_settings_current_mailaddress);
        waitFor(() -> "shokuin@example.jp".contentEquals(mail.getText()));
        return screen;
    }

    /** What a completed login (or resident registration) leaves behind. */
    private static void logIn(String displayNumber, String userType) {
        // Writes the three preferences directly; no server call is made.
        G.appPrefs.setBoolean("app_pref_is_agree", true);
        G.appPrefs.setString("app_pref_display_number", displayNumber);
        G.appPrefs.setString("app_pref_user_type", userType);
    }

    /** Taps the list's row and starts the screen it asks for, whose title is the row's. */
    private static Activity open(Activity list, String title) {
        // row comes from LoginTest. The started screen is built from the intent the list recorded,
        // and its title must equal the row's text.
        row(list, title).performClick();
        AccountSettingsActivity screen = Robolectric.buildActivity(AccountSettingsActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals(title, screen.getSupportActionBar().getTitle());
        return screen;
    }

    private static Activity settings(int type) {
        // setup() runs the usual lifecycle through resume and makes the screen visible.
        return controller(type).setup().get();
    }

    private static ActivityController<AccountSettingsActivity> controller(int type) {
        // The setting-type extra is the only input that distinguishes the four screens in these
        // tests.
        return Robolectric.buildActivity(AccountSettingsActivity.class, new Intent()
                .putExtra(AccountSettingsActivity.INTENT_EXTRA_KEY_SETTING_TYPE, type));
    }

    private static void fill(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String updateMail(Activity update, String mail, String conf, String password) {
        // Reset first so the returned message can only come from this click. Checks that need the
        // server show nothing yet, so their callers wait instead.
        ShadowDialog.reset();
        fill(update, R.id.account_update_new_mailaddress, mail);
        fill(update, R.id.account_update_new_mailaddress_conf, conf);
        fill(update, R.id.account_update_current_passwd, password);
        update.findViewById(R.id.account_update_btn_update).performClick();
        return dialogMessage();
    }

    private static String updatePassword(Activity activity, String current, String password, String conf) {
        // Same pattern as updateMail, for the password screen's three fields and button.
        ShadowDialog.reset();
        fill(activity, R.id.password_update_current_passwd, current);
        fill(activity, R.id.password_update_new_passwd, password);
        fill(activity, R.id.password_update_new_passwd_conf, conf);
        activity.findViewById(R.id.password_update_btn_update).performClick();
        return dialogMessage();
    }

    private static void pressOk() {
        // Presses the newest dialog's positive button, which requires that dialog to be an
        // androidx AlertDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through its handler
    }

    private static void addInformation(String pushId) {
        // Inserts one unread information row in group 100, the group that unread() counts.
        InformationEntity info = new InformationEntity();
        info.push_id = pushId;
        info.goo_distribution_group = "100";
        info.is_read = "false";
        Database db = Database.open(new BousaiDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase());
        try {
            InformationModel.insert(db, info);
        } finally {
            db.close();
        }
    }

    /**
     * Counts unread rows in group 100 through a fresh readable connection, closed in finally.
     */
    private static long unread() {
        Database db = Database.open(new BousaiDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase());
        try {
            return InformationModel.countUnread(db, "100");
        } finally {
            db.close();
        }
    }
}
