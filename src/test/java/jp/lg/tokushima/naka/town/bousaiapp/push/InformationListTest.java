/*
 * Opens the information list for one distribution group. It checks how the list fetches pushes
 * recorded as arrived but not yet acquired, shows them, filters, sorts and searches them, and
 * reports a failed fetch in a dialog. It also checks an answer that comes only after the screen is
 * left. openList builds the screen with the group extra and keeps its controller. rows lays the
 * recycler view out at a fixed 1080 by 1920 and reads each child's headline, date and unread mark.
 */
package jp.lg.tokushima.naka.town.bousaiapp.push;

import static jp.lg.tokushima.naka.town.bousaiapp.push.PushTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.lg.tokushima.naka.town.bousaiapp.AppTestBase;
import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.activities.InformationActivity;
import jp.lg.tokushima.naka.town.bousaiapp.activities.PushDetailActivity;
import jp.lg.tokushima.naka.town.bousaiapp.db.models.InformationModel;
import jp.ne.gallenor.lib.db.Database;

/** P3: the information list of one distribution group, as the home tile opens it. */
public class InformationListTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controller of the screen that openList built last, kept so the screen can be left while an
     * answer is pending.
     */
    private ActivityController<InformationActivity> controller;
    private InformationActivity activity;

    private void openList(String group) {
        Intent intent = new Intent(app, InformationActivity.class)
                .putExtra(InformationActivity.EXTRAKEY_GOO_DISTRIBUTION_GROUP, group);
        controller = Robolectric.buildActivity(InformationActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Headline, date and unread mark of each row shown. */
    private List<String> rows() {
        RecyclerView list = activity.findViewById(R.id.f_information_recycler_view);
        // Measuring and laying out at a fixed size makes the list create child views for the rows
        // that fit, and only those children are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row with no unread mark ends in a trailing space, as the read-filter case shows.
            rows.add(text(row, R.id.grid_item_info_list_text) + " " + text(row, R.id.grid_item_info_list_date)
                    + " " + text(row, R.id.grid_item_info_list_unread));
        }
        return rows;
    }

    @Test
    public void unacquiredPushesAreFetchedListedAndOpened() {
        pushesArrived("1001", "1002", "1005");
        openList("103");
        assertEquals("町からのお知らせ", activity.getSupportActionBar().getTitle());

        // The fetch has landed once 1005 is marked acquired. The ids go out as ids[0] to ids[2] in
        // no fixed order, hence the set comparison.
        waitFor(() -> "true".equals(stored("1005").is_acquired));
        Map<String, String> sent = server.received("GetPushMessage").get(0);
        assertEquals(new HashSet<>(Arrays.asList("1001", "1002", "1005")),
                new HashSet<>(Arrays.asList(sent.get("ids[0]"), sent.get("ids[1]"), sent.get("ids[2]"))));
        // 1002 belongs to group 100, so group 103 lists only the 1005 and 1001 rows, the newer
        // date first.
        assertEquals("100", stored("1002").goo_distribution_group);
        assertEquals(Arrays.asList("避難所の開設について 2024/06/15 07:00 未読", "町の総合防災訓練のお知らせ 2024/06/01 09:00 未読"), rows());

        ((RecyclerView) activity.findViewById(R.id.f_information_recycler_view)).getChildAt(0).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(PushDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1005", detail.getStringExtra("startUrl"));
        // The detail screen gets the tapped row's startUrl and the list's group.
        assertEquals("103", detail.getStringExtra(PushDetailActivity.EXTRAKEY_GOO_DISTRIBUTION_GROUP));
    }

    @Test
    public void spinnersAndSearchFilterTheList() {
        pushesArrived("1001", "1005");
        openList("103");
        waitFor(() -> rows().size() == 2);
        // Marking 1001 read gives the filters something to split, while 1005 stays unread.
        long id = stored("1001").id;
        Database db = open();
        InformationModel.read(db, id);
        db.close();
        Spinner read = activity.findViewById(R.id.f_information_spinner_category);
        Spinner sort = activity.findViewById(R.id.f_information_spinner_sort);

        // Read filter position 1 keeps unread rows, 2 keeps read rows and 0 keeps all; sort
        // position 1 then puts the older 1001 row first.
        read.setSelection(1);
        waitFor(() -> rows().equals(Arrays.asList("避難所の開設について 2024/06/15 07:00 未読")));
        read.setSelection(2);
        waitFor(() -> rows().equals(Arrays.asList("町の総合防災訓練のお知らせ 2024/06/01 09:00 ")));
        read.setSelection(0);
        sort.setSelection(1);
        waitFor(() -> rows().get(0).startsWith("町の総合防災訓練のお知らせ") && rows().size() == 2);

        ((SearchView) activity.findViewById(R.id.f_information_search_view)).setQuery("避難所", false);
        assertEquals(Arrays.asList("避難所の開設について 2024/06/15 07:00 未読"), rows());
    }

    @Test
    public void failedFetchShowsTheGroupsMessage() {
        // The server does not know this id (NAK).
        pushesArrived("9999");
        openList("101");
        waitFor(() -> dialogMessage() != null);
        // The message names the group by its title: group 101 gives the brigade text here, and
        // group 102 the staff text below.
        assertEquals("消防団向け情報を取得できませんでした。", dialogMessage());

        // The server cannot be reached (network error).
        server.stop();
        // Clearing the shown dialogs makes the next wait see only the second screen's message.
        ShadowDialog.reset();
        openList("102");
        waitFor(() -> dialogMessage() != null);
        assertEquals("職員向け情報を取得できませんでした。", dialogMessage());
    }

    @Test
    public void answerAfterLeavingIsDropped() {
        pushesArrived("1001");
        // The stand-in answers under its own lock, so holding it keeps the answer back until the
        // screen is up and the looper is idle.
        synchronized (server) {
            openList("103");
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The lock is released only now, so the answer can come after leaveBeforeTheAnswer has
        // been handed the controller. The request itself still went out with id 1001.
        leaveBeforeTheAnswer(controller);
        assertEquals("1001", server.received("GetPushMessage").get(0).get("ids[0]"));
    }
}
