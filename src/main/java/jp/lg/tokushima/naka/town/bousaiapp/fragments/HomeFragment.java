/*
 * Shows the menu home as a two-column grid of tiles, one per top-level contents row, and sends a
 * tapped tile to its screen. onCreateView builds the grid and adapter once. onResume rebuilds the
 * tile list from the database on every return: it counts unread items for information tiles, hides
 * login tiles once logged in, then tells the hosting MenuActivity it has finished. onItemClick
 * chooses a destination by testing the tile id against the two static switches, then fixed ids,
 * then whether the row has children.
 */
package jp.lg.tokushima.naka.town.bousaiapp.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.lg.tokushima.naka.town.bousaiapp.C;
import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.activities.ContentsListActivity;
import jp.lg.tokushima.naka.town.bousaiapp.activities.InformationActivity;
import jp.lg.tokushima.naka.town.bousaiapp.activities.LoginActivity;
import jp.lg.tokushima.naka.town.bousaiapp.activities.MenuActivity;
import jp.lg.tokushima.naka.town.bousaiapp.activities.WeatherActivity;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.controllers.MapActivity;
import jp.lg.tokushima.naka.town.bousaiapp.db.BousaiDatabaseHelper;
import jp.lg.tokushima.naka.town.bousaiapp.db.entities.ContentsEntity;
import jp.lg.tokushima.naka.town.bousaiapp.db.models.ContentsModel;
import jp.lg.tokushima.naka.town.bousaiapp.db.models.InformationModel;
import jp.lg.tokushima.naka.town.bousaiapp.util.LoginUtil;
import jp.lg.tokushima.naka.town.bousaiapp.util.TileColorUtil;
import jp.lg.tokushima.naka.town.bousaiapp.views.adapters.NakachoGridAdapter;
import jp.lg.tokushima.naka.town.bousaiapp.views.items.InfoMenuItem;
import jp.ne.gallenor.lib.db.Database;
import jp.ne.gallenor.lib.models.grids.GridItem;
import jp.ne.gallenor.lib.views.adapters.GridAdapter;

/**
 * メニューのホーム画面（コンテンツのトップ行をタイルで表示する）
 */
public class HomeFragment extends BaseContentsFragment implements GridAdapter.OnItemClickListener {

    public static final String TAG = HomeFragment.class.getName();

    /**
     * Filled only in onResume; the wildcard type lets it take any GridItem subtype, such as
     * InfoMenuItem.
     */
    private final ArrayList<? super GridItem> mGridItems = new ArrayList<>();
    private NakachoGridAdapter mGridAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.jp_ne_gallenor_lib_fragment_recycler_view_container, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.jp_ne_gallenor_lib_fragment_recycler_view_container_recycler_view);
        // Two columns; the adapter starts with an empty list because tiles are only added in
        // onResume.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        mGridAdapter = new NakachoGridAdapter(mGridItems);
        mGridAdapter.setOnItemClickListener(this);
        recyclerView.setAdapter(mGridAdapter);
        return rootView;
    }

    /**
     * 表示のたびに未読件数を数え直し、起動時の処理が終わったことをメニューに伝える
     */
    @Override
    public void onResume() {
        super.onResume();
        mGridItems.clear();
        TileColorUtil tileColor = new TileColorUtil();
        // A fresh readable connection for each refresh, closed in finally even if a query throws.
        Database db = Database.open(new BousaiDatabaseHelper(getActivity().getApplicationContext()).getReadableDatabase());
        try {
            // Parent id 0 selects the top-level rows, and each one becomes a tile in query order.
            for (ContentsEntity contents : ContentsModel.selectChildren(db, 0)) {
                // ログイン済みの場合、ログインのタイルは表示しない
                if (getUserType(contents.contents_id) != null && LoginUtil.isLogin()) {
                    continue;
                }
                String group = getDistributionGroup(contents.contents_id);
                // Only information tiles have a group, so every other tile counts 0 and gets no
                // subtitle.
                long unread = (group == null) ? 0 : InformationModel.countUnread(db, group);
                // The subtitle is the count followed by the unread string resource, for example 3
                // followed by that text, and it is empty when nothing is unread.
                mGridItems.add(new InfoMenuItem(contents.contents_id, R.layout.grid_item_info_menu, 1, contents.title,
                        (unread > 0) ? unread + getString(R.string.unread) : "",
                        getResources().getColor(R.color.key_font_1), getResources().getColor(tileColor.get()), 0, R.drawable.img_25));
            }
        } finally {
            db.close();
        }
        // A single notify after the full rebuild redraws every tile; the call that follows casts
        // the host, so this fragment must live in a MenuActivity, and it runs on every resume, not
        // only the first.
        mGridAdapter.notifyDataSetChanged();

        ((MenuActivity) getActivity()).onEndCommunication();
    }

    @Override
    public void onItemClick(GridAdapter parent, int position, GridItem item) {
        // Checks run in a fixed order and the first match wins, so a tile id found in both
        // switches would open the information list.
        String group = getDistributionGroup(item.id);
        String userType = getUserType(item.id);
        if (group != null) {
            Intent intent = new Intent(getActivity(), InformationActivity.class);
            intent.putExtra(InformationActivity.EXTRAKEY_GOO_DISTRIBUTION_GROUP, group);
            startActivity(intent);
        } else if (userType != null) {
            // ログイン成功時は結果コード 1 でメニューを再起動する
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.putExtra(LoginActivity.INTENT_EXTRA_KEY_USER_TYPE, userType);
            // Started from the activity rather than the fragment, with the tile id as request
            // code, so the activity's onActivityResult receives the outcome.
            getActivity().startActivityForResult(intent, item.id);
        } else if (item.id == C.Cid.BMAP) {
            startActivity(new Intent(getActivity(), MapActivity.class));
        } else if (item.id == C.Cid.WEATHER) {
            startActivity(new Intent(getActivity(), WeatherActivity.class));
        } else if (hasChildren(item.id)) {
            Intent intent = new Intent(getActivity(), ContentsListActivity.class);
            intent.putExtra(ContentsListActivity.INTENT_EXTRA_KEY_CONTENTS_ID, item.id);
            startActivity(intent);
        } else {
            // Leaf rows with no special handling are passed on with the same id.
            dispatchContentsActivity(item.id);
        }
    }

    /**
     * True when at least one contents row has contentsId as its parent; the method opens and
     * closes its own connection.
     */
    private boolean hasChildren(int contentsId) {
        Database db = Database.open(new BousaiDatabaseHelper(getActivity().getApplicationContext()).getReadableDatabase());
        try {
            return !ContentsModel.selectChildren(db, contentsId).isEmpty();
        } finally {
            db.close();
        }
    }

    /**
     * Maps the four information tile ids to their distribution groups; any other id gives null,
     * which both callers treat as "not an information tile".
     */
    private static String getDistributionGroup(int contentsId) {
        switch (contentsId) {
            case C.Cid.INFO_URGENT:
                return C.GooDistributionGroups.URGENT;
            case C.Cid.INFO_FIRE_BRIGADE:
                return C.GooDistributionGroups.FIRE_BRIGADE;
            case C.Cid.INFO_OFFICER:
                return C.GooDistributionGroups.OFFICER;
            case C.Cid.INFO_CITY:
                return C.GooDistributionGroups.CITY;
            default:
                return null;
        }
    }

    /**
     * Maps the three login tile ids to user types; null means the tile is not a login tile, which
     * both onResume and onItemClick rely on.
     */
    private static String getUserType(int contentsId) {
        switch (contentsId) {
            case C.Cid.FIRE_BRIGADE:
                return C.UserTypes.FIRE_BRIGADE;
            case C.Cid.OFFICER_GENERAL:
                return C.UserTypes.OFFICER_GENERAL;
            case C.Cid.OFFICER_MASTER:
                return C.UserTypes.OFFICER_MASTER;
            default:
                return null;
        }
    }
}
