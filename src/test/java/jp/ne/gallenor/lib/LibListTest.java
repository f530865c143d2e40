/*
 * Drives a caller's list screen built on AbstractListActivity and AbstractListFragment under
 * Robolectric. One fragment supplies twelve grid items, covering every GridAdapter item type, to a
 * six-column grid. The single test builds the activity and collects the view holder at each
 * adapter position. It then checks each holder's class and bound view state. Finally it performs
 * clicks that travel through GridAdapter into Items.onItemClick, which records the item in a
 * static field and may start a web page or view intent. Items.clicked is the only state the
 * fragment and the test share, so each click assertion reads whatever the last accepted click left
 * there.
 */
package jp.ne.gallenor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import jp.ne.gallenor.lib.activities.AbstractListActivity;
import jp.ne.gallenor.lib.activities.WebContentsActivity;
import jp.ne.gallenor.lib.fragments.AbstractListFragment;
import jp.ne.gallenor.lib.models.grids.CheckboxItem;
import jp.ne.gallenor.lib.models.grids.EventItem;
import jp.ne.gallenor.lib.models.grids.GridItem;
import jp.ne.gallenor.lib.models.grids.IconWithTextItem;
import jp.ne.gallenor.lib.models.grids.ListImageItem;
import jp.ne.gallenor.lib.models.grids.ListItem;
import jp.ne.gallenor.lib.models.grids.TextItem;
import jp.ne.gallenor.lib.models.grids.TextWithUrlItem;
import jp.ne.gallenor.lib.views.adapters.GridAdapter;
import jp.ne.gallenor.lib.views.holders.IconWithTextHolder;
import jp.ne.gallenor.lib.views.holders.ListImageHolder;

/** L7: a caller's list screen on AbstractListActivity/AbstractListFragment with every GridAdapter item type. */
@Config(qualifiers = "w360dp-h1600dp")
public class LibListTest extends LibTestBase {

    /** A caller's list screen, as the app's ContentsListActivity is one. */
    public static class Screen extends AbstractListActivity {
        /**
         * Each call returns a new Items fragment, so the list content always comes from
         * getGridItems below.
         */
        @Override public AbstractListFragment getContentsListFragment() { return new Items(); }
        @Override public String getActionbarTitle() { return "一覧"; }
        @Override public int getActionbarTextColor() { return Color.WHITE; }
        @Override public int getActionbarBackgroundColor() { return Color.BLUE; }
        @Override public String getClassTag() { return "Screen"; }
    }

    public static class Items extends AbstractListFragment implements GridAdapter.OnItemClickListener {
        /**
         * Static because the test never holds the fragment instance; nothing here resets it, so a
         * click the adapter drops leaves the previous item in place, which the last click
         * assertion relies on.
         */
        static GridItem clicked;

        @Override public GridAdapter.OnItemClickListener getGridAdapterItemClickListener() { return this; }
        @Override public String getClassTag() { return "Items"; }
        /**
         * With six columns, items spanning 6 take a whole row and the two span-3 square icons
         * share the first row, which is why the first holder is expected at half the list width.
         */
        @Override public int getSpanCount() { return 6; }

        @Override
        public ArrayList<? super GridItem> getGridItems() {
            ArrayList<GridItem> items = new ArrayList<>();
            // The test expects this holder's layout background RED, its text WHITE and its text
            // size 30f.
            items.add(new IconWithTextItem(1, R.layout.jp_ne_gallenor_lib_grid_item_square_icon, 3, R.drawable.ic_menu, "地図", Color.RED, Color.WHITE, 30f));
            items.add(new IconWithTextItem(2, R.layout.jp_ne_gallenor_lib_grid_item_square_icon_hang, 3, R.drawable.ic_menu, "天気"));
            items.add(new IconWithTextItem(3, R.layout.jp_ne_gallenor_lib_grid_item_list_single_line_icon, 6, R.drawable.jp_ne_gallenor_lib_ic_drill, "訓練", Color.YELLOW));
            items.add(new TextItem(4, R.layout.jp_ne_gallenor_lib_grid_item_list_single_line, 6, "見出し"));
            items.add(new TextWithUrlItem(5, R.layout.jp_ne_gallenor_lib_grid_item_list_single_line_sub, 6, "避難所一覧", "https://www.example.jp/hinan.html"));
            items.add(new CheckboxItem(6, R.layout.jp_ne_gallenor_lib_grid_item_list_checkbox, 6, "通知する", true));
            items.add(new EventItem(7, R.layout.jp_ne_gallenor_lib_grid_item_list_event, 6, "起動", "詳細", 33.8, 134.5, "WIFI", 0L));
            // Position 7 holds this item; the test expects its left image VISIBLE and its right
            // image GONE.
            items.add(new ListItem(8, R.layout.jp_ne_gallenor_lib_grid_item_list, 6, "リスト", Color.BLACK, Color.WHITE, R.drawable.ic_menu, 0));
            items.add(new ListItem(9, R.layout.jp_ne_gallenor_lib_grid_item_list_center, 6, "中央", 0, 0, 0, R.drawable.ic_menu));
            // Position 9 holds this item; the test expects its bottom border GONE.
            items.add(new ListItem(10, R.layout.jp_ne_gallenor_lib_grid_item_list_learge, 6, "大", 0, 0, 0, 0, 0, 0, false, 0));
            items.add(new ListItem(11, R.layout.jp_ne_gallenor_lib_grid_item_list_learge_center, 6, "大中央", 0, 0, 0, 0));
            // The test expects a GREEN background, CENTER gravity, an image max width of half the
            // display width, and a visible RED bottom border for this holder.
            items.add(new ListImageItem(12, R.layout.jp_ne_gallenor_lib_grid_item_list_image, 6, Color.GREEN, R.drawable.ic_menu, Gravity.CENTER, 50, true, Color.RED));
            return items;
        }

        @Override
        public void onItemClick(GridAdapter parent, int position, GridItem item) {
            // Recorded before any branch, so items with no action, such as the checkbox row, still
            // update clicked.
            clicked = item;
            // The URL item opens WebContentsActivity with its own title and url, and id 3 opens a
            // geo: view intent; every other item is only recorded.
            if (item instanceof TextWithUrlItem) {
                dispatchWebContentsActivity(Color.WHITE, Color.BLUE, ((TextWithUrlItem) item).title, ((TextWithUrlItem) item).url, false);
            } else if (item.id == 3) {
                dispatchViewActionActivity("geo:33.8567,134.4969");
            }
        }
    }

    /**
     * Assumes the background is a ColorDrawable; any other drawable throws ClassCastException.
     */
    private static int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void everyItemTypeBindsToItsLayoutAndClicksReachTheListener() {
        // setup() runs the activity through create, start and resume, and idle() then drains
        // pending main-looper work such as layout before any holder is read.
        Screen activity = Robolectric.buildActivity(Screen.class).setup().get();
        idle();
        assertEquals("一覧", activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.jp_ne_gallenor_lib_fragment_recycler_view_container_recycler_view);
        // Twelve matches the item count; the tall screen qualifier lets every row be laid out,
        // otherwise findViewHolderForAdapterPosition returns null and h[i].getClass() throws.
        RecyclerView.ViewHolder[] h = new RecyclerView.ViewHolder[12];
        StringBuilder holders = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            h[i] = list.findViewHolderForAdapterPosition(i);
            holders.append(h[i].getClass().getSimpleName()).append(' ');
        }
        // TextWithUrlItem shares TextHolder, and all four ListItem layouts share ListHolder, so
        // twelve items map to only six holder classes.
        assertEquals("IconWithTextHolder IconWithTextHolder IconWithTextHolder TextHolder TextHolder CheckboxHolder "
                + "EventHolder ListHolder ListHolder ListHolder ListHolder ListImageHolder ", holders.toString());
        for (String text : "地図 天気 訓練 見出し 避難所一覧 通知する 起動 リスト 中央 大 大中央".split(" ")) {
            assertNotNull(text, find(list, text));
        }

        IconWithTextHolder icon = (IconWithTextHolder) h[0];
        assertEquals(Color.RED, color(icon.layout));
        assertEquals(Color.WHITE, icon.text.getCurrentTextColor());
        assertEquals(30f, icon.text.getTextSize(), 0.01);
        // The delta of 1 absorbs rounding when the list width is split across span columns.
        assertEquals(list.getWidth() / 2, h[0].itemView.getWidth(), 1);
        // The checkbox row's itemView is the CheckBox itself.
        assertTrue(((CheckBox) h[5].itemView).isChecked());
        assertEquals(View.VISIBLE, ((GridAdapter.ListHolder) h[7]).leftImage.getVisibility());
        assertEquals(View.GONE, ((GridAdapter.ListHolder) h[7]).rightImage.getVisibility());
        assertEquals(View.GONE, ((GridAdapter.ListHolder) h[9]).borderBottom.getVisibility());
        ListImageHolder image = (ListImageHolder) h[11];
        assertEquals(Color.GREEN, color(image.layout));
        assertEquals(Gravity.CENTER, image.layout.getGravity());
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels / 2, image.image.getMaxWidth());
        assertEquals(View.VISIBLE, image.borderBottom.getVisibility());
        assertEquals(Color.RED, color(image.borderBottom));

        // Position 7 is item id 8, which starts nothing and is only recorded.
        h[7].itemView.performClick();
        assertEquals(8, Items.clicked.id);
        // Position 4 is the TextWithUrlItem, so the next started intent must target
        // WebContentsActivity with that item's url and title.
        h[4].itemView.performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebContentsActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.example.jp/hinan.html", web.getStringExtra(WebContentsActivity.ARG_STR_URL));
        assertEquals("避難所一覧", web.getStringExtra(WebContentsActivity.ARG_STR_TITLE));
        assertTrue(web.getBooleanExtra(WebContentsActivity.ARG_BOOL_CHECK_OPEN_VIEW, false));
        // Position 2 is item id 3, whose click starts an ACTION_VIEW intent with the geo URI.
        h[2].itemView.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("geo:33.8567,134.4969", view.getDataString());
        h[5].itemView.performClick();
        assertEquals(6, Items.clicked.id);
        // a row tapped while the caller refreshes the list has no position yet and is ignored
        list.getAdapter().notifyDataSetChanged();
        // No idle() runs after notifyDataSetChanged, so the holder has no adapter position and the
        // adapter drops the click.
        h[7].itemView.performClick();
        assertEquals(6, Items.clicked.id);

        // The Up item (android.R.id.home) finishes the list screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
