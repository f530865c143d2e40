/*
 * Opens the weather screen from its menu tile and checks it against the expected tabs. For each
 * tab it checks the title, selects the tab and confirms the view pager followed. It then finds
 * that page's fragment by its pager tag and reads the URL its web view loaded.
 */
package jp.lg.tokushima.naka.town.bousaiapp.menu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import org.junit.Test;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.activities.WeatherActivity;

/** S4: the weather screen, one web tab per child of contents row 60000. */
public class WeatherTest extends MenuTestBase {

    @Test
    public void weatherTileShowsOneTabPerChild() {
        WeatherActivity weather = start(WeatherActivity.class, tap(startMenu(), "気象情報"));
        assertEquals("気象情報", weather.getSupportActionBar().getTitle().toString());
        // Each pair is a tab title and the address its page must load, in tab order.
        String[][] tabs = {{"天気予報", "https://www.jma.go.jp/bosai/forecast/"}, {"警報・注意報", "https://www.jma.go.jp/bosai/warning/"}};
        assertEquals(tabs.length, weather.getTabLayout().getTabCount());
        for (int i = 0; i < tabs.length; i++) {
            assertEquals(tabs[i][0], weather.getTabLayout().getTabAt(i).getText().toString());
            weather.getTabLayout().getTabAt(i).select();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, weather.getViewPager().getCurrentItem());
            Fragment page = weather.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + weather.getViewPager().getId() + ":" + i);
            WebView web = page.getView().findViewById(R.id.jp_ne_gallenor_lib_f_web_content_webView);
            // Each page loads the tab's address with the query ?ModPagespeed=noscript appended.
            assertEquals(tabs[i][1] + "?ModPagespeed=noscript", shadowOf(web).getLastLoadedUrl());
        }
    }
}
