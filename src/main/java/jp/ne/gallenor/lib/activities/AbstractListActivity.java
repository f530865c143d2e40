/*
 * Base for screens that show one list fragment under a coloured toolbar. Subclasses supply the
 * fragment, title, colours and tag, and onCreate places the fragment and styles the toolbar. The
 * Up button closes the screen.
 */
package jp.ne.gallenor.lib.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import jp.ne.gallenor.lib.R;
import jp.ne.gallenor.lib.base.BaseActivity;
import jp.ne.gallenor.lib.fragments.AbstractListFragment;
import jp.ne.gallenor.lib.utils.LogUtils;

public abstract class AbstractListActivity extends BaseActivity {

    abstract public AbstractListFragment getContentsListFragment();

    abstract public String getActionbarTitle();

    abstract public int getActionbarTextColor();

    abstract public int getActionbarBackgroundColor();

    abstract public String getClassTag();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtils.dMethodName();
        super.onCreate(savedInstanceState);

        setupLayout(LAYOUT_FIXED);

        // This runs only on first creation. After recreation the fragment manager restores the
        // fragment it already holds, and replacing it would throw away that restored fragment's
        // state.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            AbstractListFragment contentsListFragment = getContentsListFragment();
            fragmentTransaction.replace(R.id.jp_ne_gallenor_lib_fragment_container, contentsListFragment);
            fragmentTransaction.commit();
        }

        // The layout set by setupLayout may have no toolbar, and then styling is skipped. The
        // title also needs the support action bar.
        if (getToolbar() != null) {
            getToolbar().setTitleTextColor(getActionbarTextColor());
            getToolbar().setBackgroundColor(getActionbarBackgroundColor());
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(getActionbarTitle());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtils.dMethodName();

        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // finish() closes the screen, but the item still goes on to super, so the return value
            // is whatever the base class reports.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
