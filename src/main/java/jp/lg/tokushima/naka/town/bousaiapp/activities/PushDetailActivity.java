/*
 * Shows the detail screen for one push notification. It reads a notification id (from the
 * "startUrl" extra) and a distribution group from the launching intent, hands both to a
 * PushDetailFragment as arguments, and puts that fragment into the shared fragment container. The
 * toolbar title starts blank and gets the key colour. changeTitle can then set a title that
 * depends on the group. The home button closes the screen.
 */
package jp.lg.tokushima.naka.town.bousaiapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import jp.lg.tokushima.naka.town.bousaiapp.C;
import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.fragments.PushDetailFragment;
import jp.ne.gallenor.lib.base.BaseActivity;
import jp.ne.gallenor.lib.exceptions.ApplicationException;
import jp.ne.gallenor.lib.utils.LogUtils;

public class PushDetailActivity extends BaseActivity {

    /**
     * Extra key for the distribution group string. It is prefixed with this class's full name, so
     * it differs from the plain "startUrl" key that is also read from the same intent.
     */
    public static final String EXTRAKEY_GOO_DISTRIBUTION_GROUP = PushDetailActivity.class.getName() + ".extrakey.goo_distribution_group";

    /**
     * Sets the action bar title from a distribution group code. Any code other than "100" to "103"
     * gets the generic notification title. A null group throws, since equals is called on it.
     */
    public void changeTitle(String group) {
        // When there is no action bar, the method does nothing and group is never read. So a null
        // group throws only when an action bar is present.
        if (getSupportActionBar() != null) {
            if (group.equals(C.GooDistributionGroups.URGENT)) {
                getSupportActionBar().setTitle(getResources().getString(R.string.menu_info_urgent));
            } else if (group.equals(C.GooDistributionGroups.OFFICER)) {
                getSupportActionBar().setTitle(getResources().getString(R.string.menu_info_officer));
            } else if (group.equals(C.GooDistributionGroups.FIRE_BRIGADE)) {
                getSupportActionBar().setTitle(getResources().getString(R.string.menu_info_fire_brigade));
            } else if (group.equals(C.GooDistributionGroups.CITY)) {
                getSupportActionBar().setTitle(getResources().getString(R.string.menu_info_city));
            } else
                getSupportActionBar().setTitle(getResources().getString(R.string.notification_detail));

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtils.dMethodName();

        setupLayout(LAYOUT_FIXED);

        Intent intent = getIntent();
        if (getSupportActionBar() != null) {
            // The title is emptied here. changeTitle is the method in this class that sets a
            // group-specific title.
            getSupportActionBar().setTitle("");
        }
        // getColor(int) on Resources takes no theme. The key colour comes straight from the
        // resource value.
        getToolbar().setBackgroundColor(getResources().getColor(R.color.key_color_1));
        FragmentTransaction transaction;
        Fragment fragment;
        // A missing intent throws code 100 before any fragment is created. The toolbar setup above
        // has already run by then.
        if (intent == null) {
            throw new ApplicationException(100,"Argument is NULL");
        } else 		if (savedInstanceState == null) {
            // Either extra may be absent and so null. Both values are passed to the fragment
            // unchanged, without checks.
            String id = intent.getStringExtra("startUrl");
            String gooDistributionGroup = intent.getStringExtra(EXTRAKEY_GOO_DISTRIBUTION_GROUP);

            LogUtils.d("onCreate push id = " + id);

            transaction = getSupportFragmentManager().beginTransaction();
            fragment = new PushDetailFragment();

            // StartUrl を渡す
            Bundle bundle = new Bundle();
            bundle.putString(PushDetailFragment.ARG_PUSH_ID, id);
            bundle.putString(PushDetailFragment.ARG_GOO_DISTRIBUTION_GROUP, gooDistributionGroup);

            fragment.setArguments(bundle);


            // replace removes whatever fragment the container already holds, so only the detail
            // fragment is left in it.
            transaction.replace(R.id.jp_ne_gallenor_lib_fragment_container, fragment);
            transaction.commit();
        }

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        LogUtils.dMethodName();

        int id = item.getItemId();

        // finish() closes the screen. The item is still passed to the superclass, and its return
        // value is what this method returns.
        if (id ==  android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
