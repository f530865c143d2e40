/*
 * Customizes the library's city picker. It hides the parent level and uses the app's key colors
 * for the action bar. On a city lookup error it switches to the plain city list and shows an error
 * dialog.
 */
package jp.lg.tokushima.naka.town.bousaiapp.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import jp.lg.tokushima.naka.town.bousaiapp.R;

public class CityPickerActivity extends jp.ne.gallenor.lib.activities.CityPickerActivity {
	@Override
	public boolean isDisplayParent() {
		return false;
	}

	@Override
	public void onGetCityError() {
		// Sets the base class flag before swapping fragments; the new CityFragment receives
		// isDisplayParent(), here false, through its arguments.
		mChoiceCity = true;
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(getString(R.string.jp_ne_gallenor_lib_pref_select_city));
		}
		// Uses the platform fragment manager because CityFragment is held as an
		// android.app.Fragment.
		FragmentManager manager = getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		Fragment f = new jp.ne.gallenor.lib.activities.CityPickerActivity.CityFragment();
		Bundle args = new Bundle();
		args.putBoolean(jp.ne.gallenor.lib.activities.CityPickerActivity.CityFragment.ARG_IS_DISP_PARENT, isDisplayParent());
		f.setArguments(args);
		// Zero pop animations mean back navigation is not animated. The answer may arrive after the state was saved.
		transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, 0, 0).replace(R.id.jp_ne_gallenor_lib_fragment_container, f).commitAllowingStateLoss();
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
		builder.setMessage(getString(R.string.m_err_0010));
		builder.setPositiveButton(getString(R.string.common_ok), null);
		AlertDialog dialog = builder.create();
		// Touching outside does not close the dialog; its OK button has no listener beyond closing
		// it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	@Override
	public int getActionBarBackGroundColor() {
		return getResources().getColor(R.color.key_color_1);
	}

	@Override
	public int getActionBarTitleTextColor() {
		return getResources().getColor(R.color.key_font_1);
	}
}
