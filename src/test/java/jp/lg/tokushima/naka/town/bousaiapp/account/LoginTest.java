/*
 * Drives the staff login screen under Robolectric against the test server and checks what reaches
 * the server, the preferences and the event log. Each step fills both fields and presses the
 * button through submit, then waits for the asynchronous Volley answer with waitFor and reads any
 * error through dialogMessage. The static helpers are shared by all three tests, and row lays out
 * a RecyclerView before searching it because a list that has never been laid out has no child
 * rows.
 */
package jp.lg.tokushima.naka.town.bousaiapp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.lg.tokushima.naka.town.bousaiapp.AppTestBase;
import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.activities.LoginActivity;
import jp.lg.tokushima.naka.town.bousaiapp.activities.MenuActivity;
import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.base.BaseActivity;
import jp.ne.gallenor.lib.db.entities.EventEntity;
import jp.ne.gallenor.lib.db.models.EventModel;
import townserver.TownServer;

/** A1: staff login from the home screen's login tile. */
public class LoginTest extends AppTestBase {

    @Test
    public void loginFromHomeTileRestartsMenuWithAccountItem() {
        // Before any login the account item must be hidden; after the restart it must be shown.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertFalse(menu.getNavigationView().getMenu().findItem(R.id.menu_navigation_pref_account).isVisible());
        // The token has to be saved before submitting, otherwise a correct login ends in the
        // device-registration error instead.
        menu.saveRegistrationId("staff-device-token"); // the token Firebase hands over
        row(menu, "消防団員ログイン").performClick();
        // The tile starts LoginActivity for a result, so its intent is taken from that queue and
        // reused to build the login screen with the same extras.
        Intent intent = shadowOf(menu).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        assertEquals("消防団員ログイン", login.getSupportActionBar().getTitle());

        submit(login, "shobodan@example.jp", "Shobo2024");
        // Finishing with result code 1 marks a successful login; the password must appear in no
        // stored event.
        waitFor(login::isFinishing);
        assertEquals(1, shadowOf(login).getResultCode());
        assertNotLogged("Shobo2024");
        Map<String, String> set = server.received("UserInfo/set").get(0);
        assertEquals("staff-device-token", set.get("device_code"));
        assertEquals("shobodan@example.jp", set.get("mail_address"));
        assertEquals("2", set.get("user_type"));
        assertEquals("20000001", G.appPrefs.getString("app_pref_display_number", null));
        assertEquals("2", G.appPrefs.getString("app_pref_user_type", null));

        // Handing result 1 back makes the menu finish and start a fresh MenuActivity, which should
        // show the account item and no longer contain the login tile, so row returns null.
        shadowOf(menu).receiveResult(intent, 1, null);
        assertTrue(menu.isFinishing());
        Intent again = shadowOf(menu).getNextStartedActivity();
        MenuActivity restarted = Robolectric.buildActivity(MenuActivity.class, again).setup().get();
        assertTrue(restarted.getNavigationView().getMenu().findItem(R.id.menu_navigation_pref_account).isVisible());
        assertNull(row(restarted, "消防団員ログイン"));
    }

    @Test
    public void loginErrorsShowTheCodesMessages() {
        // recreate rebuilds the activity as on a rotation, so the title for user type "4" is
        // checked on the rebuilt screen.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra(LoginActivity.INTENT_EXTRA_KEY_USER_TYPE, "4")).setup()
                .recreate().get(); // turned: the screen comes back as it was
        assertEquals("職員ログイン（管理者）", login.getSupportActionBar().getTitle());
        String wrong = "メールアドレスまたはパスワードが正しくありません。";
        // input checks: nothing is sent
        submit(login, "", "Kanri2024");
        assertEquals(wrong, dialogMessage());
        // Clearing the latest dialog makes dialogMessage return null until a new one appears, so a
        // later wait cannot pass on the previous message.
        ShadowDialog.reset();
        submit(login, "kanri.example.jp", "Kanri2024");
        assertEquals("メールアドレスの形式が正しくありません。", dialogMessage());
        ShadowDialog.reset();
        submit(login, "kanri@example.jp", "Kanri-2024");
        assertEquals(wrong, dialogMessage());
        assertTrue(server.received("UserInfo").isEmpty());

        // wrong password, then a general officer's account on the master officer's screen
        ShadowDialog.reset();
        // Both attempts reach the server and are refused with the same message, giving exactly two
        // UserInfo calls.
        submit(login, "kanri@example.jp", "Kanri2025");
        waitFor(() -> wrong.equals(dialogMessage()));
        ShadowDialog.reset();
        submit(login, "shokuin@example.jp", "Shokuin2024");
        waitFor(() -> wrong.equals(dialogMessage()));
        assertEquals(2, server.received("UserInfo").size());

        // right account, but no token yet
        ShadowDialog.reset();
        // This screen has no saved registration id, so correct credentials end in the
        // registration-failure message and UserInfo/set is never sent.
        submit(login, "kanri@example.jp", "Kanri2024");
        waitFor(() -> "端末の登録に失敗しました。時間をおいて再度お試しください。".equals(dialogMessage()));
        assertTrue(server.received("UserInfo/set").isEmpty());

        // server down
        ShadowDialog.reset();
        // With the server stopped, the failed request also shows the wrong-credentials message,
        // the screen stays open and no display number is stored.
        server.stop();
        submit(login, "kanri@example.jp", "Kanri2024");
        waitFor(() -> wrong.equals(dialogMessage()));
        assertFalse(login.isFinishing());
        assertNull(G.appPrefs.getString("app_pref_display_number", null));
    }

    @Test
    public void answerToAClosedLoginScreenIsDropped() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra(LoginActivity.INTENT_EXTRA_KEY_USER_TYPE, "2")).setup();
        login.get().saveRegistrationId("staff-device-token");
        submit(login.get(), "shobodan@example.jp", "Shobo2024");
        // The screen is closed once the server has had the first UserInfo/set call; the display
        // number stored during login must survive the answer arriving afterwards.
        closeBeforeAnswer(server, login, "UserInfo/set", 1);
        assertEquals("20000001", G.appPrefs.getString("app_pref_display_number", null)); // the registration is kept
    }

    /** No event in the event log holds the password. */
    static void assertNotLogged(String password) {
        for (EventEntity event : EventModel.selectRecently(G.libDb, 1000)) {
            // The event detail is the failure message, so the offending entry is printed.
            assertFalse(event.detail, event.detail.contains(password));
        }
    }

    /**
     * The user closes the screen as soon as the server has had that call of the api, so its answer
     * comes to the closed screen; returns once Volley has handed the answer over.
     */
    static void closeBeforeAnswer(TownServer server, ActivityController<? extends BaseActivity> screen, String api, int call) {
        // A one-element array lets the lambda change the flag, and |= keeps it true once the
        // matching request has finished.
        boolean[] answered = {false};
        // The listener is added before waiting so the finish event cannot be missed; the query is
        // cut off and the path must end in "/" plus the api, so ".../UserInfo/set?a=1" matches
        // "UserInfo/set" while ".../UserInfo" does not.
        screen.get().getRequestQueue().addRequestEventListener((request, event) -> answered[0] |=
                event == RequestQueue.RequestEvent.REQUEST_FINISHED && request.getUrl().split("\\?")[0].endsWith("/" + api));
        waitFor(() -> server.received(api).size() >= call); // the main looper stands still after the last check
        // close runs the activity through pause, stop and destroy, so the answer reaches a
        // destroyed screen.
        screen.close();
        waitFor(() -> answered[0]);
    }

    static void submit(Activity login, String mail, String password) {
        ((EditText) login.findViewById(R.id.login_mailaddress)).setText(mail);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_do_login).performClick();
    }

    /** The message of the latest dialog, or null. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null) {
            return null;
        }
        // Reads the standard alert message view.
        TextView message = dialog.findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /** The row of the activity's list (home tiles or contents list) that shows the title, or null. */
    static View row(Activity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.jp_ne_gallenor_lib_fragment_recycler_view_container_recycler_view);
        // The list is measured and laid out at 1080 by 20000 pixels so every row of a short list
        // is bound as a child before the search.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), title)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean hasText(View view, String text) {
        // contentEquals compares characters, so styled text matches too; the search is depth-first
        // and stops at the first match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
