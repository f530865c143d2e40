/*
 * Runs an interactive map inside a WebView and drives it from Java: native code builds
 * "javascript:" URLs that call functions in the bundled HTML map page, and the page answers
 * through a JavaScript bridge with JSON messages that carry an "event" name and a "value". Loading
 * begins in onActivityCreated, which fetches an encrypted map key over Volley when online, or
 * reuses the last stored key when offline, and then loads the asset page with it. onPageFinished
 * initializes the map and moves mapStatus from PREPARE to MAP. Dialog fragments return their
 * choices through onDialogClosedWithPositive, keyed by request code. Each state change is reported
 * to the host activity as VIEW_UPDATE_REQUEST so it can re-read getters such as getInfoBoxMessage.
 * Drill recording state lives in shared preferences, while drill playback state lives in fields
 * that resetState clears.
 */
package jp.lg.tokushima.naka.town.bousaiapp.bousaimap.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.C;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.controllers.MapActivity;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.controllers.MemoActivity;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.models.GeometryModel;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.tasks.MapSaveTask;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.utils.GeometryUtils;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.utils.HttpUtils;
import jp.lg.tokushima.naka.town.bousaiapp.db.BousaiDatabaseHelper;
import jp.lg.tokushima.naka.town.bousaiapp.db.entities.MemoEntity;
import jp.lg.tokushima.naka.town.bousaiapp.db.entities.PresetEntity;
import jp.lg.tokushima.naka.town.bousaiapp.db.models.MemoModel;
import jp.lg.tokushima.naka.town.bousaiapp.db.models.PresetModel;
import jp.lg.tokushima.naka.town.bousaiapp.webapi.apis.GetMapKeyApi;
import jp.lg.tokushima.naka.town.bousaiapp.webapi.entities.GetMapKey;
import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.base.BaseActivity;
import jp.ne.gallenor.lib.base.BaseFragment;
import jp.ne.gallenor.lib.db.Database;
import jp.ne.gallenor.lib.db.entities.DrillEntity;
import jp.ne.gallenor.lib.db.entities.LocationEntity;
import jp.ne.gallenor.lib.db.models.DrillModel;
import jp.ne.gallenor.lib.db.models.LocationModel;
import jp.ne.gallenor.lib.exceptions.ApplicationException;
import jp.ne.gallenor.lib.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DialogCallbackListener so that each dialog opened with setTargetFragment(this, code)
 * can hand its positive result back to this fragment, where onDialogClosedWithPositive dispatches
 * on the code.
 */
public class MapFragment extends BaseFragment implements DialogCallbackListener {

    /**
     * Assigned in onAttach from the host activity, which must implement the interface; onAttach
     * throws otherwise, so this is non-null once the fragment is attached. Every mode change,
     * filter change and playback step is reported through it.
     */
    private FragmentEventListener listener;

    /**
     * Created lazily by getInstance and never cleared, so every caller of getInstance receives the
     * same fragment object for the life of the process.
     */
    private static MapFragment instance;

    /**
     * Current interaction mode. It stays PREPARE until the map page has loaded, and several
     * actions check it before doing anything: loadDrillPlayback needs MAP, plotDrillPlaybackMarker
     * needs DRILL_PLAYBACK, and callJsPlotCurrentMarker buffers its position while in PREPARE.
     */
    private int mapStatus = MapStatus.PREPARE;
    /**
     * Which base tiles the page is showing; only toggleMapTile changes it, and resetState returns
     * it to GOOGLE_ROADMAP because a reloaded page starts on that map.
     */
    private int mapTile = MapTile.GOOGLE_ROADMAP;
    /**
     * Altitude filter in metres, derived from the altitude seek bar as progress - 1, so -1 means
     * the filter is off. For example, progress 31 gives 30, and facilities lower than 30 m are
     * then dropped from the near search and sent to the page's filter functions.
     */
    private int altitudeProgress = -1;
    /**
     * The facility picked on the map. A geometrySelected event from the page replaces it, and a
     * geometryUnselected event clears it only when the ids match. Route drawing and drill start
     * both require it.
     */
    private GeometryModel selectedGeometry = null;
    /**
     * Destination of the drill being recorded. resetState restores it from the stored GeoJSON
     * preference, so it survives a new view while recording is still on.
     */
    private GeometryModel destGeometry = null;
    /**
     * Set only after the page reports a successful route search, and cleared by clearRoute;
     * showRouteDialog uses it to act as a toggle.
     */
    private boolean routeDisplayed = false;
    /**
     * Whether updateDrillPlaybackProgress should advance. It is paused while the user drags the
     * playback bar and goes false on its own when the last point is reached.
     */
    private boolean drillPlaying = false;
    /**
     * Index of the next recorded location to plot during playback. It equals drillLocations.size()
     * once playback is complete, which is the state the "complete" message in
     * getDrillPlaybackInfoMessage relies on.
     */
    private int drillProgress = 0;
    /**
     * The drill record being replayed; non-null only in DRILL_PLAYBACK, where its name feeds the
     * info box.
     */
    private DrillEntity drillEntity = null;
    /**
     * Locations of the drill being replayed, in stored order, after filterNoise has removed noisy
     * points.
     */
    private List<LocationEntity> drillLocations = null;
    /**
     * Latest position received while the page was still loading; onPageFinished plots it once with
     * an unknown heading.
     */
    private LatLng currentLatLng = null;
    /**
     * Ensures the setup in onPageFinished runs once per page load. resetState clears it so that
     * the reload in clearWebCache sets the map up again.
     */
    private boolean pageLoaded = false;

    // ダイアログのリクエストコード
    private static final int DIALOG_DRILL_START_INVALID = 0;
    private static final int DIALOG_ICON_SELECT = 4;
    private static final int DIALOG_DRILL_HISTORY_SELECT = 6;
    private static final int DIALOG_NEAR_RESULT = 5;
    private static final int DIALOG_DRILL_START = 1;
    private static final int DIALOG_DRILL_START_CONFIRMED = 2;
    private static final int DIALOG_DRILL_STOP = 3;
    private static final int DIALOG_REQUEST_REDRAW_MARKERS = 4;
    private static final int DIALOG_ROUTE_SELECT = 7;
    private static final int DIALOG_MEMO = 8;
    private static final int DIALOG_PRESET = 10;
    public static final int DIALOG_PRESET_DELETED = 11;
    private static final int DIALOG_GEOCODE = 12;

    // メモ画面のリクエストコード
    private static final int REQUEST_MEMO_ACTIVITY = 11;

    // Webview
    private static WebView webView = null;

    // マップの状態
    public static final class MapStatus {
        /**
         * The page has not finished loading; no map scripts that depend on initialization should
         * be sent yet.
         */
        public static final int PREPARE = 1;
        public static final int MAP = 2;
        /**
         * A recorded drill is being replayed; the track and playback marker are on the map.
         */
        public static final int DRILL_PLAYBACK = 3;
        /**
         * Markers are hidden while the user centres the map on the spot for a new preset;
         * confirming or cancelling returns to MAP.
         */
        public static final int PRESET_SELECT = 4;
        /**
         * Markers are hidden while the user centres the map on the area to save for offline use;
         * the save task or cancel returns to MAP.
         */
        public static final int SAVEMAP_SELECT = 5;
    }

    // アクティブマップタイル
    public static final class MapTile {
        /**
         * Standard road map, or the offline map when getMapSwitchScript finds no network.
         */
        public static final int GOOGLE_ROADMAP = 1;
        /**
         * Relief tiles, which toggleMapTile only switches to while online.
         */
        public static final int GSI_RELIEF = 2;
    }

    /**
     * Event names sent by the page in the "event" field of bridge messages. The getPosition:* and
     * geocode:* names also serve as callback tokens passed to getCenter and geocode, so each reply
     * comes back tagged with the action that asked for it and handleJsEvent can route it.
     */
    public static final class JsEvent {
        public static final String MEMO_CLICKED = "memoClicked";
        public static final String REQUEST_DRAW_MARKERS = "requestDrawMarkers";
        public static final String ROUTE_SEARCHED = "routeSearched";
        public static final String GEOMETORY_SELECTED_BY_MAP = "geometrySelected";
        public static final String GEOMETORY_UNSELECTED_BY_MAP = "geometryUnselected";
        public static final String GET_POSITION_FOR_DEBUG = "getPosition:DEBUG";
        public static final String GET_POSITION_FOR_NEAR_LIST = "getPosition:NEARLIST";
        public static final String GET_POSITION_FOR_ROUTE_SEARCH = "getPosition:ROUTESEARCH";
        public static final String GET_POSITION_FOR_PRESET = "getPosition:PRESET";
        public static final String GET_POSITION_FOR_SAVEMAP = "getPosition:SAVEMAP";
        public static final String SAVE_CENTER_LATLNG = "saveCenterLatlng";
        public static final String COMPLETE_MAP_LOAD = "completeMapLoad";
        public static final String GEOCODE_FOR_ROUTE_SEARCH = "geocode:ROUTESEARCH";
        public static final String GEOCODE_FOR_MOVE_TO = "geocode:MOVETO";
        public static final String GET_MARKER_COUNT_BY_DEBUG = "getMarkerCount";

    }

    /**
     * Request codes for eventListener. DRILL_START carries the destination name and datatype in
     * params; every other code is sent with null params.
     */
    public interface FragmentEventListener {
        final int VIEW_UPDATE_REQUEST = 101;
        final int DRILL_START = 201;
        final int DRILL_STOP = 202;
        final int DRILL_PLAY_START = 301;
        final int DRILL_PLAY_STOP = 302;

        void eventListener(int requestCode, String[] params);
    }

    /**
     * Outcome of requestApiKey; each request ends in exactly one of these two calls, either from
     * the response handler or from the network error handler.
     */
    public interface ApiKeyCallback {
        void onApiKeyReceived(String key);
        void onApiKeyError(Exception e);
    }

    /**
     * Returns the shared instance, creating it on the first call; later calls return that same
     * object even after it has been detached from an earlier activity.
     */
    public static MapFragment getInstance() {
        if (instance == null) {
            instance = new MapFragment();
        }

        return instance;
    }

    /**
     * Null before onCreateView has run and after onDestroyView, so callers that can run late must
     * check for null, as runScript does.
     */
    public static WebView getWebView() {
        return webView;
    }

    /**
     * Dispatches a dialog's positive result by request code. Branches that read messages[0] (and
     * messages[1] for a preset route) expect the dialog to supply those values. Because
     * DIALOG_ICON_SELECT has the same value 4 as DIALOG_REQUEST_REDRAW_MARKERS, a positive close
     * of the icon selector also ends up redrawing the markers.
     */
    @Override
    public void onDialogClosedWithPositive(int requestCode, String[] messages) {
        LogUtils.d(new StringBuilder()
                        .append(LogUtils.m())
                        .append(" request:")
                        .append(requestCode)
                        .append(" params:")
                        .append((messages != null) ? Arrays.asList(messages) : null)
                        .toString()
        );

        // The stop confirmation only clears the recording state; the recorded locations are not
        // touched here.
        if (requestCode == DIALOG_DRILL_STOP) {
            stopDrillRecording();
        }
        else if (requestCode == DIALOG_DRILL_START) {
            // The first confirmation does not start recording. It opens a second dialog,
            // DrillStartDialogFragment, whose positive result returns as
            // DIALOG_DRILL_START_CONFIRMED, so recording starts only after both dialogs are
            // accepted.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // Removing any earlier dialog with the same tag in the same transaction keeps at most
            // one instance on screen; every dialog-opening method below follows this pattern.
            Fragment prev = getFragmentManager().findFragmentByTag(DrillStartDialogFragment.class.getName());
            if (prev != null) {
                ft.remove(prev);
            }

            DrillStartDialogFragment fragment = DrillStartDialogFragment.newInstance();
            fragment.setTargetFragment(this, DIALOG_DRILL_START_CONFIRMED);
            fragment.show(ft, DrillStartDialogFragment.class.getName());
        }
        else if (requestCode == DIALOG_DRILL_START_CONFIRMED) {
            startDrillRecording();
        }
        else if (requestCode == DIALOG_REQUEST_REDRAW_MARKERS) {
            requestRedrawMarkers(false);
        }
        else if (requestCode == DIALOG_NEAR_RESULT) {
            // messages[0] is the GeoJSON text of the facility chosen in NearSelectorFragment.
            handleNearResult(messages[0]);
        }
        else if (requestCode == DIALOG_DRILL_HISTORY_SELECT) {
            // messages[0] is the drill id, which loadDrillPlayback looks up with
            // DrillModel.selectId.
            loadDrillPlayback(messages[0]);
        }
        else if (requestCode == DIALOG_ROUTE_SELECT) {
            // messages[0] names the route origin; the "preset" choice also needs the preset id in
            // messages[1].
            if ("current_location".equals(messages[0])) {
                // 現在地
                double lat = G.libPrefs.getDouble("lib_pref_sys_latitude", C.Defaults.DOUBLE_ON_PREF);
                double lng = G.libPrefs.getDouble("lib_pref_sys_longitude", C.Defaults.DOUBLE_ON_PREF);
                if (lat != C.Defaults.DOUBLE_ON_PREF && lng != C.Defaults.DOUBLE_ON_PREF) {
                    drawRouteFromLatLng(lat, lng);
                }
            }
            else if ("center_of_map".equals(messages[0])) {
                // 地図の中心
                callJsGetCenter(JsEvent.GET_POSITION_FOR_ROUTE_SEARCH);
            }
            else if ("preset".equals(messages[0])) {
                // プリセット
                Database db = Database.open(new BousaiDatabaseHelper(getActivity()).getWritableDatabase());
                PresetEntity entity;

                try {
                    long pid = Long.valueOf(messages[1]);
                    entity = PresetModel.selectById(db, pid);
                } finally {
                    db.close();
                }

                // A preset deleted since the dialog was built gives null, and then no route is
                // drawn.
                if (entity != null) {
                    drawRouteFromLatLng(entity.lat, entity.lng);
                }
            }
        }
        else if (requestCode == DIALOG_MEMO) {
            // messages[0] is the id of the memo the dialog deleted; its marker is removed from the
            // page's "91" memo layer.
            long mid = Long.parseLong(messages[0]);
            removeMemoMarker(mid);
            ((BaseActivity)getActivity()).showToast(getString(R.string.memo_msg_deleted));

        }
        else if (requestCode == DIALOG_PRESET) {
            // PresetFragment sends null messages for "add new" and the preset id in messages[0]
            // for "move to an existing preset".
            if (messages == null) {
                // 新規の場合
                Database db = Database.open(new BousaiDatabaseHelper(getActivity()).getWritableDatabase());
                long cnt = 0L;
                try {
                    cnt = PresetModel.count(db);
                } finally {
                    db.close();
                }
                // The limit is checked before entering selection mode, so the user is never asked
                // to pick a spot that could not be saved.
                if (cnt >= C.Limit.MAX_NUMBER_OF_PRESET) {
                    ((BaseActivity)getActivity()).showToast(
                            getString(R.string.preset_msg_limit, C.Limit.MAX_NUMBER_OF_PRESET));
                }
                else {
                    // Selection finishes later: the decide button asks the page for its centre,
                    // and the GET_POSITION_FOR_PRESET reply stores the preset.
                    enterPresetSelect();
                }
            }
            else {
                // 既存PRESETへの移動
                Database db = Database.open(new BousaiDatabaseHelper(getActivity()).getWritableDatabase());
                PresetEntity entity;

                try {
                    long pid = Long.valueOf(messages[0]);
                    entity = PresetModel.selectById(db, pid);
                } finally {
                    db.close();
                }

                if (entity != null) {
                    // Moving to a preset only pans the map; it does not change the mode or the
                    // selection.
                    moveTo(entity.lat, entity.lng);
                }
            }
        }
        else if (requestCode == DIALOG_PRESET_DELETED) {
            // messages[0] is the deleted preset id; its marker is removed from the "92" preset
            // layer.
            long pid = Long.parseLong(messages[0]);
            removePresetMarker(pid);
            ((BaseActivity)getActivity()).showToast(getString(R.string.preset_msg_deleteed));

        }
        else if (requestCode == DIALOG_GEOCODE) {
            // messages[0] is the address typed by the user; the result returns as a geocode:MOVETO
            // event.
            geocode(JsEvent.GEOCODE_FOR_MOVE_TO, messages[0]);
        }
    }

    /**
     * Runs after onCreateView, so webView has already been assigned and configured by setupWebView
     * before a page is loaded into it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        webView.getSettings().setAllowFileAccess(true);

        // Online, a fresh key is fetched and decrypted before the page loads. Offline, the last
        // stored key is reused; if none was ever stored, getString returns null and the URL ends
        // in "key=null".
        if (isNetworkAvailable()) {
            requestApiKey(new ApiKeyCallback() {
                @Override
                public void onApiKeyReceived(String apikey) {
                    try {
                        // The decrypted key is persisted so that offline launches and
                        // clearWebCache can rebuild the page URL without a network request.
                        G.appPrefs.setString("app_pref_pref_location", apikey);
                        String url = "file:///android_asset/html/html-map.html?key=" + apikey;
                        getWebView().loadUrl(url);
                    } catch (Exception e) {
                        LogUtils.e(e.toString());
                    }
                }

                @Override
                public void onApiKeyError(Exception e) {
                    // On failure the page is never loaded, so mapStatus stays PREPARE; the error
                    // is logged, recorded as an event, and shown in an alert.
                    BaseActivity activity = (BaseActivity)getActivity();

                    LogUtils.e(e.getLocalizedMessage());
                    activity.writeEvent("Googleマップ" + "API" + "キー" + "取得" + ":" + "Error",
                            e.getLocalizedMessage(), "web_api");

                    showAlertDialog(getString(R.string.m_err_0020));
                }
            });

        }
        else {
            // Same URL as the online path, built from the key stored by the last successful fetch.
            String apikey = G.appPrefs.getString("app_pref_pref_location", null);
            String url = "file:///android_asset/html/html-map.html?key=" + apikey;
            webView.loadUrl(url);
        }
    }

    /**
     * RESULT_OK from MemoActivity means a memo was saved. The memo layer preference is turned on
     * so the new marker shows, markers are redrawn, and the map moves to the "lat" and "lng"
     * extras; this branch expects data and its extras to be present. Any other result only shows
     * the optional "toast_msg" extra.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MEMO_ACTIVITY && resultCode == Activity.RESULT_OK) {
            G.appPrefs.setBoolean("pref_is_disp_marker_memo", true);
            requestRedrawMarkers(false);
            Bundle bundle = data.getExtras();
            moveTo(bundle.getDouble("lat"), bundle.getDouble("lng"));
        }
        else if (requestCode == REQUEST_MEMO_ACTIVITY) {
            if (data != null && data.hasExtra("toast_msg")) {
                ((BaseActivity)getActivity()).showToast(data.getStringExtra("toast_msg"));
            }
        }
    }

    /**
     * The host activity must implement FragmentEventListener; otherwise attaching fails at once
     * with a ClassCastException rather than later at the first event.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if(activity instanceof FragmentEventListener){
            listener = (FragmentEventListener) activity;
        }
        else{
            throw new ClassCastException("ActivityにFragmentEventListenerの実装が必要です。");
        }
    }

    /**
     * resetState runs first so a recreated view starts in PREPARE with any ongoing drill
     * destination restored. The WebView is configured here, but the page itself is loaded in
     * onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        resetState();
        View view = layoutInflater.inflate(R.layout.fragment_map, viewGroup, false);
        webView = view.findViewById(R.id.map_webView);
        setupWebView();
        bindListeners(view);

        // Pixel gap subtracted from the rotated seek bar's length.
        int margin = 16; // px
        SeekBar sb = view.findViewById(R.id.map_sbAltitude);
        // Progress 0 means the filter is off and progress p means p - 1 metres, so a maximum of
        // 121 covers "off" plus 0 to 120 m; for example, progress 121 gives 120 m.
        sb.setMax(121); // 0はオフ (高度 = progress - 1)
        sb.setProgress(0);
        // Rotated 270 degrees so the bar stands upright. Its layout width then becomes its
        // on-screen height, which is set to half the screen height minus the margin; on a 1920 px
        // tall screen that is 960 - 16 = 944 px.
        sb.setRotation(270);
        Point screenSize = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(screenSize);
        Rect btnRect = new Rect();
        ((ImageButton)view.findViewById(R.id.map_ibHeight)).getGlobalVisibleRect(btnRect);
        ViewGroup.LayoutParams sbParams = sb.getLayoutParams();
        sbParams.width = screenSize.y / 2 - margin;
        sb.setLayoutParams(sbParams);
        // Offsets are fractions of the screen size. On a 1080 x 1920 screen the bar shifts right
        // by 540 - 180 - 8 = 352 px and up by 1920 / 20 = 96 px.
        sb.setTranslationX((screenSize.x / 2) - (screenSize.x / 6) - 8);
        sb.setTranslationY(-(screenSize.y / 20));

        TextView tv = view.findViewById(R.id.map_tvInformation);
        // Marquee lets a long information message scroll instead of being cut off with an
        // ellipsis.
        tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The static field must not keep the destroyed WebView and its activity alive.
        webView = null;
    }

    private void openGeocodingDialog() {
        // Only opens the address dialog; the search itself runs when the dialog returns
        // DIALOG_GEOCODE.
        showGeocodingDialog();
    }

    /**
     * Counts the stored memos first. At the limit only a toast is shown; otherwise MemoActivity is
     * started for a result, which onActivityResult handles under REQUEST_MEMO_ACTIVITY.
     */
    private void openMemoActivity() {
        Database db = Database.open(new BousaiDatabaseHelper(getActivity()).getWritableDatabase());
        long cnt = 0;
        try {
            cnt = MemoModel.count(db);
        } finally {
            db.close();
        }

        if (cnt >= C.Limit.MAX_NUMBER_OF_MEMO) {
            ((BaseActivity)getActivity()).showToast(
                    getString(R.string.memo_msg_limit, C.Limit.MAX_NUMBER_OF_MEMO));
        }
        else {
            Intent intent = new Intent(getActivity(), MemoActivity.class);
            startActivityForResult(intent, REQUEST_MEMO_ACTIVITY);
        }
    }

    private void moveToMyLocation() {
        // Uses the last device position stored in the library preferences, not a fresh location
        // fix, and shows a toast when no position has been stored yet.
        double lat = G.libPrefs.getDouble("lib_pref_sys_latitude", C.Defaults.DOUBLE_ON_PREF);
        double lng = G.libPrefs.getDouble("lib_pref_sys_longitude", C.Defaults.DOUBLE_ON_PREF);
        if (lat != C.Defaults.DOUBLE_ON_PREF && lng != C.Defaults.DOUBLE_ON_PREF) {
            moveTo(lat, lng);
        }
        else {
            ((BaseActivity)getActivity()).showToast(getString(R.string.map_msg_cannot_get_location));
        }
    }

    private void requestNearList() {
        // The near search needs the map centre, so it starts by asking the page for it; the
        // NEARLIST reply calls showNearList.
        callJsGetCenter(JsEvent.GET_POSITION_FOR_NEAR_LIST);
    }

    /**
     * Shows a waiting dialog, then gathers facilities from every tile around the point on a
     * background thread. It filters them by altitude, hazard and distance, sorts them nearest
     * first, caps the count, and hands the JSON array text to showNearSelector on the UI thread.
     * Arguments are packed as Doubles (lat, lng, hazard flags, altitude), and the last two are
     * turned back into ints.
     */
    private void showNearList(final double lat, final double lng) {
        showWaitingDialog(WaitingDialogFragment.TYPE_NEAR_SEARCHING);

        new AsyncTask<Double, Void, String>() {
            @Override
            protected String doInBackground(Double... args) {
                double dlat = args[0];
                double dlng = args[1];
                int hazards = args[2].intValue();
                int altitude = args[3].intValue();
                String result = "";
                // Connectivity is checked once per search, so every tile in one search comes from
                // the same source, either online or saved offline data.
                final boolean onlineMode = isNetworkAvailable();

                try {
                    // タイル範囲を計算
                    Point[] tileRange = GeometryUtils.getTileRange(dlat, dlng, C.NearSearch.SEARCH_ZOOM_LV, C.NearSearch.SEARCH_RANGE_KM);

                    // 施設を取得
                    JSONArray records = new JSONArray();
                    for (int x = tileRange[0].x; x <= tileRange[1].x; x++) {
                        for (int y = tileRange[0].y; y <= tileRange[1].y; y++) {
                            JSONArray curr;

                            if (onlineMode) {
                                curr = GeometryUtils.getGeometries(
                                        x, y, C.NearSearch.SEARCH_ZOOM_LV, true);

                            } else {
                                // Offline tiles are read from the app's external files directory,
                                // where the map save feature stores them.
                                curr = GeometryUtils.getGeometriesForOffline(
                                        getActivity().getApplicationContext().getExternalFilesDir(null),
                                        x, y, C.NearSearch.SEARCH_ZOOM_LV);

                            }
                            // A tile with no data gives null and is skipped, so empty areas do not
                            // end the search.
                            if (curr != null) {
                                for (int i = 0; i < curr.length(); i++) {
                                    // Putting at index records.length() appends, which merges
                                    // every tile's features into one flat array.
                                    records.put(records.length(), curr.get(i));
                                }
                            }
                        }
                    }

                    List<JSONObject> geoList = new ArrayList<>();

                    for (int i = 0; i < records.length(); i++) {
                        JSONObject record = records.getJSONObject(i);

                        // 絞り込み条件のチェック
                        JSONObject properties = record.getJSONObject("properties");

                        // 高さチェック
                        if (altitude != -1 && properties.getDouble("alt") < altitude) {
                            continue;
                        }

                        // ハザード種別チェック
                        if (properties.getString("facilityType").equals("01")
                                && (properties.getInt("hazardFlags") & hazards) == 0) {
                            continue;
                        }

                        // 距離チェック
                        JSONObject geometry = record.getJSONObject("geometry");
                        // GeoJSON coordinates are ordered [longitude, latitude], which is why
                        // index 1 is passed as the latitude and index 0 as the longitude.
                        double distance = GeometryUtils.calcDistance(
                                dlat, dlng,
                                geometry.getJSONArray("coordinates").getDouble(1),
                                geometry.getJSONArray("coordinates").getDouble(0));

                        // 5kmを超えるものは含めない
                        if (distance > C.NearSearch.SEARCH_RANGE_KM) {
                            continue;
                        }

                        // 距離を追加して距離順にソート
                        properties.put("distance", distance);
                        geoList.add(record);
                    }

                    // Sorts by ascending distance; a feature whose distance cannot be read
                    // compares as equal and keeps its relative place.
                    Collections.sort(geoList, new Comparator<JSONObject>() {
                        public int compare(JSONObject a, JSONObject b) {
                            try {
                                double aval = a.getJSONObject("properties").getDouble("distance");
                                double bval = b.getJSONObject("properties").getDouble("distance");

                                if (aval < bval) {
                                    return -1;
                                }
                                else if (aval > bval) {
                                    return 1;
                                }
                            } catch (JSONException e) {
                            }

                            return 0;
                        }
                    });

                    // The cap is applied after sorting, so the MAX_NUMBER_OF_SEARCH_GEOMETRY
                    // nearest facilities are the ones kept.
                    JSONArray nearGeos = new JSONArray();
                    for (JSONObject geo : geoList) {
                        nearGeos.put(nearGeos.length(), geo);
                        if (nearGeos.length() >= C.Limit.MAX_NUMBER_OF_SEARCH_GEOMETRY) {
                            break;
                        }
                    }

                    return nearGeos.toString();

                } catch (Exception e) {
                    LogUtils.e(e.getMessage());
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // Runs on the UI thread, where fragment transactions may be committed.
                showNearSelector(result);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Double[] {
                lat, lng, Double.valueOf(GeometryUtils.getHazardFlags()), Double.valueOf(altitudeProgress)
        });
    }

    /**
     * Shows the result list in place of the waiting dialog. It does nothing when the fragment is
     * detached, because getFragmentManager then returns null.
     */
    private void showNearSelector(String geojsonsStr) {
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return;
        }

        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev;

        prev = fm.findFragmentByTag(NearSelectorFragment.class.getName());
        if (prev != null) {
            ft.remove(prev);
        }

        // The selector opens only if the waiting dialog is still present. If that dialog was
        // dismissed while the search ran, the results are dropped and nothing is shown.
        prev = fm.findFragmentByTag(WaitingDialogFragment.class.getName());
        if (prev != null) {
            ft.remove(prev);

            NearSelectorFragment fragment = NearSelectorFragment.newInstance(geojsonsStr, this);
            fragment.setTargetFragment(this, DIALOG_NEAR_RESULT);
            fragment.show(ft, NearSelectorFragment.class.getName());
        }
    }

    /**
     * Parses the chosen facility, plots and opens its marker unless it is already the selected
     * one, and then centres the map on it at zoom 18.
     */
    private void handleNearResult(String result) {
        JSONObject geojson;

        try {
            geojson = new JSONObject(result);

            final String featureId = geojson.getString("_id");
            final double lat = geojson.getJSONObject("geometry")
                    .getJSONArray("coordinates").getDouble(1);
            final double lng = geojson.getJSONObject("geometry")
                    .getJSONArray("coordinates").getDouble(0);

            // When the chosen facility is the current selection, its marker is already on the map,
            // so it is neither plotted nor clicked again.
            if (!isGeometrySelected()
                    || (isGeometrySelected() && !featureId.equals(selectedGeometry.id))) {
                plotNearMarker(geojson);
            }

            moveToWithZoomIn(lat, lng, 18);

        } catch (JSONException e) {
            LogUtils.e(e.getMessage());
        }
    }

    /**
     * Plots a single facility marker using the current hazard and altitude filters (null zoom,
     * like memo and preset markers) and then clicks it in the page. A feature without "_id" or
     * facilityType is logged and ignored.
     */
    private void plotNearMarker(JSONObject geojson) {
        String id;
        String type;
        try {
            id = geojson.getString("_id");
            type = geojson.getJSONObject("properties").getString("facilityType");
        } catch (JSONException e) {
            LogUtils.e(e.getMessage());
            return;
        }

        int hazards = GeometryUtils.getHazardFlags();
        // Both calls go in one javascript: URL so the marker exists before triggerClickMarker
        // looks it up by type and id.
        StringBuilder js = new StringBuilder("javascript:");
        js.append(String.format(Locale.getDefault(), "plotMarker(%s,%d,%d,null);",
                geojson.toString(), hazards, altitudeProgress));
        js.append(String.format(Locale.getDefault(),
                "triggerClickMarker('%s','%s');", type, id));

        runScript(js.toString());
    }

    /**
     * One button serves three cases. During recording it asks to stop, and shows nothing if
     * destGeometry is null. With a selection and no recording it shows either the limit error or
     * the start confirmation. With neither, it does nothing.
     */
    private void showDrillDialog() {
        if (isDrillStarted()) {
            if (destGeometry != null) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag(GooDialogFragment.class.getName());
                if (prev != null) {
                    ft.remove(prev);
                }

                StringBuilder sb = new StringBuilder();
                sb.append(getString(R.string.drill_stop_dlg_msg, destGeometry.name,
                        (!destGeometry.address.isEmpty()) ? "（" + destGeometry.address + "）" : ""));

                GooDialogFragment dialog = GooDialogFragment.newInstance(GooDialogFragment.TYPE_CONFIRM,
                        getString(R.string.drill_stop_dlg_title), sb.toString());
                dialog.setTargetFragment(MapFragment.this, DIALOG_DRILL_STOP);
                dialog.show(ft, GooDialogFragment.class.getName());
            }
        }
        else if (isGeometrySelected()) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag(GooDialogFragment.class.getName());
            if (prev != null) {
                ft.remove(prev);
            }

            // Drills are counted in the library database G.libDb, unlike memos and presets, which
            // are counted through BousaiDatabaseHelper.
            long currentDrillCount = DrillModel.count(G.libDb);

            if (currentDrillCount >= C.Limit.MAX_NUMBER_OF_DRILL) {
                StringBuilder sb = new StringBuilder();
                sb.append(getString(R.string.drill_start_dlg_msg_invalid, C.Limit.MAX_NUMBER_OF_DRILL));
                GooDialogFragment dialog = GooDialogFragment.newInstance(
                        GooDialogFragment.TYPE_ERROR,
                        getString(R.string.drill_start_dlg_title_invalid),
                        sb.toString());
                // DIALOG_DRILL_START_INVALID has no branch in onDialogClosedWithPositive, so
                // closing this error dialog has no further effect.
                dialog.setTargetFragment(MapFragment.this, DIALOG_DRILL_START_INVALID);
                dialog.show(ft, GooDialogFragment.class.getName());
            }
            else {
                StringBuilder sb = new StringBuilder();
                sb.append(getString(R.string.drill_start_dlg_msg, selectedGeometry.name,
                        (!selectedGeometry.address.isEmpty()) ? "（" + selectedGeometry.address + "）" : ""));

                GooDialogFragment dialog = GooDialogFragment.newInstance(GooDialogFragment.TYPE_CONFIRM,
                        getString(R.string.drill_start_dlg_title), sb.toString());
                dialog.setTargetFragment(MapFragment.this, DIALOG_DRILL_START);
                dialog.show(ft, GooDialogFragment.class.getName());
            }
        }
    }

    /**
     * Opens the drill history list; the chosen drill id returns as DIALOG_DRILL_HISTORY_SELECT and
     * goes to loadDrillPlayback.
     */
    public void showDrillSelectDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(HistoryFragment.class.getName());
        if (prev != null) {
            ft.remove(prev);
        }

        HistoryFragment dialog = HistoryFragment.newInstance();
        dialog.setTargetFragment(MapFragment.this, DIALOG_DRILL_HISTORY_SELECT);
        dialog.show(ft, HistoryFragment.class.getName());
    }

    /**
     * Playback can start only from plain MAP mode. It loads the drill and its locations, removes
     * noise, switches to DRILL_PLAYBACK, draws the track, and resets the playback bar so that its
     * maximum equals the number of points. An unknown id leaves everything unchanged.
     */
    private void loadDrillPlayback(String entityId) {
        if (mapStatus != MapStatus.MAP) {
            return;
        }

        drillEntity = DrillModel.selectId(G.libDb, entityId);
        if (drillEntity != null) {
            drillLocations = LocationModel.select(G.libDb, drillEntity.id);
            filterNoise(drillLocations);
            mapStatus = MapStatus.DRILL_PLAYBACK;
            drawDrillPlayback(drillLocations);
            SeekBar sbPlay = getView().findViewById(R.id.map_sbPlay);
            sbPlay.setProgress(0);
            // A maximum equal to the list size means progress size marks the end, which
            // getDrillPlaybackInfoMessage shows as "complete".
            sbPlay.setMax(drillLocations.size());
            if (!drillLocations.isEmpty()) {
                // Playback starts automatically from index 1. updateDrillPlaybackProgress plots
                // the point at drillProgress and then advances it.
                drillProgress = 1;
                drillPlaying = true;
            }
            else {
                ((BaseActivity)getActivity()).showToast(getString(R.string.drillplayback_msg_locations_empty));
            }
            // DRILL_PLAY_START is sent even for an empty drill, so the host still opens the
            // player, which then shows the empty-locations message.
            listener.eventListener(FragmentEventListener.DRILL_PLAY_START, null);
        }
    }

    /**
     * Does nothing outside DRILL_PLAYBACK. It removes the track from the page, returns to MAP,
     * tells the host, and clears every playback field so a later load starts fresh.
     */
    public void closeDrillPlayback() {
        if (mapStatus != MapStatus.DRILL_PLAYBACK) {
            return;
        }

        removeDrillPlayback();
        mapStatus = MapStatus.MAP;
        listener.eventListener(FragmentEventListener.DRILL_PLAY_STOP, null);
        drillPlaying = false;
        drillProgress = 0;
        drillEntity = null;
        drillLocations = null;
    }

    /**
     * Removes the markers of every facility type enabled in preferences, then asks the page to
     * redraw them with the current hazard and altitude filters. drawPulldownParts is passed as a
     * JavaScript true or false literal.
     */
    private void requestRedrawMarkers(boolean drawPulldownParts) {
        StringBuilder js = new StringBuilder("javascript:");

        for (String facilityType : GeometryUtils.getDataTypesByPref(false)) {
            js.append(String.format(Locale.getDefault(), "removeMarkers(\"%s\");", facilityType));
        }

        final int hazards = GeometryUtils.getHazardFlags();
        js.append(String.format(Locale.getDefault(), "requestRedrawMarkers(%d, %d, %s);",
                hazards, altitudeProgress, Boolean.toString(drawPulldownParts)));

        runScript(js.toString());
    }

    private void requestDrawMarkers(final int x, final int y, final int z) {
        // Bridge events can arrive after the fragment has been detached; without an activity there
        // is no database helper context, so the request is ignored.
        if (getActivity() == null) {
            return;
        }

        // Memos and presets are read here, on the calling thread, and handed to the task as
        // arguments, so the background work only builds the script.
        Database db = Database.open(new BousaiDatabaseHelper(getActivity()).getWritableDatabase());

        List<MemoEntity> memoEntities;
        List<PresetEntity> presetEntities;

        try {
            memoEntities = MemoModel.select(db);
            presetEntities = PresetModel.select(db);
        } finally {
            db.close();
        }

        // Builds one script with a plotMarker call for each facility in tile (x, y, z), then for
        // each memo and preset when their layers are enabled, and runs it in a single loadUrl.
        // Arguments arrive as Objects and are cast back in the same order they are passed.
        new AsyncTask<Object, Void, String>() {
            @Override
            protected String doInBackground(Object... args) {
                int x = (int)args[0];
                int y = (int)args[1];
                int z = (int)args[2];
                List<MemoEntity> memos = (List<MemoEntity>)args[3];
                List<PresetEntity> presets = (List<PresetEntity>)args[4];
                StringBuilder sb = new StringBuilder();
                final boolean onlineMode = isNetworkAvailable();

                // 施設マーカーをプロット
                try {
                    JSONArray jso;

                    if (onlineMode) {
                        // Online, zooms deeper than SUMMARIZE_ZOOM_LV fetch individual facilities,
                        // while wider views fetch summary geometries.
                        if (z > C.Limit.SUMMARIZE_ZOOM_LV) {
                            jso = GeometryUtils.getGeometries(x, y, z, true);
                        } else {
                            jso = GeometryUtils.getSummaryGeometries(x, y, z, true);
                        }
                    }
                    else {
                        // Offline data has no summary form, so saved geometries are used at every
                        // zoom.
                        jso = GeometryUtils.getGeometriesForOffline(
                                getActivity().getApplicationContext().getExternalFilesDir(null),
                                x, y, z);
                    }

                    if (jso != null && jso.length() > 0) {
                        int hazardFlags = GeometryUtils.getHazardFlags();

                        for (int i = 0; i < jso.length(); i++) {
                            sb.append(String.format(Locale.getDefault(),
                                    "plotMarker(%s,%d,%d,%d);",
                                    jso.getJSONObject(i).toString(), hazardFlags, altitudeProgress, z));
                        }
                    }
                } catch (Exception e) {
                    LogUtils.e(e.getMessage());
                }

                // メモマーカーをプロット
                if (G.appPrefs.getBoolean("pref_is_disp_marker_memo", false)
                        && memos != null && memos.size() > 0) {
                    for (final MemoEntity memo : memos) {
                        try {
                            // Builds a GeoJSON Feature for the memo with coordinates in
                            // [longitude, latitude] order and facilityType "91", the same type
                            // that removeMemoMarker targets.
                            JSONObject marker = new JSONObject() {{
                                put("_id", memo.id);
                                put("type", "Feature");
                                put("geometry", new JSONObject() {{
                                    put("type", "Point");
                                    put("coordinates", new JSONArray() {{
                                        put(0, memo.longitude);
                                        put(1, memo.latitude);
                                    }});
                                }});
                                put("properties", new JSONObject() {{
                                    put("facilityType", "91");
                                    put("lon", memo.longitude);
                                    put("lat", memo.latitude);
                                }});
                            }};

                            sb.append(String.format(Locale.getDefault(),
                                    "plotMarker(%s,null,null,null);", marker.toString()));

                        } catch (JSONException e) {
                            LogUtils.e(e.getMessage());
                        }
                    }
                }

                // プリセットをプロット
                if (G.appPrefs.getBoolean("pref_is_disp_marker_preset", false)
                        && presets != null && presets.size() > 0) {
                    for (final PresetEntity preset : presets) {
                        try {
                            JSONObject marker = new JSONObject() {{
                                put("_id", preset.id);
                                put("type", "Feature");
                                put("geometry", new JSONObject() {{
                                    put("type", "Point");
                                    put("coordinates", new JSONArray() {{
                                        put(0, preset.lng);
                                        put(1, preset.lat);
                                    }});
                                }});
                                put("properties", new JSONObject() {{
                                    // Presets use facilityType "92", matching removePresetMarker,
                                    // and an empty address so the page has a value to show.
                                    put("facilityType", "92");
                                    put("name", preset.name);
                                    put("address", "");
                                    put("lon", preset.lng);
                                    put("lat", preset.lat);
                                }});
                            }};

                            sb.append(String.format(Locale.getDefault(),
                                    "plotMarker(%s,null,null,null);", marker.toString()));

                        } catch (JSONException e) {
                            LogUtils.e(e.getMessage());
                        }
                    }
                }

                // The prefix is added only when there is something to run, so an empty result is
                // skipped by applyMarkerScript instead of loading a bare "javascript:".
                if (sb.length() > 0) {
                    sb.insert(0, "javascript:");
                }

                return sb.toString();
            }

            protected void onPostExecute(String script) {
                // onPostExecute runs on the UI thread; runScript posts to it again in any case.
                applyMarkerScript(script);
            }

            public void applyMarkerScript(String script) {
                if (script != null && script.length() > 0) {
                    runScript(script);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, x, y, z, memoEntities, presetEntities);
    }

    /**
     * Removes one marker by type and id; "91" is the memo type used when memo markers are plotted.
     */
    private void removeMemoMarker(long id) {
        runScript(String.format(Locale.getDefault(), "javascript:removeMarker('%s',%d);",
                "91", id));
    }

    /**
     * "92" is the preset type used when preset markers are plotted.
     */
    private void removePresetMarker(long id) {
        runScript(String.format(Locale.getDefault(), "javascript:removeMarker('%s',%d);",
                "92", id));
    }

    /**
     * Hides every marker and enters PRESET_SELECT so the host can show the name field and buttons.
     * The mode ends through the decide button (which stores the preset) or cancelPresetSelect.
     */
    private void enterPresetSelect() {
        hideAllMarkers();
        mapStatus = MapStatus.PRESET_SELECT;
        listener.eventListener(FragmentEventListener.VIEW_UPDATE_REQUEST, null);
    }

    /**
     * Undoes enterPresetSelect: markers are shown again and the host is told to restore the normal
     * controls.
     */
    private void cancelPresetSelect() {
        showAllMarkers();
        mapStatus = MapStatus.MAP;
        listener.eventListener(FragmentEventListener.VIEW_UPDATE_REQUEST, null);
    }

    /**
     * Save selection needs a connection; offline, only a toast is shown and the mode does not
     * change.
     */
    public void startSaveMapSelect() {
        if (isNetworkAvailable()) {
            hideAllMarkers();
            mapStatus = MapStatus.SAVEMAP_SELECT;
            listener.eventListener(FragmentEventListener.VIEW_UPDATE_REQUEST, null);
        }
        else {
            ((BaseActivity)getActivity()).showToast(getString(R.string.offline_msg_savemap));
        }
    }

    /**
     * Shared by the cancel button and by the end of a save attempt, whether it succeeded or
     * failed.
     */
    private void cancelSaveMapSelect() {
        showAllMarkers();
        mapStatus = MapStatus.MAP;
        listener.eventListener(FragmentEventListener.VIEW_UPDATE_REQUEST, null);
    }

    /**
     * Acts as a toggle: when a route is shown, the button clears it. Otherwise it needs a
     * connection and a selected facility before the origin dialog opens.
     */
    private void showRouteDialog() {
        if (isRouteDisplayed()) {
            clearRoute();
            return;
        }

        if (!isNetworkAvailable()) {
            ((BaseActivity)getActivity()).showToast(getString(R.string.offline_msg_route));
            return;
        }

        if (!isGeometrySelected()) {
            return;
        }

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(RouteSelectorFragment.class.getName());
        if (prev != null) {
            ft.remove(prev);
        }

        RouteSelectorFragment dialog = RouteSelectorFragment.newInstance();
        dialog.setTargetFragment(MapFragment.this, DIALOG_ROUTE_SELECT);
        dialog.show(ft, RouteSelectorFragment.class.getCanonicalName());
    }

    /**
     * Called from the bridge thread, so the listener call is posted to the UI thread. The flag is
     * set only on success, which keeps the route button's toggle state in step with the page.
     */
    private void onRouteSearched(boolean result) {
        if (result) {
            routeDisplayed = true;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.eventListener(FragmentEventListener.VIEW_UPDATE_REQUEST, null);
                }
            });
        }
        else {
            ((BaseActivity)getActivity()).showToast(getString(R.string.route_searched_msg_failure));
        }
    }

    /**
     * Does nothing when no route is shown; otherwise it removes the route from the page and tells
     * the host so the route button updates.
     */
    private void clearRoute() {
        if (isRouteDisplayed()) {
            removeRoute();
            routeDisplayed = false;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.eventListener(FragmentEventListener.VIEW_UPDATE_REQUEST, null);
                }
            });
        }
    }

    /**
     * Only flips pause and resume; the points are advanced by updateDrillPlaybackProgress, which
     * checks drillPlaying.
     */
    private void toggleDrillPlaying() {
        drillPlaying = !drillPlaying;
        listener.eventListener(FragmentEventListener.VIEW_UPDATE_REQUEST, null);
    }

    /**
     * Handles one bridge message on the thread it arrives on. COMPLETE_MAP_LOAD returns early; the
     * remaining events are tested one after another, so only the matching block does anything. Any
     * JSONException abandons the whole message after logging.
     */
    private void handleJsEvent(String msg) {
        LogUtils.d(LogUtils.m() + msg);

        JSONObject jsonObj;
        String event;

        try {
            jsonObj = new JSONObject(msg);
            event = jsonObj.getString("event");
            if (event == null) {
                return;
            }

            // After the page reports that it has loaded, an optional start URL from MapActivity is
            // turned into shape data for drawShape. Keys ending in "lat" or "lng" become numbers,
            // keys ending in "path" become an array stored under "path", "radius" becomes an int,
            // and every other key stays a string. For example,
            // "?center_lat=1.5&radius=300&label=A" gives
            // {"center_lat":1.5,"radius":300,"label":"A"}.
            if (event.equals(JsEvent.COMPLETE_MAP_LOAD)) {
                if (getActivity() == null) {
                    return;
                }

                String startUrl = ((MapActivity)getActivity()).getMapStartUrl();
                if (startUrl == null || startUrl.isEmpty()) {
                    return;
                }

                try {
                    Uri uri = Uri.parse(startUrl);
                    JSONObject shapeData = new JSONObject();

                    for (String key : uri.getQueryParameterNames()) {

                        if (key.endsWith("lat") || key.endsWith("lng")) {
                            shapeData.put(key, Double.parseDouble(uri.getQueryParameter(key)));
                            continue;
                        }

                        if (key.endsWith("path")) {
                            List<String> pathChunk = uri.getQueryParameters(key);
                            JSONArray pathArray = new JSONArray();
                            for (final String position : pathChunk) {
                                // Each path value is "lat,lng"; for example "34.0,134.5" becomes
                                // {lat:34.0,lng:134.5}. A value with fewer than two parts, or a
                                // non-number, throws, and the catch below drops the whole shape.
                                final String ll[] = position.split(",");
                                pathArray.put(
                                    new JSONObject() {{
                                        put("lat", Double.parseDouble(ll[0]));
                                        put("lng", Double.parseDouble(ll[1]));
                                    }}
                                );
                            }
                            shapeData.put("path", pathArray);
                            continue;
                        }

                        if (key.equals("radius")) {
                            shapeData.put(key, Integer.parseInt(uri.getQueryParameter(key)));
                            continue;
                        }

                        shapeData.put(key, uri.getQueryParameter(key));
                    }

                    drawShape(shapeData.toString());

                } catch (Exception e) {
                    LogUtils.e(e.getMessage());
                }
                return;
            }

            // Debug reply listing the centre and tile coordinates as a toast.
            if (event.equals(JsEvent.GET_POSITION_FOR_DEBUG)) {
                JSONObject value = jsonObj.getJSONObject("value");
                StringBuilder sb = new StringBuilder();
                sb.append("lat: ").append(value.getString("lat")).append("\n");
                sb.append("lng: ").append(value.getString("lng")).append("\n");
                sb.append("x: ").append(value.getString("x")).append("\n");
                sb.append("y: ").append(value.getString("y")).append("\n");
                sb.append("z: ").append(value.getString("z"));

                if (getActivity() == null) {
                    return;
                }

                ((BaseActivity)getActivity()).showToast(sb.toString());
            }

            // Debug reply with the number of markers on the page.
            if (event.equals(JsEvent.GET_MARKER_COUNT_BY_DEBUG)) {
                StringBuilder sb = new StringBuilder();
                sb.append("marker=").append(jsonObj.getLong("value"));

                if (getActivity() == null) {
                    return;
                }

                ((BaseActivity)getActivity()).showToast(sb.toString());
            }

            // Replies to callJsGetCenter for the four purposes share one "value" object holding
            // the centre's "lat" and "lng".
            if (event.equals(JsEvent.GET_POSITION_FOR_NEAR_LIST)
                    || event.equals(JsEvent.GET_POSITION_FOR_ROUTE_SEARCH)
                    || event.equals(JsEvent.GET_POSITION_FOR_PRESET)
                    || event.equals(JsEvent.GET_POSITION_FOR_SAVEMAP)) {
                JSONObject geojson = jsonObj.getJSONObject("value");

                if (event.equals(JsEvent.GET_POSITION_FOR_NEAR_LIST)) {
                    showNearList(geojson.getDouble("lat"), geojson.getDouble("lng"));
                }
                else if (event.equals(JsEvent.GET_POSITION_FOR_ROUTE_SEARCH)) {
                    drawRouteFromLatLng(
                            geojson.getDouble("lat"), geojson.getDouble("lng"));
                }
                else if (event.equals(JsEvent.GET_POSITION_FOR_PRESET)) {
                    if (getActivity() == null) {
                        return;
                    }

                    // The preset's name is read from the name field when the centre arrives, not
                    // when the button is pressed. A blank name is replaced with a substitute
                    // string so every preset has a label.
                    Database db = Database.open(new BousaiDatabaseHelper(getActivity()).getWritableDatabase());
                    try {
                        PresetEntity entity = new PresetEntity();
                        entity.name = ((EditText)getView().findViewById(R.id.map_etPresetName)).getText().toString();
                        if (entity.name.equals("")) {
                            entity.name = getString(R.string.preset_input_name_blank_substitute);
                        }
                        entity.lat = geojson.getDouble("lat");
                        entity.lng = geojson.getDouble("lng");
                        PresetModel.insert(db, entity);
                    } finally {
                        db.close();
                    }

                    // Selection mode ends before the toast. The preset layer is then turned on and
                    // the markers redrawn so the new preset is visible at once.
                    cancelPresetSelect();

                    if (getActivity() == null) {
                        return;
                    }

                    ((BaseActivity) getActivity()).showToast(getString(R.string.preset_msg_registered));
                    G.appPrefs.setBoolean("pref_is_disp_marker_preset", true);
                    requestRedrawMarkers(false);
                }
                else if (event.equals(JsEvent.GET_POSITION_FOR_SAVEMAP)) {
                    // Connectivity is checked again because it can drop between entering save mode
                    // and pressing the decide button.
                    if (isNetworkAvailable()) {
                        if (getActivity() == null) {
                            return;
                        }

                        // MapSaveTask receives the centre as its arguments. Its completion runs on
                        // the UI thread, leaves save mode, and shows success or failure, skipping
                        // the toast if the fragment has been detached in the meantime.
                        new MapSaveTask(getActivity()) {
                            @Override
                            public void onPostExecute(Boolean result) {
                                super.onPostExecute(result);

                                cancelSaveMapSelect();
                                int messageId = (result) ? R.string.savemap_msg_saved
                                        : R.string.savemap_msg_failure;

                                if (MapFragment.this.getActivity() == null) {
                                    return;
                                }

                                ((BaseActivity)MapFragment.this.getActivity())
                                        .showToast(MapFragment.this.getString(messageId));
                            }
                        }.execute(geojson.getDouble("lat"), geojson.getDouble("lng"));
                    }
                    else {
                        cancelSaveMapSelect();
                        if (getActivity() == null) {
                            return;
                        }

                        ((BaseActivity)getActivity()).showToast(getString(R.string.offline_msg_savemap));
                    }
                }
            }

            if (event.equals(JsEvent.GEOCODE_FOR_ROUTE_SEARCH)
                    || event.equals(JsEvent.GEOCODE_FOR_MOVE_TO)) {
                JSONObject value = jsonObj.getJSONObject("value");
                // The page reports a status code in "error". STATUS_OK continues with the
                // coordinates; any other code is turned into a message through STATUS_MSG_MAP.
                int status = value.getInt("error");
                if (status == C.Geocode.STATUS_OK) {
                    // GEOCODESUCCESS
                    if (event.equals(JsEvent.GEOCODE_FOR_ROUTE_SEARCH)) {
                        // A geocoded address used as a route origin still needs MAP mode and a
                        // selection, which drawRouteFromLatLng checks.
                        drawRouteFromLatLng(value.getDouble("lat"), value.getDouble("lng"));
                    }
                    else if (event.equals(JsEvent.GEOCODE_FOR_MOVE_TO)) {
                        moveTo(value.getDouble("lat"), value.getDouble("lng"));
                    }
                }
                else {
                    if (getActivity() == null) {
                        return;
                    }

                    ((BaseActivity)getActivity()).showToast(getString(
                            C.Geocode.STATUS_MSG_MAP.get(status)));
                }
            }

            if (event.equals(JsEvent.GEOMETORY_SELECTED_BY_MAP)) {
                JSONObject value = jsonObj.getJSONObject("value");
                // The new selection replaces any previous one; GeometryModel parses the page's
                // feature JSON.
                selectedGeometry = new GeometryModel(value);

                listener.eventListener(FragmentEventListener.VIEW_UPDATE_REQUEST, null);
            }

            if (event.equals(JsEvent.GEOMETORY_UNSELECTED_BY_MAP)) {
                String id = jsonObj.getString("value");
                // 選択中のIDと等しい場合のみ破棄
                if (selectedGeometry != null && selectedGeometry.id.equals(id)) {
                    selectedGeometry = null;
                }

                listener.eventListener(FragmentEventListener.VIEW_UPDATE_REQUEST, null);
            }

            if (event.equals(JsEvent.MEMO_CLICKED)) {
                showMemoDialog(jsonObj.getLong("value"));
            }

            if (event.equals(JsEvent.REQUEST_DRAW_MARKERS)) {
                JSONObject position = jsonObj.getJSONObject("value");
                // The page asks for markers one tile at a time, giving the tile's x, y and zoom z.
                requestDrawMarkers(position.getInt("x"), position.getInt("y"), position.getInt("z"));
            }

            if (event.equals(JsEvent.ROUTE_SEARCHED)) {
                // The page reports whether the route request it was given succeeded.
                onRouteSearched(jsonObj.getJSONObject("value").getBoolean("result"));
            }

            if (event.equals((JsEvent.SAVE_CENTER_LATLNG))) {
                JSONObject value = jsonObj.getJSONObject("value");
                // The centre is stored so that initializeMap can reopen the map at the same place
                // on the next load.
                G.appPrefs.setDouble("pref_center_latitude", value.getDouble("lat"));
                G.appPrefs.setDouble("pref_center_longitude", value.getDouble("lng"));
            }

        } catch (JSONException e) {
            LogUtils.e(e.getMessage());
            return;
        }
    }

    /**
     * Opens the address search dialog; the entered address returns under DIALOG_GEOCODE.
     */
    private void showGeocodingDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(GeocodingDialogFragment.class.getName());
        if (prev != null) {
            ft.remove(prev);
        }

        GeocodingDialogFragment dialog = GeocodingDialogFragment.newInstance();
        dialog.setTargetFragment(MapFragment.this, DIALOG_GEOCODE);
        dialog.show(ft, GeocodingDialogFragment.class.getName());
    }

    /**
     * Its result uses request code 4, the same value onDialogClosedWithPositive treats as a marker
     * redraw.
     */
    public void showIconSelectorDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(IconSelectorFragment.class.getName());
        if (prev != null) {
            ft.remove(prev);
        }

        IconSelectorFragment dialog = IconSelectorFragment.newInstance();
        dialog.setTargetFragment(MapFragment.this, DIALOG_ICON_SELECT);
        dialog.show(ft, IconSelectorFragment.class.getName());
    }

    /**
     * Looks up the memo clicked on the map and opens MemoFragment with it. If the memo no longer
     * exists, only a toast is shown. A deletion in that dialog returns its id under DIALOG_MEMO.
     */
    private void showMemoDialog(long id) {
        Database db = Database.open(new BousaiDatabaseHelper(getActivity()).getWritableDatabase());
        MemoEntity entity;

        try {
            entity = MemoModel.selectById(db, id);
        } finally {
            db.close();
        }

        if (entity == null) {
            ((BaseActivity)getActivity()).showToast(getString(R.string.memo_msg_notfound));
            return;
        }

        Bundle args = new Bundle();
        args.putSerializable("item", entity);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(MemoFragment.class.getName());
        if (prev != null) {
            ft.remove(prev);
        }

        MemoFragment dialog = MemoFragment.newInstance();
        dialog.setArguments(args);
        dialog.setTargetFragment(MapFragment.this, DIALOG_MEMO);
        dialog.show(ft, MemoFragment.class.getName());
    }

    /**
     * The transaction goes on the back stack, so Back dismisses the dialog. The dialog comes from
     * DebugDialogFragment.getInstance rather than a new instance.
     */
    public void showDebugDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(DebugDialogFragment.class.getName());
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DebugDialogFragment.getInstance().show(ft, DebugDialogFragment.class.getName());
    }

    /**
     * Same pattern as the debug dialog, using Gsi2015DialogFragment's shared instance.
     */
    public void showGsi2015Dialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(Gsi2015DialogFragment.class.getName());
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        Gsi2015DialogFragment.getInstance().show(ft, Gsi2015DialogFragment.class.getName());
    }

    /**
     * The waiting dialog has no target fragment; showNearSelector removes it when the results are
     * ready. Nothing is shown when the fragment is detached.
     */
    private void showWaitingDialog(int type) {
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return;
        }

        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(WaitingDialogFragment.class.getName());
        if (prev != null) {
            ft.remove(prev);
        }

        WaitingDialogFragment dialog = WaitingDialogFragment.newInstance(type);
        dialog.show(ft, WaitingDialogFragment.class.getName());
    }

    /**
     * PresetFragment returns null for "add new" or a preset id for "move to", both under
     * DIALOG_PRESET.
     */
    public void showPresetDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(PresetFragment.class.getName());
        if (prev != null) {
            ft.remove(prev);
        }

        PresetFragment dialog = PresetFragment.newInstance();
        dialog.setTargetFragment(MapFragment.this, DIALOG_PRESET);
        dialog.show(ft, PresetFragment.class.getName());
    }

    /**
     * Opened without a target fragment, so no result comes back to this fragment.
     */
    public void showPrefDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(PrefFragment.class.getName());
        if (prev != null) {
            ft.remove(prev);
        }

        PrefFragment dialog = PrefFragment.newInstance();
        dialog.show(ft, PrefFragment.class.getName());
    }

    /**
     * Switching to relief tiles needs a connection; switching back is always allowed. The host is
     * notified even when a toast prevented the change.
     */
    private void toggleMapTile() {
        if (mapTile == MapTile.GOOGLE_ROADMAP) {
            if (isNetworkAvailable()) {
                mapTile = MapTile.GSI_RELIEF;
                callJsSwitchMap(mapTile);
            } else {
                ((BaseActivity) getActivity()).showToast(getString(R.string.offline_msg_relief_map));
            }
        } else {
            mapTile = MapTile.GOOGLE_ROADMAP;
            callJsSwitchMap(mapTile);
        }

        listener.eventListener(FragmentEventListener.VIEW_UPDATE_REQUEST, null);
    }

    private void moveTo(double dlat, double dlng) {
        // Locale.US keeps '.' as the decimal separator, which the JavaScript argument list needs;
        // with a comma locale, 134.5 would become "134,500000" and split into two arguments. %f
        // keeps six decimals, so 34.0712345 is sent as 34.071235.
        runScript(String.format(Locale.US, "javascript:moveTo(%f,%f);", dlat, dlng));
    }

    private void moveToWithZoomIn(double dlat, double dlng, int zoom) {
        // Uses the same US-locale formatting as moveTo; zoom is an integer level, and
        // handleNearResult passes 18.
        runScript(String.format(Locale.US, "javascript:moveToWithZoomIn(%f,%f,%d);",
                dlat, dlng, zoom));
    }

    /**
     * Before the page is ready, only the latest position is kept, and onPageFinished plots it.
     * Afterwards the heading is sent as a number, or as the JavaScript literal null when it is
     * C.MarkerDirection.UNKNOWN.
     */
    public void callJsPlotCurrentMarker(LatLng latlng, int heading) {
        if (mapStatus == MapStatus.PREPARE) {
            currentLatLng = latlng;
            return;
        }

        String js = String.format(Locale.US, "javascript:plotCurrentMarker(%f,%f,%s);",
                latlng.latitude, latlng.longitude, (heading != C.MarkerDirection.UNKNOWN) ? heading : "null");
        runScript(js);
    }

    /**
     * The callback token is echoed back as the event name of the reply, which routes the centre to
     * the right action in handleJsEvent.
     */
    public void callJsGetCenter(String callback) {
        runScript(String.format(Locale.getDefault(), "javascript:getCenter('%s');",
                callback));
    }

    public void callJsGetMarkerCount() {
        // The count comes back as a getMarkerCount event and is shown as a toast.
        runScript("javascript:getMarkerCount();");
    }

    /**
     * Routes run from the given origin to the selected facility only in MAP mode with a selection.
     * The elevation chart is requested only when no drill is being recorded, matching how start
     * and stop recording hide and show it.
     */
    private void drawRouteFromLatLng(double dlat, double dlng) {
        if (mapStatus == MapStatus.MAP && isGeometrySelected()) {
            drawRoute(dlat, dlng, selectedGeometry.lat, selectedGeometry.lng,
                    selectedGeometry.name, !isDrillStarted());
        }
    }

    /**
     * The road map goes through getMapSwitchScript, which chooses the offline map when there is no
     * network. An unknown tile value produces no script.
     */
    public void callJsSwitchMap(int mapTile) {
        String js = "";

        switch (mapTile) {
            case MapTile.GOOGLE_ROADMAP:
                js = getMapSwitchScript();
                break;
            case MapTile.GSI_RELIEF:
                js = "switchReliefMap()";
                break;
            default:
                break;
        }

        if (!js.equals("")) {
            runScript(String.format(Locale.getDefault(), "javascript:%s;", js));
        }
    }

    public void callJsSwitchGsi2015Overlay(int overlay) {
        // The overlay number is passed to the page unchanged.
        runScript(String.format(Locale.getDefault(), "javascript:switchGsi2015Overlay(%d);",
                overlay));
    }

    private void hideElevationChart() {
        runScript("javascript:hideElevationChartArea();");
    }

    private void showElevationChartArea() {
        runScript("javascript:showElevationChartArea();");
    }

    /**
     * Draws a route between two points. destName is placed inside single quotes in the call, and
     * showElevation is formatted as true or false. Coordinates use Locale.US for the same reason
     * as in moveTo.
     */
    private void drawRoute(double lat1, double lng1, double lat2, double lng2,
                           String destName, boolean showElevation) {
        runScript(String.format(Locale.US, "javascript:drawRoute(%f,%f,%f,%f,'%s',%s);",
                lat1, lng1, lat2, lng2, destName, showElevation));
    }

    private void removeRoute() {
        runScript("javascript:removeRoute();");
    }

    private void drawShape(String data) {
        // data is JSON object text built in handleJsEvent and is inserted as a JavaScript object
        // literal.
        runScript(String.format(Locale.getDefault(), "javascript:drawShape(%s);", data));
    }

    /**
     * Applies the current hazard and altitude filters to markers already on the page, without
     * fetching again; the altitude bar calls it only when the user releases the thumb.
     */
    private void filterMarkers() {
        final int hazards = GeometryUtils.getHazardFlags();
        runScript(String.format(Locale.getDefault(), "javascript:filterMarkers(%d,%d);",
                hazards, altitudeProgress));
    }

    /**
     * Offline with an activity, only a toast is shown. The address is wrapped with
     * JSONObject.quote, so quotes and backslashes in user input become a valid JavaScript string
     * literal. mode is one of the geocode:* event names, which the page echoes back.
     */
    private void geocode(String mode, String address) {
        if (!isNetworkAvailable() && getActivity() != null) {
            ((BaseActivity) getActivity()).showToast(getString(R.string.offline_msg_geocode));
            return;
        }

        runScript(String.format(Locale.getDefault(), "javascript:geocode(%s,'%s');",
                JSONObject.quote(address), mode));
    }

    private void showAllMarkers() {
        runScript("javascript:showAllMarkers();");
    }

    private void hideAllMarkers() {
        runScript("javascript:hideAllMarkers();");
    }

    /**
     * Chooses the starting centre in order: the saved centre, then the last device position (in
     * which case the current-position marker is plotted), then G.mapDefaultLat and
     * G.mapDefaultLng. It then initializes the page and, in the same script, switches to the
     * online or offline map.
     */
    private void initializeMap() {
        double lat = G.appPrefs.getDouble("pref_center_latitude", C.Defaults.DOUBLE_ON_PREF);
        double lng = G.appPrefs.getDouble("pref_center_longitude", C.Defaults.DOUBLE_ON_PREF);
        boolean plotCurrentMarker;

        // 保存済みの中心がなければ現在地を使う
        if (lat != C.Defaults.DOUBLE_ON_PREF && lng != C.Defaults.DOUBLE_ON_PREF) {
            plotCurrentMarker = false;
        }
        else {
            lat = G.libPrefs.getDouble("lib_pref_sys_latitude", C.Defaults.DOUBLE_ON_PREF);
            lng = G.libPrefs.getDouble("lib_pref_sys_longitude", C.Defaults.DOUBLE_ON_PREF);
            plotCurrentMarker = true;
        }

        // 現在地も不明なら既定の位置
        if (lat == C.Defaults.DOUBLE_ON_PREF || lng == C.Defaults.DOUBLE_ON_PREF) {
            lat = G.mapDefaultLat;
            lng = G.mapDefaultLng;
            plotCurrentMarker = false;
        }

        String switchScript = getMapSwitchScript();
        // The saved-map directory is sent so the page can find tiles stored for offline use. The
        // log level is passed as the name of a page constant, not as a quoted string.
        runScript(String.format(Locale.US,
                "javascript:initializeGoogleMap({logLv:%s,lat:%f,lng:%f,saveMapDir:'%s',isProtCurrentMarker:%s});%s;",
                "LOG_LEVEL_INFO", lat, lng,
                getActivity() != null
                        ? new File(getActivity().getApplicationContext().getExternalFilesDir(null), "savemap")
                        : "null",
                plotCurrentMarker, switchScript));
    }

    /**
     * Returns the page function that shows the online map, or the offline map when there is no
     * network; the offline case also shows a toast when attached.
     */
    private String getMapSwitchScript() {
        String script;

        if (!isNetworkAvailable()) {
            if (getActivity() != null) {
                ((BaseActivity) getActivity()).showToast(getString(R.string.offline_msg_switch_map));
            }
            script = "switchOfflineMap()";
        }
        else {
            script = "switchGoogleMap()";
        }

        return script;
    }

    /**
     * The page reaches Java through the object registered as "NMJSI", whose callbackReceiver
     * receives every event. The second setWebViewClient replaces the plain client set at the
     * start.
     */
    private void setupWebView() {
        webView.setWebViewClient(new WebViewClient());
        webView.setVerticalScrollbarOverlay(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        MapJSInterface jsInterface = new MapJSInterface();
        webView.addJavascriptInterface(jsInterface, "NMJSI");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Tells the host when the map page starts its first load, so controls can reflect
                // the loading state.
                if (!pageLoaded && url.startsWith("file:///android_asset/html/html-map.html")) {
                    listener.eventListener(FragmentEventListener.VIEW_UPDATE_REQUEST, null);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs once per load cycle. The initialization script is queued before the mode
                // becomes MAP, and a position buffered during PREPARE is then plotted.
                if (!pageLoaded) {
                    pageLoaded = true;
                    initializeMap();
                    mapStatus = MapStatus.MAP;
                    listener.eventListener(FragmentEventListener.VIEW_UPDATE_REQUEST, null);

                    if (currentLatLng != null) {
                        callJsPlotCurrentMarker(currentLatLng, C.MarkerDirection.UNKNOWN);
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http and https links open in an external app through ACTION_VIEW; other schemes,
                // such as the asset page, keep loading in the WebView.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    return true;
                }

                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                // Grants geolocation to every origin that asks, without remembering the grant, so
                // the prompt callback runs again on later requests.
                callback.invoke(origin, true, false);
            }
        });
    }

    /**
     * Bridge object exposed to the page. Its method runs on a WebView background thread and
     * forwards to the fragment found under the tag MapFragment.class.getName(), so the fragment
     * must be added with that tag or messages are dropped.
     */
    public class MapJSInterface {
        @JavascriptInterface
        public void callbackReceiver(final String msg) {
            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                MapFragment fragment = (MapFragment)fm.findFragmentByTag(MapFragment.class.getName());
                if (fragment != null) {
                    fragment.handleJsEvent(msg);
                }
            }
        }
    }

    /**
     * Any parsing or decryption failure is passed on to onApiKeyError, so the callback always
     * hears about the outcome.
     */
    private void handleApiKeyResponse(final ApiKeyCallback callback, String encData) {
        try {
            parseApiKey(encData, callback);
        } catch (Exception e) {
            callback.onApiKeyError(e);
        }
    }

    /**
     * Parses the response into GetMapKey. On a success result, the encrypted key is decrypted with
     * its IV and passed to onApiKeyReceived; any other result throws, and handleApiKeyResponse
     * turns that into an error.
     */
    private void parseApiKey(String responseBody, ApiKeyCallback callback) throws Exception {
        GetMapKey response = new GetMapKey();
        response.parseJSON(new JSONObject(responseBody));

        if (response.isResultSuccess()) {
            String decrypted = decrypt(response.encryptedKey, response.iv, "REPLACE_WITH_SHARED_KEY");
            callback.onApiKeyReceived(decrypted);
        } else {
            throw new Exception("Invalid response result.");
        }
    }

    /**
     * Wraps the Volley error as the cause so the callback can log the underlying network failure.
     */
    private static void onApiKeyNetworkError(final ApiKeyCallback callback, VolleyError volleyError) {
        callback.onApiKeyError(new Exception("Network Error.", volleyError));
    }

    public boolean isGeometrySelected() {
        return selectedGeometry != null;
    }

    /**
     * Reports false when detached, when there is no active network, or when the active network is
     * not connected. The network type is logged for diagnosis.
     */
    private boolean isNetworkAvailable() {
        if (getActivity() == null) {
            return false;
        }

        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) {
            LogUtils.d("No network connection.");
        } else {
            if (!info.isConnected()) {
                LogUtils.d("Network is not connected.");
            } else {
                LogUtils.d("Network is connected. type:" + info.getTypeName());
                return true;
            }
        }
        return false;
    }

    /**
     * Every map command passes through here. It posts the "javascript:" URL to the UI thread, as
     * WebView requires, and drops the command when the fragment has no activity.
     */
    private void runScript(final String s) {
        LogUtils.d(s);

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A script posted from another thread can arrive after the view is gone.
                    if (getWebView() != null) {
                        getWebView().loadUrl(s);
                    }
                }
            });
        }
    }

    /**
     * Wires each on-screen control to its action. The altitude and playback seek bars also keep
     * their fields and the host's display up to date while they move.
     */
    private void bindListeners(View view) {
        view.findViewById(R.id.map_ibGeocoding).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGeocodingDialog();
            }
        });
        view.findViewById(R.id.map_ibNear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestNearList();
            }
        });
        view.findViewById(R.id.map_ibNote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMemoActivity();
            }
        });
        view.findViewById(R.id.map_ibMyLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToMyLocation();
            }
        });
        view.findViewById(R.id.map_ibDrill).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDrillDialog();
            }
        });
        view.findViewById(R.id.map_ibRoute).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRouteDialog();
            }
        });
        view.findViewById(R.id.map_ibHeight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button toggles between the road and relief tiles.
                toggleMapTile();
            }
        });
        ((SeekBar)view.findViewById(R.id.map_sbAltitude)).setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Gives -1 to 120; the host is notified on each step so the altitude box
                        // text follows the thumb.
                        altitudeProgress = progress - 1;
                        listener.eventListener(FragmentEventListener.VIEW_UPDATE_REQUEST, null);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Markers are filtered once when the thumb is released, not at every
                        // intermediate value.
                        filterMarkers();
                    }
                }
        );
        view.findViewById(R.id.map_ibPlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleDrillPlaying();
            }
        });
        view.findViewById(R.id.map_ibPlayerClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDrillPlayback();
            }
        });
        ((SeekBar) view.findViewById(R.id.map_sbPlay)).setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    // Remembers whether playback was running when a drag began, so auto-advance
                    // pauses during the drag and resumes afterwards only if it was running.
                    private boolean wasPlaying = false;
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        drillProgress = progress;
                        listener.eventListener(FragmentEventListener.VIEW_UPDATE_REQUEST, null);
                        // Only user drags plot the marker at once; progress changes made in code
                        // only update drillProgress. The bound check skips the end position, which
                        // has no point.
                        if (fromUser && drillLocations != null && drillProgress < drillLocations.size()) {
                            plotDrillPlaybackMarker(new LatLng(
                                    drillLocations.get(drillProgress).latitude, drillLocations.get(drillProgress).longitude));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        wasPlaying = drillPlaying;
                        drillPlaying = false;
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        drillPlaying = wasPlaying;
                    }
                }
        );
        view.findViewById(R.id.map_bPresetCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager inputMethodManager = (InputMethodManager)getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard opened by the preset name field is closed before leaving selection
                // mode.
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                cancelPresetSelect();
            }
        });
        view.findViewById(R.id.map_bPresetDecide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputMethodManager = (InputMethodManager)getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // The preset is stored only when the centre arrives as GET_POSITION_FOR_PRESET;
                // the name is read from the field at that time.
                callJsGetCenter(JsEvent.GET_POSITION_FOR_PRESET);
            }
        });
        view.findViewById(R.id.map_bSaveMapCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelSaveMapSelect();
            }
        });
        view.findViewById(R.id.map_bSaveMapDecide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving starts when the centre arrives as GET_POSITION_FOR_SAVEMAP.
                callJsGetCenter(JsEvent.GET_POSITION_FOR_SAVEMAP);
            }
        });
    }

    /**
     * Clears every mode, filter and playback field for a fresh page load. When a recording is
     * still on in preferences, the destination is rebuilt from its stored GeoJSON, and invalid
     * stored JSON raises ApplicationException.
     */
    private void resetState() {
        mapStatus = MapStatus.PREPARE;
        mapTile = MapTile.GOOGLE_ROADMAP;
        altitudeProgress = -1;
        selectedGeometry = null;
        destGeometry = null;
        routeDisplayed = false;
        drillPlaying = false;
        drillProgress = 0;
        drillEntity = null;
        drillLocations = null;
        pageLoaded = false;

        if (isDrillStarted()) {
            try {
                destGeometry = new GeometryModel(
                        G.appPrefs.getString("pref_drill_destination_geojson", null));
            } catch (Exception e) {
                LogUtils.e(e.getMessage());
                throw new ApplicationException(100, "Failure JSONObject parse.");
            }
        }
    }

    /**
     * Clears the API cache, WebView cache and cookies, resets the state and the altitude bar,
     * deletes saved offline maps in the background, and reloads the page with the stored key.
     * Because pageLoaded is now false, onPageFinished sets the map up again.
     */
    public void clearWebCache() {
        HttpUtils.clearApiCache();
        webView.clearCache(true);
        CookieManager.getInstance().removeAllCookie();
        resetState();
        ((SeekBar) getView().findViewById(R.id.map_sbAltitude)).setProgress(0);

        // 保存済み地図を削除
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... args) {
                // Runs on a background thread and relies on the fragment still being attached,
                // because it reads the files directory through getActivity.
                File saveMapDir = new File(getActivity().getApplicationContext().getExternalFilesDir(null),
                        "savemap");
                if (saveMapDir.exists()) {
                    deleteRecursive(saveMapDir);
                }
                return null;
            }
        }.execute();

        listener.eventListener(FragmentEventListener.VIEW_UPDATE_REQUEST, null);
        String url = "file:///android_asset/html/html-map.html?key="
                + G.appPrefs.getString("app_pref_pref_location", null);
        webView.loadUrl(url);
    }

    /**
     * Deletes children before their directory, because a directory can only be deleted once it is
     * empty.
     */
    private void deleteRecursive(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    /**
     * Does nothing when already recording or when nothing is selected. The destination is copied
     * from the selection's GeoJSON and stored in preferences, so recording survives restarts;
     * resetState restores it. The elevation chart of a route that is shown is hidden while
     * recording.
     */
    public void startDrillRecording() {
        if (isDrillStarted()) {
            return;
        }

        if (!isGeometrySelected()) {
            return;
        }

        try {
            destGeometry = new GeometryModel(selectedGeometry.geojson);
        } catch (Exception e) {
            LogUtils.e(e.getMessage());
            throw new ApplicationException(100, "Failure JSONObject parse.");
        }
        G.appPrefs.setBoolean("pref_is_drill", true);
        G.appPrefs.setString("pref_drill_destination_geojson", destGeometry.geojson);

        listener.eventListener(FragmentEventListener.DRILL_START, new String[] {
                destGeometry.name, destGeometry.datatype
        });
        if (isRouteDisplayed()) {
            hideElevationChart();
        }
    }

    /**
     * Clears both preferences that isDrillStarted reads and brings back the elevation chart when a
     * route is shown.
     */
    private void stopDrillRecording() {
        destGeometry = null;
        G.appPrefs.setBoolean("pref_is_drill", false);
        G.appPrefs.setString("pref_drill_destination_geojson", null);
        listener.eventListener(FragmentEventListener.DRILL_STOP, null);
        if (isRouteDisplayed()) {
            showElevationChartArea();
        }
    }

    /**
     * Recording counts as started only when the flag is set and the destination GeoJSON is stored;
     * either one alone is not enough.
     */
    public boolean isDrillStarted() {
        boolean isDrill = G.appPrefs.getBoolean("pref_is_drill", false);
        String destJsonString = G.appPrefs.getString("pref_drill_destination_geojson", null);
        return isDrill && destJsonString != null;
    }

    /**
     * Sends the track as a JavaScript array of {lat,lng} objects; for example two points give
     * "{lat:34.000000,lng:134.500000},{lat:34.001000,lng:134.501000}". Points are sent only when
     * there are more than two; otherwise drawDrillPlayback([]) is sent with an empty array.
     */
    private void drawDrillPlayback(List<LocationEntity> locations) {
        StringBuilder sb = new StringBuilder();
        if (locations != null && locations.size() > 2) {
            for (LocationEntity le : locations) {
                if (!"".equals(sb.toString())) {
                    sb.append(",");
                }
                sb.append(String.format(Locale.US, "{lat:%f,lng:%f}", le.latitude, le.longitude));
            }
        }

        runScript(String.format(Locale.getDefault(),
                "javascript:drawDrillPlayback([%s]);", sb.toString()));
    }
    private void removeDrillPlayback() {
        runScript("javascript:removeDrillPlayback();");
    }

    /**
     * Ignored outside DRILL_PLAYBACK, so a late tick after closing playback draws nothing.
     */
    private void plotDrillPlaybackMarker(LatLng latLng) {
        if (mapStatus != MapStatus.DRILL_PLAYBACK) {
            return;
        }

        runScript(String.format(Locale.US,
                "javascript:plotDrillPlaybackMarker(%f,%f);", latLng.latitude, latLng.longitude));
    }

    public boolean isRouteDisplayed() {
        return routeDisplayed;
    }

    public int getCurrentMapStatus() {
        return mapStatus;
    }

    public int getCurrentMapTile() {
        return mapTile;
    }

    public boolean isDrillPlaybackPlaying() {
        return drillPlaying;
    }

    public int getDrillPlaybackProgress() {
        return drillProgress;
    }

    /**
     * Called by the host on each tick. It plots the point at drillProgress and advances it. With
     * three points and progress 1, it plots index 1 and moves to 2, then plots index 2 and moves
     * to 3. Since 3 is not less than the size, playback stops and the host is notified.
     */
    public void updateDrillPlaybackProgress() {
        if (!drillPlaying) {
            return;
        }

        if (drillLocations != null) {
            if (drillProgress < drillLocations.size()) {
                plotDrillPlaybackMarker(new LatLng(
                        drillLocations.get(drillProgress).latitude, drillLocations.get(drillProgress).longitude));
                drillProgress++;
            }

            if (drillProgress >= drillLocations.size()) {
                drillPlaying = false;
                listener.eventListener(FragmentEventListener.VIEW_UPDATE_REQUEST, null);
            }
        }
    }

    /**
     * Chooses the info text by priority: playback first, then the selected facility (with the
     * recording destination added during a drill), then a recording with nothing selected.
     * Otherwise it returns an empty string.
     */
    public String getInfoBoxMessage() {
        StringBuilder msg = new StringBuilder();

        if (mapStatus == MapStatus.DRILL_PLAYBACK && drillEntity != null) {
            msg.append(getString(R.string.infobox_msg_drill_playback_playing,
                    drillEntity.name));
        }
        else if (isGeometrySelected()) {
            if (isDrillStarted()) {
                msg.append(getString(R.string.infobox_msg_marker_selected_for_drill_recording,
                        selectedGeometry.name));
                if (destGeometry != null) {
                    msg.append(getString(R.string.infobox_msg_drill_recording1, destGeometry.name));
                }
            }
            else {
                msg.append(getString(R.string.infobox_msg_marker_selected, selectedGeometry.name));
            }
        }
        else if (isDrillStarted() && destGeometry != null) {
            msg.append(getString(R.string.infobox_msg_drill_recording2, destGeometry.name));
        }

        return msg.toString();
    }

    /**
     * Empty outside playback. While a point remains, it shows the date and time of the current
     * point and the minutes elapsed since the first, adding raw values when the detail preference
     * is on; at the end it shows the last point. Elapsed minutes are (time / 60000) % 60, so
     * 4,500,000 ms gives 75 minutes and shows 15.
     */
    public String getDrillPlaybackInfoMessage() {
        String msg = "";

        if (mapStatus != MapStatus.DRILL_PLAYBACK) {
            return msg;
        }

        if (drillLocations != null && drillLocations.isEmpty()) {
            msg = getString(R.string.drillplaybackbox_msg_locations_empty);
        }
        else if (drillLocations != null && drillLocations.size() > drillProgress) {
            long time = (drillLocations.get(drillProgress).utctime -
                    drillLocations.get(0).utctime);
            String date = getString(R.string.drillplaybackbox_msg_playing,
                    DateUtils.formatDateTime(getActivity(), drillLocations.get(drillProgress).utctime,
                            DateUtils.FORMAT_SHOW_DATE),
                    DateUtils.formatDateTime(getActivity(), drillLocations.get(drillProgress).utctime,
                            DateUtils.FORMAT_SHOW_TIME),
                    (time / 60000 % 60)
            );
            if (G.appPrefs.getBoolean("pref_is_drillplayback_detail", false)) {
                date += getString(R.string.drillplaybackbox_msg_playing_detail,
                        Double.toString(drillLocations.get(drillProgress).latitude),
                        Double.toString(drillLocations.get(drillProgress).longitude),
                        Double.toString(drillLocations.get(drillProgress).altitude),
                        Double.toString(drillLocations.get(drillProgress).speed),
                        Double.toString(drillLocations.get(drillProgress).accuracy)
                );
            }
            msg = date;
        }
        else if (drillLocations != null && drillLocations.size() == drillProgress) {
            // Reached only when progress equals the size, and an empty list was handled above, so
            // index drillProgress - 1 is the last recorded point.
            long time = (drillLocations.get(drillProgress - 1).utctime -
                    drillLocations.get(0).utctime);
            String date = getString(R.string.drillplaybackbox_msg_complete,
                    DateUtils.formatDateTime(getActivity(), drillLocations.get(drillProgress - 1).utctime,
                            DateUtils.FORMAT_SHOW_DATE),
                    DateUtils.formatDateTime(getActivity(), drillLocations.get(drillProgress - 1).utctime,
                            DateUtils.FORMAT_SHOW_TIME),
                    (time / 60000 % 60)
            );
            msg = date;
        }

        return msg;
    }

    /**
     * Uses the same priority as getInfoBoxMessage, except that playback needs no drill entity. It
     * returns null when no icon applies.
     */
    public Drawable getInfoBoxIcon() {
        Drawable drawable = null;
        int resId = 0;

        if (mapStatus == MapStatus.DRILL_PLAYBACK) {
            resId = R.drawable.ic_goo_54;
        }
        else if (isGeometrySelected()) {
            resId = R.drawable.ic_goo_05;
        }
        else if (isDrillStarted()) {
            resId = R.drawable.ic_goo_08;
        }

        if (resId != 0) {
            drawable =  ResourcesCompat.getDrawable(getResources(), resId, null);
        }

        return drawable;
    }

    public String getAltitudeBoxMessage() {
        // -1 shows the "off" text; any other value is shown in metres.
        return (altitudeProgress == -1) ? getString(R.string.altbox_msg_off) :
                getString(R.string.altbox_msg_current_value, altitudeProgress);
    }

    /**
     * Removes noisy points from the list in place, through the iterator. The first point is always
     * kept. After it, a point is removed when its altitude or speed is 0 and its accuracy radius
     * is over 100; for example alt 0, speed 1.2, acc 150 is removed. The distance to the previous
     * point is only logged, and the previous point moves on before the check, so distances are
     * measured from the last raw point even if that point was removed.
     */
    private void filterNoise(List<LocationEntity> locations) {
        Double prevLat = Double.valueOf(0);
        Double prevLng = Double.valueOf(0);

        Iterator<LocationEntity> iterator = locations.iterator();
        LocationEntity location;
        Double curLat;
        Double curLng;

        // 先頭のデータは除外せずに流す
        if (iterator.hasNext()) {
            location = iterator.next();
            prevLat = location.latitude;
            prevLng = location.longitude;
            LogUtils.d("lat:" + location.latitude + ",lng:" + location.longitude
                    + ",alt:" + location.altitude + ",spd:" + location.speed
                    + ",acc:" + location.accuracy + ",utc:" + location.utctime
            );
        }

        while(iterator.hasNext()) {
            location = iterator.next();
            curLat = location.latitude;
            curLng = location.longitude;

            double distance = GeometryUtils.calcDistance(prevLat, prevLng, curLat, curLng);

            prevLat = location.latitude;
            prevLng = location.longitude;
            LogUtils.d("lat:" + location.latitude + ",lng:" + location.longitude
                    + ",alt:" + location.altitude + ",spd:" + location.speed
                    + ",acc:" + location.accuracy + ",utc:" + location.utctime
                    + ",dist:" + distance
            );


            // 高度=0または速度=0で、精度(半径)>100の位置はノイズとして除外する
            if ((location.altitude == 0 || location.speed == 0) && location.accuracy > 100) {
                LogUtils.d("LOCATION NOISE FILTER >>> lat:" + location.latitude + ",lng:" + location.longitude
                        + ",alt:" + location.altitude + ",spd:" + location.speed
                        + ",acc:" + location.accuracy + ",utc:" + location.utctime
                );
                iterator.remove();
            }
        }
    }

    /**
     * Debug summary of the fragment state. Objects are shown only as present or absent, not by
     * content.
     */
    public String toStringMember() {
        StringBuilder sb = new StringBuilder();

        sb.append("mMapStatus: ").append(mapStatus);
        sb.append("\n").append("mMapType: ").append(mapTile);
        sb.append("\n").append("mAltitudeProgress: ").append(altitudeProgress);
        sb.append("\n").append("mSelectedGeom: ").append((selectedGeometry == null) ? "なし" : "あり");
        sb.append("\n").append("mDestGeom: ").append((destGeometry == null) ? "なし" : "あり");
        sb.append("\n").append("mIsDrillPlaying: ").append(drillPlaying);
        sb.append("\n").append("mDrillPlayProgress: ").append(drillProgress);
        sb.append("\n").append("mDrillEntity: ").append((drillEntity == null) ? "なし" : "あり");
        sb.append("\n").append("mDrillLocationEntities: ").append((drillLocations != null) ? "あり" : "なし");

        return sb.toString();
    }

    /**
     * 地図用のAPIキーを取得する
     * @param callback
     */
    private void requestApiKey(final ApiKeyCallback callback) {
        // The activity's own readiness check runs first; when it fails, the callback receives
        // m_err_0019 and no request is queued.
        final BaseActivity activity = (BaseActivity)getActivity();
        // ネットワーク接続状態の確認
        if (!activity.isReadyNetwork()) {
            callback.onApiKeyError(new Exception(getString(R.string.m_err_0019)));
            return;
        }

        final MapFragment fragment = this;
        // GET request to the key endpoint. Volley delivers both the response and the error on the
        // main thread, and each one ends up in exactly one ApiKeyCallback method.
        StringRequest request = new StringRequest(Request.Method.GET,
                GetMapKeyApi.getRequest(),
                response -> fragment.handleApiKeyResponse(callback, response),
                error -> onApiKeyNetworkError(callback, error));

        applyRetryPolicy(request);
        activity.getRequestQueue().add(request);
        // Records the outgoing request in the activity's event log together with the failure event
        // written in onActivityCreated.
        activity.writeEvent("Googleマップ" + "API" + "キー" + "取得" + ":" + "送信"
                , request.toString(), "web_api");
    }

    /**
     * A 10 s timeout with one retry. With Volley's default backoff multiplier of 1, the retry's
     * timeout grows to 20 s, so a request can wait about 30 s before onApiKeyNetworkError runs.
     */
    private void applyRetryPolicy(Request request) {
        // リトライタイムアウト
        final int TIMEOUT = 10000;
        // 試行回数 0=当処理適用なし（1回のみ）
        final int RETRY_COUNT = 1;
        request.setRetryPolicy(
                new DefaultRetryPolicy(TIMEOUT, RETRY_COUNT, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    public void showAlertDialog(String message) {
        showAlertDialog(message, null);
    }

    /**
     * The dialog cannot be dismissed by a touch outside it; with a null listener, the OK button
     * only closes it.
     */
    public void showAlertDialog(String message, DialogInterface.OnClickListener listener){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.common_ok), listener);

        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * AES-CBC decryption with PKCS5 padding. The IV and the ciphertext are Base64 text, and the
     * key is the UTF-8 bytes of sharedKey, which must be 16, 24 or 32 bytes long or init throws
     * InvalidKeyException. The IV must decode to 16 bytes, and the plaintext is decoded with the
     * platform default charset.
     */
    public String decrypt(String data, String iv, String sharedKey) throws
            UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // IVをデコード
        byte[] ivBytes = Base64.decode(iv, Base64.DEFAULT);

        // 共通鍵を設定
        SecretKeySpec spec = new SecretKeySpec(sharedKey.getBytes("UTF-8"), "AES");

        // 共通鍵とIVを使ってAESを復号化
        Cipher instance = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        instance.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(ivBytes));
        byte[] decryptedBytes = instance.doFinal(Base64.decode(data, Base64.DEFAULT));

        // 復号結果を文字列に変換
        return new String(decryptedBytes);
    }

}
