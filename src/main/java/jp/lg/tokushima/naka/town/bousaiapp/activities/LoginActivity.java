/*
 * Hosts the login screen for one user type, which arrives as a string intent extra. onCreate reads
 * that extra and throws an ApplicationException when it is absent. It then picks a toolbar title
 * by comparing the type with three user-type constants. On a first creation it passes the type to
 * a new LoginFragment as an argument. The up button closes the activity.
 */
package jp.lg.tokushima.naka.town.bousaiapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import jp.lg.tokushima.naka.town.bousaiapp.C;
import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.fragments.LoginFragment;
import jp.ne.gallenor.lib.exceptions.ApplicationException;
import jp.ne.gallenor.lib.utils.LogUtils;

public class LoginActivity extends BousaiActivity {
    /* ########################################################################################## */
    /* # CONST DEFINITIONS ###################################################################### */
    /* ########################################################################################## */

    /* Log TAG */
    public static final String TAG = LoginActivity.class.getName();

    /* Intent extra's key */
    public static final String INTENT_EXTRA_KEY_USER_TYPE = LoginActivity.class.getName() + ".intent.extra.key.user_type";

    /* ########################################################################################## */
    /* # METHOD DEFINITIONS ##################################################################### */
    /* ########################################################################################## */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Logged before super.onCreate, so the log entry appears even if the base setup fails.
        LogUtils.dMethodName();
        super.onCreate(savedInstanceState);

        /*
         * Setup layout.
         */
        this.setupLayout(LAYOUT_HIDE_SCROLL);

        /*
         * Check arguments.
         */
        Intent intent = getIntent();
        String userType = null;

        // The intent is kept on recreation, so the type is read from it in either case.
        if (intent != null) {
            // Returns null when the extra is missing, which the check below turns into an
            // exception.
            userType = intent.getStringExtra(LoginActivity.INTENT_EXTRA_KEY_USER_TYPE);
        }

        if (userType == null) {
            // Thrown before any toolbar or fragment setup, so no LoginFragment is ever created
            // without a user type.
            throw new ApplicationException(100, "Failure get arguments.");
        }

        /*
         * Configure the toolbar.
         */
        String title = "";

        // An unmatched user type keeps the empty title, so the toolbar shows no text instead of
        // failing. For example, OFFICER_MASTER gets t_title_0022, and any other string gets "".
        if (userType.equals(C.UserTypes.FIRE_BRIGADE)) {
            title = this.getString(R.string.t_title_0020);
        } else if (userType.equals(C.UserTypes.OFFICER_GENERAL)) {
            title = this.getString(R.string.t_title_0021);
        } else if (userType.equals(C.UserTypes.OFFICER_MASTER)) {
            title = this.getString(R.string.t_title_0022);
        }

        getToolbar().setTitleTextColor(getResources().getColor(R.color.key_font_1));
        getToolbar().setBackgroundColor(getResources().getColor(R.color.key_color_1));
        // Unlike the toolbar color calls above, the title is set only when an action bar exists.
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setTitle(title);
        }

        /*
         * Create the fragment.
         */
        if (savedInstanceState == null) {
            // Only on a first creation. After recreation the restored LoginFragment keeps its
            // arguments, so the type is not passed twice.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new LoginFragment();
            Bundle args = new Bundle();
            // The fragment receives the same type string used to choose the title, so the title
            // and the fragment stay consistent.
            args.putString(LoginFragment.ARG_USER_TYPE, userType);
            fragment.setArguments(args);

            transaction.replace(R.id.jp_ne_gallenor_lib_fragment_container, fragment);

            transaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtils.dMethodName();

        // The home (up) item finishes this activity, and the superclass result is returned
        // afterward.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
