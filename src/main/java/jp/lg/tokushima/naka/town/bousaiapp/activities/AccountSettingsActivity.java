/*
 * Hosts one account-settings screen chosen by an integer intent extra. onCreate reads the extra,
 * colors the toolbar and sets the title from getTitleForType. On first creation only, it places
 * the fragment from createFragment into the library's fragment container. Types 1 to 4 select the
 * account confirmation, account update, password update and account release screens.
 */
package jp.lg.tokushima.naka.town.bousaiapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.fragments.AccountConfirmFragment;
import jp.lg.tokushima.naka.town.bousaiapp.fragments.AccountReleaseFragment;
import jp.lg.tokushima.naka.town.bousaiapp.fragments.AccountSettingsFragment;
import jp.lg.tokushima.naka.town.bousaiapp.fragments.AccountUpdateFragment;
import jp.lg.tokushima.naka.town.bousaiapp.fragments.PasswordUpdateFragment;
import jp.ne.gallenor.lib.exceptions.ApplicationException;

public class AccountSettingsActivity extends BousaiActivity {
	public final static String TAG = AccountSettingsActivity.class.getName();
	/**
	 * {@link android.content.Intent#getExtras()} でアカウント設定列挙定数を取得するためのキーです。
	 */
	public static final String INTENT_EXTRA_KEY_SETTING_TYPE =
			AccountSettingsActivity.class.getName() + ".intent.extra.key.setting_type";

	/**
	 * Values for INTENT_EXTRA_KEY_SETTING_TYPE; callers must send one of these, because -1 serves
	 * as the missing marker.
	 */
	public static final int SETTING_TYPE_ACCOUNT_CONFIRM = 1;
	public static final int SETTING_TYPE_ACCOUNT_UPDATE = 2;
	public static final int SETTING_TYPE_PASSWORD_UPDATE = 3;
	public static final int SETTING_TYPE_ACCOUNT_DELETE = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupLayout(LAYOUT_HIDE_SCROLL);

		// アカウント設定種別を取得します
		int settingType = -1;
		Intent intent = getIntent();
		if(intent != null){
			settingType = intent.getIntExtra(INTENT_EXTRA_KEY_SETTING_TYPE, -1);
		}
		// A missing extra, or a missing intent, leaves -1 and aborts creation with error code 100.
		if(settingType == -1){
			throw new ApplicationException(100, "Failure get settingtype from intent extras.");
		}

		getToolbar().setTitleTextColor(getResources().getColor(R.color.key_font_1));
		getToolbar().setBackgroundColor(getResources().getColor(R.color.key_color_1));

		if(getSupportActionBar() != null){
			getSupportActionBar().setTitle(getTitleForType(settingType));
		}

		// On recreation the fragment manager restores the existing fragment, so adding one again
		// would stack a second copy.
		if (savedInstanceState == null){
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			AccountSettingsFragment f = createFragment(settingType);
			// The fragment is registered under f.getClassTag(), so it can be found later by that
			// tag.
			transaction.replace(R.id.jp_ne_gallenor_lib_fragment_container, f, f.getClassTag());
			transaction.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()){
			case android.R.id.home:
				// Finishes on the home button, then still passes the item on to the base class.
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns an empty string for any type outside 1 to 4.
	 */
	public final String getTitleForType(int type){
		switch(type){
			case SETTING_TYPE_ACCOUNT_CONFIRM:
				return getString(R.string.account_confirm);
			case SETTING_TYPE_ACCOUNT_UPDATE:
				return getString(R.string.account_update);
			case SETTING_TYPE_PASSWORD_UPDATE:
				return getString(R.string.password_update);
			case SETTING_TYPE_ACCOUNT_DELETE:
				return getString(R.string.account_release);
		}
		return "";
	}

	/**
	 * Returns a new fragment for types 1 to 4 and null for any other value.
	 */
	public final AccountSettingsFragment createFragment(int type){
		switch(type){
			case SETTING_TYPE_ACCOUNT_CONFIRM:
				return new AccountConfirmFragment();
			case SETTING_TYPE_ACCOUNT_UPDATE:
				return new AccountUpdateFragment();
			case SETTING_TYPE_PASSWORD_UPDATE:
				return new PasswordUpdateFragment();
			case SETTING_TYPE_ACCOUNT_DELETE:
				return new AccountReleaseFragment();
		}
		return null;
	}
}
