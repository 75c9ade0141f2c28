/*
 * Tests the main tab activity against the test cloud server: its start-up checks, tab switching,
 * the double back press that exits, and the offer to add local-mode devices to the cloud. It also
 * checks that leaving through the home key releases the SDK and that coming back sets it up again.
 * setUp clears the two static check flags, so only tests that set them run those checks. The flags
 * are static, so each test must set them before it builds the activity.
 */
package mykj.ks380.com.Activity;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import cloud.LuCloudServer;
import mykj.ks380.com.Activity.Login.LuLoginActivity;
import mykj.ks380.com.Activity.Setting.LuOptionSetActivity;
import mykj.ks380.com.DataCenter.LuCameraModel;
import mykj.ks380.com.DataCenter.LuDataCenter;
import mykj.ks380.com.DataCenter.LuTestSupport;
import mykj.ks380.com.Fragment.LuDeviceListFragment;
import mykj.ks380.com.Fragment.LuLocalAlbumFragment;
import mykj.ks380.com.Fragment.LuMoreFragment;
import mykj.ks380.com.R;
import mykj.ks380.com.Tools.LuBasicApplication;
import mykj.ks380.com.Tools.LuDefaultSetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabbarMainActivityTest {
    private LuCloudServer mServer;
    /**
     * The Robolectric application, which LuBasicApplication's shared instance must be.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        mServer = LuTestSupport.setUp();
        TabbarMainActivity.isNeedCheckLogin = false;
        TabbarMainActivity.isNeedCheckLocalDevice = false;
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Idles the main looper so pending fragment transactions are applied, then returns the single
     * visible fragment. A second visible fragment fails the test.
     */
    private static Fragment shown(TabbarMainActivity act) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = null;
        for (Fragment f : act.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) {
                assertNull("one tab at a time", shown);
                shown = f;
            }
        }
        return shown;
    }

    private static String started(TabbarMainActivity act) {
        // Consumes the next started activity, so each call checks a new start.
        return shadowOf(act).getNextStartedActivity().getComponent().getClassName();
    }

    private static String barTitle(TabbarMainActivity act) {
        return ((TextView) act.findViewById(R.id.lu_bar_title)).getText().toString();
    }

    @Test
    public void startAsksForLoginAndEachTabShowsItsFragment() {
        TabbarMainActivity.isNeedCheckLogin = true;
        // With the login check on, creating the activity starts LuLoginActivity and initialises
        // the SDK.
        TabbarMainActivity act = Robolectric.buildActivity(TabbarMainActivity.class).setup().get();
        assertSame(mApp, LuBasicApplication.shareInstance());
        assertEquals(LuLoginActivity.class.getName(), started(act));
        assertTrue(LuDataCenter.getInstance().didInitedSDK());
        assertTrue(shown(act) instanceof LuDeviceListFragment);
        assertEquals(act.getString(R.string.device_list_title), barTitle(act));
        // On the device list, the bar's right image button starts LuAddDeviceActivity.
        act.findViewById(R.id.lu_bar_right_img_btn).performClick();
        assertEquals(LuAddDeviceActivity.class.getName(), started(act));

        BottomNavigationView nav = act.findViewById(R.id.navigation);
        nav.setSelectedItemId(R.id.navigation_album);
        assertTrue(shown(act) instanceof LuLocalAlbumFragment);
        nav.setSelectedItemId(R.id.navigation_more);
        assertTrue(shown(act) instanceof LuMoreFragment);
        assertEquals(act.getString(R.string.tabbar_mine), barTitle(act));
        assertEquals(View.GONE, act.findViewById(R.id.lu_bar_right_img_btn).getVisibility());
        nav.setSelectedItemId(R.id.navigation_devlist);
        assertTrue(shown(act) instanceof LuDeviceListFragment);
    }

    @Test
    public void backTwiceWithinTwoSecondsExitsEveryScreen() {
        TabbarMainActivity act = Robolectric.buildActivity(TabbarMainActivity.class).setup().get();
        // A second activity is built to show that exiting finishes every screen, not only the tab
        // activity.
        LuOptionSetActivity other = Robolectric.buildActivity(LuOptionSetActivity.class, new Intent()
                .putStringArrayListExtra("dataArr", new ArrayList<>())).setup().get();

        // The first back press only shows the exit-confirm toast.
        act.onBackPressed();
        assertEquals(act.getString(R.string.global_exit_confirm), ShadowToast.getTextOfLatestToast());
        // Advancing 2.1 s closes the two-second window, so the next press counts as a first press
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        act.onBackPressed();
        assertFalse("2 s passed", act.isFinishing());

        // A second press inside the window finishes both activities and kills the process.
        act.onBackPressed();
        assertTrue(act.isFinishing());
        assertTrue(other.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void homeKeyReleasesTheConnectionsAndReturningSetsThemUp() {
        ActivityController<TabbarMainActivity> ctl = Robolectric.buildActivity(TabbarMainActivity.class).setup();
        LuDataCenter dc = LuDataCenter.getInstance();

        // After a close-dialogs broadcast with reason recentapps, going to the background keeps
        // the SDK initialised.
        closeDialogsBy("recentapps");
        ctl.pause().stop();
        assertTrue(dc.didInitedSDK());
        ctl.restart().resume();

        // With reason homekey the SDK stays up while the activity is in front; only the following
        // stop releases it, and resuming sets it up again.
        closeDialogsBy("homekey");
        assertTrue("still in front", dc.didInitedSDK());
        ctl.pause().stop();
        assertFalse(dc.didInitedSDK());
        ctl.restart().resume();
        assertTrue(dc.didInitedSDK());
    }

    @Test
    public void localModeDevicesMissingInTheCloudAreOfferedAndAdded() {
        LuTestSupport.login();
        // LU100005 exists only locally, while LU100001 is also in the cloud, so only the first is
        // offered.
        LuDefaultSetting.setDeviceInfo(mApp, Arrays.asList(new LuCameraModel(mApp, "LU100005", "门口", "123456"),
                new LuCameraModel(mApp, "LU100001", "客厅", "123456")));
        LuDefaultSetting.setNeedSyncLocalDevice(mApp, true);
        TabbarMainActivity.isNeedCheckLocalDevice = true;
        Robolectric.buildActivity(TabbarMainActivity.class).setup();
        // The sync flag is cleared as soon as the check runs, so the offer is made once.
        assertFalse(LuDefaultSetting.isNeedSyncLocalDevice(mApp));

        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(dialogText(prompt).contains("(LU100005)未添加到云端"));
        // Confirming adds the device and changes the dialog message to the success text. The new
        // cloud entry keeps the local alias and password.
        prompt.findViewById(R.id.lu_dialog_ok_btn).performClick();
        LuTestSupport.waitFor(() -> "添加成功".equals(dialogText(ShadowDialog.getLatestDialog())));
        LuCameraModel added = LuDataCenter.getInstance().camModelForDevID("LU100005");
        assertEquals("门口/123456", added.camAlias + "/" + added.camPwd);
    }

    private void closeDialogsBy(String reason) {
        // The broadcast goes through the application, and the looper is idled so the receiver runs
        // before the next step.
        mApp.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogText(Dialog dialog) {
        TextView tv = dialog.findViewById(R.id.lu_dialog_message);
        // Returns an empty string for a dialog without a message view, so waits can poll whatever
        // dialog is latest.
        return tv == null ? "" : tv.getText().toString();
    }
}
