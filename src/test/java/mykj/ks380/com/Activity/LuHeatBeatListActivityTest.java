/*
 * Robolectric test for the heartbeat and wake-up record screen, run logged in against a local
 * cloud server. rowTitles renders every adapter row and collects the title texts in order,
 * skipping rows without a title view, so assertions compare the whole list at once. The test first
 * checks the placeholder rows for the initially shown camera. It then picks another camera through
 * the option screen that row 0 opens, and waits until that camera's records replace the
 * placeholders.
 */
package mykj.ks380.com.Activity;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cloud.LuCloudServer;
import mykj.ks380.com.Activity.Setting.LuOptionSetActivity;
import mykj.ks380.com.DataCenter.LuTestSupport;
import mykj.ks380.com.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LuHeatBeatListActivityTest {
    private LuCloudServer mServer;

    @Before
    public void setUp() {
        mServer = LuTestSupport.setUp();
        LuTestSupport.login();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Each row is built with a null convertView, so no recycled view carries state from another
     * row; header rows and record rows both expose the title view.
     */
    private static List<String> rowTitles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.lu_cell_title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    @Test
    public void listsTheChosenCamerasHeartbeatAndWakeupRecords() {
        LuHeatBeatListActivity activity = Robolectric.buildActivity(LuHeatBeatListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listview);
        String none = activity.getString(R.string.lu_mine_record_none);
        LuTestSupport.waitFor(() -> rowTitles(list).contains(none));
        // The first camera has no records.
        assertEquals(Arrays.asList(activity.getString(R.string.lu_mine_heart_camera),
                activity.getString(R.string.lu_mine_heart_title), none,
                activity.getString(R.string.lu_mine_wakeup_title), none), rowTitles(list));

        // Row 0 is the camera row. Clicking it only records an intent, so the option screen is
        // built here from that captured intent.
        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        LuOptionSetActivity options = Robolectric.buildActivity(LuOptionSetActivity.class, intent).setup().get();
        ListView optionList = options.findViewById(R.id.listview);
        // Finds the doorbell option by its displayed title rather than by position; clicking it
        // changes the camera whose records the list shows.
        int doorbell = rowTitles(optionList).indexOf("电池门铃(LU100004)");
        assertTrue(doorbell >= 0);
        shadowOf(optionList).performItemClick(doorbell);

        LuTestSupport.waitFor(() -> !rowTitles(list).contains(none));
        List<String> expected = new ArrayList<>();
        expected.add(activity.getString(R.string.lu_mine_heart_camera));
        expected.add(activity.getString(R.string.lu_mine_heart_title));
        // Expected heartbeat rows are eight half-hour steps listed newest first, followed by the
        // wake-up header and three wake-up times, also newest first.
        for (String t : new String[]{"12:00", "11:30", "11:00", "10:30", "10:00", "09:30", "09:00", "08:30"}) {
            expected.add("2024-05-20 " + t + ":00");
        }
        expected.add(activity.getString(R.string.lu_mine_wakeup_title));
        expected.addAll(Arrays.asList("2024-05-20 19:02:47", "2024-05-20 11:40:05", "2024-05-20 09:12:30"));
        assertEquals(expected, rowTitles(list));
    }
}
