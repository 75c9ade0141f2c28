/*
 * Checks the device list tab of TabbarMainActivity and LuAddDeviceActivity through their views,
 * using the LuScreenSteps helpers to start the main screen, read row text, type, wait for toasts
 * and confirm dialogs. Row texts are polled with waitFor because camera states change on the app's
 * threads, and started activities are read back from the Robolectric shadow instead of being
 * launched.
 */
package mykj.ks380.com.Fragment;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowListView;

import cloud.LuCloudServer;
import mykj.ks380.com.Activity.LuAddDeviceActivity;
import mykj.ks380.com.Activity.LuLiveviewActivity;
import mykj.ks380.com.Activity.Setting.LuRootSettingActivity;
import mykj.ks380.com.Activity.TabbarMainActivity;
import mykj.ks380.com.DataCenter.LuDataCenter;
import mykj.ks380.com.DataCenter.LuTestSupport;
import mykj.ks380.com.R;

import static mykj.ks380.com.DataCenter.LuTestSupport.waitFor;
import static mykj.ks380.com.LuScreenSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LuDeviceListFragmentTest {
    private LuCloudServer mServer;
    private final LuDataCenter mDataCenter = LuDataCenter.getInstance();

    @Before
    public void setUp() {
        mServer = LuTestSupport.setUp();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private static String state(ListView list, String devid) {
        // Reads the state label of the row that shows the given device id.
        return rowText(list, devid, R.id.state_textview);
    }

    private static String started(TabbarMainActivity act, String extra) {
        // Takes the next started intent off the shadow's queue, so each call checks exactly one
        // launch; for the add button the expected devid extra is null.
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(extra, next.getStringExtra("devid"));
        return next.getComponent().getClassName();
    }

    @Test
    public void listShowsTheCamerasWithStatesAndOpensLiveViewAndSettings() {
        LuTestSupport.login();
        TabbarMainActivity act = startMain();
        ListView list = act.findViewById(R.id.listview);
        // Each state must settle to its label: two online cameras, LU100003 offline and the
        // sleeping LU100004.
        waitFor(() -> "在线".equals(state(list, "LU100001")) && "在线".equals(state(list, "LU100002"))
                && "离线".equals(state(list, "LU100003")) && "休眠中".equals(state(list, "LU100004")));
        assertEquals("客厅", rowText(list, "LU100001", R.id.alias_textview));

        ShadowListView rows = shadowOf(list);
        // Tapping a row opens live view, the row's setting button opens the settings screen, and
        // the bar's right image button opens the add-device screen.
        rows.performItemClick(rows.findIndexOfItemContainingText("LU100001"));
        assertEquals(LuLiveviewActivity.class.getName(), started(act, "LU100001"));
        rows.findItemContainingText("LU100002").findViewById(R.id.setting_button).performClick();
        assertEquals(LuRootSettingActivity.class.getName(), started(act, "LU100002"));
        act.findViewById(R.id.lu_bar_right_img_btn).performClick();
        assertEquals(LuAddDeviceActivity.class.getName(), started(act, null));
    }

    @Test
    public void noCamerasShowTheHint() {
        mDataCenter.loginAsLocalMode();
        ListView list = startMain().findViewById(R.id.listview);
        // Local mode with nothing stored gives an empty list, so the list's empty view is shown.
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
    }

    @Test
    public void addingRefusesAnEmptyIdAKnownDeviceAndWhatTheServerRefuses() {
        assertEquals(0, mDataCenter.login("user@example.com", "abc123"));
        mDataCenter.setLogined(true);
        LuAddDeviceActivity add = Robolectric.buildActivity(LuAddDeviceActivity.class).setup().get();
        // Three refusals follow in turn. An empty id is refused first. LU100002 is refused because
        // it is already in this account's list as a share. LU100001 is refused by the server
        // because another account holds it. The screen stays open and nothing is added.
        add.findViewById(R.id.add_button).performClick();
        waitForToast(add.getString(R.string.scr_add_device_empty_id));
        type(add, R.id.devid_edittext, "LU100002");
        add.findViewById(R.id.add_button).performClick();
        waitForToast(add.getString(R.string.scr_add_device_exist));
        type(add, R.id.devid_edittext, "LU100001");
        add.findViewById(R.id.add_button).performClick();
        waitForToast("该设备已被13800000000用户添加");
        assertFalse(add.isFinishing());
        assertNull(mDataCenter.camModelForDevID("LU100001"));
    }

    @Test
    public void cameraAddedWithAWrongPasswordIsLoggedInWithTheRetypedOne() {
        LuTestSupport.login();
        LuAddDeviceActivity add = Robolectric.buildActivity(LuAddDeviceActivity.class).setup().get();
        mDataCenter.searchLanDevices();
        ShadowListView lan = shadowOf((ListView) add.findViewById(R.id.listview));
        waitFor(() -> {
            // populateItems refreshes the shadow's rows from the adapter, so search results that
            // arrive later become findable.
            lan.populateItems();
            return lan.findIndexOfItemContainingText("LU100005") >= 0;
        });
        // Picking a found camera copies its id into the id field; even with the wrong password the
        // camera is added and the screen closes.
        lan.performItemClick(lan.findIndexOfItemContainingText("LU100005"));
        assertEquals("LU100005", ((EditText) add.findViewById(R.id.devid_edittext)).getText().toString());
        type(add, R.id.pwd_edittext, "000000");
        add.findViewById(R.id.add_button).performClick();
        waitFor(add::isFinishing);

        ListView list = startMain().findViewById(R.id.listview);
        // The main list then shows the camera's login failure; tapping the row prompts for the
        // password, and the corrected one brings it online.
        waitFor(() -> "密码错误".equals(state(list, "LU100005")));
        shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText("LU100005"));
        commitDialog("123456");
        waitFor(() -> "在线".equals(state(list, "LU100005")));
    }
}
