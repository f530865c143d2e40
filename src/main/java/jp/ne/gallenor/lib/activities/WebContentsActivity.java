/*
 * Hosts a WebContentFragment that shows a web page, configured entirely from the launching Intent.
 * On first creation, onCreate copies the URL, the title and three boolean options from the Intent
 * extras into the fragment's arguments, under the fragment's own keys. After recreation, the
 * fragment manager restores that fragment together with its arguments. The toolbar title and
 * colours are taken from the extras on every creation, and Up finishes the activity.
 */
package jp.ne.gallenor.lib.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import jp.ne.gallenor.lib.R;
import jp.ne.gallenor.lib.base.BaseActivity;
import jp.ne.gallenor.lib.fragments.WebContentFragment;
import jp.ne.gallenor.lib.utils.LogUtils;

public class WebContentsActivity extends BaseActivity {

    /**
     * Prefix for every extra key below; onCreate also sets it as the toolbar's tag.
     */
    public static String activityTag = "jp.ne.gallenor.lib.activities.WebContentsActivity";
    public static final String ARG_STR_URL = activityTag + ".arg.str.url";
    public static final String ARG_STR_TITLE = activityTag + ".arg.str.title";
    public static final String ARG_INT_TITLE_TEXT_COLOR = activityTag + ".arg.int.title.text.color";
    public static final String ARG_INT_BACKGROUND_COLOR = activityTag + ".arg.int.background.color";
    public static final String ARG_BOOL_JS_ENABLE = activityTag + ".arg.bool.js.enable";
    public static final String ARG_BOOL_CHECK_OPEN_VIEW = activityTag + ".arg.bool.check.open.view";
    public static final String ARG_BOOL_AUTO_PLAY_AUDIO = activityTag + ".arg.bool.auto.play.audio";

    /**
     * Factory that onCreate uses for the hosted fragment; because it is public and non-final, a
     * subclass can override it to supply a WebContentFragment subclass.
     */
    public WebContentFragment getFragment() {
        return new WebContentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.dMethodName();

        // The FAB variant of the layout; setupLayout leaves the FAB hidden.
        setupLayout(LAYOUT_FIXED_FAB);
        Intent intent = getIntent();

        // The fragment is built only on first creation, since a recreated activity already has the
        // restored one with its arguments.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            WebContentFragment fragment = getFragment();

            Bundle args = new Bundle();
            args.putString(
                    WebContentFragment.ARG_STR_TITLE,
                    intent.getStringExtra(ARG_STR_TITLE)
            );
            args.putString(
                    WebContentFragment.ARG_STR_URL,
                    intent.getStringExtra(ARG_STR_URL)
            );
            // Defaults when an extra is absent: JavaScript off, open-view check on, audio autoplay
            // off.
            args.putBoolean(
                    WebContentFragment.ARG_BOOL_JS_ENABLE,
                    intent.getBooleanExtra(ARG_BOOL_JS_ENABLE, false)
            );
            args.putBoolean(
                    WebContentFragment.ARG_BOOL_CHECK_OPEN_VIEW,
                    intent.getBooleanExtra(ARG_BOOL_CHECK_OPEN_VIEW, true)
            );
            args.putBoolean(
                    WebContentFragment.ARG_BOOL_AUTO_PLAY_AUDIO,
                    intent.getBooleanExtra(ARG_BOOL_AUTO_PLAY_AUDIO, false)
            );

            fragment.setArguments(args);

            transaction.replace(R.id.jp_ne_gallenor_lib_fragment_container, fragment);
            transaction.commit();
        }

        if (getSupportActionBar() != null) {
            // If the title extra is absent, getStringExtra returns null and that is what the title
            // is set to.
            getSupportActionBar().setTitle(intent.getStringExtra(ARG_STR_TITLE));
        }

        getToolbar().setTag(activityTag);
        // Colours are ARGB ints read from the extras, falling back to white text on a black bar.
        getToolbar().setTitleTextColor(
                intent.getIntExtra(
                        ARG_INT_TITLE_TEXT_COLOR,
                        ContextCompat.getColor(this, android.R.color.white)
                )
        );
        getToolbar().setBackgroundColor(
                intent.getIntExtra(
                        ARG_INT_BACKGROUND_COLOR,
                        ContextCompat.getColor(this, android.R.color.black)
                )
        );
    }

    @Override
    public void onDestroy() {
        setVisible(false); // 破棄前に非表示にする
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtils.dMethodName();
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
