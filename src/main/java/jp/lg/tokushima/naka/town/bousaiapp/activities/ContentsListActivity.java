/*
 * List screen for one content row, whose id arrives as an intent extra. loadContents reads that
 * row from the database once and caches it in selectedContents. Both the action bar title and the
 * list fragment's arguments come from the cached row.
 */
package jp.lg.tokushima.naka.town.bousaiapp.activities;

import android.content.Intent;
import android.os.Bundle;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.db.BousaiDatabaseHelper;
import jp.lg.tokushima.naka.town.bousaiapp.db.entities.ContentsEntity;
import jp.lg.tokushima.naka.town.bousaiapp.db.models.ContentsModel;
import jp.lg.tokushima.naka.town.bousaiapp.fragments.ContentsListFragment;
import jp.ne.gallenor.lib.activities.AbstractListActivity;
import jp.ne.gallenor.lib.db.Database;
import jp.ne.gallenor.lib.exceptions.ApplicationException;
import jp.ne.gallenor.lib.fragments.AbstractListFragment;

public class ContentsListActivity extends AbstractListActivity {

    public final static String TAG = ContentsListActivity.class.getName();

    public static final String INTENT_EXTRA_KEY_CONTENTS_ID =
            ContentsListActivity.class.getName() + ".intent.extra.key.contents_id";

    /**
     * Null until the first loadContents call; later calls reuse the row without opening the
     * database.
     */
    public ContentsEntity selectedContents = null;

    @Override
    public String getActionbarTitle() {
        // Calls loadContents, so a bad id fails as soon as the title is requested.
        return this.loadContents().title;
    }

    @Override
    public int getActionbarTextColor() {
        return this.getResources().getColor(R.color.key_font_1);
    }

    @Override
    public int getActionbarBackgroundColor() {
        return this.getResources().getColor(R.color.key_color_1);
    }

    @Override
    public String getClassTag() {
        return TAG;
    }

    @Override
    public AbstractListFragment getContentsListFragment() {
        ContentsListFragment f = new ContentsListFragment();
        Bundle bundle = new Bundle();
        // Passes the loaded row's contents_id, so a lookup failure throws here before the fragment
        // is built.
        bundle.putInt(ContentsListFragment.BUNDLE_KEY_CONTENTS_ID, loadContents().contents_id);
        f.setArguments(bundle);
        return f;

    }

    public final ContentsEntity loadContents() {
        if(selectedContents == null) {
            Intent intent = getIntent();
            if (intent == null) {
                throw new ApplicationException(100, "Intent is null.");
            }

            // A missing extra yields 0, which is looked up like any other id.
            int contents_id = intent.getIntExtra(INTENT_EXTRA_KEY_CONTENTS_ID, 0);

            Database db = Database.open((new BousaiDatabaseHelper(getApplicationContext())).getReadableDatabase());
            try {
                selectedContents = ContentsModel.selectContentsId(db, contents_id);
                if (selectedContents == null) {
                    // Error code 200 marks an id with no row; the finally block still closes the
                    // database before the exception leaves.
                    throw new ApplicationException(200, "Not found contents. contents_id=" + contents_id);
                }
            } finally {
                db.close();
            }
        }

        return selectedContents;
    }
}
