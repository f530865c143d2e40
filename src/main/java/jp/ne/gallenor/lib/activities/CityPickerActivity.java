/*
 * Walks the user through three steps (area, then prefecture, then city) and hands the chosen city
 * back to the caller as an AreaInfo result. Areas and prefectures come from the local database
 * through PrefectureModel. The city list comes from a web request built by GetAreaInfo and sent on
 * the Volley queue. Each step is a platform fragment swapped into one container, and the activity
 * keeps the current step in mChoiceCity and isPrefectureStep so that Back, Up and the title follow
 * it. The parsed city list lives in areaInfoRequest: CityFragment reads it when created,
 * onCitySelected indexes it by position, and it is saved across recreation.
 */
package jp.ne.gallenor.lib.activities;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Locale;

import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.R;
import jp.ne.gallenor.lib.base.BaseActivity;
import jp.ne.gallenor.lib.db.entities.PrefectureEntity;
import jp.ne.gallenor.lib.db.models.PrefectureModel;
import jp.ne.gallenor.lib.models.bousai.AreaInfo;
import jp.ne.gallenor.lib.models.grids.GridItem;
import jp.ne.gallenor.lib.models.grids.TextItem;
import jp.ne.gallenor.lib.network.webapi.bousai.GetAreaInfo;
import jp.ne.gallenor.lib.utils.LogUtils;
import jp.ne.gallenor.lib.views.adapters.GridAdapter;

import org.json.JSONObject;

/**
 * The activity listens to its own city request: onResponse and onErrorResponse are the two
 * outcomes of the request sent in onPrefectureSelected.
 */
public class CityPickerActivity extends BaseActivity implements
        Response.Listener<JSONObject>,
        Response.ErrorListener{

    /**
     * Holds both the request parameters and the parsed cities. It is null until onCreate creates
     * or restores it, and getAreaInfo returns null in that case.
     */
    public GetAreaInfo    areaInfoRequest;
    /**
     * Step state: both flags false means the area step, and isPrefectureStep true means the
     * prefecture step. mChoiceCity true means the city step, and isPrefectureStep stays true then,
     * so mChoiceCity is checked first wherever the step is read.
     */
    public boolean        isPrefectureStep = false;
    /**
     * The area chosen in onAreaSelected, kept so backToPrefectureSelect can rebuild that area's
     * prefecture list when leaving the city step.
     */
    public int            areaCode;
    static  public String className = CityPickerActivity.class.getName();
    /**
     * Intent extra read in onCreate and passed to parseResponse. The class-name prefix keeps the
     * key distinct from other extras.
     */
    static  public final String ARG_BOOLEAN_REMOVE_DUPLICATE = className + ".arg.boolean.remove.duplicate";

    /**
     * Overridable hooks for the toolbar colours, and for whether the prefecture and city lists
     * carry a header row naming the parent.
     */
    public int getActionBarTitleTextColor()     { return Color.WHITE;   }
    public int getActionBarBackGroundColor()    { return Color.GRAY;    }
    public boolean isDisplayParent()            { return true;          }

    protected boolean mChoiceCity = false;
    public boolean removeDuplicate = false;

    /**
     * Lists cities from the activity's parsed AreaInfo list in the same order, so a grid position
     * maps back to a list index.
     */
    public static class CityFragment extends Fragment implements GridAdapter.OnItemClickListener { // 市区町村

        static  public String fragmentTag = CityFragment.class.getName();
        static  public String ARG_IS_DISP_PARENT = fragmentTag+".arg.is.disp.parent";
        public  boolean dispParent = true;

        protected RecyclerView mRecyclerView;
        protected GridLayoutManager mGridLayoutManager;
        protected GridAdapter mGridAdapter;
        protected ArrayList<? super GridItem> mGridItems;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LogUtils.dMethodName();
            Bundle  arguments = getArguments();
            // The activity always sets arguments before adding this fragment, so getArguments() is
            // expected to be non-null here.
            dispParent = arguments.getBoolean(ARG_IS_DISP_PARENT, true);

            mGridItems = new ArrayList<>();
            // The list is null only when no request object exists, which leaves the grid empty.
            if (((CityPickerActivity)getActivity()).getAreaInfo() != null) {
                if (dispParent) {
                    // Header row with id 0, showing the prefecture of the first entry. Id 0 makes
                    // onItemClick ignore it, and it shifts every city down one position.
                    mGridItems.add(new TextItem(0,R.layout.jp_ne_gallenor_lib_grid_item_list_single_line, GridAdapter.SIZE_LINE,
                                                ((CityPickerActivity)getActivity()).getAreaInfo().get(0).prefecture));

                    for (AreaInfo area : ((CityPickerActivity) getActivity()).getAreaInfo()) {
                        // The city code string must parse as an int, or Integer.parseInt throws
                        // NumberFormatException.
                        mGridItems.add(new TextItem(Integer.parseInt(area.cityCode), R.layout.jp_ne_gallenor_lib_grid_item_list_single_line_sub, GridAdapter.SIZE_LINE, area.localName));
                    }
                } else {
                    for (AreaInfo area : ((CityPickerActivity) getActivity()).getAreaInfo()) {
                        mGridItems.add(new TextItem(Integer.parseInt(area.cityCode), R.layout.jp_ne_gallenor_lib_grid_item_list_single_line, GridAdapter.SIZE_LINE, area.localName));
                    }
                }
            }
        }
        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
            LogUtils.dMethodName();
            View view = inflater.inflate(R.layout.jp_ne_gallenor_lib_fragment_recycler_view_container, container, false);
            view.setTag(fragmentTag);

            mRecyclerView = view.findViewById(R.id.jp_ne_gallenor_lib_fragment_recycler_view_container_recycler_view);
            mRecyclerView.setHasFixedSize(true);
            mGridLayoutManager = new GridLayoutManager(getActivity(), GridAdapter.LAYOUT_LINE);
            mGridAdapter = new GridAdapter(mGridItems);
            mGridAdapter.setOnItemClickListener(this);

            mRecyclerView.setLayoutManager(mGridLayoutManager);
            mRecyclerView.setAdapter(mGridAdapter);
            return view;
        }

        @Override
        public void onItemClick(GridAdapter adapter, int position, GridItem item) {
            LogUtils.d("city_code = " + item.id);
            // Id 0 marks the header row. With the header shown, grid position 3 is list index 2,
            // hence position - 1. Without the header, positions and indices match.
            if ( item.id != 0 ) {
                if (dispParent) {
                    ((CityPickerActivity) getActivity()).onCitySelected(position - 1);
                } else {
                    ((CityPickerActivity) getActivity()).onCitySelected(position);
                }
            }
        }
    }

    /**
     * Lists the prefectures of the area passed in ARG_AREA_CODE, read from the local database.
     */
    public static class PrefectureSelectFragment extends Fragment implements GridAdapter.OnItemClickListener { // 都道府県

        static  public String fragmentTag = PrefectureSelectFragment.class.getName();
        static  public String ARG_AREA_CODE = fragmentTag+".arg.area.code";
        static  public String ARG_IS_DISP_PARENT = fragmentTag+".arg.is.disp.parent";

        protected RecyclerView mRecyclerView;
        protected GridLayoutManager mGridLayoutManager;
        protected GridAdapter mGridAdapter;
        protected ArrayList<? super GridItem> mGridItems;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LogUtils.dMethodName();
            Bundle  arguments = getArguments();
            int     areaCode = arguments.getInt(ARG_AREA_CODE);
            boolean isDispParent = arguments.getBoolean(ARG_IS_DISP_PARENT, true);

            mGridItems = new ArrayList<>();
            // Rows with prefecture_id 0 carry the area name and act as headers. They are shown
            // with the plain layout when parent rows are on and dropped when off. Real prefectures
            // get the indented sub layout only when headers are shown.
            for (PrefectureEntity prefecture : PrefectureModel.selectByArea(G.libDb, areaCode)) {
                if (isDispParent) {
                    if (prefecture.prefecture_id != 0) {
                        mGridItems.add(new TextItem(prefecture.prefecture_id, R.layout.jp_ne_gallenor_lib_grid_item_list_single_line_sub, GridAdapter.SIZE_LINE, prefecture.prefecture_name));
                    } else {
                        mGridItems.add(new TextItem(prefecture.prefecture_id, R.layout.jp_ne_gallenor_lib_grid_item_list_single_line, GridAdapter.SIZE_LINE, prefecture.area_name));
                    }
                } else {
                    if (prefecture.prefecture_id != 0) {
                        mGridItems.add(new TextItem(prefecture.prefecture_id, R.layout.jp_ne_gallenor_lib_grid_item_list_single_line, GridAdapter.SIZE_LINE, prefecture.prefecture_name));
                    }
                }
            }
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
            LogUtils.dMethodName();
            View view = inflater.inflate(R.layout.jp_ne_gallenor_lib_fragment_recycler_view_container, container, false);
            view.setTag(fragmentTag);

            mRecyclerView = view.findViewById(R.id.jp_ne_gallenor_lib_fragment_recycler_view_container_recycler_view);
            mRecyclerView.setHasFixedSize(true);
            mGridLayoutManager = new GridLayoutManager(getActivity(), GridAdapter.LAYOUT_LINE);
            mGridAdapter = new GridAdapter(mGridItems);
            mGridAdapter.setOnItemClickListener(this);

            mRecyclerView.setLayoutManager(mGridLayoutManager);
            mRecyclerView.setAdapter(mGridAdapter);
            return view;
        }

        @Override
        public void onItemClick(GridAdapter adapter, int position, GridItem item) {
            // Header rows have id 0 and do nothing. Other rows pass their id and displayed name to
            // the activity, which starts the city request. The cast holds because every row built
            // here is a TextItem.
            if ( item.id != 0 ) {
                ((CityPickerActivity) getActivity()).onPrefectureSelected(item.id, ((TextItem) item).text);
            }
        }
    }

    /**
     * Lists every area from the local database. Each row's id is the area id handed to
     * onAreaSelected.
     */
    public static class AreaSelectFragment extends Fragment implements GridAdapter.OnItemClickListener { // エリア

        static  public String fragmentTag = AreaSelectFragment.class.getName();

        protected RecyclerView mRecyclerView;
        protected GridLayoutManager mGridLayoutManager;
        protected GridAdapter mGridAdapter;
        protected ArrayList<? super GridItem> mGridItems;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LogUtils.dMethodName();

            mGridItems = new ArrayList<>();
            for (PrefectureEntity prefecture : PrefectureModel.selectAreas(G.libDb)) {
                mGridItems.add(new TextItem(prefecture.area_id, R.layout.jp_ne_gallenor_lib_grid_item_list_single_line, GridAdapter.SIZE_LINE, prefecture.area_name));
            }
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
            LogUtils.dMethodName();
            View view = inflater.inflate(R.layout.jp_ne_gallenor_lib_fragment_recycler_view_container, container, false);
            view.setTag(fragmentTag);

            mRecyclerView = view.findViewById(R.id.jp_ne_gallenor_lib_fragment_recycler_view_container_recycler_view);
            mRecyclerView.setHasFixedSize(true);
            mGridLayoutManager = new GridLayoutManager(getActivity(), GridAdapter.LAYOUT_LINE);
            mRecyclerView.setLayoutManager(mGridLayoutManager);
            mGridAdapter = new GridAdapter(mGridItems);
            mGridAdapter.setOnItemClickListener(this);
            mRecyclerView.setAdapter(mGridAdapter);
            return view;
        }

        @Override
        public void onItemClick(GridAdapter adapter, int position, GridItem item) {
            LogUtils.d("select area = " + item.id);
            ((CityPickerActivity) getActivity()).onAreaSelected(item.id);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A recreated picker takes back its step, area code and city list before super.onCreate,
        // because the framework creates the restored fragment there and CityFragment reads the list.
        if (savedInstanceState != null) {
            areaInfoRequest = new GetAreaInfo();
            areaInfoRequest.areaInfos = (ArrayList) savedInstanceState.getSerializable(className + ".area.infos");
            mChoiceCity = savedInstanceState.getBoolean(className + ".choice.city");
            isPrefectureStep = savedInstanceState.getBoolean(className + ".prefecture.step");
            areaCode = savedInstanceState.getInt(className + ".area.code");
        }
        super.onCreate(savedInstanceState);
        LogUtils.dMethodName();

        setupLayout(LAYOUT_FIXED);

        // First creation starts at the area step. A recreated picker keeps the fragment the
        // framework restored.
        if (savedInstanceState==null) {
            getFragmentManager().beginTransaction()
                                .replace(R.id.jp_ne_gallenor_lib_fragment_container, new AreaSelectFragment())
                                .commit();
        }

        getToolbar().setTitleTextColor(getActionBarTitleTextColor());
        getToolbar().setBackgroundColor(getActionBarBackGroundColor());
        if (getSupportActionBar() != null) {
            // The title follows the current or restored step. mChoiceCity wins because
            // isPrefectureStep stays true at the city step: restored values true and true give the
            // city title.
            getSupportActionBar().setTitle(getString(mChoiceCity ? R.string.jp_ne_gallenor_lib_pref_select_city
                    : isPrefectureStep ? R.string.jp_ne_gallenor_lib_pref_select_prefecture : R.string.jp_ne_gallenor_lib_pref_select_area));
        }

        // Created on the first onCreate; a recreated picker keeps the one restored above.
        if (savedInstanceState == null) {
            areaInfoRequest = new GetAreaInfo();
        }
        // Read on every creation from the launching intent, which survives recreation, so it is
        // not saved in the bundle.
        removeDuplicate = getIntent().getBooleanExtra(ARG_BOOLEAN_REMOVE_DUPLICATE, false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the step flags, area code and city list under the keys onCreate reads back before
        // super.onCreate. The list may be null if no city request has answered yet.
        super.onSaveInstanceState(outState);
        outState.putSerializable(className + ".area.infos", getAreaInfo());
        outState.putBoolean(className + ".choice.city", mChoiceCity);
        outState.putBoolean(className + ".prefecture.step", isPrefectureStep);
        outState.putInt(className + ".area.code", areaCode);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back goes one step back: city to prefecture, prefecture to area. Returning false
                // without calling super keeps default Back handling from also running. Only at the
                // area step does Back finish and then still reach super.
                if (mChoiceCity) {
                    backToPrefectureSelect();
                    return false;
                } else
                if ( isPrefectureStep ) {
                    backToAreaSelect();
                    return false;
                } else {
                    finish();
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
            // Up goes back one step like Back does, but each branch still passes the item to
            // super.
            if (mChoiceCity) {
                backToPrefectureSelect();
                return super.onOptionsItemSelected(item);
            } else
            if ( isPrefectureStep ) {
                backToAreaSelect();
                return super.onOptionsItemSelected(item);
            } else {
                finish();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    public void backToAreaSelect() { // エリア選択へ
        // Only isPrefectureStep is reset. This is reached from the prefecture step, where
        // mChoiceCity is already false.
        isPrefectureStep = false;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.jp_ne_gallenor_lib_pref_select_area));
        }
        // Backward moves use the slide_out_left / slide_in_right pair, the reverse of the pair
        // used by the forward moves in onAreaSelected and onResponse.
        getFragmentManager().beginTransaction()
                            .setCustomAnimations(R.animator.slide_out_left, R.animator.slide_in_right, 0, 0)
                            .replace(R.id.jp_ne_gallenor_lib_fragment_container, new AreaSelectFragment())
                            .commit();
    }

    /**
     * Rebuilds the prefecture list from the stored areaCode instead of popping a back stack, since
     * no transaction here is added to one.
     */
    public void backToPrefectureSelect() { // 都道府県選択へ
        mChoiceCity = false;
        // Set explicitly so the step flags match the prefecture step after leaving the city step.
        isPrefectureStep = true;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.jp_ne_gallenor_lib_pref_select_prefecture));
        }
        Fragment  fragment = new PrefectureSelectFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(PrefectureSelectFragment.ARG_AREA_CODE, areaCode);
        bundle.putBoolean(PrefectureSelectFragment.ARG_IS_DISP_PARENT, isDisplayParent());
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction()
                            .setCustomAnimations(R.animator.slide_out_left, R.animator.slide_in_right, 0, 0)
                            .replace(R.id.jp_ne_gallenor_lib_fragment_container, fragment)
                            .commit();
    }

    public void onAreaSelected(int area) {
        LogUtils.d("onAreaSelected area = " + area);
        isPrefectureStep = true;
        // Stored so that backing out of the city step can rebuild this same list.
        areaCode = area;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.jp_ne_gallenor_lib_pref_select_prefecture));
        }
        Fragment  fragment = new PrefectureSelectFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(PrefectureSelectFragment.ARG_AREA_CODE, area);
        bundle.putBoolean(PrefectureSelectFragment.ARG_IS_DISP_PARENT, isDisplayParent());
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction()
                            .setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, 0, 0)
                            .replace(R.id.jp_ne_gallenor_lib_fragment_container, fragment)
                            .commit();
    }

    public void onPrefectureSelected(int code, String name) {
        LogUtils.d("prefecture code = "+code+" name ="+name);
        // Null only before onCreate. The request takes the prefecture name and its code padded to
        // two digits: 1 becomes "01", and 13 stays "13".
        if ( areaInfoRequest != null ) {
            areaInfoRequest.setRequestParams(name, String.format(Locale.US, "%02d", code));
            JsonObjectRequest   request = new JsonObjectRequest(areaInfoRequest.getRequest(), null, this, this);
            // Each try has a 5000 ms timeout, with Volley's default retry count and backoff
            // multiplier.
            request.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // The answer comes back through onResponse or onErrorResponse on this activity.
            getRequestQueue().add(request);
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        LogUtils.d("response = "+response.toString());

        if ( areaInfoRequest != null ) {
            // parseResponse fills the list that CityFragment will read, dropping duplicates when
            // removeDuplicate is set. A false result is shown as a server error, and the
            // prefecture step stays on screen.
            if (areaInfoRequest.parseResponse(response, removeDuplicate)) {
                mChoiceCity = true;
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(getString(R.string.jp_ne_gallenor_lib_pref_select_city));
                }

                // CityFragment reads the list from the activity in its own onCreate, so the list
                // must already be filled before this commit, as parseResponse did above.
                Fragment    fragment = new CityFragment();
                Bundle      arguments = new Bundle();

                arguments.putBoolean(CityFragment.ARG_IS_DISP_PARENT, isDisplayParent());

                fragment.setArguments(arguments);
                // The answer may arrive after the state was saved (app in the background).
                getFragmentManager().beginTransaction()
                                    .setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, 0, 0)
                                    .replace(R.id.jp_ne_gallenor_lib_fragment_container, fragment)
                                    .commitAllowingStateLoss();
            } else {
                onGetCityError();
            }

        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        LogUtils.dMethodName();
        onGetCityError();
    }

    /**
     * Network failures and unparsable answers both end here with a long snackbar. The step does
     * not change, so the user can tap a prefecture again.
     */
    public void onGetCityError() {
        showSnackbar(getString(R.string.jp_ne_gallenor_lib_error_server), Snackbar.LENGTH_LONG);
    }

    /**
     * position is an index into the parsed list, already corrected for the header row by
     * CityFragment. The chosen AreaInfo goes back with its class name as the extra key, where
     * PrefPushActivity reads it. The result code is RESULT_CANCELED, and that reader checks only
     * that data is present.
     */
    public void onCitySelected(int position) {
        LogUtils.dMethodName();
        LogUtils.d("City = "+areaInfoRequest.getAreaInfos().get(position).prefecture+" "+areaInfoRequest.getAreaInfos().get(position).localName);
        final Intent intent = new Intent();
        intent.putExtra(AreaInfo.class.getName(), areaInfoRequest.getAreaInfos().get(position));
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Shared read point for the parsed list, used by CityFragment and onSaveInstanceState. It
     * returns null when no request object exists.
     */
    public ArrayList<AreaInfo> getAreaInfo() {
        return areaInfoRequest != null ? areaInfoRequest.getAreaInfos() : null;
    }
}
