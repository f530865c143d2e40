/*
 * Main menu hub with a navigation drawer and a HomeFragment. onCreate restores or reads the push
 * start URL and asks for location permission through explanation dialogs, plus notification
 * permission on API 33 and above. It then builds the drawer menu and registers a drawer listener.
 * Most drawer selections only store an intent in mDispatchIntent and close the drawer; the
 * listener starts that intent once the drawer has closed. onResume checks push registration and
 * records a flag for each alliance app. onEndCommunication opens a stored start URL in
 * PushDetailActivity at most once, and urlHandled is kept across recreation.
 */
package jp.lg.tokushima.naka.town.bousaiapp.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.navigation.NavigationView;

import java.util.List;

import jp.lg.tokushima.naka.town.bousaiapp.C;
import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.db.BousaiDatabaseHelper;
import jp.lg.tokushima.naka.town.bousaiapp.db.entities.InformationEntity;
import jp.lg.tokushima.naka.town.bousaiapp.db.models.InformationModel;
import jp.lg.tokushima.naka.town.bousaiapp.fragments.HomeFragment;
import jp.lg.tokushima.naka.town.bousaiapp.util.LoginUtil;
import jp.lg.tokushima.naka.town.bousaiapp.util.PermissionUtil;
import jp.lg.tokushima.naka.town.bousaiapp.webapi.apis.GetPushMessageAPI;
import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.db.Database;
import jp.ne.gallenor.lib.location.LocationService;
import jp.ne.gallenor.lib.utils.LogUtils;
import jp.ne.gallenor.lib.utils.PlayServicesUtils;

import org.json.JSONObject;

/**
 * 防災アプリのメニューアクティビティ
 */
public class MenuActivity extends BousaiActivity implements NavigationView.OnNavigationItemSelectedListener {
    /* ########################################################################################## */
    /* # VARIABLE DEFINITIONS ################################################################### */
    /* ########################################################################################## */
    /* PN startUrl */
    public final String startUrlKey = "a1";
    /**
     * Set from the launching intent or from saved state, and set to null once onEndCommunication
     * has opened it.
     */
    public String startUrl;

    /* startUrl 処理済みフラグ */
	public final String handledKey = "a2";
    /**
     * Becomes true when the start URL has been opened. It is saved under handledKey, so a
     * recreated activity does not open the same URL again.
     */
    public boolean urlHandled = false;

    /* Dispatch Intent */
    public Intent mDispatchIntent = null;

    // 起動時に許可を求める場合の requestCode
    public final int locationRequestCode = 1;
    /**
     * Request codes tell onRequestPermissionsResult which request a result belongs to. Only
     * locationRequestCode has a case there.
     */
    public final int notificationRequestCode = 2;

    /* ########################################################################################## */
    /* # METHOD DEFINITIONS ##################################################################### */
    /* ########################################################################################## */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.dMethodName();

        // On recreation both values come from saved state, not the intent. A URL already opened
        // before a rotation therefore stays handled.
        if (savedInstanceState != null) {
            // 2回目以降の起動時
			urlHandled = savedInstanceState.getBoolean(handledKey);
            startUrl = savedInstanceState.getString(startUrlKey, null);
        } else {
            // 初回起動時
			urlHandled = false;
            Intent intent = getIntent();
            // On a first creation startUrl is the "startUrl" extra, or null when the launch intent
            // carries none.
            startUrl = intent.getStringExtra("startUrl");
        }

        /* 位置情報のパーミッションリクエスト */
        if (PermissionUtil.isPermissionGranted(MenuActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // The location service starts at once when permission is already held. Otherwise it
            // starts only from onRequestPermissionsResult after the user grants it.
            startService(new Intent(MenuActivity.this, LocationService.class));
        } else {
            // The system permission prompt appears only after the user presses OK in this
            // explanation dialog.
            showAlertDialog(getString(R.string.implore_fine_location), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestLocationPermission();
                }
            });
        }

        /* API 33 以上の場合はプッシュ通知のパーミッションをリクエストする */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !PermissionUtil.isPermissionGranted(MenuActivity.this, Manifest.permission.POST_NOTIFICATIONS)) {
            // Runtime notification permission exists only from API 33, so older versions skip this
            // dialog entirely.
            showAlertDialog(getString(R.string.implore_push_notification), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestNotificationPermission();
                }
            });
        }


		sendCommunicationLog("アプリ起動");

        /* レイアウトのセットアップ */
        this.setupLayout(LAYOUT_FIXED_NAV);

        /* ActionBar のセットアップ */
		getToolbar().setTitleTextColor(getResources().getColor(R.color.key_font_1));
		getToolbar().setBackgroundColor(getResources().getColor(R.color.key_color_1));
        // The plain title is cleared and replaced by the actionbar_menu custom view. Both steps
        // are skipped when there is no action bar.
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setTitle("");
            this.getSupportActionBar().setCustomView(R.layout.actionbar_menu);
            this.getSupportActionBar().setDisplayShowCustomEnabled(true);
        }

        /* フラグメントの構築 */
        if (savedInstanceState == null) {
            // Only on a first creation. After recreation the fragment manager restores the
            // HomeFragment registered under HomeFragment.TAG.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.jp_ne_gallenor_lib_fragment_container, new HomeFragment(), HomeFragment.TAG);
            transaction.commit();
        }

        /* NavigationView のセットアップ */
        this.getNavigationView().inflateMenu(R.menu.navigation_bousai);
        this.getNavigationView().setNavigationItemSelectedListener(this);
		// The account item is visible only when logged in. onResume repeats this, so a login made
		// in another activity shows up when the user returns.
		this.getNavigationView().getMenu().findItem(R.id.menu_navigation_pref_account).setVisible(LoginUtil.isLogin());
		// 通報番号が登録されていないばあい、プッシュ設定項目は非表示とする
		String display_number = G.appPrefs.getString("app_pref_display_number", null);
		// A null or empty number both hide the push setting item. This check runs only in
		// onCreate; onResume does not repeat it.
		if (display_number == null || display_number.isEmpty()) {
			this.getNavigationView().getMenu().findItem(R.id.menu_navigation_push_setting).setVisible(false);
		}
        // Concatenating with "" passes a String as the format argument for nav_menu_app_version,
        // whatever the type of G.versionName.
        this.getNavigationView().getMenu().findItem(R.id.menu_app_version).setTitle(getString(R.string.nav_menu_app_version, G.versionName + ""));

        /* DrawerListener のセットアップ */
		this.getDrawerLayout().setDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				LogUtils.d("Drawer closed.");

				/* Intent の作成 */
				dispatchIntent();
			}

			@Override
			public void onDrawerStateChanged(int newState) {
			}
		});

    }

    @Override
    public void onResume() {
        super.onResume();

        /* Push registration check */
        if (PlayServicesUtils.checkGooglePlayServices(this)) {
            // Registration runs in the background only when the Play services check passes and the
            // stored registration ID is empty. The check repeats on every resume.
            if (this.getRegistrationId().isEmpty()) {
                this.registerInBackground();
            } else {
                LogUtils.d("Already registered, registration ID=" + this.getRegistrationId());
            }
        }

		this.getNavigationView().getMenu().findItem(R.id.menu_navigation_pref_account).setVisible(LoginUtil.isLogin());

        /* 連携アプリがインストールされているか確認する */
		for (String app: C.Alliance.APPS) {
			LogUtils.i("found the alliance application = " + app);
			// Every alliance flag is first reset to false, so an app removed since the last resume
			// is marked absent. The scan below sets true only for exact package-name matches.
			G.appPrefs.setBoolean("app_pref_tie_up_apps_" + app, false);
        }
        // Compares every installed package with every alliance package name. For example, two
        // alliance apps and 150 installed packages give 300 comparisons per resume.
        for (ApplicationInfo packageInfo: this.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)) {
	        for (String app: C.Alliance.APPS) {
	        	if (app.contentEquals(packageInfo.packageName)) {
					LogUtils.i("found the alliance application = " + app);
					G.appPrefs.setBoolean("app_pref_tie_up_apps_" + app, true);
        		}
        	}
        }
    }

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any activity result with resultCode 1 restarts this activity, whatever the request code
        // was.
        if(resultCode == 1) {
            restartActivity();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Cleared first, so a selection that stores no intent leaves nothing stale for the
        // drawer-close handler to start.
        mDispatchIntent = null;

        switch (menuItem.getItemId()) {
            case R.id.menu_navigation_push_setting: {
                LogUtils.d("menu_navigation_push_setting");

                /* プッシュ通知設定アクティビティの起動 */
                mDispatchIntent = new Intent(MenuActivity.this, PushSettingActivity.class);
            }
            break;
			case R.id.menu_navigation_pref_account: {
				LogUtils.d("menu_navigation_pref_account");

				/* アカウント情報アクティビティの起動 */
				mDispatchIntent = new Intent(MenuActivity.this, ContentsListActivity.class);
				// Opens the account settings contents through ContentsListActivity, started later
				// when the drawer closes.
				mDispatchIntent.putExtra(ContentsListActivity.INTENT_EXTRA_KEY_CONTENTS_ID, C.Cid.ACCOUNT_SETTINGS);
			}
            break;
            case R.id.menu_navigation_help: {
                LogUtils.d("menu_navigation_help");

				// 現在のログイン権限に対してヘルプコンテンツを切り替える
				int contentsId;
				// Help contents follow the login role. A resident is checked first, then fire
				// brigade, general officer and master officer. A logged-out user or an unmatched
				// role falls back to HELP_RESIDENT.
				if (LoginUtil.isLogin()) {
					if (LoginUtil.isResident()) {
						// 登録した住民向け
						contentsId = C.Cid.HELP_RESIDENT;
					} else {
						if (LoginUtil.isFireBrigade()) {
							// 消防団向け
							contentsId = C.Cid.HELP_FIRE_BRIGADE;
						} else if (LoginUtil.isOfficerGeneral()) {
							// 一般職員向け
							contentsId = C.Cid.HELP_OFFICER_GENERAL;
						} else if (LoginUtil.isOfficerMaster()) {
							// 管理者向け
							contentsId = C.Cid.HELP_OFFICER_MASTER;
						} else {
							contentsId = C.Cid.HELP_RESIDENT;
						}
					}
				} else {
					// アカウント未登録住民向け
					contentsId = C.Cid.HELP_RESIDENT;
				}

                /* コンテンツアクティビティの起動 */
                mDispatchIntent = new Intent(MenuActivity.this, ContentsListActivity.class);
				mDispatchIntent.putExtra(ContentsListActivity.INTENT_EXTRA_KEY_CONTENTS_ID, contentsId);
            }
            break;
			case R.id.menu_navigation_terms_of_service: {
				LogUtils.d("menu_navigation_terms_of_service");

                /* コンテンツアクティビティの起動 */
				this.dispatchContentsActivity(90000);
			}
			break;
			case R.id.menu_navigation_debug_console: {
				LogUtils.d("menu_navigation_debug_console");

				/* デバッグコンソールの起動 */
				mDispatchIntent = new Intent(MenuActivity.this, EventConsoleActivity.class);
            }
			break;
            case R.id.menu_navigation_debug_latest_push: {
                LogUtils.d("menu_navigation_latest_push");

				/* GET リクエストを発行し最新情報を取得 */
                Request<JSONObject> request = new JsonObjectRequest(
						GetPushMessageAPI.getRequest(),
						null,
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								/* 取得したプッシュ通知を DB に保存 */
								List<InformationEntity> entities = GetPushMessageAPI.getEntity(response);
                                // A writable database is opened for each response and closed in
                                // finally, even when an insert throws partway through the list.
                                Database db = Database.open(new BousaiDatabaseHelper(getApplicationContext()).getWritableDatabase());
                                try {
									for (InformationEntity e : entities) {
										InformationModel.insert(db, e);
									}
								} finally {
                                    db.close();
								}
							}
						},
						null
				);
				// One retry with backoff multiplier 1. Volley adds timeout × multiplier after each
				// attempt, so a 10-second timeout becomes 20 seconds on the retry.
				request.setRetryPolicy(new DefaultRetryPolicy(C.Network.HTTP_CONNECTION_TIMEOUT, 1, 1f));
				this.getRequestQueue().add(request);
            }
            break;
        }

        menuItem.setCheckable(false);
        // Closing the drawers fires onDrawerClosed, which starts the intent stored above. This
        // step is what completes most selections.
        this.getDrawerLayout().closeDrawers();
        return true;
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Only the location request has a case. A grant starts LocationService; a denial and the
		// notification request's result change nothing here.
		switch (requestCode) {
			case locationRequestCode:
				if (PermissionUtil.isGranted(grantResults)) {
					startService(new Intent(this, LocationService.class));
				}
				break;
		}
	}

    public final void requestLocationPermission() {
        // Called from the explanation dialog's OK button. The result returns through
        // onRequestPermissionsResult with locationRequestCode.
        PermissionUtil.requestPermission(MenuActivity.this, locationRequestCode, Manifest.permission.ACCESS_FINE_LOCATION);
    }

	public final void requestNotificationPermission() {
		PermissionUtil.requestPermission(MenuActivity.this, notificationRequestCode, Manifest.permission.POST_NOTIFICATIONS);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        switch (item.getItemId()) {
            case android.R.id.home:
				// The home button opens the drawer instead of navigating up, and the event is
				// reported as consumed.
				this.getDrawerLayout().openDrawer(GravityCompat.START);
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtils.dMethodName();

        // Saved so onCreate can restore both values after recreation instead of reading the intent
        // again.
        outState.putBoolean(handledKey, urlHandled);
        outState.putString(startUrlKey, startUrl);
    }
    public void onEndCommunication () {
		// Opens the start URL at most once. urlHandled is set before startActivity and startUrl is
		// cleared after, so any later call does nothing.
		if (!urlHandled && startUrl != null) {
			urlHandled = true;
			Intent intent = new Intent(this, PushDetailActivity.class);
			intent.putExtra("startUrl", startUrl);
			startActivity(intent);
			startUrl = null;
		}
    }

	// 指定のダイアログの制御をアクティビティにて行う
	public void showAlertDialog(String msg, DialogInterface.OnClickListener positiveListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
		builder.setMessage(msg);
		builder.setPositiveButton(getString(R.string.common_ok), positiveListener);
		Dialog dialog = builder.create();
		// Only touches outside the dialog are blocked. The OK button is the only path to the
		// positive listener.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public void restartActivity() {
		// Finishes and relaunches the same intent with animations suppressed, so the restart is
		// not visible. The push start URL is already handled, so it is not handed on.
		overridePendingTransition(0, 0);
		// The intent is fetched after finish, which still works because getIntent returns the
		// intent this instance was started with.
		finish();

		Intent intent = getIntent();
		intent.removeExtra("startUrl");
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		overridePendingTransition(0, 0);
		startActivity(intent);
	}

	public void dispatchIntent() {
		// The intent is cleared right after it starts, so a later drawer close with no new
		// selection does not launch it again.
		if (this.mDispatchIntent != null) {
			this.startActivity(mDispatchIntent);
			/* mDispatchIntent をクリア */
			this.mDispatchIntent = null;
		}
	}

}
