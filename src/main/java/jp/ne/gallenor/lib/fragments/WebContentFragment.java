/*
 * Shows a web page in a WebView set up from the fragment's argument Bundle, with pull-to-refresh
 * reloading and a floating button that steps back through the WebView history. onViewCreated reads
 * the arguments, wires the views and installs a WebViewClient that drives the refresh spinner, the
 * button's visibility and the error page, and decides whether a link opens in another app. The
 * WebView, refresh layout and mURL are fields shared between the lifecycle callbacks and that
 * client. onPause stops loading and onDestroy blanks the page, and subclasses get a hook when each
 * page finishes.
 */
package jp.ne.gallenor.lib.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.net.URL;
import java.util.Locale;

import jp.ne.gallenor.lib.R;
import jp.ne.gallenor.lib.base.BaseFragment;
import jp.ne.gallenor.lib.utils.LogUtils;

public class WebContentFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Besides identifying the class, TAG is the prefix of every argument key below, so the keys
     * cannot clash with other fragments' keys.
     */
    public static final String TAG = "jp.ne.gallenor.lib.fragments.WebContentFragment";
    /**
     * Loaded whenever the client reports an error; onPageFinished checks for this exact URL to
     * hide the back button.
     */
    public static final String ERROR_PAGE = "file:///android_asset/html/network_error.html";

    public static final String ARG_STR_TITLE = TAG + ".arg.str.title";
    public static final String ARG_STR_URL = TAG + ".arg.str.url";
    public static final String ARG_BOOL_JS_ENABLE = TAG + ".arg.bool.js.enable";
    public static final String ARG_BOOL_CHECK_OPEN_VIEW = TAG + ".arg.bool.check.open.view";
    public static final String ARG_BOOL_AUTO_PLAY_AUDIO = TAG + ".arg.bool.auto.play.audio";

    /**
     * Stays null until onViewCreated runs with arguments, and is set back to null in onDestroy,
     * which is why the callbacks check it before use.
     */
    protected WebView mWebView = null;
    /**
     * The starting URL from the arguments; every navigation is judged external or not against this
     * page, not against the page the link is on.
     */
    protected String mURL;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected FloatingActionButton mFloatingActionButton;

    /**
     * このフラグメント起動時の引数に設定すべきタイトルを返す。
     *
     * @return このフラグメント起動時の引数に設定すべきタイトル
     */
    public CharSequence getTitle() {
        // Null when the fragment has no arguments or the title key is absent.
        CharSequence title = null;
        Bundle args = getArguments();
        if (args != null) {
            title = args.getCharSequence(ARG_STR_TITLE);
        }
        return title;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LogUtils.dMethodName();
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.jp_ne_gallenor_lib_fragment_web_content, container, false);
    }

    @Override
    public void onDestroy() {
        if (mWebView != null) {
            // Replacing the page with a blank one stops the current page's scripts and media
            // before the reference is dropped.
            mWebView.loadUrl("about:blank");
            mWebView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtils.dMethodName();

        if (mWebView != null) {
            mWebView.stopLoading();
        }

        if (mSwipeRefreshLayout != null) {
            // Clears the spinner because loading was just stopped and it would otherwise stay on.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onRefresh() {
        LogUtils.dMethodName();
        // Called by the swipe gesture; the reload fires onPageStarted and onPageFinished, which
        // turn the spinner on and off.
        mWebView.reload();
    }

    @Override
    public void onViewCreated(View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogUtils.dMethodName();

        final Bundle args = getArguments();
        // Views are wired and a page is loaded only when arguments exist; without them the fields
        // stay null.
        if (args != null) {
            // 引数の格納
            mURL = args.getString(ARG_STR_URL);
            boolean enableJavaScript = args.getBoolean(ARG_BOOL_JS_ENABLE, false);
            // Defaults to true, so external links leave the app unless the caller turns this off;
            // final so the anonymous client can read it.
            final boolean checkOpenView = args.getBoolean(ARG_BOOL_CHECK_OPEN_VIEW, true);
            // Inverted: with the auto-play argument absent it reads false, so playback requires a
            // user gesture (true).
            boolean mediaRequiresUserGesture = !args.getBoolean(ARG_BOOL_AUTO_PLAY_AUDIO, false);

            // UI用のオブジェクト取得
            mFloatingActionButton = view.findViewById(R.id.jp_ne_gallenor_lib_f_web_content_fab);
            mSwipeRefreshLayout = view.findViewById(R.id.jp_ne_gallenor_lib_f_web_content_refresh);

            mSwipeRefreshLayout.setColorSchemeColors(Color.BLUE, Color.GREEN, Color.YELLOW, Color.RED);
            mSwipeRefreshLayout.setOnRefreshListener(this);

            mWebView = view.findViewById(R.id.jp_ne_gallenor_lib_f_web_content_webView);
            mWebView.getSettings().setJavaScriptEnabled(enableJavaScript);
            mWebView.getSettings().setMediaPlaybackRequiresUserGesture(mediaRequiresUserGesture);
            // Together these honour a page's viewport meta tag and start zoomed out to fit the
            // screen width.
            mWebView.getSettings().setUseWideViewPort(true);
            mWebView.getSettings().setLoadWithOverviewMode(true);

            // ズーム機能を有効にする場合
            mWebView.getSettings().setBuiltInZoomControls(true);
            // Pinch zoom stays on while the on-screen zoom buttons are hidden.
            mWebView.getSettings().setDisplayZoomControls(false);

            // UAの後ろにLocaleとアプリの名前追加
            String ua = mWebView.getSettings().getUserAgentString();
            // With a default locale of ja_JP the agent becomes the original string plus " ja_JP"
            // and the fixed app token, each separated by a space.
            mWebView.getSettings().setUserAgentString(ua + " " + Locale.getDefault().toString() + " " + "gooBousaiApp");
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    LogUtils.d("URL=" + url);
                    // Web画面読み込み开始
                    if (mSwipeRefreshLayout != null) {
                        mSwipeRefreshLayout.setRefreshing(true);
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    LogUtils.d("URL=" + url);
                    // Webコンテンツ読込完了时
                    if (mSwipeRefreshLayout != null) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }

                    // The button shows only when there is history to go back to and the loaded
                    // page is not the error page.
                    if (mWebView != null && mWebView.canGoBack() && !url.equals(ERROR_PAGE)) {
                        mFloatingActionButton.setVisibility(View.VISIBLE);
                    } else {
                        mFloatingActionButton.setVisibility(View.GONE);
                    }

                    // Runs after the spinner and button updates for every finished page, the error
                    // page included.
                    onPageLoadFinished();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    LogUtils.d("shouldOverrideUrlLoading from = " + mURL);
                    LogUtils.d("shouldOverrideUrlLoading to  = " + url);

                    // mailto links always go to a mail app through ACTION_SENDTO, whatever
                    // checkOpenView says, and returning true keeps the WebView from loading them.
                    if (url.startsWith("mailto:")) {
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } else if (checkOpenView) {
                        if (WebContentFragment.isExternalNavigation(WebContentFragment.this, mURL, url)) {
                            mWebView.stopLoading();
                            if (mSwipeRefreshLayout != null) {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            // Returning true keeps the WebView from loading the external page too.
                            return true;
                        }
                    }
                    // False lets the WebView load the URL itself.
                    return false;
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    LogUtils.d("code=" + errorCode + ", description=" + description + ", failingUrl=" + failingUrl);
                    // Loading the error page goes through onPageStarted and onPageFinished again,
                    // which end with the back button hidden.
                    mWebView.loadUrl(ERROR_PAGE);
                }
            });
            // Starts loading the same URL that was stored in mURL.
            mWebView.loadUrl(args.getString(ARG_STR_URL));

            mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtils.dMethodName();
                    if (mWebView != null) {
                        if (mWebView.canGoBack()) {
                            mWebView.goBack();
                        } else {
                            // With no history left, the button hides itself instead of doing
                            // nothing.
                            mFloatingActionButton.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Delegates to the instance method; since isExternalUrl is final, subclasses cannot change
     * this result.
     */
    public static boolean isExternalNavigation(WebContentFragment fragment, String url, String targetUrl) {
        return fragment.isExternalUrl(url, targetUrl);
    }

    /**
     * Drops the last segment only if it contains a dot: "/news/a.html" gives "/news/", while
     * "/news/list" and "/news/" come back unchanged, as does any path without a slash.
     */
    public final String getParentPath(String path) {
        if (path.lastIndexOf("/") == -1) {
            // スラッシュがなかったらそのまま
            return path;
        }
        // ファイル名に.が含まれる(ドメインだけの場合は.含むけど、最後が/でおわっているので判定できる)場合は最後のファイル名を抜く
        final String fileName = path.substring(path.lastIndexOf("/") + 1);
        if (fileName.indexOf(".") == -1) {
            // .がなかったらそのまま
            return path;
        }
        return path.substring(0, path.lastIndexOf(fileName));
    }

    public final boolean isExternalUrl(String baseUrl, String targetUrl) {
        try {
            URL base = new URL(baseUrl);
            URL target = new URL(targetUrl);
            if (target.getProtocol().equals("file")) {
                // 端末内なら何もしない
                return false;
            }
            // 下記チェックだとhttpとhttpsの違いは内部とみなす
            // テストしてNGなら頑張って修正すること
            final String basePath = base.getHost() + getParentPath(base.getPath());
            final String targetPath = target.getHost() + getParentPath(target.getPath());
            // A prefix test, so pages in subdirectories of the base's directory count as internal;
            // the protocol is not compared.
            return !targetPath.startsWith(basePath);
        } catch (Exception e) {
            // Any URL that fails to parse counts as internal, so the WebView tries to load it
            // itself.
            return false;
        }
    }

    /**
     * Empty hook that subclasses override to act after each page load.
     */
    public void onPageLoadFinished() {
    }
}
