/*
 * Shows the information list for one distribution group. The group string comes from the saved
 * state when the activity is recreated, otherwise from the launching intent's extra. If neither
 * supplies it, the activity throws an ApplicationException. On a first creation the group is
 * passed to a new InformationFragment as an argument. onSaveInstanceState writes the group back
 * under the same key, so a recreated activity reads it the same way. The toolbar title is chosen
 * by comparing the group with four group constants.
 */
package jp.lg.tokushima.naka.town.bousaiapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import jp.lg.tokushima.naka.town.bousaiapp.C;
import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.fragments.InformationFragment;
import jp.ne.gallenor.lib.exceptions.ApplicationException;

/**
 * 配信グループ別の情報一覧アクティビティ
 *
 */
public class InformationActivity extends BousaiActivity {
	/* ########################################################################################## */
	/* # CONST DEFINITIONS ###################################################################### */
	/* ########################################################################################## */
	public static final String EXTRAKEY_GOO_DISTRIBUTION_GROUP = InformationActivity.class.getName() + ".extrakey.goo_distribution_group";

	/* ########################################################################################## */
	/* # VARIABLE DEFINITIONS ################################################################### */
	/* ########################################################################################## */
	public String distributionGroup = null;

	/* ########################################################################################## */
	/* # METHOD DEFINITIONS ##################################################################### */
	/* ########################################################################################## */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* Setup layout. */
		this.setupLayout(LAYOUT_FIXED);

		/* Get intent extra's value. */
		if (savedInstanceState != null) {
			// On recreation the value comes from the bundle written by onSaveInstanceState. That
			// bundle reuses the intent-extra key, so one key serves both sources.
			this.distributionGroup = savedInstanceState.getString(EXTRAKEY_GOO_DISTRIBUTION_GROUP);
		} else {
			Intent intent = getIntent();

			if (intent != null) {
				// getStringExtra returns null when the extra is absent, which leads to the
				// exception below.
				this.distributionGroup = intent.getStringExtra(EXTRAKEY_GOO_DISTRIBUTION_GROUP);
			}
		}

		/* Check arguments. */
		if (this.distributionGroup == null) {
			// Raised before any fragment is created, so InformationFragment never starts without a
			// group.
			throw new ApplicationException(100, "Failure get Arguments.");
		}

		/* Check fragment created or not. */
		if (savedInstanceState == null) {
			// Only on a first creation. A restored InformationFragment keeps its arguments bundle,
			// so the group does not need to be passed again.
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			Fragment fragment = new InformationFragment();
			Bundle args = new Bundle();
			// The fragment reads the group from its arguments under ARG_GOO_DISTRIBUTION_GROUP,
			// not from this activity's field.
			args.putString(InformationFragment.ARG_GOO_DISTRIBUTION_GROUP, this.distributionGroup);
			fragment.setArguments(args);
			transaction.replace(R.id.jp_ne_gallenor_lib_fragment_container, fragment);
			transaction.commit();
		}

		/* Configure the toolbar. */
		getToolbar().setBackgroundColor(getResources().getColor(R.color.key_color_1));
		// Title and background colors come from resources, so a theme change only needs the color
		// values edited.
		getToolbar().setTitleTextColor(getResources().getColor(R.color.key_font_1));

		if ((getSupportActionBar() == null) | (getToolbar() == null)) {
			throw new ApplicationException(100, "Widgets is NULL");
		}
		// Matching uses equals on the group string. A group that matches none of the four
		// constants leaves the title unchanged instead of raising an error.
		if (this.distributionGroup.equals(C.GooDistributionGroups.URGENT)) {
			getSupportActionBar().setTitle(getString(R.string.menu_info_urgent));
		} else if (this.distributionGroup.equals(C.GooDistributionGroups.OFFICER)) {
			getSupportActionBar().setTitle(getString(R.string.menu_info_officer));
		}else if (this.distributionGroup.equals(C.GooDistributionGroups.FIRE_BRIGADE)) {
			getSupportActionBar().setTitle(getString(R.string.menu_info_fire_brigade));
		}else if (this.distributionGroup.equals(C.GooDistributionGroups.CITY)) {
			getSupportActionBar().setTitle(getString(R.string.menu_info_city));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The home (up) item finishes the activity, and the superclass result is still returned.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved under the same key as the intent extra. Without this, a recreated activity would
		// find no group in its bundle and throw in onCreate.
		outState.putString(EXTRAKEY_GOO_DISTRIBUTION_GROUP, this.distributionGroup);
	}
}
