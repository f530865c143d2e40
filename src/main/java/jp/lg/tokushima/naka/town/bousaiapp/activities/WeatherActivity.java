/*
 * Shows weather pages as swipeable tabs. It reads the child contents rows of C.Cid.WEATHER from
 * the app database and turns each row's title and path into a UrlItem for a
 * WebContentsFragmentPagerAdapter. It then binds the adapter to the view pager and links the tab
 * layout to it. The page-change callbacks only write debug logs. The home button closes the
 * screen.
 */
package jp.lg.tokushima.naka.town.bousaiapp.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import jp.lg.tokushima.naka.town.bousaiapp.C;
import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.db.BousaiDatabaseHelper;
import jp.lg.tokushima.naka.town.bousaiapp.db.entities.ContentsEntity;
import jp.lg.tokushima.naka.town.bousaiapp.db.models.ContentsModel;
import jp.ne.gallenor.lib.db.Database;
import jp.ne.gallenor.lib.models.pagers.UrlItem;
import jp.ne.gallenor.lib.utils.LogUtils;
import jp.ne.gallenor.lib.views.adapters.WebContentsFragmentPagerAdapter;

public class WeatherActivity extends BousaiActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtils.dMethodName();

        setupLayout(LAYOUT_FIXED_TAB_FAB);
         // Scrollable mode lets each tab keep its natural width and scroll sideways, rather than
         // being squeezed to fit the screen.
         getTabLayout().setTabMode(TabLayout.MODE_SCROLLABLE);

        getToolbar().setTitleTextColor(getResources().getColor(R.color.key_font_1));
        getToolbar().setBackgroundColor(getResources().getColor(R.color.key_color_1));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getResources().getString(R.string.menu_weather));
        }

        WebContentsFragmentPagerAdapter adapter = new WebContentsFragmentPagerAdapter(getSupportFragmentManager());

        // Closed in finally, so the connection is released even when the query throws. The
        // returned list is read only after closing.
        Database db = Database.open(new BousaiDatabaseHelper(getApplicationContext()).getWritableDatabase());
        List<ContentsEntity> urlList = null;
        try {
            urlList = ContentsModel.selectChildren(db, C.Cid.WEATHER);
        } finally {
            db.close();
        }
        for (ContentsEntity entity : urlList) {
            LogUtils.d(entity.title + entity.path);
            // Each row becomes one tab with its title as the label. The path gets
            // "?ModPagespeed=noscript" appended; for example, a path "/w/a.html" is loaded as
            // "/w/a.html?ModPagespeed=noscript".
            adapter.addItem(new UrlItem(entity.title, entity.path + "?ModPagespeed=noscript", 1));
        }
        // The adapter must be set before setupWithViewPager below, so that the tabs are built from
        // its pages and titles.
        getViewPager().setAdapter(adapter);
        getTabLayout().setupWithViewPager(getViewPager());
        // Each callback only logs position, offset or state. None of them changes paging or tab
        // selection.
        getViewPager().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                LogUtils.d(LogUtils.m() + " pos = " + position + " ,offset = " + positionOffset + ", pixels" + positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                LogUtils.d(LogUtils.m() + " pos = " + position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                LogUtils.d(LogUtils.m() + " state = " + state);
            }
        });

        // The tab bar gets the same key colour as the toolbar, so the two look like one header.
        getTabLayout().setBackgroundColor(getResources().getColor(R.color.key_color_1));

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        LogUtils.dMethodName();

        int id = item.getItemId();

        if (id ==  android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
