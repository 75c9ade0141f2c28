/*
 * Robolectric tests for sharing several cameras with another account at once, run logged in
 * against a local cloud server. tapRow finds a row by its title text and clicks it, which toggles
 * that camera's selection. share types an account, presses share and waits for a new toast. One
 * test shares two cameras and then logs in as the receiving account to see them; the other checks
 * each refusal toast in turn.
 */
package mykj.ks380.com.Activity;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cloud.LuCloudServer;
import mykj.ks380.com.DataCenter.LuDataCenter;
import mykj.ks380.com.DataCenter.LuTestSupport;
import mykj.ks380.com.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LuMultiShareDeviceActivityTest {
    private LuCloudServer mServer;
    private LuMultiShareDeviceActivity mActivity;

    @Before
    public void setUp() {
        mServer = LuTestSupport.setUp();
        LuTestSupport.login();
        mActivity = Robolectric.buildActivity(LuMultiShareDeviceActivity.class).setup().get();
        ShadowToast.reset();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private void tapRow(String devId) {
        ListView list = mActivity.findViewById(R.id.listview);
        // Matches a substring of the title, so the first row containing devId is clicked; if no
        // row matches, the test fails.
        for (int i = 0; i < list.getCount(); i++) {
            if (rowText(list, i).contains(devId)) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no row " + devId);
    }

    private static String rowText(ListView list, int i) {
        return String.valueOf(((TextView) list.getAdapter().getView(i, null, list)
                .findViewById(R.id.lu_cell_title)).getText());
    }

    private void share(String account) {
        // Old toasts are cleared first, so the wait below ends only on a toast caused by this
        // press.
        ShadowToast.reset();
        ((EditText) mActivity.findViewById(R.id.account_edittext)).setText(account);
        mActivity.findViewById(R.id.share_button).performClick();
        LuTestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void sharesTwoOwnCamerasAtOnceAndTheOtherAccountSeesThem() {
        ListView list = mActivity.findViewById(R.id.listview);
        // Four cameras are offered, and LU100006 must not be among them.
        assertEquals(4, list.getCount());
        for (int i = 0; i < list.getCount(); i++) {
            assertFalse(rowText(list, i).contains("LU100006"));
        }
        tapRow("LU100001");
        tapRow("LU100003");
        // The second tap on LU100004 deselects it, leaving only LU100001 and LU100003 to share.
        tapRow("LU100004");
        tapRow("LU100004");
        share("13900000000");
        assertEquals(mActivity.getString(R.string.share_account_succeed, "13900000000"), ShadowToast.getTextOfLatestToast());

        LuDataCenter dc = LuDataCenter.getInstance();
        // Switches the shared singleton to the receiving account; login must return 0, and the two
        // shared cameras must appear there marked isShared.
        dc.logout();
        assertEquals(0, dc.login("13900000000", "654321"));
        assertTrue(dc.camModelForDevID("LU100001").isShared);
        assertTrue(dc.camModelForDevID("LU100003").isShared);
        // The deselected camera must not reach the other account.
        assertNull(dc.camModelForDevID("LU100004"));
    }

    @Test
    public void refusesNothingChosenEmptyOwnAndUnknownAccounts() {
        // Refusals are checked in order: nothing chosen, an account of only spaces, the logged-in
        // account itself, then an account the server does not know.
        share("13900000000");
        assertEquals(mActivity.getString(R.string.lu_mine_share_select_none), ShadowToast.getTextOfLatestToast());

        tapRow("LU100002");
        share("  ");
        assertEquals(mActivity.getString(R.string.share_account_placehold), ShadowToast.getTextOfLatestToast());
        share(LuTestSupport.ACCOUNT);
        assertEquals(mActivity.getString(R.string.share_account_cannot_self), ShadowToast.getTextOfLatestToast());
        share("13700000000");
        assertEquals("账号不存在", ShadowToast.getTextOfLatestToast());

        // After all the refused attempts, LU100002's shared list holds a single entry.
        assertEquals(1, LuDataCenter.getInstance().getSharedList("LU100002").size());
    }
}
