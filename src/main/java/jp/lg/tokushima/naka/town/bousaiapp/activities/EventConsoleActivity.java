/*
 * Shows a debug screen that lists stored events in a single-column list. The activity applies the
 * fixed layout and puts a DebugFragment into the fragment container, but only on a first creation.
 * It then styles the toolbar, and the up button closes the screen. The fragment builds its
 * EventItem list once in onCreate from the entities returned by EventModel.selectRecently.
 * onCreateView hands that list to a GridAdapter on a RecyclerView.
 */
package jp.lg.tokushima.naka.town.bousaiapp.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.db.entities.EventEntity;
import jp.ne.gallenor.lib.db.models.EventModel;
import jp.ne.gallenor.lib.exceptions.ApplicationException;
import jp.ne.gallenor.lib.models.grids.EventItem;
import jp.ne.gallenor.lib.models.grids.GridItem;
import jp.ne.gallenor.lib.utils.LogUtils;
import jp.ne.gallenor.lib.views.adapters.GridAdapter;

public class EventConsoleActivity extends BousaiActivity {
	/* ########################################################################################## */
	/* # METHOD DEFINITIONS ##################################################################### */
	/* ########################################################################################## */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtils.dMethodName();

		/* Setup layout. */
		this.setupLayout(LAYOUT_FIXED);

		/* Check fragment created or not. */
		if (savedInstanceState == null) {
			// Only on a first creation. After recreation the fragment manager restores the
			// existing DebugFragment, so replacing it again would discard that instance and query
			// the events a second time.
			getSupportFragmentManager().beginTransaction().replace(R.id.jp_ne_gallenor_lib_fragment_container, new DebugFragment()).commit();
		}

		/* Configure the toolbar. */
		if ((getSupportActionBar() == null) | (getToolbar() == null)) {
			// Thrown when either the action bar or the toolbar is missing, because the three lines
			// below dereference both of them.
			throw new ApplicationException(100, "Widgets is NULL");
		}
		getSupportActionBar().setTitle("イベントコンソール");
		getToolbar().setTitleTextColor(Color.WHITE);
		getToolbar().setBackgroundColor(Color.GRAY);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		LogUtils.dMethodName();

		// The toolbar's home (up) item closes this activity. The call still falls through, so the
		// superclass result is what gets returned.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/* ########################################################################################## */
	/* # INNER CLASS DEFINITIONS ################################################################ */
	/* ########################################################################################## */
	public static class DebugFragment extends Fragment {
		/* ######################################################################################## */
		/* # CONST DEFINITIONS ################################################################### */
		/* ######################################################################################## */
		public static final String TAG = EventConsoleActivity.class.getName() + "$DebugFragment";

		/* ######################################################################################## */
		/* # VARIABLE DEFINITIONS ################################################################# */
		/* ######################################################################################## */
		protected RecyclerView mRecyclerView;
		/**
		 * Created in onCreateView and set on mRecyclerView, so the fragment keeps its own
		 * reference to the list layout.
		 */
		protected GridLayoutManager mGridLayoutManager;
		protected GridAdapter mGridAdapter;

		/**
		 * Filled once in onCreate, before any view exists. Every later onCreateView reuses this
		 * same list instead of reading the database again.
		 */
		protected ArrayList<? super GridItem> mGridItems;

		/* ######################################################################################## */
		/* # METHOD DEFINITIONS ################################################################## */
		/* ######################################################################################## */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			LogUtils.dMethodName();

			/* Build grid items from the most recent events. */
			this.mGridItems = new ArrayList<>();
			// Gives each item its position in the order returned, starting at 0. With three
			// entities, the first gets 0 and the last gets 2.
			int i = 0;
			// Passes 100 to selectRecently. Each returned entity becomes one item, in the order
			// returned. If nothing is returned, the list stays empty and the screen shows no rows.
			for (EventEntity e : EventModel.selectRecently(G.libDb, 100)) {
				this.mGridItems.add(new EventItem(
						i,
						R.layout.jp_ne_gallenor_lib_grid_item_list_event,
						1,
						e.title,
						e.detail,
						e.latitude,
						e.longitude,
						e.network,
						e.last_update
				));
				// Incremented only after the item is added, so the values stay contiguous with no
				// gaps.
				i++;
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			LogUtils.dMethodName();

			View view = inflater.inflate(R.layout.jp_ne_gallenor_lib_fragment_recycler_view_container, container, false);

			view.setTag(TAG);

			this.mRecyclerView = view.findViewById(R.id.jp_ne_gallenor_lib_fragment_recycler_view_container_recycler_view);

			// A span count of 1 makes the grid a single column, so items stack vertically like a
			// plain list.
			this.mGridLayoutManager = new GridLayoutManager(getActivity(), 1);
			this.mRecyclerView.setLayoutManager(this.mGridLayoutManager);

			// The adapter receives the list built in onCreate, so onCreate must run before this
			// point, which the fragment lifecycle guarantees.
			this.mGridAdapter = new GridAdapter(mGridItems);
			this.mRecyclerView.setAdapter(mGridAdapter);

			return view;
		}
	}
}
