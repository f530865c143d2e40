/*
 * Acts as the launch router. onCreate attaches a LicenseFragment with no view container and
 * configures it through its argument bundle. The bundle holds the license key, the app title, the
 * class names of the activities to open for push messages and for the map, and a notification
 * icon. onStart then reads the agreement flag, opens either MenuActivity or
 * TermsOfServiceActivity, and finishes itself.
 */
package jp.lg.tokushima.naka.town.bousaiapp.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.controllers.MapActivity;
import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.fragments.LicenseFragment;

/**
 * ライセンスフラグメントを登録し、同意状態に応じて遷移するメインアクティビティ
 */
public class MainActivity extends AppCompatActivity {
	/* ########################################################################################## */
	/* # METHOD DEFINITIONS ##################################################################### */
	/* ########################################################################################## */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_main);

		/* ライセンスフラグメントの引数を作成する */
		Bundle args = new Bundle();
		// Every value the fragment needs is passed in this bundle before the fragment is added.
		args.putString(LicenseFragment.LICENSE_KEY, G.licenceKey);
		args.putString(LicenseFragment.APPLICATION_TITLE, getResources().getString(R.string.app_name));
		args.putString(LicenseFragment.FCM_DISPATCH_ACTIVITY, MenuActivity.class.getName());
		args.putString(LicenseFragment.MAP_DISPATCH_ACTIVITY, MapActivity.class.getName());
		args.putInt(LicenseFragment.APPLICATION_NOTIFICATION_ICON, R.drawable.ic_stat_bousai);

		/* フラグメントを追加する */
		Fragment fragment = new LicenseFragment();
		fragment.setArguments(args);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Added with a tag but no container id, so the fragment occupies no place in the
		// activity_main layout.
		transaction.add(fragment, LicenseFragment.TAG);
		transaction.commit();
	}

	@Override
	public void onStart() {
		super.onStart();

		Intent intent = null;
		// A missing flag counts as not agreed because the default is false. A fresh install
		// therefore goes to the terms screen.
		boolean isAgree = G.appPrefs.getBoolean("app_pref_is_agree", false);
		if (isAgree) {
			/* 同意済みの場合はメニューへ遷移する */
			intent = new Intent(MainActivity.this, MenuActivity.class);
		} else {
			/* 未同意の場合はこちらに遷移して同意処理をする */
			intent = new Intent(MainActivity.this, TermsOfServiceActivity.class);
		}
		startActivity(intent);
		// Finishing right after startActivity keeps this router from staying behind the next
		// screen. Back from that screen does not return here.
		finish();
	}
}
