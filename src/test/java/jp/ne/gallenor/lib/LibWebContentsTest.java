package jp.ne.gallenor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import jp.lg.tokushima.naka.town.bousaiapp.AppTestBase;
import jp.ne.gallenor.lib.activities.WebContentsActivity;
import jp.ne.gallenor.lib.fragments.WebContentFragment;
import jp.ne.gallenor.lib.models.pagers.UrlItem;
import jp.ne.gallenor.lib.views.adapters.WebContentsFragmentPagerAdapter;

/** L1: WebContentsActivity / WebContentFragment and the pager adapter. */
public class LibWebContentsTest extends AppTestBase {

    private WebContentsActivity open(String url, boolean checkOpenView) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebContentsActivity.class);
        intent.putExtra(WebContentsActivity.ARG_INT_TITLE_TEXT_COLOR, Color.WHITE);
        intent.putExtra(WebContentsActivity.ARG_INT_BACKGROUND_COLOR, 0xFF0066CC);
        intent.putExtra(WebContentsActivity.ARG_STR_TITLE, "防災マニュアル");
        intent.putExtra(WebContentsActivity.ARG_STR_URL, url);
        intent.putExtra(WebContentsActivity.ARG_BOOL_CHECK_OPEN_VIEW, checkOpenView);
        WebContentsActivity activity = Robolectric.buildActivity(WebContentsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static WebView webView(WebContentsActivity activity) {
        return activity.findViewById(R.id.jp_ne_gallenor_lib_f_web_content_webView);
    }

    @Test
    public void pageShowsWithTitleColoursRefreshAndLinks() {
        String start = G.serverStaticURL + "manual/index.html";
        WebContentsActivity activity = open(start, true);
        assertEquals("防災マニュアル", activity.getSupportActionBar().getTitle());
        assertEquals(0xFF0066CC, ((ColorDrawable) activity.getToolbar().getBackground()).getColor());
        WebView web = webView(activity);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(start, shadow.getLastLoadedUrl());

        // the user pulls to refresh: the SwipeRefreshLayout calls its listener
        ((WebContentFragment) activity.getSupportFragmentManager().getFragments().get(0)).onRefresh();
        assertEquals(1, shadow.getReloadInvocations());

        // the host's part: WebView asks its client about each link the page follows
        WebViewClient client = shadow.getWebViewClient();
        ShadowActivity sa = shadowOf(activity);
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:bousai@example.jp"));
        Intent mail = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " mailto:bousai@example.jp", mail.getAction() + " " + mail.getDataString());

        client.shouldOverrideUrlLoading(web, G.serverStaticURL + "manual/sub/page2.html");
        assertNull(sa.getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.example.jp/other.html")); // opened outside only
        Intent view = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://www.example.jp/other.html", view.getAction() + " " + view.getDataString());
    }

    @Test
    public void loadErrorShowsErrorPageAndLinksStayInsideWhenCheckOff() throws Exception {
        WebContentsActivity activity = open(G.serverStaticURL + "manual/index.html", false);
        WebView web = webView(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();

        client.shouldOverrideUrlLoading(web, "https://www.example.jp/other.html");
        assertNull(shadowOf(activity).getNextStartedActivity());

        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", G.serverStaticURL);
        assertEquals("file:///android_asset/html/network_error.html", shadowOf(web).getLastLoadedUrl());
        try (java.io.InputStream in = activity.getAssets().open("html/network_error.html")) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("通信エラー"));
        }
        // the error page ends the spinner and keeps the back button hidden even with history behind it
        View fab = activity.findViewById(R.id.jp_ne_gallenor_lib_f_web_content_fab);
        shadowOf(web).setCanGoBack(true);
        client.onPageFinished(web, WebContentFragment.ERROR_PAGE);
        assertEquals(View.GONE, fab.getVisibility());
        client.onPageFinished(web, G.serverStaticURL + "manual/sub/page2.html");
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void pagerAdapterGivesOneWebPagePerUrlItem() {
        WebContentsActivity activity = open(G.serverStaticURL + "manual/index.html", true);
        FragmentManager fm = activity.getSupportFragmentManager();
        WebContentsFragmentPagerAdapter adapter = new WebContentsFragmentPagerAdapter(fm);
        adapter.addItem(new UrlItem("天気", G.serverStaticURL + "weather.html", UrlItem.SAME_DOMAIN));
        adapter.addItem(new UrlItem("警報", G.serverStaticURL + "warning.html", UrlItem.SAME_DOMAIN));
        assertEquals(2, adapter.getCount());
        assertEquals("警報", adapter.getPageTitle(1));
        WebContentFragment page = (WebContentFragment) adapter.getItem(1);
        fm.beginTransaction().add(R.id.jp_ne_gallenor_lib_fragment_container, page).commitNow();
        WebView web = page.getView().findViewById(R.id.jp_ne_gallenor_lib_f_web_content_webView);
        assertEquals(G.serverStaticURL + "warning.html", shadowOf(web).getLastLoadedUrl());
        assertFalse(web.getSettings().getJavaScriptEnabled());
    }
}
