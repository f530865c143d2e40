/*
 * Shows the stored push notification history for one distribution group as a single-column list,
 * filtered by a search keyword, a category spinner and a sort spinner. onCreate fixes the group
 * from the fragment arguments. onCreateView builds the list and the three filter controls, and
 * each control rebuilds the list through makeList. On every start, history rows still marked as
 * not acquired are sent in one Volley request. A successful reply writes the returned entities
 * back to the database before the list is rebuilt, and tapping a row opens the detail activity for
 * that row's push id and group.
 */
package jp.lg.tokushima.naka.town.bousaiapp.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.List;

import jp.lg.tokushima.naka.town.bousaiapp.C;
import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.activities.PushDetailActivity;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.utils.DateUtils;
import jp.lg.tokushima.naka.town.bousaiapp.db.BousaiDatabaseHelper;
import jp.lg.tokushima.naka.town.bousaiapp.db.entities.InformationEntity;
import jp.lg.tokushima.naka.town.bousaiapp.db.models.InformationModel;
import jp.lg.tokushima.naka.town.bousaiapp.views.adapters.NakachoGridAdapter;
import jp.lg.tokushima.naka.town.bousaiapp.views.items.InfoListItem;
import jp.lg.tokushima.naka.town.bousaiapp.webapi.apis.GetPushMessageAPI;
import jp.ne.gallenor.lib.base.BaseActivity;
import jp.ne.gallenor.lib.db.Database;
import jp.ne.gallenor.lib.exceptions.ApplicationException;
import jp.ne.gallenor.lib.models.grids.GridItem;
import jp.ne.gallenor.lib.network.webapi.bousai.BaseAPI;
import jp.ne.gallenor.lib.utils.DbUtils;
import jp.ne.gallenor.lib.utils.LogUtils;
import jp.ne.gallenor.lib.views.adapters.GridAdapter;

import org.json.JSONObject;

/**
 * Acts as its own Volley success and error listener and as the grid click listener, so the history
 * request and every row tap come back to the methods of this class.
 */
public class InformationFragment extends NakachoFragment implements Response.Listener<JSONObject>, Response.ErrorListener, GridAdapter.OnItemClickListener {
    public final static String TAG = InformationFragment.class.getCanonicalName();

    /**
     * Argument key for the distribution group; onCreate refuses to run without it, so any code
     * creating this fragment must put a string under this key.
     */
    public static String ARG_GOO_DISTRIBUTION_GROUP = TAG + ".arg.goo_distribution_group";

    //一覧表示
    protected RecyclerView mRecyclerView;
    protected NakachoGridAdapter mGridAdapter;
    protected GridLayoutManager mGridLayoutManager;
    /**
     * Rows shown by the adapter; created once in onCreate and afterwards only cleared and refilled
     * by makeList, never replaced.
     */
    protected ArrayList<GridItem> mGridItems;

    //カテゴリ検索
    public AppCompatSpinner categorySpinner;

    //ソート
    public AppCompatSpinner sortSpinner;

    //サーチ
    public SearchView searchView;

    //リスト
    public List<InformationEntity> informationList;

    /**
     * 配信グループ
     */
    public String distributionGroup = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before onCreateView hands it to the adapter, so the adapter is never given
        // null.
        mGridItems = new ArrayList<>();

        //配信グループを求める.
        String distribution = null;
        Bundle bundle = getArguments();
        // With no arguments, or with the key absent, distribution stays null and the fragment
        // fails with ApplicationException code 100 rather than running without a group.
        if (null != bundle) {
            //配信グループを取得する.
            distribution = bundle.getString(ARG_GOO_DISTRIBUTION_GROUP, null);
        }
        //配信グループが取得できないとき
        if (distribution == null) {
            //アプリケーション例外
            throw new ApplicationException(100, "Failure get Arguments.");
        }
        //配信グループを設定する.
        this.distributionGroup = distribution;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart(){
        super.onStart();
        // Runs on each start, so pending history is asked for again every time the screen returns
        // to the foreground; the list itself is drawn by onResume, which follows, and drawn again
        // when the reply arrives.
        startCommunication();
    }

    /**
     * 未取得のプッシュ通知履歴を要求する.
     */
    public void startCommunication() {
        Database db = Database.open(new BousaiDatabaseHelper(getActivity().getApplicationContext()).getReadableDatabase());
        try {
            // Only rows of type notification that are not yet acquired are sent; with none, no
            // request is made and the list shows only what is already stored.
            final List<InformationEntity> results = InformationModel.selectNotAcquired(db, "notification");
            if (0 < results.size()){
                // With a null body Volley sends this as a GET, so everything the server needs is
                // in the URL that GetPushMessageAPI builds from the pending rows.
                Request request = new JsonObjectRequest(
                        GetPushMessageAPI.getRequest(results),
                        null,
                        this,
                        this
                );

                // 通信のタイムアウトの設定
                request.setRetryPolicy(new DefaultRetryPolicy(
                        C.Network.HTTP_CONNECTION_TIMEOUT,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                ((BaseActivity)getActivity()).getRequestQueue().add(request);

                ((BaseActivity)getActivity()).writeEvent("プッシュ通知履歴取得:送信", request.toString(), "web_api");
            }
        }finally {
            // Closed in finally so the read handle is released even if building or queuing the
            // request throws; the reply is handled later with a separate writable handle.
            db.close();
        }
    }
    /**
     * Executes if an error occurs
     *
     * @param error データ取得失敗時のエラー情報
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        // The reply can arrive after the fragment has left its activity; without this check the
        // activity casts and getString below would fail.
        if (getActivity() == null) {
            return;
        }
        LogUtils.e(error.getLocalizedMessage());
        ((BaseActivity) getActivity()).writeEvent("プッシュ通知履歴取得:Error", error.getLocalizedMessage(), "web_api");
        // Unlike onResponse, the failure path does not rebuild the list; it only logs, records the
        // event and shows the group's error dialog.
        showErrorForCode();
        endCommunication();
    }

    /**
     * 取得結果異常時に画面へ返すエラー.
     */
    public final void showErrorForCode() {
        // The dialog text is chosen by group, and for any group other than these four no dialog
        // appears; distributionGroup is non-null here because onCreate does not complete without
        // it.
        if (this.distributionGroup.equals(C.GooDistributionGroups.URGENT)) {
            showAlertDialog(getString(R.string.m_err_0003));
        } else if (this.distributionGroup.equals(C.GooDistributionGroups.OFFICER)) {
            showAlertDialog(getString(R.string.m_err_0004));
        } else if (this.distributionGroup.equals(C.GooDistributionGroups.FIRE_BRIGADE)) {
            showAlertDialog(getString(R.string.m_err_0005));
        } else if (this.distributionGroup.equals(C.GooDistributionGroups.CITY)) {
            showAlertDialog(getString(R.string.m_err_0006));
        }
    }

    /**
     * 通信終了時の処理.
     */
    public void endCommunication() {
        // Only logs the method name; onErrorResponse calls it after the error dialog.
        LogUtils.dMethodName();
    }

    /**
     * APIサーバへリクエスト後のレスポンス
     * Executes if data is successfully retrieved
     *
     * @param response
     */
    @Override
    public void onResponse(JSONObject response) {
        // Same detached-fragment guard as in onErrorResponse.
        if (getActivity() == null) {
            return;
        }
            if (BaseAPI.checkResponse(response)) {
                // リターンがあるもの
                List<InformationEntity> results = GetPushMessageAPI.getEntity(response);
                //Database Open
                Database db = Database.open(new BousaiDatabaseHelper(getActivity().getApplicationContext()).getWritableDatabase());
                // Every returned entity is written back through the writable handle, which is
                // closed in finally even if an update throws.
                try {
                    //   DBの更新
                    for (InformationEntity result : results) {
                        InformationModel.update(db, result);
                    }
                } finally {
                    db.close();
                }
                ((BaseActivity) getActivity()).writeEvent("プッシュ通知履歴取得:ACK", response.toString(), "web_api");
            } else {
                // A reply whose result check fails leaves the database as it was and shows the
                // group's error dialog.
                LogUtils.e("Response#result is invalid value. " + BaseAPI.getMessage(response));

                ((BaseActivity) getActivity()).writeEvent("プッシュ通知履歴取得:NAK", BaseAPI.getMessage(response), "web_api");
                showErrorForCode();
            }
        // Reached on both ACK and NAK, so the list is redrawn from the database either way and
        // picks up any rows just updated.
        makeList();
    }

    /**
     * Click on grid item
     *
     * @param adapter {@link GridAdapter} implementation
     * @param pos     item position
     * @param item    {@link GridItem} implementation
     */
    @Override
    public void onItemClick(GridAdapter adapter, int pos, GridItem item) {
        LogUtils.d("pos = " + pos + ", item = " + item.id);

        Intent intent = new Intent(this.getActivity(), PushDetailActivity.class);
        // If the detail activity is already on top of the stack, it receives this intent instead
        // of a second copy being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // pos is used directly as an index into informationList, which is valid because of the
        // one-to-one order kept in makeList.
        intent.putExtra("startUrl", informationList.get(pos).push_id);
        intent.putExtra(PushDetailActivity.EXTRAKEY_GOO_DISTRIBUTION_GROUP, this.distributionGroup);

        this.startActivity(intent);
    }

    //リスト生成
    public void makeList(){
        //検索条件取得
        String keyword = ""+searchView.getQuery().toString();
        // Spinner positions are passed as they are, so the item order in R.array.read and
        // R.array.sort is the numbering selectList works with; the three views read here exist
        // only after onCreateView.
        int category = categorySpinner.getSelectedItemPosition();
        int sort = sortSpinner.getSelectedItemPosition();

        // Emptied in place from the back, so the list object given to the adapter in onCreateView
        // is the one refilled below; with three items, indexes 2, 1 and 0 are removed in that
        // order.
        for (int i = mGridItems.size() - 1; i > -1; i--) {
            mGridItems.remove(i);
        }

        Database db = Database.open(new BousaiDatabaseHelper(getActivity().getApplicationContext()).getReadableDatabase());
        try {
            // At most 100 rows are loaded, and informationList is replaced on every call;
            // onItemClick reads from it.
            informationList = InformationModel.selectList(db,distributionGroup,keyword,category,sort,100);
        }finally {
            db.close();
        }
        for (InformationEntity infoEntity : informationList) {
            //状態による色分け
            String info_state = "";
            // Each row starts with the read colour and no label; only an unread row gets the
            // unread text and colour.
            int backGroundColor = getResources().getColor(R.color.list_color_read);
            if (!DbUtils.getBoolean(infoEntity.is_read)) {
                //未読
                info_state = getString(R.string.unread);
                backGroundColor = getResources().getColor(R.color.list_color_unread);
            } //既読

            // Exactly one item is added per entity, in query order, which keeps grid positions
            // equal to informationList positions.
            mGridItems.add(new InfoListItem(C.Cid.INFO_DETAIL,
                            R.layout.grid_item_info_list,
                            6,
                            infoEntity.headline ,
                            DateUtils.formatSqliteDate(infoEntity.report_time,"yyyy/MM/dd kk:mm",null),
                            info_state,
                            getResources().getColor(R.color.key_font_2),
                            backGroundColor,
                            R.drawable.img_25
                    )
            );
        }
        // Redraws the whole list, since any number of rows may have been removed and added.
        mGridAdapter.notifyDataSetChanged();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //	Inflate the layout for this fragment
        View convertView = inflater.inflate(R.layout.fragment_information, container, false);
        convertView.setTag(TAG);

        // The number of Columns
        int columns = 1;

        mRecyclerView = convertView.findViewById(R.id.f_information_recycler_view);

        // One column makes the grid a plain vertical list.
        mGridLayoutManager = new GridLayoutManager(getActivity(), columns);
        mRecyclerView.setLayoutManager(mGridLayoutManager);
        // mGridItems already exists from onCreate; the adapter gets that list, and row taps come
        // back to onItemClick.
        mGridAdapter = new NakachoGridAdapter(mGridItems);
        mGridAdapter.setOnItemClickListener(this);
        mRecyclerView.setAdapter(mGridAdapter);

        //////////カテゴリ変更///////////////
        categorySpinner = convertView.findViewById(R.id.f_information_spinner_category);
        //アダプタを作成
        ArrayAdapter<CharSequence> categoryAdapter =
                ArrayAdapter.createFromResource(getActivity(), R.array.read, android.R.layout.simple_spinner_item);
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Any category change, and also no selection, rebuilds the list from the database.
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> spinner, View view, int select, long id) {
                makeList();
            }
            @Override
            public void onNothingSelected(AdapterView<?> spinner) {
                makeList();
            }
        });
        // Adapterを設定
        categorySpinner.setAdapter(categoryAdapter);

        //////////ソート変更///////////////
        sortSpinner = convertView.findViewById(R.id.f_information_spinner_sort);
        //アダプタを作成
        ArrayAdapter<CharSequence> adapter =
                ArrayAdapter.createFromResource(getActivity(), R.array.sort, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Adapterを設定
        sortSpinner.setAdapter(adapter);
        // Sort changes rebuild the list the same way as category changes.
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> spinner, View view, int select, long id) {
                makeList();
            }
            @Override
            public void onNothingSelected(AdapterView<?> spinner) {
                makeList();
            }
        });

        ///////////イベントリスナーを追加/////////////
        searchView = convertView.findViewById(R.id.f_information_search_view);
        // 検索ボタンを表示するかしないか
        searchView.setSubmitButtonEnabled(true);
        //ヒントを設定
        searchView.setQueryHint(getString(R.string.notification_search_word));
        // イベントリスナーを設定
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke runs a new database query; returning false from both callbacks
                // leaves the SearchView's own handling in place.
                makeList();
                return false;
            }
            @Override
            public boolean onQueryTextSubmit(String query) {
                makeList();
                return false;
            }
        });
        return convertView;
    }
    @Override
    public void onResume(){
        super.onResume();
        // Draws the list from stored rows on each resume, before any reply from startCommunication
        // arrives; all three filter views exist by now because onCreateView has already run.
        makeList();
    }
}
