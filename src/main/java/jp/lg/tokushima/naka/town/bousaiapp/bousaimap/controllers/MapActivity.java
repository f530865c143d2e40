/*
 * Hosts the map fragment and drives what surrounds it: it adds the fragment once, sets up the
 * toolbar and navigation drawer, and listens for compass and connectivity changes while resumed.
 * It replots the current-position marker when the stored position changes. The fragment reports
 * drill commands through eventListener, after which the activity posts rebuilds of the drawer menu
 * and of the map's overlay views, each chosen by the fragment's current map status. The UI handler
 * created in onCreate is shared: the compass task, the drill playback timer and both update
 * methods post to it, and each skips its work while it is null. Sensors and the connectivity
 * receiver are registered in onResume and released in onPause, with null fields marking what is
 * not registered.
 */
package jp.lg.tokushima.naka.town.bousaiapp.bousaimap.controllers;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;

import java.util.Timer;
import java.util.TimerTask;

import jp.lg.tokushima.naka.town.bousaiapp.C.Cid;
import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.activities.ContentsListActivity;
import jp.lg.tokushima.naka.town.bousaiapp.activities.MainActivity;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.C;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.views.MapFragment;
import jp.lg.tokushima.naka.town.bousaiapp.util.LoginUtil;
import jp.lg.tokushima.naka.town.bousaiapp.util.PermissionUtil;
import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.base.BaseLocationActivity;

/**
 * 防災地図Activityクラス
 */
public class MapActivity extends BaseLocationActivity implements MapFragment.FragmentEventListener, NavigationView.OnNavigationItemSelectedListener{

    /** クラス名 */
	public static String className = MapActivity.class.getName();

	/** 初期表示するURLの引数 */
	public static final String ARG_STR_URL_SCHEME = className + ".arg.str.url.scheme";
	public String mapStartUrl = null;

    /** UIハンドラ */
	public Handler handler = null;
	/** 訓練経過シミュレータタイマー */
	public Timer drillTimer = null;
	/** センサーマネージャ */
	public SensorManager sensorManager = null;
	/** ネットワーク接続可否監視レシーバ */
	public BroadcastReceiver connectivityReceiver = null;
	/** 端末向き */
	public int heading = C.MarkerDirection.UNKNOWN;
	/** パーミッション要求コード */
	public final int REQUEST_CODE_PERMISSION = 1;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ACCESS_BACKGROUND_LOCATION exists only from Android 10 (API 29), so older versions skip
        // the prompt. The dialog does not block onCreate, so setup below continues while it is
        // open, and the request is made only when OK is pressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !PermissionUtil.isPermissionGranted(MapActivity.this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            showAlertDialog(getString(R.string.implore_background_location), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestBackgroundLocationPermission();
                }
            });
        }

		setupLayout(LAYOUT_FIXED_NAV);

		// UIハンドラを用意する
		handler = new Handler();

		// 引数を取得する
		Intent intent = getIntent();
		if(intent != null){
			Bundle args = intent.getExtras();
			if(args != null){
				// With a null default, a missing extra leaves mapStartUrl null. getMapStartUrl
				// hands this value out unchanged.
				mapStartUrl = args.getString(ARG_STR_URL_SCHEME, null);
			}
		}

		// フラグメントマネージャでFragmentを追加する
		// 地図フラグメント
		FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
		// Every later lookup finds the map fragment by this tag, the class name. The tag used here
		// and in each findFragmentByTag call must stay the same, or all those calls get null.
		// A recreated activity gets its map fragment back from the fragment manager, so only a
		// fresh start adds it.
		if(savedInstanceState == null){
			ft.add(R.id.jp_ne_gallenor_lib_fragment_container, MapFragment.getInstance(), MapFragment.class.getName());
		}
		ft.commit();

		// 端末の保存データの変更リスナを登録する
		G.libPrefs.registerOnChangeListener(preferenceListener);

		// ツールバーの設定
		if(getSupportActionBar() != null){
			getSupportActionBar().setTitle(getResources().getString(R.string.actionbar_name));
			getToolbar().setTitleTextColor(Color.WHITE);
			getToolbar().setBackgroundColor(getResources().getColor(R.color.key_color_1));
		}

		// ナビゲーションメニューの設定
		getNavigationView().inflateMenu(R.menu.navigation_map);
		getNavigationView().setNavigationItemSelectedListener(this);
		// The version item's title comes from a format string; the concatenation with an empty
		// string turns G.versionName into text before formatting.
		getNavigationView().getMenu().findItem(R.id.menu_app_version).setTitle(getString(R.string.nav_menu_app_version, "" + G.versionName));

		// ナビゲーションドロワーを有効にする
		unlockDrawer();

		// 初回起動のみ、マーカー表示をデフォルトON
		if(G.appPrefs.getBoolean("pref_is_map_start_first_time", true)) {
			// Runs on the first map start only. Every key in DISP_MARKER_KEYS is switched on, then
			// the flag is cleared so later starts keep whatever the user set.
			for (String key : C.PrefKey.DISP_MARKER_KEYS) {
				G.appPrefs.setBoolean(key, true);
			}
			G.appPrefs.setBoolean("pref_is_map_start_first_time", false);
		}
	}
    
    /**
     * Pairs with the registration in onCreate, so a destroyed activity stops reacting to position
     * changes.
     */
    @Override
    public final void onDestroy() {

    	//LibPreferenceのリスナ解除
    	G.libPrefs.unregisterOnChangeListener(preferenceListener);

		super.onDestroy();
    }

    /**
     * A null sensorManager means no listener is registered. onPause unregisters and nulls it, so
     * each resume registers exactly once instead of stacking listeners.
     */
    @Override
    public final void onResume() {
    	super.onResume();

    	// 方位センサー監視開始
    	if (sensorManager == null) {
            sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
            if(sensorManager != null){
	            // Both sensors feed the same CompassListener at the UI rate, and it needs one
	            // reading of each before it computes any heading.
	            sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
	            sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
            }
        }

    	// ネットワークの接続を監視する
    	if (connectivityReceiver == null) {

    		// 接続性が変化した場合のイベントを受け取るインテントフィルターを作成する
    		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    		// The receiver exists only between onResume and onPause. A non-null field means it is
    		// registered, which is what both the check above and the unregister in onPause rely
    		// on.
    		connectivityReceiver = new BroadcastReceiver() {

    			/**
    			 * 接続性が変化した場合のイベントを受けるリスナ
    			 * @param context コンテキスト
    			 * @param intent イベントが発生したインテント
    			 */
    			@Override
    			public void onReceive(Context context, Intent intent) {
    				MapFragment fragment = (MapFragment)MapActivity.this.getSupportFragmentManager().findFragmentByTag(MapFragment.class.getName());
    				// 地図ステータスが1以外の場合は地図を切り替える
    				if(null != fragment && fragment.getCurrentMapStatus() != MapFragment.MapStatus.PREPARE){
    					// Any connectivity change, whether gained or lost, switches a map that is
    					// past PREPARE to the GOOGLE_ROADMAP tile; nothing is switched while the
    					// fragment is absent or still preparing.
    					fragment.callJsSwitchMap(MapFragment.MapTile.GOOGLE_ROADMAP);
    				}
    			}
    		};
    		// インテントフィルターに基づくイベントを受け取るレシーバーを登録する
    		registerReceiver(connectivityReceiver, intentFilter);
    	}
    }
    
    /**
     * All teardown happens before super.onPause: playback is closed through the fragment, then the
     * sensors and receiver are released and their fields nulled so onResume registers them again.
     */
    @Override
    public final void onPause() {

    	// 訓練経過シミュレータを停止する
    	MapFragment fragment = (MapFragment)this.getSupportFragmentManager().findFragmentByTag(MapFragment.class.getName());
    	// Without an attached fragment there is no playback to close, so the step is skipped.
    	if(fragment != null){
    		fragment.closeDrillPlayback();
    	}

    	// 方位センサー監視解除
    	if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
            sensorManager = null;
    	}

    	// ネットワーク接続監視解除
    	if (connectivityReceiver != null) {
    		// The null check keeps unregisterReceiver from being called for a receiver that is not
    		// registered, which the platform rejects with an exception.
    		unregisterReceiver(connectivityReceiver);
    		connectivityReceiver = null;
    	}

    	super.onPause();
    }
    
    /**
     * lockDrawer hides and disables this home button, so the drawer can be opened from it only in
     * the unlocked states.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            getDrawerLayout().openDrawer(GravityCompat.START);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

	/**
	 * Help and the four map items break out to the shared tail that unchecks the item and closes
	 * the drawer. TOP returns early without that tail, and unknown items run the same tail
	 * themselves, so the method always returns true.
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {

		// 選択されたメニュー項目を処理する
		switch(item.getItemId()){
		// ヘルプボタン
		case R.id.menu_navigation_help :
    		// ログインしていて、ユーザ区分が住民以外の場合
    		int contentsId;
    		// A logged-in non-resident gets the help id for their role. Anyone not logged in, a
    		// resident, or a role matching none of the three checks gets HELP_RESIDENT.
    		if(LoginUtil.isLogin() && !LoginUtil.isResident()){
    			// ユーザ区分毎のヘルプ画面を表示する
    			if(LoginUtil.isFireBrigade()){
    				// 消防団
    				contentsId = Cid.HELP_FIRE_BRIGADE;
    			}
    			else if(LoginUtil.isOfficerGeneral()){
    				// 消防署（一般）
    				contentsId = Cid.HELP_OFFICER_GENERAL;
    			}
    			else if(LoginUtil.isOfficerMaster()){
    				// 消防署（管理者）
    				contentsId = Cid.HELP_OFFICER_MASTER;
    			}
    			else{
    				// それ以外の場合は利用者用ヘルプ画面を表示する
    				contentsId = Cid.HELP_RESIDENT;
    			}
    		}
    		else{
    			// ログインしていない場合は利用者用ヘルプ画面を表示する
    			contentsId = Cid.HELP_RESIDENT;
    		}
        	final Intent contentsListIntent = new Intent(MapActivity.this, ContentsListActivity.class);
        	contentsListIntent.putExtra(ContentsListActivity.INTENT_EXTRA_KEY_CONTENTS_ID, contentsId);
        	startActivity(contentsListIntent);
        	break;
		// TOPボタン
		case R.id.menu_navigation_home :
            final Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // With CLEAR_TOP, an existing MainActivity in the task has the activities above it
            // removed. finish() also closes this one, so back does not return to the map.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;

		// 表示設定ボタン
		case R.id.map_bPref :
			// Each map item looks the fragment up again by its tag and does nothing if it is not
			// attached.
			MapFragment prefFragment = (MapFragment) this.getSupportFragmentManager().findFragmentByTag(MapFragment.class.getName());
			if (prefFragment != null) {
				prefFragment.showPrefDialog();
			}
			break;

		case R.id.map_bDrillPlay :
			MapFragment drillPlayFragment = (MapFragment) this.getSupportFragmentManager().findFragmentByTag(MapFragment.class.getName());
			if (drillPlayFragment != null) {
				drillPlayFragment.showDrillSelectDialog();
			}
        	break;

		case R.id.map_bDisplay:
			MapFragment displayFragment = (MapFragment) this.getSupportFragmentManager().findFragmentByTag(MapFragment.class.getName());
			if (displayFragment != null) {
				displayFragment.showIconSelectorDialog();
			}
        	break;

		case R.id.map_bDebug:
			MapFragment debugFragment = (MapFragment) this.getSupportFragmentManager().findFragmentByTag(MapFragment.class.getName());
			if (debugFragment != null) {
				debugFragment.showDebugDialog();
			}
        	break;

		// その他のボタン

		default:
			// チェック状態を解除する
	        item.setCheckable(false);
	        // ナビゲーションドロワーを閉じる
	        getDrawerLayout().closeDrawers();
	        return true;
		}

		// チェック状態を解除する
        item.setCheckable(false);
        // ナビゲーションドロワーを閉じる
        getDrawerLayout().closeDrawers();
        return true;
	}

	/**
	 * 地図フラグメントのイベントダイナミックリスナ
	 * @param cmd コマンド
	 * @param params パラメータ
	 */
	@Override
	public final void eventListener(int cmd, String[] params) {

		// 訓練を開始する
		if(cmd == DRILL_START){
			// Command 201 needs params with at least two entries: drill name first, data type
			// second. Every command, even an unknown one, ends with the menu and layout refresh
			// below.
			startDrill(params[0], params[1]);
		}
		// 訓練を停止する
		else if(cmd == DRILL_STOP){
			stopDrill();
		}
		// 訓練経過シミュレータを開始する
		else if(cmd == DRILL_PLAY_START){
			// startDrillPlayback ignores this while a playback timer already exists, so repeated
			// commands never stack timers.
			startDrillPlayback();
		}
		// 訓練経過シミュレータを停止する
		else if(cmd == DRILL_PLAY_STOP){
			// Cancels the timer and nulls it, which is what allows a later DRILL_PLAY_START to
			// create a new one.
			stopDrillPlayback();
		}

		// ナビゲーションメニューを更新する
		updateNavigationMenu();
		// 地図レイアウトを更新する
		updateMapLayout();
	}

	/**
	 * 初回起動時にロードするURLを取得する
	 * @return URL
	 */
	public String getMapStartUrl() {
		// Null when the launch intent carried no URL extra.
		return mapStartUrl;
	}

	/**
	 * 端末向きを取得する
	 * @param activity 地図Activity
	 * @return 端末向き
	 */
	public static int getHeading(MapActivity activity){
		// Read by CompassListener to detect a sector change and by the marker replot; it holds
		// UNKNOWN until the first compass reading.
		return activity.heading;
	}

	/**
	 * 端末向きを設定する
	 * @param activity 地図Activity
	 * @param heading 端末向き
	 * @return 設定した端末向き
	 */
	public static int setHeading(MapActivity activity, int heading){
		// Written by CompassListener before it schedules a replot, so the replot and the
		// preference listener both see the newest heading.
		activity.heading = heading;
		return heading;
	}

	/**
	 * UIハンドラを取得する
	 * @param activity 地図Activity
	 * @return UIハンドラ
	 */
	public static Handler getHandler(MapActivity activity){
		// Null only before onCreate assigns it; HeadingUpdateTask checks for that before posting.
		return activity.handler;
	}

	/**
	 * ナビゲーションドロワーをロックする
	 */
	public final void lockDrawer(){
		// LOCKED_CLOSED keeps the drawer shut and blocks swipe opening. The home button is hidden
		// and disabled too, so the toolbar cannot open it either; each step is skipped when its
		// view is absent.
		if(getDrawerLayout() != null){
			getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
		if(getSupportActionBar() != null){
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setHomeButtonEnabled(false);
		}
	}

	/**
	 * ナビゲーションドロワーをアンロックする
	 */
	public final void unlockDrawer(){
		// Restores swipe and home-button access. It is called from onCreate and from the MAP and
		// DRILL_PLAYBACK layouts.
		if(getDrawerLayout() != null){
			getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		}
		if(getSupportActionBar() != null){
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}
	}

	public final void setActionBarTitle(int resId){
		// Does nothing when there is no support action bar.
		if(getSupportActionBar() != null){
			getSupportActionBar().setTitle(getResources().getString(resId));
		}
	}

	/**
	 * バックグラウンド位置情報のパーミッションを要求する
	 */
	public final void requestBackgroundLocationPermission(){
		PermissionUtil.requestPermission(this, REQUEST_CODE_PERMISSION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
	}

	/**
	 * 訓練を開始する
	 * @param drillName 訓練名
	 * @param dataType 目的地のデータ種別
	 */
	public final void startDrill(String drillName, String dataType){

		// 訓練を開始する
		getLocationService().startDrill(drillName, dataType);

		// トースト表示
		showToast(getString(R.string.drill_start_msg));
	}


	/**
	 * 訓練を停止する
	 */
	public final void stopDrill(){
		// 訓練を停止する
		getLocationService().stopDrill();

		// トースト表示
		showToast(getString(R.string.drill_stop_msg));
	}

	/**
	 * 訓練経過シミュレータを開始する
	 */
	public final void startDrillPlayback(){

		// 訓練タイマーを開始する
		if(drillTimer == null){

			// 別スレッドで実行する
			drillTimer = new Timer(true);
			// Uses fixed-delay repeats: the first tick comes after START_INTERVAL, then each one
			// INTERVAL after the previous run. The tick runs on the timer's thread, so it only
			// posts its work to the UI handler.
			drillTimer.schedule(new TimerTask(){
				@Override
				public void run() {
					if (handler == null) {
						return;
					}

					// UIスレッドで実行する
					handler.post(new Runnable() {
						@Override
						public void run() {

							// フラグメントの情報更新メソッドを呼び出す
							MapFragment fragment = (MapFragment)getSupportFragmentManager().findFragmentByTag(MapFragment.class.getName());
							if(null != fragment){

								// The fragment advances its progress first, so the seek bar and
								// location text set below show the new values.
								fragment.updateDrillPlaybackProgress();

								// ビューを取得する
								View rootView = fragment.getView();

								// シークバーを更新する
								((SeekBar)rootView.findViewById(R.id.map_sbPlay)).setProgress(fragment.getDrillPlaybackProgress());

								// 情報表示を更新する
								((TextView)rootView.findViewById(R.id.map_tvLocation)).setText(fragment.getDrillPlaybackInfoMessage());
							}
						}
					});
				}
			}, C.Timer.START_INTERVAL, C.Timer.INTERVAL);
		}
	}

	/**
	 * 訓練経過シミュレータを停止する
	 */
	public final void stopDrillPlayback(){

		// 訓練タイマーを停止する
		if(drillTimer != null){
			// Cancelling stops future ticks, and nulling the field lets startDrillPlayback create
			// a fresh timer.
			drillTimer.cancel();
			drillTimer = null;
		}
	}

	/**
	 * ナビゲーションメニューを更新する
	 */
	public final void updateNavigationMenu(){

		// UIスレッドで実行する
		if (handler == null) {
			return;
		}
		// The work is posted rather than run directly, so callers on any thread can use it; the
		// fragment state is read when the UI thread runs the post, not at call time.
		handler.post(new Runnable() {

			/**
			 * スレッド処理
			 */
			@Override
			public void run() {

				// フラグメントを取得する
				MapFragment fragment = (MapFragment)getSupportFragmentManager().findFragmentByTag(MapFragment.class.getName());
				if(null != fragment){

	                // Only these three items are toggled; every other menu item keeps its
	                // visibility.
	                MenuItem itemDisplay = getNavigationView().getMenu().findItem(R.id.map_bDisplay);
	                MenuItem itemDrillPlay = getNavigationView().getMenu().findItem(R.id.map_bDrillPlay);
	                MenuItem itemPref = getNavigationView().getMenu().findItem(R.id.map_bPref);

					// Only MAP shows any of them. With a route, or with a drill running, only
					// Display is shown; otherwise all three are. Route is checked first, so a
					// route during a drill keeps the main title. Titles change only in MAP.
					switch(fragment.getCurrentMapStatus()){
					case MapFragment.MapStatus.PREPARE:
		            	itemDisplay.setVisible(false);
		            	// 訓練経過シミュレータ表示ボタン非表示
		            	itemDrillPlay.setVisible(false);
		            	itemPref.setVisible(false);
						break;

					case MapFragment.MapStatus.MAP:
						if(fragment.isRouteDisplayed()){
			                itemDisplay.setVisible(true);
			                itemDrillPlay.setVisible(false);
			                itemPref.setVisible(false);
			            	setActionBarTitle(R.string.title_activity_main);
						}else if(fragment.isDrillStarted()){
						    itemDisplay.setVisible(true);
		                    itemDrillPlay.setVisible(false);
		                    itemPref.setVisible(false);
		                    setActionBarTitle(R.string.title_activity_drill);
						}
						else{
			                itemDisplay.setVisible(true);
			                itemDrillPlay.setVisible(true);
			                itemPref.setVisible(true);
			            	setActionBarTitle(R.string.title_activity_main);
						}
						break;

					case MapFragment.MapStatus.DRILL_PLAYBACK:
						itemDisplay.setVisible(false);
		            	itemDrillPlay.setVisible(false);
		            	itemPref.setVisible(false);
						break;

					case MapFragment.MapStatus.PRESET_SELECT:
		            	itemDisplay.setVisible(false);
		            	itemDrillPlay.setVisible(false);
		            	itemPref.setVisible(false);
						break;

					case MapFragment.MapStatus.SAVEMAP_SELECT:
						itemDisplay.setVisible(false);
		            	itemDrillPlay.setVisible(false);
		            	itemPref.setVisible(false);
						break;

					default:
						break;
					}
				}
			}
		});
	}

	/**
	 * 地図レイアウトを更新する
	 */
	public final void updateMapLayout(){

		// UIスレッドで実行する
		if (handler == null) {
			return;
		}
		handler.post(new Runnable() {

			/**
			 * スレッド処理
			 */
			@Override
			public void run() {

				// フラグメントを取得する
				MapFragment fragment = (MapFragment)getSupportFragmentManager().findFragmentByTag(MapFragment.class.getName());
				if(null != fragment){

					// 地図画面の各ビューを取得する
					View rootView = fragment.getView();
					// Views are looked up fresh on each run. Each status then sets the visibility
					// of nearly every overlay, so the result depends mostly on the current status
					// rather than the previous one.
					ProgressBar pbWait = rootView.findViewById(R.id.map_pbWait);
				    ImageView ibCenter = rootView.findViewById(R.id.map_ibCenter);
				    TextView tvInformation = rootView.findViewById(R.id.map_tvInformation);
				    TextView tvLocation = rootView.findViewById(R.id.map_tvLocation);
				    TextView tvAltitude = rootView.findViewById(R.id.map_tvAltitude);
				    ImageButton ibHeight = rootView.findViewById(R.id.map_ibHeight);
				    SeekBar sbAltitude = rootView.findViewById(R.id.map_sbAltitude);
				    LinearLayout llMapIcons = rootView.findViewById(R.id.map_llMapIcons);
				    LinearLayout llRouteIcons = rootView.findViewById(R.id.map_llRouteIcons);
				    ImageButton ibDrill = rootView.findViewById(R.id.map_ibDrill);
				    ImageButton ibRoute = rootView.findViewById(R.id.map_ibRoute);
				    LinearLayout llDrillPlayer = rootView.findViewById(R.id.map_llDrillPlayer);
				    ImageButton ibPlay = rootView.findViewById(R.id.map_ibPlay);
				    EditText etPresetName = rootView.findViewById(R.id.map_etPresetName);
				    LinearLayout llPresetSelectController = rootView.findViewById(R.id.map_llPresetSelectController);
				    LinearLayout llSaveMapSelectController = rootView.findViewById(R.id.map_llSaveMapSelectController);

					switch(fragment.getCurrentMapStatus()){

					// While preparing, only the progress bar is shown and the drawer is locked.
					case MapFragment.MapStatus.PREPARE:
		            	// プログレスバー表示
		            	pbWait.setVisibility(View.VISIBLE);
						// 各種ビューを非表示
		            	ibCenter.setVisibility(View.GONE);
		            	tvInformation.setVisibility(View.GONE);
		            	tvLocation.setVisibility(View.GONE);
		            	ibHeight.setVisibility(View.GONE);
		            	tvAltitude.setVisibility(View.GONE);
		            	sbAltitude.setVisibility(View.GONE);
		            	llMapIcons.setVisibility(View.GONE);
		            	llRouteIcons.setVisibility(View.GONE);
		            	llDrillPlayer.setVisibility(View.GONE);
		            	llPresetSelectController.setVisibility(View.GONE);
		            	llSaveMapSelectController.setVisibility(View.GONE);
		            	// ナビゲーションドロワーをロックする
		            	lockDrawer();
						break;

					// In MAP, what is shown depends on three fragment flags: route displayed,
					// drill started and geometry selected. The drawer is unlocked.
					case MapFragment.MapStatus.MAP:

		            	// プログレスバー非表示
		            	pbWait.setVisibility(View.GONE);
						// 避難経路表示中（訓練中以外）はセンターアイコンを非表示
						if(fragment.isRouteDisplayed() && !fragment.isDrillStarted()){
							ibCenter.setVisibility(View.GONE);
						}
						// それ以外はセンターアイコンを表示
						else{
							ibCenter.setVisibility(View.VISIBLE);
						}
						// 情報表示
						tvInformation.setText(fragment.getInfoBoxMessage());
						tvInformation.setCompoundDrawablesWithIntrinsicBounds(fragment.getInfoBoxIcon(), null, null, null);
						// ジオメトリ選択中で避難経路未表示の場合
						if(fragment.isGeometrySelected() && !fragment.isRouteDisplayed()){
							// インフォメーターを表示
							tvInformation.setVisibility(View.VISIBLE);
							tvInformation.setSelected(true);
						}
						// 訓練開始時はインフォメーターを表示
						else if(fragment.isDrillStarted()){
							tvInformation.setVisibility(View.VISIBLE);
							tvInformation.setSelected(true);
						}
						// それ以外はインフォメーターを非表示
						else{
							tvInformation.setVisibility(View.GONE);
						}
						// 場所情報ボックスを非表示
	                	tvLocation.setVisibility(View.GONE);
						// 標高切替ボタンを表示
						ibHeight.setBackgroundResource(fragment.getCurrentMapTile() == MapFragment.MapTile.GSI_RELIEF ? R.drawable.btn_icon_on : R.drawable.btn_icon);
	                	// The height button's background shows the on state while the GSI_RELIEF
	                	// tile is active.
	                	ibHeight.setVisibility(View.VISIBLE);
						// 標高情報ボックスを表示
						tvAltitude.setText(fragment.getAltitudeBoxMessage());
	                	tvAltitude.setVisibility(View.VISIBLE);
						// 標高スライダーを表示
						sbAltitude.setVisibility(View.VISIBLE);
						// 地図切替アイコンを表示
						llMapIcons.setVisibility(View.VISIBLE);
						// 経路切替アイコンを表示
						// 訓練開始時
						if(fragment.isDrillStarted()){
							// 訓練経過アイコンを表示
							ibDrill.setImageResource(R.drawable.ic_goo_61);
							ibDrill.setVisibility(View.VISIBLE);
						}
						// ジオメトリ選択時
						else if(fragment.isGeometrySelected()){
							// 訓練設定アイコンを表示
							ibDrill.setImageResource(R.drawable.ic_goo_08);
							ibDrill.setVisibility(View.VISIBLE);
						}
						else{
							// 訓練設定ボタン非表示
							ibDrill.setVisibility(View.INVISIBLE);
						}
						// 経路切替ボタンの表示制御
						// 避難経路表示中の場合
						if(fragment.isRouteDisplayed()){
							// A displayed route shows the button in its on state; a selected
							// geometry without a route shows it off; otherwise it is hidden.
							ibRoute.setBackgroundResource(R.drawable.btn_icon_on);
							ibRoute.setVisibility(View.VISIBLE);
						}
						// 避難経路未表示中の場合
						else if(fragment.isGeometrySelected()){
							ibRoute.setBackgroundResource(R.drawable.btn_icon);
							ibRoute.setVisibility(View.VISIBLE);
						}
						else{
							// INVISIBLE rather than GONE keeps the icon's slot; the whole row is
							// hidden below when neither icon is visible.
							ibRoute.setVisibility(View.INVISIBLE);
						}
						// 経路切替アイコンを表示
						if(ibDrill.getVisibility() == View.VISIBLE || ibRoute.getVisibility() == View.VISIBLE){
							// This reads the visibilities set just above, so it must stay after
							// both icon blocks. With both icons INVISIBLE, the row becomes GONE.
							llRouteIcons.setVisibility(View.VISIBLE);
						}
						else{
							llRouteIcons.setVisibility(View.GONE);
						}
						// 訓練経過シミュレータを非表示
	                    llDrillPlayer.setVisibility(View.GONE);
						// プリセット選択コントローラを非表示
	                    llPresetSelectController.setVisibility(View.GONE);
	                    // 保存地図選択コントローラを非表示
	                    llSaveMapSelectController.setVisibility(View.GONE);
		            	// ナビゲーションドロワーをアンロックする
		            	unlockDrawer();
						break;

					// Playback hides map and route switching and shows the player with the
					// location text. The play button's icon follows whether playback is currently
					// playing.
					case MapFragment.MapStatus.DRILL_PLAYBACK:
		            	// プログレスバー非表示
		            	pbWait.setVisibility(View.GONE);
		            	// センターアイコン非表示
		            	ibCenter.setVisibility(View.GONE);
						// 情報表示
						tvInformation.setText(fragment.getInfoBoxMessage());
						tvInformation.setCompoundDrawablesWithIntrinsicBounds(fragment.getInfoBoxIcon(), null, null, null);
						tvInformation.setVisibility(View.VISIBLE);
						tvInformation.setSelected(true);
		            	// 訓練経過情報を表示
		            	tvLocation.setText(fragment.getDrillPlaybackInfoMessage());
						tvLocation.setVisibility(View.VISIBLE);
						// 標高切替ボタンを表示
						ibHeight.setBackgroundResource(fragment.getCurrentMapTile() == MapFragment.MapTile.GSI_RELIEF ? R.drawable.btn_icon_on : R.drawable.btn_icon);
		            	ibHeight.setVisibility(View.VISIBLE);
						// 標高情報ボックスを表示
						tvAltitude.setText(fragment.getAltitudeBoxMessage());
		            	tvAltitude.setVisibility(View.VISIBLE);
		            	// 標高スライダーを表示
		            	sbAltitude.setVisibility(View.VISIBLE);
						// 地図切替アイコンを非表示
						llMapIcons.setVisibility(View.GONE);
						// 経路切替アイコンを非表示
						llRouteIcons.setVisibility(View.GONE);
						// 再生ボタンを更新する
						ibPlay.setImageResource(fragment.isDrillPlaybackPlaying() ? R.drawable.ic_goo_61 : R.drawable.ic_goo_60);
						// 訓練経過シミュレータを表示
		            	llDrillPlayer.setVisibility(View.VISIBLE);
		            	llPresetSelectController.setVisibility(View.GONE);
		            	llSaveMapSelectController.setVisibility(View.GONE);
		            	// ナビゲーションドロワーをアンロックする
		            	unlockDrawer();

						break;

					// The selection modes show only the center icon and their own controller,
					// clear the preset name field, and lock the drawer, which also hides the home
					// button.
					case MapFragment.MapStatus.PRESET_SELECT:
						// 各種ビューを非表示
		            	pbWait.setVisibility(View.GONE);
		            	// センターアイコン表示
		            	ibCenter.setVisibility(View.VISIBLE);
		            	tvInformation.setVisibility(View.GONE);
		            	tvLocation.setVisibility(View.GONE);
		            	ibHeight.setVisibility(View.GONE);
		            	tvAltitude.setVisibility(View.GONE);
		            	sbAltitude.setVisibility(View.GONE);
		            	llMapIcons.setVisibility(View.GONE);
		            	llRouteIcons.setVisibility(View.GONE);
		            	llDrillPlayer.setVisibility(View.GONE);
		            	// The name field is emptied on every layout rebuild in this status.
		            	etPresetName.setText("");
		            	// プリセット選択コントローラを表示
		            	llPresetSelectController.setVisibility(View.VISIBLE);
		            	llSaveMapSelectController.setVisibility(View.GONE);
		            	// ナビゲーションドロワーをロックする
		            	lockDrawer();

						break;

					// Same as PRESET_SELECT, except that the save-map controller is the one shown.
					case MapFragment.MapStatus.SAVEMAP_SELECT:
						// 各種ビューを非表示
		            	pbWait.setVisibility(View.GONE);
		            	// センターアイコン表示
		            	ibCenter.setVisibility(View.VISIBLE);
		            	tvInformation.setVisibility(View.GONE);
		            	tvLocation.setVisibility(View.GONE);
		            	ibHeight.setVisibility(View.GONE);
		            	tvAltitude.setVisibility(View.GONE);
		            	sbAltitude.setVisibility(View.GONE);
		            	llMapIcons.setVisibility(View.GONE);
		            	llRouteIcons.setVisibility(View.GONE);
		            	llDrillPlayer.setVisibility(View.GONE);
		            	etPresetName.setText("");
		            	// プリセット選択コントローラを非表示
		            	llPresetSelectController.setVisibility(View.GONE);
		            	// 保存地図選択コントローラを表示
		            	llSaveMapSelectController.setVisibility(View.VISIBLE);
		            	// ナビゲーションドロワーをロックする
		            	lockDrawer();
						break;

					// Unknown statuses leave every view as it was.
					default:
						break;
					}
				}
			}
		});
	}

	/**
	 * OKボタン付きのアラートダイアログを表示する
	 * @param message メッセージ
	 * @param listener OKボタン押下時のリスナ
	 */
	public void showAlertDialog(String message, DialogInterface.OnClickListener listener) {
		// Has only an OK button. Outside taps cannot dismiss it, but the back key still can, and
		// then the listener is not called.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
		builder.setMessage(message);
		builder.setPositiveButton(getString(R.string.common_ok), listener);
		Dialog dialog = builder.create();
		// Applies only to touches outside the dialog.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

    /**
     * 共有プリファレンス変更リスナ
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		/**
		 * 共有プリファレンスに変化があった場合
		 * @param prefs プリファレンス
		 * @param key キー
		 */
    	@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

    		// 緯度・経度が更新された場合
    		if(key != null && (key.equals("lib_pref_sys_latitude") || key.equals("lib_pref_sys_longitude"))){

    			// 緯度・経度を取得する
    			double latitude = G.libPrefs.getDouble("lib_pref_sys_latitude", C.Defaults.DOUBLE_ON_PREF);
    			// Both coordinates are re-read rather than only the changed key, so a plot happens
    			// only once neither one still equals the not-stored default.
    			double longitude = G.libPrefs.getDouble("lib_pref_sys_longitude", C.Defaults.DOUBLE_ON_PREF);

    			// デフォルト値以外の場合
    			if(latitude != C.Defaults.DOUBLE_ON_PREF && longitude != C.Defaults.DOUBLE_ON_PREF){

    				// フラグメントを取得する
    				MapFragment fragment = (MapFragment)getSupportFragmentManager().findFragmentByTag(MapFragment.class.getName());
    				// Plots with the current heading field. The compass path replots the same way
    				// through MarkerPlotRunnable, so either a new position or a new heading
    				// redraws the marker.
    				if(null != fragment){

    					// 現在地表示JS処理を実行する
    					fragment.callJsPlotCurrentMarker(new LatLng(latitude, longitude), heading);
    				}
    			}
    		}
		}
    };

	/**
	 * 端末方向センサのイベントリスナ
	 */
    public final SensorEventListener sensorListener = new CompassListener(this);

}
