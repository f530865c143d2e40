/*
 * Lets the user pick volcanoes in two steps inside one activity. The first step is a list of
 * areas, and the second is a checkbox list of the volcanoes in the chosen area.
 * VolcanoAreaSelectFragment loads the areas from the library database and, on a tap, calls
 * onAreaSelected. That method swaps in VolcanoSelectFragment with the area id as an argument.
 * VolcanoSelectFragment builds header and checkbox rows from that area's records and writes every
 * checkbox state back to the database in onPause. The areaSelected flag records which fragment is
 * showing, so Back and Up either return to the area list or close the screen; it is set on each
 * swap and rebuilt from the restored fragment after recreation.
 */
package jp.ne.gallenor.lib.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.R;
import jp.ne.gallenor.lib.base.BaseActivity;
import jp.ne.gallenor.lib.db.entities.VolcanoEntity;
import jp.ne.gallenor.lib.db.models.VolcanoModel;
import jp.ne.gallenor.lib.exceptions.ApplicationException;
import jp.ne.gallenor.lib.models.grids.CheckboxItem;
import jp.ne.gallenor.lib.models.grids.GridItem;
import jp.ne.gallenor.lib.models.grids.TextItem;
import jp.ne.gallenor.lib.utils.DbUtils;
import jp.ne.gallenor.lib.utils.LogUtils;
import jp.ne.gallenor.lib.views.adapters.GridAdapter;

/**
 * 火山選択画面.
 */
public class VolcanoSelectActivity extends BaseActivity {

    /**
     * Decides whether Back and Up return to the area list (true) or leave the screen (false).
     * onAreaSelected and backToAreaSelect change it, and onCreate takes it from the restored fragment.
     */
    public boolean areaSelected = false;

    /**
     * First step: a single-column list of areas whose taps are forwarded to the host, which must
     * be a VolcanoSelectActivity because onItemClick casts to it.
     */
    public static class VolcanoAreaSelectFragment extends Fragment implements GridAdapter.OnItemClickListener {
        public static final String TAG = VolcanoSelectFragment.class.getName();
        protected RecyclerView mRecyclerView;
        protected ArrayList<? super GridItem> mGridItems;
        protected GridAdapter mGridAdapter;
        protected GridLayoutManager mGridLayoutManager;


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LogUtils.dMethodName();

            // 画面内容の準備
            mGridItems = new ArrayList<>();
            // Each row's id is the area id, which onItemClick hands on unchanged; the list is
            // built once per fragment instance, and onCreateView reuses it.
            for (VolcanoEntity entity : VolcanoModel.selectAreas(G.libDb)) {
                mGridItems.add(new TextItem(
                                entity.area_id,
                                R.layout.jp_ne_gallenor_lib_grid_item_list_single_line,
                                GridAdapter.SIZE_LINE,
                                entity.area_name
                        )
                );
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LogUtils.dMethodName();

            // 画面の準備
            View view = inflater.inflate(R.layout.jp_ne_gallenor_lib_fragment_recycler_view_container, container, false); // コンテナだけ用意する
            view.setTag(TAG);
            mRecyclerView = view.findViewById(R.id.jp_ne_gallenor_lib_fragment_recycler_view_container_recycler_view);
            mRecyclerView.setHasFixedSize(true);

            mGridLayoutManager = new GridLayoutManager(getActivity(), GridAdapter.LAYOUT_LINE);
            mRecyclerView.setLayoutManager(mGridLayoutManager);

            // The adapter wraps the list built in onCreate, which the fragment lifecycle runs
            // before onCreateView.
            mGridAdapter = new GridAdapter(mGridItems);
            mGridAdapter.setOnItemClickListener(this);
            mRecyclerView.setAdapter(mGridAdapter);

            return view;
        }

        @Override
        public void onItemClick(GridAdapter adapter, int position, GridItem item) {
            LogUtils.d("select area = " + item.id);
            // The cast requires VolcanoSelectActivity as host; onAreaSelected then replaces this
            // fragment with the volcano list for item.id.
            VolcanoSelectActivity activity = (VolcanoSelectActivity) getActivity();
            activity.onAreaSelected(item.id);
        }
    }

    /**
     * Second step: shows one area's volcanoes as checkboxes and saves their states whenever the
     * fragment pauses.
     */
    public static class VolcanoSelectFragment extends Fragment {
        public static final String TAG = "jp.ne.gallenor.lib.activities.VolcanoSelectActivity$VolcanoSelectFragment";
        public static String ARG_AREA_CODE = VolcanoSelectFragment.class.getName() + ".arg.area.code";

        protected RecyclerView mRecyclerView;
        protected ArrayList<? super GridItem> mGridItems;
        protected GridAdapter mGridAdapter;
        protected GridLayoutManager mGridLayoutManager;


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LogUtils.dMethodName();

            // The area id comes from the arguments bundle set by onAreaSelected; getInt gives 0 if
            // the key is missing.
            int areaId = getArguments().getInt(ARG_AREA_CODE);

            // 画面内容の準備
            mGridItems = new ArrayList<>();
            for (VolcanoEntity entity : VolcanoModel.selectByArea(G.libDb, areaId)) {
                // Rows with volcano_id 0 carry the area itself and become a plain text header
                // keyed by area id; all other rows become checkboxes keyed by volcano id.
                if (entity.volcano_id == 0) { // 地域の場合はタイトル
                    mGridItems.add(new TextItem(
                                    entity.area_id,
                                    R.layout.jp_ne_gallenor_lib_grid_item_list_single_line,
                                    GridAdapter.SIZE_LINE,
                                    entity.area_name
                            )
                    );
                } else {
                    // The initial tick comes from the stored is_selected column, converted by
                    // DbUtils.getBoolean.
                    mGridItems.add(new CheckboxItem(
                                    entity.volcano_id,
                                    R.layout.jp_ne_gallenor_lib_grid_item_list_checkbox,
                                    GridAdapter.SIZE_LINE,
                                    entity.volcano_name,
                                    DbUtils.getBoolean(entity.is_selected)
                            )
                    );
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LogUtils.dMethodName();

            // 画面の準備
            View view = inflater.inflate(R.layout.jp_ne_gallenor_lib_fragment_recycler_view_container, container, false); // コンテナだけ用意する
            view.setTag(TAG);
            mRecyclerView = view.findViewById(R.id.jp_ne_gallenor_lib_fragment_recycler_view_container_recycler_view);
            mRecyclerView.setHasFixedSize(true);

            mGridLayoutManager = new GridLayoutManager(getActivity(), GridAdapter.LAYOUT_LINE);
            mRecyclerView.setLayoutManager(mGridLayoutManager);

            mGridAdapter = new GridAdapter(mGridItems);
            // Unlike the area list, no click listener is attached, so taps here are not routed to
            // the activity.
            mRecyclerView.setAdapter(mGridAdapter);

            return view;
        }

        /**
         * Runs when backToAreaSelect replaces this fragment or when the activity leaves the
         * foreground, so checkbox states reach the database before the area list is shown again.
         */
        @Override
        public void onPause() {
            super.onPause();
            // 更新情報をDBに書き込む
            if (mGridItems != null) {
                // The list has a lower-bounded type, so elements are read as Object and filtered
                // by type; header TextItems are skipped, and every checkbox row is written,
                // changed or not.
                for (Object item : mGridItems) {
                    if (item instanceof CheckboxItem) {
                        CheckboxItem itemCheckbox = (CheckboxItem) item;
                        VolcanoModel.updateChecked(G.libDb, itemCheckbox.id, itemCheckbox.checked);
                    }
                }
            }
        }
    }

    /**
     * Returns from the volcano list to a fresh area list that slides in from the left; clearing
     * areaSelected makes the next Back or Up leave the screen.
     */
    public void backToAreaSelect() {
        areaSelected = false;
        VolcanoAreaSelectFragment volcanoAreaSelectFragment = new VolcanoAreaSelectFragment();
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.jp_ne_gallenor_lib_fragment_container, volcanoAreaSelectFragment)
                .commit();
    }

    /**
     * Shows the volcano list for areaId, sliding in from the right. The transaction is not added
     * to the back stack, so onKeyDown and onOptionsItemSelected handle Back through areaSelected.
     */
    public void onAreaSelected(int areaId) {
        areaSelected = true;
        VolcanoSelectFragment volcanoSelectFragment = new VolcanoSelectFragment();
        Bundle volcanoSelectFragmentArgs = new Bundle();
        volcanoSelectFragmentArgs.putInt(VolcanoSelectFragment.ARG_AREA_CODE, areaId);
        volcanoSelectFragment.setArguments(volcanoSelectFragmentArgs);
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                .replace(R.id.jp_ne_gallenor_lib_fragment_container, volcanoSelectFragment)
                .commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.dMethodName();

        // Must run before the toolbar checks below, since setupLayout assigns the toolbar and the
        // action bar.
        setupLayout(LAYOUT_FIXED);

        // On first launch the area list is added. After recreation the fragment manager restores
        // whichever fragment was showing, so areaSelected is recomputed from that fragment instead
        // of being saved.
        if (savedInstanceState == null) {
            VolcanoAreaSelectFragment volcanoAreaSelectFragment = new VolcanoAreaSelectFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.jp_ne_gallenor_lib_fragment_container, volcanoAreaSelectFragment)
                    .commit();
        } else {
            areaSelected = getSupportFragmentManager().findFragmentById(R.id.jp_ne_gallenor_lib_fragment_container) instanceof VolcanoSelectFragment;
        }

        // Throws ApplicationException rather than continue without an action bar or toolbar.
        if (getSupportActionBar() == null || getToolbar() == null) throw new ApplicationException(ApplicationException.PROGRAM_IMPLEMENTS_ERRORS, "Widgets is NULL");
        getSupportActionBar().setTitle(getString(R.string.jp_ne_gallenor_lib_pref_push_volcano_select));
        getToolbar().setTitleTextColor(Color.WHITE);
        getToolbar().setBackgroundColor(Color.GRAY);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only Back pressed while the volcano list is shown is intercepted; skipping super there
        // keeps the default Back handling from closing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && areaSelected) {
            backToAreaSelect();
            return false; // super しない
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtils.dMethodName();
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up mirrors Back: from the volcano list it returns to the area list, otherwise it
                // finishes. In both cases the item is still passed to super afterwards.
                if (areaSelected) {
                    backToAreaSelect();
                } else {
                    finish();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
