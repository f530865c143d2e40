/*
 * Base for the library's activities. It owns a Volley request queue for the activity's lifetime,
 * inflates one of a fixed set of layouts and binds its toolbar, FAB, tabs and drawer, and offers
 * network-status, snackbar, toast and event-log helpers. Subclasses call setupLayout in onCreate
 * before touching the toolbar or other widgets, because the widget fields stay null until then.
 * sendCommunicationLog builds a log line, keeps a copy as an unsent backlog in preferences and
 * posts the line through the queue. The response callbacks record the outcome with writeEvent, and
 * an acknowledged reply clears the backlog.
 */
package jp.ne.gallenor.lib.base;

import android.annotation.SuppressLint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.R;
import jp.ne.gallenor.lib.db.entities.EventEntity;
import jp.ne.gallenor.lib.db.models.EventModel;
import jp.ne.gallenor.lib.network.webapi.bousai.PutLogMessage;
import jp.ne.gallenor.lib.utils.Installation;
import jp.ne.gallenor.lib.utils.LogUtils;

/**
 * すべての Activity の基底クラス.
 */
@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {

    /**
     * setupLayout fills these widget fields; any that the chosen layout does not contain stay
     * null.
     */
    public NavigationView navigationView;
    public TabLayout tabLayout;
    public Toolbar toolbar;
    public FloatingActionButton floatingActionButton;
    public CoordinatorLayout coordinatorLayout;
    public AppBarLayout appBarLayout;
    public DrawerLayout drawerLayout;
    public RequestQueue requestQueue;

    /**
     * Parameters of the latest communication log. Each request's getParams returns its own copy,
     * taken when the request was made.
     */
    public Map requestParams;

    /**
     * Layout resource ids accepted by setupLayout; its tab and drawer lookups compare against
     * these values.
     */
    protected final int LAYOUT_COLLAPSING_SCROLL = R.layout.jp_ne_gallenor_lib_activity_collapsing_scroll; // CollapsingToolbarLayout 収縮スクロール
    protected final int LAYOUT_FIXED = R.layout.jp_ne_gallenor_lib_activity_fixed; // AppBarLayout 固定タイトル
    protected final int LAYOUT_FIXED_NAV = R.layout.jp_ne_gallenor_lib_activity_fixed_nav; // AppBarLayout 固定タイトル + ナビゲーションドロワー
    protected final int LAYOUT_FIXED_FAB = R.layout.jp_ne_gallenor_lib_activity_fixed_fab; // AppBarLayout 固定タイトル + FAB
    protected final int LAYOUT_FIXED_SCROLL = R.layout.jp_ne_gallenor_lib_activity_fixed_scroll; // AppBarLayout 固定タイトル + スクロール
    protected final int LAYOUT_HIDE = R.layout.jp_ne_gallenor_lib_activity_hide; // AppBarLayout スクロール隠し
    protected final int LAYOUT_HIDE_FAB = R.layout.jp_ne_gallenor_lib_activity_hide_fab; // AppBarLayout スクロール隠し + FAB
    protected final int LAYOUT_HIDE_SCROLL = R.layout.jp_ne_gallenor_lib_activity_hide_scroll; // AppBarLayout スクロール隠し + スクロール
    protected final int LAYOUT_HIDE_SCROLL_FAB = R.layout.jp_ne_gallenor_lib_activity_hide_scroll_fab; // AppBarLayout スクロール隠し + スクロール + FAB
    protected final int LAYOUT_HIDE_TAB_NAV = R.layout.jp_ne_gallenor_lib_activity_hide_tab_nav; // AppBarLayout スクロール隠し(タブあり) + ナビゲーションドロワー
    protected final int LAYOUT_HIDE_TAB_FAB = R.layout.jp_ne_gallenor_lib_activity_hide_tab_fab; // AppBarLayout スクロール隠し(タブあり) + FAB
    protected final int LAYOUT_FIXED_TAB_NAV = R.layout.jp_ne_gallenor_lib_activity_fixed_tab_nav; // AppBarLayout 固定タイトル(タブあり) + ナビゲーションドロワー
    protected final int LAYOUT_FIXED_TAB_FAB = R.layout.jp_ne_gallenor_lib_activity_fixed_tab_fab; // AppBarLayout 固定タイトル(タブあり) + FAB

    public enum NetworkStatus {OFF, WIFI, MOBILE}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.dMethodName();

        // One queue per activity, stopped in onDestroy; sendCommunicationLog adds its requests to
        // it.
        requestQueue = Volley.newRequestQueue(this); // リクエストキュー作成
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.dMethodName();

        if (requestQueue != null) {
            requestQueue.stop(); // リクエストキューは破棄
        }
    }

    public AppBarLayout getAppBarLayout() {
        return appBarLayout;
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public FloatingActionButton getFloatingActionButton() {
        return floatingActionButton;
    }

    public NavigationView getNavigationView() {
        return navigationView;
    }

    /**
     * Reads the active network: OFF when there is none or it is not connected, WIFI for Wi-Fi or
     * WiMAX, and MOBILE for any other connected type.
     */
    public NetworkStatus getNetworkStatus() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = conMgr.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) { // ネットワーク未接続
            return NetworkStatus.OFF;
        } else { // ネットワーク接続可能
            if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_WIMAX) { // WiFi接続
                return NetworkStatus.WIFI;
            } else {
                return NetworkStatus.MOBILE;
            }
        }
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Looked up on each call rather than cached, so it returns null when the layout has no view
     * pager.
     */
    public ViewPager getViewPager() {
        return findViewById(R.id.jp_ne_gallenor_lib_viewpager);
    }

    public int getVersionCode() {
        return 0;
    } // ダミー値を返す

    public String getVersionName() {
        return "";
    } // ダミー値を返す

    public boolean isReadyNetwork() {
        return getNetworkStatus() != NetworkStatus.OFF;
    }

    /**
     * Sends one log line of the form timestamp#OK#latitude,longitude#2#operator, with the
     * timestamp as 14 digits (yyyyMMddHHmmss) and the position read from preferences. For example,
     * with no saved position the middle part is 0.0,0.0. An NG variant is stored as the backlog
     * before the request goes out, so it stays stored unless sendCommunicationLogOk receives an
     * acknowledgement.
     */
    public void sendCommunicationLog(String source) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String dateTime = sdf.format(new Date());
        String position = G.libPrefs.getDouble("lib_pref_sys_latitude", 0.0) + ","
                + G.libPrefs.getDouble("lib_pref_sys_longitude", 0.0);
        // Known SIM operator codes map to fixed labels, and any other code becomes UNKNOWN+
        // followed by that code; NOT+SET remains only when no TelephonyManager is returned.
        String uid = "NOT+SET"; // TelephonyManager が取得できない場合
        TelephonyManager phone;
        phone = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (phone != null) {
            if (phone.getSimOperator().equals("44010")) {
                uid = "NTT+DOCOMO";
            } else if (phone.getSimOperator().equals("44020")) {
                uid = "SOFTBANK";
            } else if (phone.getSimOperator().equals("44070") || phone.getSimOperator().equals("44054")) {
                uid = "AU";
            } else {
                uid = "UNKNOWN+" + phone.getSimOperator();
            }
        }
        String ok = dateTime + "#OK#" + position + "#2#" + uid;
        String ng = dateTime + "#NG#" + position + "#2#" + uid;
        // With a stored backlog B, the saved NG text becomes NG + tab + B, while the text sent is
        // OK + tab + B. Each failed or unacknowledged call therefore adds one more line in front,
        // and all of them are resent together until an ACK clears the backlog.
        String backLog = G.libPrefs.getString("lib_pref_communication_log_ng", "");
        if (!backLog.isEmpty()) {
            ng += ("\t" + backLog); // 送信失敗データは加算
            ok += ("\t" + backLog); // 送信失敗データも合わせて送信する
        }
        G.libPrefs.setString("lib_pref_communication_log_ng", ng);

        PutLogMessage message = new PutLogMessage();
        // Params are built from the installation id and the OK text; the same map supplies the
        // request body, the requestParams field and the event detail below.
        final Map params = message.getParams(Installation.id(this), ok);
        requestParams = params;
        Response.Listener listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                BaseActivity.this.sendCommunicationLogOk(response);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                BaseActivity.this.sendCommunicationLogNg(error);
            }
        };

        // A form POST. The overridden getParams supplies the body from this call's params.
        StringRequest postRequest = new StringRequest(
                Request.Method.POST,
                message.getRequest(),
                listener,
                errorListener) {
            @Override
            public Map<String, String> getParams() {
                return params;
            }
        };

        // The request runs asynchronously, so the send event below is written when the request is
        // queued, not when it completes.
        requestQueue.add(postRequest);
        writeEvent("ログメッセージ登録 " + source + " 送信", requestParams.toString(), "web_api");
    }

    /**
     * Error callback: it only records the Volley error, so the backlog stays in preferences for
     * the next call.
     */
    public void sendCommunicationLogNg(VolleyError error) {
        writeEvent("ログメッセージ登録 エラー", error.toString(), "web_api");
    }

    public void sendCommunicationLogOk(String response) {
        PutLogMessage message = new PutLogMessage();
        // parseResponse decides between ACK and NAK; only an ACK clears the backlog, so after a
        // NAK the lines are resent on the next call.
        if (message.parseResponse(response)) {
            writeEvent("ログメッセージ登録 ACK", response, "web_api");
            G.libPrefs.setString("lib_pref_communication_log_ng", ""); // 送信完了・失敗フィールドクリア
        } else {
            writeEvent("ログメッセージ登録 NAK", response, "web_api");
        }
    }

    /**
     * Inflates the given layout and binds widgets by fixed ids. Every layout must contain the
     * toolbar, because it becomes the action bar and gets an Up button. Tabs are looked up only
     * for the four tab layouts; the drawer and navigation view only for the three navigation
     * layouts, where the Up icon becomes a menu icon. For other layouts those fields keep their
     * earlier values.
     */
    public void setupLayout(int layout) {
        setContentView(layout);
        toolbar = findViewById(R.id.jp_ne_gallenor_lib_toolbar);
        setSupportActionBar(toolbar); // xml の toolbar を Activity のアクションバーに設定する
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // ホームボタンを有効化し戻るをセット
        floatingActionButton = findViewById(R.id.jp_ne_gallenor_lib_fab);
        if (floatingActionButton != null) {
            // The cast requires the FAB to be a direct child of a CoordinatorLayout.
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) floatingActionButton.getLayoutParams();
            params.setBehavior(new FloatingActionButton.Behavior());
            // NO_ID removes any anchor. The FAB stays hidden until a subclass shows it.
            params.setAnchorId(View.NO_ID);
            floatingActionButton.setLayoutParams(params);
            floatingActionButton.setVisibility(View.GONE); // 初期状態は非表示
        }
        coordinatorLayout = findViewById(R.id.jp_ne_gallenor_lib_coordinator_layout);
        appBarLayout = findViewById(R.id.jp_ne_gallenor_lib_appbar);

        if (layout == LAYOUT_HIDE_TAB_NAV
                || layout == LAYOUT_HIDE_TAB_FAB
                || layout == LAYOUT_FIXED_TAB_NAV
                || layout == LAYOUT_FIXED_TAB_FAB) {
            tabLayout = findViewById(R.id.jp_ne_gallenor_lib_tabs);
        }

        if (layout == LAYOUT_FIXED_NAV
                || layout == LAYOUT_HIDE_TAB_NAV
                || layout == LAYOUT_FIXED_TAB_NAV) {
            drawerLayout = findViewById(R.id.jp_ne_gallenor_lib_drawer_layout);
            navigationView = findViewById(R.id.jp_ne_gallenor_lib_nav_view);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);
        }
    }

    /**
     * Does nothing when the layout has no coordinator layout or setupLayout has not run.
     */
    public void showSnackbar(String text, int length) {
        if (coordinatorLayout != null) {
            Snackbar.make(coordinatorLayout, text, length).show();
        }
    }

    public void showToast(String text) {
        showToast(text, Toast.LENGTH_LONG);
    }

    /**
     * Inflates the custom toast layout and puts the message in its text view; length is a Toast
     * duration constant, and the one-argument overload passes LENGTH_LONG.
     */
    public void showToast(String text, int length) {
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toast, null);

        TextView textView = layout.findViewById(R.id.toast_tvText);
        textView.setText(text);

        Toast toast = new Toast(getApplicationContext());
        toast.setDuration(length);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Stores one event row. A null title or detail is replaced with placeholder text, the position
     * comes from preferences with 0.0 defaults, and network holds the NetworkStatus name, such as
     * WIFI.
     */
    public void writeEvent(String title, String detail, String eventType) {
        EventEntity event = new EventEntity();
        event.event_type = eventType;
        if (title == null) title = "No title.";
        event.title = title;
        if (detail == null) detail = "No message.";
        event.detail = detail;
        event.latitude = G.libPrefs.getDouble("lib_pref_sys_latitude", 0.0);
        event.longitude = G.libPrefs.getDouble("lib_pref_sys_longitude", 0.0);
        event.network = getNetworkStatus().toString();
        EventModel.insert(G.libDb, event);
    }
}
