/*
 * Follows the first start. MainActivity finishes at once and starts the terms screen when no
 * agreement is stored, or the menu when one is. startFresh builds the terms screen and checks that
 * its web view loaded the bundled terms page. Agreeing stores the flag and hands over to the menu,
 * while rejecting asks first and finishes only after the dialog's positive button.
 */
package jp.lg.tokushima.naka.town.bousaiapp.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.activities.MainActivity;
import jp.lg.tokushima.naka.town.bousaiapp.activities.MenuActivity;
import jp.lg.tokushima.naka.town.bousaiapp.activities.TermsOfServiceActivity;
import jp.ne.gallenor.lib.G;

/** S1: the start from G and MainActivity through the terms to the menu. */
public class StartTest extends MenuTestBase {

    private TermsOfServiceActivity startFresh() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        TermsOfServiceActivity terms = start(TermsOfServiceActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("file:///android_asset/html/terms.html",
                shadowOf((WebView) terms.findViewById(R.id.terms_web_view)).getLastLoadedUrl());
        return terms;
    }

    @Test
    public void freshInstallShowsTermsAndAgreeOpensMenuWithTiles() {
        TermsOfServiceActivity terms = startFresh();
        terms.findViewById(R.id.terms_agree_button).performClick();
        assertTrue(G.appPrefs.getBoolean("app_pref_is_agree", false));
        assertTrue(terms.isFinishing());

        MenuActivity menu = start(MenuActivity.class, shadowOf(terms).getNextStartedActivity());
        // A fresh menu shows ten rows: four information groups, then the map, weather and help,
        // then three login rows.
        assertEquals(Arrays.asList("緊急情報", "職員向け情報", "消防団向け情報", "町からのお知らせ", "防災マップ", "気象情報",
                "ヘルプ", "消防団員ログイン", "職員ログイン（一般）", "職員ログイン（管理者）"), rows(menu));
    }

    @Test
    public void rejectShowsDialogAndFinishes() {
        TermsOfServiceActivity terms = startFresh();
        terms.findViewById(R.id.terms_reject_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(terms.getString(R.string.dlg_finish_app), shadowOf(dialog).getMessage().toString());
        // Showing the dialog alone does not finish the screen. Only its positive button does, and
        // it leaves the flag unset and starts nothing.
        assertFalse(terms.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(terms.isFinishing());
        assertFalse(G.appPrefs.getBoolean("app_pref_is_agree", false));
        assertEquals(null, shadowOf(terms).getNextStartedActivity());
    }

    @Test
    public void agreedBeforeOpensMenuDirectly() {
        MenuActivity menu = startMenu();
        // The same ten tiles as after agreeing, reached with no terms screen on the way.
        assertEquals(10, list(menu).getAdapter().getItemCount());
    }
}
