/*
 * Exercises the share screen of the second camera against the test cloud server, which setUp
 * starts after logging in and tearDown stops. The test opens the screen with the camera's devid
 * and title extras and waits for the one existing share to load. It adds accounts through the
 * share button's input dialog and removes one by tapping its row and confirming. After each step
 * it checks the toast and the list count, and after a removal it also checks LuDataCenter's shared
 * list, so the screen and the data centre must agree.
 */
package mykj.ks380.com.Activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cloud.LuCloudServer;
import mykj.ks380.com.Activity.Setting.LuShareDeviceActivity;
import mykj.ks380.com.DataCenter.LuDataCenter;
import mykj.ks380.com.DataCenter.LuTestSupport;
import mykj.ks380.com.R;
import mykj.ks380.com.View.LuInputView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LuShareDeviceCloudTest {
    private LuCloudServer mServer;

    @Before
    public void setUp() {
        // The server handle is kept so tearDown can stop it, and login runs only after setUp has
        // prepared that state.
        mServer = LuTestSupport.setUp();
        LuTestSupport.login();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private static void addAccount(LuShareDeviceActivity activity, String account) {
        // The toast record is cleared first, so the wait at the end can only finish on a toast
        // raised by this add, whether it reports success or a refusal.
        ShadowToast.reset();
        activity.findViewById(R.id.share_button).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        // The dialog's input container holds the LuInputView as its first child, so the account
        // must be typed there before OK is pressed.
        LuInputView field = (LuInputView) ((ViewGroup) input.findViewById(R.id.lu_dialog_input_container)).getChildAt(0);
        field.setText(account);
        input.findViewById(R.id.lu_dialog_ok_btn).performClick();
        LuTestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void addsAndCancelsSharesOfOneCamera() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LuShareDeviceActivity.class)
                .putExtra("devid", "LU100002").putExtra("title", "门口");
        LuShareDeviceActivity activity = Robolectric.buildActivity(LuShareDeviceActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.listview);
        // The camera starts with one share, so the list must reach one row before anything is
        // added, otherwise the later count of 2 could be read too early.
        LuTestSupport.waitFor(() -> list.getCount() == 1);

        addAccount(activity, "user@example.com");
        // Adding the account that is already shared is refused with the exists message, and the
        // list keeps its single row.
        assertEquals(activity.getString(R.string.share_account_exist), ShadowToast.getTextOfLatestToast());
        addAccount(activity, "13900000000");
        assertEquals(activity.getString(R.string.share_account_succeed, "13900000000"), ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getCount());

        ShadowToast.reset();
        // Row 0 is the account that was shared at the start; tapping it opens a confirm dialog,
        // and OK cancels that share, which leaves only the mobile number.
        shadowOf(list).performItemClick(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.lu_dialog_ok_btn).performClick();
        LuTestSupport.waitFor(() -> list.getCount() == 1);
        assertEquals(activity.getString(R.string.share_account_cancel_succeed, "user@example.com"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, LuDataCenter.getInstance().getSharedList("LU100002").size());
        assertEquals("13900000000", LuDataCenter.getInstance().getSharedList("LU100002").get(0).optString("mobile"));

        // Cancelled from another phone: the refusal keeps the row and its entry together.
        LuDataCenter.getInstance().cancelShared("LU100002", "13900000000");
        // With the entry already gone from the data centre, the cloud refuses this cancel, and the
        // screen shows the refusal text as its toast.
        ShadowToast.reset();
        shadowOf(list).performItemClick(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.lu_dialog_ok_btn).performClick();
        LuTestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("未分享给该账号", ShadowToast.getTextOfLatestToast());
        // Tapping the same row again still opens a confirm dialog, which shows the refused row
        // stayed in the list.
        shadowOf(list).performItemClick(0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
