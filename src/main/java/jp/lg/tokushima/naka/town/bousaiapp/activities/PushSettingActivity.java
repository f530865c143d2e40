/*
 * Shows the push notification settings screen. It builds a fixed layout, titles and colours the
 * toolbar, and places a PushSettingFragment in the shared container only on first creation. The
 * home button closes the screen.
 */
package jp.lg.tokushima.naka.town.bousaiapp.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.fragments.PushSettingFragment;

public class PushSettingActivity extends BousaiActivity {

    /**
     * The full class name is written as a literal, so it will not change if the class is renamed
     * or moved.
     */
    public static final String TAG = "jp.lg.tokushima.naka.town.bousaiapp.activities.PushSettingActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupLayout(LAYOUT_FIXED);

        // タイトル
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.t_title_0025);
        }
        getToolbar().setTitleTextColor(ContextCompat.getColor(this, R.color.key_font_1));
        getToolbar().setBackgroundColor(ContextCompat.getColor(this, R.color.key_color_1));


        // Skipped after recreation, because the fragment manager restores the fragment that was
        // already attached; adding another would duplicate it.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.jp_ne_gallenor_lib_fragment_container, new PushSettingFragment());
            transaction.commit();
        }

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        int id = item.getItemId();

        // Home closes the screen, but the item is still passed to the superclass, whose result is
        // returned.
        if (id ==  android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


}
