/*
 * Hosts PrefPushFragment under a fixed tag and routes child pickers to it. Tapping an area opens
 * CityPickerActivity with duplicate removal on, using the tapped position as the request code.
 * Tapping the volcano entry opens VolcanoSelectActivity with request code 0. Results come back to
 * onActivityResult, which passes any returned AreaInfo to the fragment with that request code.
 * Back and Up both call the fragment's startCommunication.
 */
package jp.ne.gallenor.lib.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import jp.ne.gallenor.lib.R;
import jp.ne.gallenor.lib.base.BaseActivity;
import jp.ne.gallenor.lib.fragments.PrefPushFragment;
import jp.ne.gallenor.lib.models.bousai.AreaInfo;
import jp.ne.gallenor.lib.utils.LogUtils;

public class PrefPushActivity extends BaseActivity {

    public String getActionBarTitle()   { return getString(R.string.jp_ne_gallenor_lib_pref_push);   }
    /**
     * Factory hook used only on first creation. Every later lookup depends on the
     * PrefPushFragment.TAG tag set when it is added.
     */
    public PrefPushFragment  getPrefPushFragment() { return new PrefPushFragment(); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.dMethodName();

        setupLayout(LAYOUT_FIXED);

        if (savedInstanceState == null) {
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            final PrefPushFragment prefPushFragment = getPrefPushFragment();
            fragmentTransaction.replace(R.id.jp_ne_gallenor_lib_fragment_container, prefPushFragment, PrefPushFragment.TAG);
            fragmentTransaction.commit();
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getActionBarTitle());
        }
        getToolbar().setTitleTextColor(Color.WHITE);
        getToolbar().setBackgroundColor(Color.GRAY);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                final PrefPushFragment prefPushFragment = (PrefPushFragment)getSupportFragmentManager().findFragmentByTag(PrefPushFragment.TAG);
                if (prefPushFragment != null) {
                    prefPushFragment.startCommunication();
                    // With the fragment present, returning false without calling super keeps Back
                    // from closing the activity. Without the fragment, Back falls through to
                    // default handling.
                    return false;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtils.dMethodName();

        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            PrefPushFragment fragment = (PrefPushFragment)getSupportFragmentManager().findFragmentByTag(PrefPushFragment.TAG);
            if (fragment != null) {
                fragment.startCommunication();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    public void onVolcanoClicked() {
        LogUtils.dMethodName();
        startActivityForResult(new Intent(this, VolcanoSelectActivity.class), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.d("result = "+requestCode);
        // If the fragment is not found, the result is dropped.
        PrefPushFragment fragment = (PrefPushFragment)getSupportFragmentManager().findFragmentByTag(PrefPushFragment.TAG);
        if (fragment != null) {
            if ( data != null ) {
                // Returned data is read as an AreaInfo under its class-name key, the key
                // CityPickerActivity writes. requestCode tells the fragment which row the result
                // belongs to.
                AreaInfo areaInfo = (AreaInfo)data.getSerializableExtra(AreaInfo.class.getName());
                LogUtils.d("City = "+areaInfo.prefecture+" "+areaInfo.localName);
                fragment.setAreaInfo(requestCode, areaInfo);
            } else {
                LogUtils.d("onActivityResult data is NULL");
            }
            // Runs whether or not data came back, so the volcano display is refreshed after either
            // picker returns.
            fragment.updateSelectedVolcano();
        }
    }

    public void onAreaClicked(int targetPosition) {
        LogUtils.d("pos = "+targetPosition);
        Intent  intent = new Intent(this, CityPickerActivity.class);
        intent.putExtra(CityPickerActivity.ARG_BOOLEAN_REMOVE_DUPLICATE, true);
        // targetPosition is also the request code, so onActivityResult can route the city to the
        // tapped row.
        startActivityForResult(intent, targetPosition);
    }
}
