/*
 * Checks the user-info screen's password change and logout against the test cloud server, starting
 * from a logged-in session. setUp builds the activity and populates its list so rows can be found
 * by their text. Both flows end in assertLoggedOutToTheLoginScreen, which waits for the activity
 * to finish, then checks that the session is gone and that the login screen was the next activity
 * started.
 */
package mykj.ks380.com.Activity;

import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowListView;

import cloud.LuCloudServer;
import mykj.ks380.com.Activity.Login.LuLoginActivity;
import mykj.ks380.com.DataCenter.LuDataCenter;
import mykj.ks380.com.DataCenter.LuTestSupport;
import mykj.ks380.com.R;

import static mykj.ks380.com.DataCenter.LuTestSupport.*;
import static mykj.ks380.com.LuScreenSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LuUserInfoActivityTest {
    private LuCloudServer mServer;
    private LuUserInfoActivity mAct;
    private ShadowListView mRows;

    @Before
    public void setUp() {
        mServer = LuTestSupport.setUp();
        login();
        mAct = Robolectric.buildActivity(LuUserInfoActivity.class).setup().get();
        mRows = shadowOf((ListView) mAct.findViewById(R.id.listview));
        // populateItems lays out the list rows so findIndexOfItemContainingText and
        // findItemContainingText can see them.
        mRows.populateItems();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private void assertLoggedOutToTheLoginScreen() {
        waitFor(mAct::isFinishing);
        assertFalse(LuDataCenter.getInstance().isLogined());
        assertEquals(LuLoginActivity.class.getName(), shadowOf(mAct).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Submits the open dialog with the given texts, then waits for the toast whose text is the
     * given string resource.
     */
    private void assertRefused(int message, String... texts) {
        commitDialog(texts);
        waitForToast(mAct.getString(message));
    }

    @Test
    public void passwordIsCheckedAndChanged() {
        assertTrue(mRows.findIndexOfItemContainingText(ACCOUNT) >= 0);
        mRows.performItemClick(mRows.findIndexOfItemContainingText(mAct.getString(R.string.userinfo_modify_pwd)));
        // The fields are old, new and confirm in that order: a wrong old password, a new password
        // of five characters and a mismatched confirmation are each refused with their own
        // message.
        assertRefused(R.string.modify_pwd_invalid_olwd_pwd, "000000", "654321", "654321");
        assertRefused(R.string.modify_pwd_invalid_new_pwd, PASSWORD, "12345", "12345");
        assertRefused(R.string.modify_pwd_not_match, PASSWORD, "654321", "654320");
        commitDialog(PASSWORD, "654321", "654321");
        assertLoggedOutToTheLoginScreen();
        // The successful change logs the user out, and logging in with the new password returns 0.
        assertEquals(0, LuDataCenter.getInstance().login(ACCOUNT, "654321"));
    }

    @Test
    public void logoutAsksFirst() {
        // Logout is the row's confirm button, not a row click; commitDialog with no texts only
        // confirms the question.
        mRows.findItemContainingText(mAct.getString(R.string.scr_userinfo_logout)).findViewById(R.id.lu_cell_confirm_btn).performClick();
        commitDialog();
        assertLoggedOutToTheLoginScreen();
    }
}
