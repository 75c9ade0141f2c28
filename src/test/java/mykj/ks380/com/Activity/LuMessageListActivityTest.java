/*
 * Robolectric tests for the message list, run logged in against a local cloud server whose
 * messages span several cameras. setUp opens the screen and waits until the first load shows 24
 * rows. row reads the adapter's message models, and assertNewestFirst checks that msgTime never
 * increases down the list. One test pages to the end, and the other selects and deletes messages
 * and checks that the server no longer returns them.
 */
package mykj.ks380.com.Activity;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cloud.LuCloudServer;
import mykj.ks380.com.DataCenter.LuDataCenter;
import mykj.ks380.com.DataCenter.LuMessageModel;
import mykj.ks380.com.DataCenter.LuTestSupport;
import mykj.ks380.com.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LuMessageListActivityTest {
    private LuCloudServer mServer;
    private LuMessageListActivity mActivity;
    private ListView mList;

    @Before
    public void setUp() {
        mServer = LuTestSupport.setUp();
        LuTestSupport.login();
        mActivity = Robolectric.buildActivity(LuMessageListActivity.class).setup().get();
        mList = mActivity.findViewById(R.id.listview);
        // LU100001's newest page (20 of 35), LU100004's 3 and LU100002's 1.
        LuTestSupport.waitFor(() -> mList.getCount() == 24);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private LuMessageModel row(int i) {
        return (LuMessageModel) mList.getAdapter().getItem(i);
    }

    private void assertNewestFirst() {
        for (int i = 1; i < mList.getCount(); i++) {
            // Uses compareTo on msgTime; equal times may sit next to each other.
            assertTrue(row(i - 1).msgTime.compareTo(row(i).msgTime) >= 0);
        }
    }

    @Test
    public void listsNewestFirstAndLoadsOlderAtTheEnd() {
        assertEquals(39, row(0).msgid);
        assertEquals(35, row(1).msgid);
        assertNewestFirst();

        // Selecting the last row triggers the next page. Afterwards, 39 rows with 39 distinct ids
        // show that no message was added twice.
        mList.setSelection(mList.getCount() - 1);
        LuTestSupport.waitFor(() -> mList.getCount() == 39);
        assertNewestFirst();
        Set<Long> ids = new HashSet<>();
        for (int i = 0; i < mList.getCount(); i++) {
            ids.add(row(i).msgid);
        }
        assertEquals(39, ids.size());

        // Every page is in: the end of the list asks for nothing more.
        mList.setSelection(mList.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(39, mList.getCount());
    }

    @Test
    public void deletesTheSelectedMessagesOnTheServerToo() {
        // With nothing selected, delete only shows a toast.
        mActivity.findViewById(R.id.delete_button).performClick();
        assertEquals(mActivity.getString(R.string.lu_mine_message_select_none), ShadowToast.getTextOfLatestToast());

        // The right bar button enters selection mode. Clicking row 2 twice toggles it back off,
        // leaving rows 0 and 1 selected.
        mActivity.findViewById(R.id.lu_bar_right_text_btn).performClick();
        shadowOf(mList).performItemClick(0);
        shadowOf(mList).performItemClick(1);
        shadowOf(mList).performItemClick(2);
        shadowOf(mList).performItemClick(2);
        mActivity.findViewById(R.id.delete_button).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.lu_dialog_ok_btn).performClick();
        // Two rows are deleted, so 24 becomes 22, and message 34 moves to the top after 39 and 35.
        LuTestSupport.waitFor(() -> mList.getCount() == 22);
        assertEquals(34, row(0).msgid);

        LuDataCenter dc = LuDataCenter.getInstance();
        // Reading back through the data center shows both deletions reached the server: LU100002
        // has no messages left, and LU100001's newest is now 34.
        assertEquals(0, dc.loadMessage("LU100002", 1, 0).size());
        List<LuMessageModel> page = dc.loadMessage("LU100001", 1, 0);
        assertEquals(34, page.get(0).msgid);
    }
}
