/*
 * Shows the child records of one contents entry as a tappable list and opens whatever the user
 * taps. getGridItems reads the parent contents_id from the fragment arguments, loads its children
 * from the database and builds one ListItem per child, hiding four account items for resident
 * users. Taps arrive at onItemClick, which sends account items to AccountSettingsActivity, opens
 * the password-reminder page directly, and otherwise looks the id up again in openContentsById.
 * Each database access opens its own handle and closes it in a finally block.
 */
package jp.lg.tokushima.naka.town.bousaiapp.fragments;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.lg.tokushima.naka.town.bousaiapp.C;
import jp.lg.tokushima.naka.town.bousaiapp.G;
import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.activities.AccountSettingsActivity;
import jp.lg.tokushima.naka.town.bousaiapp.db.BousaiDatabaseHelper;
import jp.lg.tokushima.naka.town.bousaiapp.db.entities.ContentsEntity;
import jp.lg.tokushima.naka.town.bousaiapp.db.models.ContentsModel;
import jp.lg.tokushima.naka.town.bousaiapp.util.LoginUtil;
import jp.ne.gallenor.lib.activities.WebContentsActivity;
import jp.ne.gallenor.lib.db.Database;
import jp.ne.gallenor.lib.exceptions.ApplicationException;
import jp.ne.gallenor.lib.fragments.AbstractListFragment;
import jp.ne.gallenor.lib.models.grids.GridItem;
import jp.ne.gallenor.lib.models.grids.ListItem;
import jp.ne.gallenor.lib.utils.LogUtils;
import jp.ne.gallenor.lib.views.adapters.GridAdapter;

public class ContentsListFragment extends AbstractListFragment implements GridAdapter.OnItemClickListener {

	public static final String TAG = ContentsListFragment.class.getCanonicalName();

	/**
	 * Must be present in the arguments before getGridItems runs; a missing key reads as 0, so
	 * contents id 0 is queried.
	 */
	public static final String BUNDLE_KEY_CONTENTS_ID = ContentsListFragment.class.getName() + ".bundle.key.contents_id";

	/**
	 * Key:値
	 * contents_id:[コンテンツ状態]
	 */
	public static final Map<Integer, Integer[]> extraValuesByContentsId = new HashMap<Integer, Integer[]>() {
	};

	@Override
	public String getClassTag() {
		return TAG;
	}

	@Override
	public ArrayList<? super GridItem> getGridItems() {
		ArrayList<? super GridItem> gridItems = new ArrayList<>();

		final Bundle bundle = getArguments();
		if (bundle == null) {
			throw new ApplicationException(100, "Bundle is null.");
		}

		final int contentsId = bundle.getInt(BUNDLE_KEY_CONTENTS_ID, 0);
		Integer[] extraValues = extraValuesByContentsId.get(contentsId);
		// Opened before the try so the finally block can close it even when the code 200 exception
		// is thrown.
		Database database = Database.open(new BousaiDatabaseHelper(getActivity().getApplicationContext()).getReadableDatabase());

		try {
			List<ContentsEntity> contentsEntities = ContentsModel.selectChildren(database, contentsId);
			if (contentsEntities != null && !contentsEntities.isEmpty()) {
				for (int i = 0; i < contentsEntities.size(); i++) {
					// Residents viewing the ACCOUNT_SETTINGS children do not see confirm, update
					// address, update password or remind password, but ACCOUNT_DELETE stays. The
					// emptiness check happens before this filter, so if every child is skipped the
					// method returns an empty list instead of throwing.
					if(LoginUtil.isResident() && contentsId == C.Cid.ACCOUNT_SETTINGS &&
							(contentsEntities.get(i).contents_id == C.Cid.ACCOUNT_CONFIRM || contentsEntities.get(i).contents_id == C.Cid.ACCOUNT_UPDATE_ADDR ||
									contentsEntities.get(i).contents_id == C.Cid.ACCOUNT_UPDATE_PASS || contentsEntities.get(i).contents_id == C.Cid.ACCOUNT_REMIND_PASSWORD)
							) {
						continue;
					}
					// The index i counts every child, skipped ones too, so a skipped child still
					// uses its slot in extraValues: if child 0 is skipped, child 1 still reads
					// extraValues[1]. With no entry, or too few values, the state falls back to 0.
					if (extraValues == null || extraValues.length <= i) {
						// Layout, colors, the value 1 and the img_25 icon are the same for every
						// row; only the state argument varies between these two branches.
						gridItems.add(new ListItem(contentsEntities.get(i).contents_id, R.layout.jp_ne_gallenor_lib_grid_item_list_learge, 1, contentsEntities.get(i).title, getResources().getColor(R.color.key_font_2), getResources().getColor(R.color.key_color_2), 0, R.drawable.img_25));
					} else {
						gridItems.add(new ListItem(contentsEntities.get(i).contents_id, R.layout.jp_ne_gallenor_lib_grid_item_list_learge, 1, contentsEntities.get(i).title, getResources().getColor(R.color.key_font_2), getResources().getColor(R.color.key_color_2), extraValues[i], R.drawable.img_25));
					}
				}
			} else {
				throw new ApplicationException(200, "Not found child contents. contents_id=" + contentsId);
			}
		} finally {
			database.close();
		}

		return gridItems;
	}

	/**
	 * Passes the setting type as an int extra; AccountSettingsActivity decides what screen to show
	 * from it.
	 */
	public final void openAccountSettings(final int settingType) {
		Intent intent = new Intent(getActivity(), AccountSettingsActivity.class);
		intent.putExtra(AccountSettingsActivity.INTENT_EXTRA_KEY_SETTING_TYPE, settingType);
		startActivity(intent);
	}

	/**
	 * Does nothing but log an error when the id is not found or its path is empty, and does
	 * nothing at all for a contents_type other than the four handled here.
	 */
	public final void openContentsById(final int contentsId) {

		Database database = Database.open(new BousaiDatabaseHelper(getActivity().getApplicationContext()).getReadableDatabase());
		try {
			ContentsEntity selectItem = ContentsModel.selectContentsId(database, contentsId);
			if (selectItem != null) {
				if (!selectItem.path.isEmpty()) {

					if (selectItem.contents_type.equals("web_online") || selectItem.contents_type.equals("web_online_js_enable") || selectItem.contents_type.equals("web_local")) {
						int textColor = getResources().getColor(R.color.key_font_1);
						int navigationColor = getResources().getColor(R.color.key_color_1);
						String title = selectItem.title;
						String url = selectItem.path;
						// JavaScript is on for web_online_js_enable and web_local, and off for
						// plain web_online.
						boolean isJsEnable = (selectItem.contents_type.equals("web_online_js_enable") || selectItem.contents_type.equals("web_local"));
						// True for every contents id except ACCOUNT_REMIND_PASSWORD.
						boolean isPdfMode = selectItem.contents_id != C.Cid.ACCOUNT_REMIND_PASSWORD;
						dispatchWebContentsActivity(WebContentsActivity.class, textColor, navigationColor, title, url, isJsEnable,isPdfMode);
					} else if (selectItem.contents_type.equals("intent")) {
						// For the intent type the stored path is handed over as-is instead of
						// being loaded in a web view.
						dispatchViewActionActivity(selectItem.path);
					}
				} else {
					LogUtils.e("Contents path is empty. contents_id = " + contentsId);
				}
			} else {
				LogUtils.e("Not found contents. contents_id = " + contentsId);
			}
		} finally {
			database.close();
		}
	}

	@Override
	public GridAdapter.OnItemClickListener getGridAdapterItemClickListener() {
		// Returning this makes the adapter deliver taps to onItemClick below.
		return this;
	}

	@Override
	public void onItemClick(final GridAdapter adapter, int position, GridItem item) {
		// item.id is the contents_id given as the first ListItem argument in getGridItems. Note
		// that ACCOUNT_UPDATE_ADDR maps to the general SETTING_TYPE_ACCOUNT_UPDATE.
		switch (item.id) {
			case C.Cid.ACCOUNT_CONFIRM:
				openAccountSettings(AccountSettingsActivity.SETTING_TYPE_ACCOUNT_CONFIRM);
				break;
			case C.Cid.ACCOUNT_UPDATE_ADDR:
				openAccountSettings(AccountSettingsActivity.SETTING_TYPE_ACCOUNT_UPDATE);
				break;
			case C.Cid.ACCOUNT_UPDATE_PASS:
				openAccountSettings(AccountSettingsActivity.SETTING_TYPE_PASSWORD_UPDATE);
				break;
			case C.Cid.ACCOUNT_DELETE:
				openAccountSettings(AccountSettingsActivity.SETTING_TYPE_ACCOUNT_DELETE);
				break;
			case C.Cid.ACCOUNT_REMIND_PASSWORD:
				// Built by hand rather than through openContentsById: the URL comes from
				// G.remindPassword instead of a database path, JavaScript is forced on, and no
				// PDF-mode extra is set.
				Intent intent = new Intent(getActivity(), WebContentsActivity.class);
				intent.putExtra(WebContentsActivity.ARG_STR_TITLE, getString(R.string.t_title_0023));
				intent.putExtra(WebContentsActivity.ARG_STR_URL, G.remindPassword);
				intent.putExtra(WebContentsActivity.ARG_BOOL_JS_ENABLE, true);
				intent.putExtra(WebContentsActivity.ARG_INT_TITLE_TEXT_COLOR, getResources().getColor(R.color.key_font_1));
				intent.putExtra(WebContentsActivity.ARG_INT_BACKGROUND_COLOR, getResources().getColor(R.color.key_color_1));
				startActivity(intent);
				break;
			default:
				// Every other id is resolved through a fresh database lookup.
				openContentsById(item.id);
				break;
		}
	}

}
