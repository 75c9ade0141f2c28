/*
 * Drives the more tab of TabbarMainActivity: setUp starts the activity, switches to the tab and
 * keeps its ListView. Rows are found by title text read from freshly built adapter views, and taps
 * go through performItemClick, so the checks follow what the adapter currently returns. advance
 * moves the main looper's clock forward, which the version-tap counting and the address dialog's
 * one-second block depend on.
 */
package mykj.ks380.com.Fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cloud.LuCloudServer;
import mykj.ks380.com.Activity.Setting.LuOptionSetActivity;
import mykj.ks380.com.Activity.TabbarMainActivity;
import mykj.ks380.com.Adapter.ListViewItems.LuCheckItemViewHolde;
import mykj.ks380.com.Adapter.ListViewItems.LuGeneralItemViewHolde;
import mykj.ks380.com.Adapter.ListViewItems.LuSwitcherItemViewHolde;
import mykj.ks380.com.DataCenter.LuTestSupport;
import mykj.ks380.com.R;
import mykj.ks380.com.Tools.LuDefaultSetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LuMoreFragmentTest {
    private LuCloudServer mServer;
    private ActivityController<TabbarMainActivity> mCtl;
    private TabbarMainActivity mAct;
    private ListView mList;

    @Before
    public void setUp() {
        mServer = LuTestSupport.setUp();
        // The login check is turned off so the tabs are shown while logged out and the list starts
        // with the logged-out rows.
        TabbarMainActivity.isNeedCheckLogin = false;
        TabbarMainActivity.isNeedCheckLocalDevice = false;
        mCtl = Robolectric.buildActivity(TabbarMainActivity.class).setup();
        mAct = mCtl.get();
        ((BottomNavigationView) mAct.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_more);
        // Running the due tasks lets the tab switch finish before the fragment's view is looked up
        // as the second fragment.
        advance(0);
        mList = mAct.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.listview);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private static void advance(long ms) {
        // idleFor moves the looper's clock forward by ms and runs everything due until then; 0
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < mList.getAdapter().getCount(); i++) {
            TextView title = mList.getAdapter().getView(i, null, mList).findViewById(R.id.lu_cell_title);
            // Rows without a lu_cell_title view are recorded as a dash, which marks the separator
            // rows in the expected list.
            titles.add(title == null ? "-" : title.getText().toString());
        }
        return titles;
    }

    private int row(int titleRes) {
        int pos = titles().indexOf(t(titleRes));
        assertTrue(pos >= 0);
        return pos;
    }

    private String t(int res) {
        return mAct.getString(res);
    }

    private Object holder(int pos) {
        // A new view is built each time, so its tag holder shows the current data, not what the
        // list showed when first drawn.
        return mList.getAdapter().getView(pos, null, mList).getTag();
    }

    private void click(int pos) {
        // Passing a null view still runs the list's item click listener with the given position
        // and id.
        mList.performItemClick(null, pos, pos);
    }

    @Test
    public void mineTabListsItsRows() {
        assertEquals(Arrays.asList(t(R.string.mine_cell_alarm), "-", t(R.string.mine_cell_heart), "-",
                t(R.string.mine_cell_sort), t(R.string.mine_cell_ontop), "-",
                t(R.string.mine_cell_privacy), t(R.string.exempt_statement_title),
                t(R.string.mine_cell_app_ver)), titles());
        LuTestSupport.login();
        // After login, a pause and resume rebuild the rows and add the multi-share row, which is
        // absent while logged out.
        mCtl.pause().resume();
        assertTrue(titles().contains(t(R.string.mine_cell_multi_share)));
    }

    @Test
    public void pickedSortOrderIsStoredAndShown() {
        click(row(R.string.mine_cell_sort));
        // The option screen is built from the intent the row started, because Robolectric does not
        // launch it. Option 2 is the by-id order. Choosing it finishes the screen and stores sort
        // type 2, which the sort row's detail then shows.
        Intent intent = shadowOf(mAct).getNextStartedActivityForResult().intent;
        ActivityController<LuOptionSetActivity> ctl = Robolectric.buildActivity(LuOptionSetActivity.class, intent).setup();
        ListView options = ctl.get().findViewById(R.id.listview);
        LuCheckItemViewHolde devid = (LuCheckItemViewHolde) options.getAdapter().getView(2, null, options).getTag();
        assertEquals(t(R.string.mine_cell_sort_devid), devid.titleTextView.getText().toString());
        options.performItemClick(null, 2, 2);
        assertTrue(ctl.get().isFinishing());
        assertEquals(2, LuDefaultSetting.getDeviceSortType(mAct));
        assertEquals(t(R.string.mine_cell_sort_devid),
                ((LuGeneralItemViewHolde) holder(row(R.string.mine_cell_sort))).detailTextView.getText().toString());
    }

    @Test
    public void onlineOnTopSwitchKeepsItsState() {
        int pos = row(R.string.mine_cell_ontop);
        Switch sw = ((LuSwitcherItemViewHolde) holder(pos)).switcherButton;
        // The switch starts checked; one click unchecks it and turns the stored setting off, and
        // the unchecked state survives a pause and resume.
        assertTrue(sw.isChecked());
        sw.performClick();
        assertFalse(sw.isChecked() || LuDefaultSetting.isOnlineDeviceTop(mAct));
        mCtl.pause().resume();
        assertFalse(((LuSwitcherItemViewHolde) holder(pos)).switcherButton.isChecked());
    }

    @Test
    public void exemptStatementRowOpensTheStatement() {
        click(row(R.string.exempt_statement_title));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(t(R.string.exempt_statement_title), shadowOf(dialog).getTitle().toString());
        assertEquals(t(R.string.exempt_statement_content),
                ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
    }

    private Dialog tapVersion(int times) {
        // The latest dialog before and after the taps is compared, and null means the taps opened
        // nothing; each tap is followed by 100 ms, so ten taps span about one second.
        Dialog before = ShadowDialog.getLatestDialog();
        int pos = row(R.string.mine_cell_app_ver);
        for (int i = 0; i < times; i++) {
            click(pos);
            advance(100);
        }
        Dialog after = ShadowDialog.getLatestDialog();
        return after == before ? null : after;
    }

    private String commitAddress(Dialog dialog, String address) {
        EditText input = (EditText) ((LinearLayout) dialog.findViewById(R.id.lu_dialog_input_container)).getChildAt(0);
        input.setText(address);
        View ok = dialog.findViewById(R.id.lu_dialog_ok_btn);
        // The first tap on OK within the first second is ignored and the same dialog stays latest.
        // After 1000 ms the second tap commits the address and opens a message dialog, whose text
        // is returned.
        ok.performClick();
        assertSame("blocked for 1 s", dialog, ShadowDialog.getLatestDialog());
        advance(1000);
        ok.performClick();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.lu_dialog_message)).getText().toString();
    }

    @Test
    public void tenQuickTapsOnVersionOpenTheServerAddressDialog() {
        // Nine taps open nothing; after a one-second pause a single tap opens nothing either,
        // showing the count restarted instead of reaching ten.
        assertEquals(null, tapVersion(9));
        advance(1000);
        assertEquals("a pause starts the count again", null, tapVersion(1));
        advance(1000);

        Dialog dialog = tapVersion(10);
        assertEquals("服务器配置", ((TextView) dialog.findViewById(R.id.lu_dialog_title)).getText().toString());
        assertTrue(commitAddress(dialog, " 192.168.1.9:7781 ").contains("192.168.1.9:7781"));
        // The spaces around the typed address are trimmed before it is stored.
        assertEquals("192.168.1.9:7781", LuDefaultSetting.getServerAddress(mAct));

        // An empty address is not stored as empty; the message reports that the default will be
        // used, and the default address is stored.
        assertEquals("服务器地址为空，将使用默认地址", commitAddress(tapVersion(10), ""));
        assertEquals("connect.peergine.com:7781", LuDefaultSetting.getServerAddress(mAct));
    }
}
