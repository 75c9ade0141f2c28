/*
 * Walks through each camera settings screen reachable from LuRootSettingActivity, with the test
 * cloud server running, the user logged in and camera DEVID online. Each test opens a screen
 * through its root row using the LuSettingScreens helpers, waits for the values the camera reports
 * and checks them by row title. It then edits a value through a dialog or an option picker, saves
 * with the bar button, and inspects the last command of that name sent to the camera. The custom
 * command test instead reads every command in the order it was sent.
 */
package mykj.ks380.com.Activity.Setting;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cloud.LuCloudServer;
import mykj.ks380.com.Adapter.ListViewItems.LuCornerButtonItemViewHolde;
import mykj.ks380.com.Adapter.ListViewItems.LuTextEditItemViewHolde;
import mykj.ks380.com.Adapter.ListViewItems.LuWiFiTextEditItemViewHolde;
import mykj.ks380.com.DataCenter.LuDataCenter;
import mykj.ks380.com.DataCenter.LuTestSupport;
import mykj.ks380.com.R;

import static mykj.ks380.com.Activity.Setting.LuSettingScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LuSettingActivitiesTest {
    private LuCloudServer mServer;
    private LuRootSettingActivity mRoot;

    @Before
    public void setUp() {
        mServer = LuTestSupport.setUp();
        loginAndConnect(DEVID);
        mRoot = open(LuRootSettingActivity.class, DEVID);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Resolves string resources through the root screen, so the titles compared are the same
     * strings the screens render.
     */
    private String str(int res) {
        return mRoot.getString(res);
    }

    @Test
    public void paramScreensShowTheCamerasFieldsAndSaveAnEditedOne() throws Exception {
        // Each case holds the root row title, the field key, the value the camera reports and the
        // new value. The key is also the row's title on LuJsonParamSettingActivity.
        String[][] cases = {
                {str(R.string.device_setting_alarm), "u16AlarmIntervalSeconds", "60", "90"},
                {str(R.string.device_setting_video_encode), "u8FrameRate", "15", "25"},
                {str(R.string.device_setting_audio_encode), "u8InputVolume", "60", "40"}};
        for (String[] c : cases) {
            LuJsonParamSettingActivity screen = (LuJsonParamSettingActivity) openFromRoot(mRoot, c[0]);
            LuTestSupport.waitFor(() -> list(screen).getAdapter().getCount() > 0);
            assertEquals(c[2], detail(screen, c[1]));
            clickRow(screen, c[1]);
            enterAndOk("abc");
            // Non-digit input is refused with the key followed by the numeric-only text, and the
            // row keeps showing the reported value.
            assertEquals(c[1] + "仅支持数字", ShadowToast.getTextOfLatestToast());
            assertEquals(c[2], detail(screen, c[1]));
            clickRow(screen, c[1]);
            enterAndOk(c[3]);
            save(screen);
            waitForHud(str(R.string.global_save_succeed));
            // passHud runs out the tip timer, and only after that has the screen finished itself.
            passHud();
            assertTrue(screen.isFinishing());
            // The saved field must go out as a JSON number, not as the typed string.
            assertTrue(lastSent(DEVID, screen.mSetCmd).get(c[1]) instanceof Number);

            // A freshly opened screen must show the new value once its list has loaded.
            LuJsonParamSettingActivity again = (LuJsonParamSettingActivity) openFromRoot(mRoot, c[0]);
            LuTestSupport.waitFor(() -> list(again).getAdapter().getCount() > 0);
            assertEquals(c[3], detail(again, c[1]));
        }
    }

    @Test
    public void rootScreenShowsTheCamerasInfoAndChangesItsPassword() throws Exception {
        // Firmware version and battery arrive asynchronously, so the test waits on the version row
        // before it reads the battery.
        LuTestSupport.waitFor(() -> "V1.2.3".equals(detail(mRoot, str(R.string.lu_device_setting_firmware_ver))));
        assertEquals("100", detail(mRoot, str(R.string.device_setting_battery)));

        clickRow(mRoot, str(R.string.lu_device_setting_pwd));
        // The fields are old, new and confirm. The new password is both sent in setDevLoginPasswd
        // and stored in the root screen's camera model.
        enterAndOk("123456", "654321", "654321");
        LuTestSupport.waitFor(() -> str(R.string.modify_pwd_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("654321", lastSent(DEVID, "setDevLoginPasswd").optString("s8Passwd"));
        assertEquals("654321", mRoot.mCamModel.camPwd);
    }

    @Test
    public void rootScreenTurnsTheCameraOffForTheEnteredMinutes() throws Exception {
        String row = str(R.string.device_setting_poweroff);
        clickRow(mRoot, row);
        // "1,5" is refused because the field takes digits only, so the row has to be clicked again
        // for a second attempt.
        enterAndOk("1,5");
        assertEquals("关机时长仅支持数字", ShadowToast.getTextOfLatestToast());
        clickRow(mRoot, row);
        enterAndOk("30");
        // After sending, the screen shows a dialog whose message starts with the shutdown notice.
        // Waiting for that dialog ensures the command is recorded before it is read.
        LuTestSupport.waitFor(() -> {
            TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.lu_dialog_message);
            return message != null && message.getText().toString().startsWith("设备即将关机");
        });
        assertEquals(30, lastSent(DEVID, "SetTurnOffPowerTime").getInt("u32TurnOffPowerTime"));
    }

    @Test
    public void optionPickersTipRowClosesItWithoutAChoice() {
        List<Integer> chosen = new ArrayList<>();
        // setInterface is static, so the callback set here receives any choice this picker makes.
        LuOptionSetActivity.setInterface((index, identify) -> chosen.add(index));
        Intent intent = new Intent().putStringArrayListExtra("dataArr", new ArrayList<>(Arrays.asList("a", "b"))).putExtra("tip", "t");
        LuOptionSetActivity picker = Robolectric.buildActivity(LuOptionSetActivity.class, intent).setup().get();
        // With two options and a tip, position 2 is the tip row after them; tapping it finishes
        // the picker without calling the callback.
        shadowOf(list(picker)).performItemClick(2);
        assertTrue(picker.isFinishing());
        assertTrue(chosen.isEmpty());
    }

    @Test
    public void recordScreenShowsAndSavesTheRecordSettings() throws Exception {
        LuRecordSettingActivity screen = (LuRecordSettingActivity) openFromRoot(mRoot, str(R.string.device_setting_record));
        String duration = str(R.string.record_set_record_length);
        // The duration row shows the reported 300 seconds followed by a space and the second unit.
        LuTestSupport.waitFor(() -> ("300 " + str(R.string.global_second)).equals(detail(screen, duration)));
        assertEquals(str(R.string.global_open), detail(screen, str(R.string.record_set_auto_record)));

        clickRow(screen, duration);
        enterAndOk("600");
        save(screen);
        waitForHud("保存成功");
        assertEquals(600, lastSent(DEVID, "setRecordControlParam").optInt("u16RecordSecondsPerFile"));
    }

    @Test
    public void timeScreenShowsTheDeviceTimeAndSavesAPickedTimezone() throws Exception {
        LuSyncTimeActivity screen = (LuSyncTimeActivity) openFromRoot(mRoot, str(R.string.device_setting_sync_time));
        LuTestSupport.waitFor(() -> "2024-05-20_10:30:00".equals(detail(screen, "设备时间")));
        assertEquals("UTC+8:00", detail(screen, "设备时区"));

        clickRow(screen, "设备时区");
        // Picking option 27 shows UTC-0:00 and sends 27, so the time zone goes out as its position
        // in the picker's list.
        pickOption(screen, 27);
        assertEquals("UTC-0:00", detail(screen, "设备时区"));
        save(screen);
        LuTestSupport.waitFor(() -> str(R.string.global_save_succeed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(27, lastSent(DEVID, "setDevDateTime").optInt("u8TimeZone"));
    }

    @Test
    public void networkFunctionScreenShowsAndSavesTheSwitches() throws Exception {
        LuGB28181SettingActivity screen = (LuGB28181SettingActivity) openFromRoot(mRoot, "网络功能配置");
        LuTestSupport.waitFor(() -> str(R.string.global_open).equals(detail(screen, "ONVIF")));
        assertEquals(str(R.string.global_close), detail(screen, "GB28181"));

        clickRow(screen, "GB28181");
        // Option 1 turns GB28181 on, while ONVIF keeps its reported "on" value, so both enables go
        // out as 1.
        pickOption(screen, 1);
        save(screen);
        waitForHud("保存成功");
        JSONObject sent = lastSent(DEVID, "setDevNetworkFunc");
        assertEquals(1, sent.optInt("u8Gb28181Enable"));
        assertEquals(1, sent.optInt("u8OnvifEnable"));
    }

    @Test
    public void wifiScreenShowsTheJoinedNetworkAndSavesAnotherOne() throws Exception {
        LuWiFiSettingActivity screen = (LuWiFiSettingActivity) openFromRoot(mRoot, str(R.string.device_setting_wifi));
        ListView lv = list(screen);
        // Three children, with the joined network's name in row 1's edit field, mean the camera's
        // Wi-Fi data has arrived.
        LuTestSupport.waitFor(() -> lv.getChildCount() == 3
                && "HomeWiFi".equals(((LuWiFiTextEditItemViewHolde) lv.getChildAt(1).getTag()).editTextView.getText().toString()));
        assertEquals("WiFi", row(screen, 0).detailTextView.getText().toString());

        ((LuWiFiTextEditItemViewHolde) lv.getChildAt(1).getTag()).editTextView.setText("Office-5G");
        save(screen);
        waitForHud("保存成功，设备正在重启...");
        JSONObject sent = lastSent(DEVID, "setWifiSsidParam");
        assertEquals(0, sent.optInt("u8Mode"));
        assertEquals("Office-5G", sent.optString("s8Ssid"));
        assertEquals("12345678", sent.optString("s8PassWd"));
    }

    @Test
    public void wifiScreenInAPModeSavesTheAccessPoint() throws Exception {
        LuWiFiSettingActivity screen = (LuWiFiSettingActivity) openFromRoot(mRoot, str(R.string.device_setting_wifi));
        ListView lv = list(screen);
        // Waits until the online type reads WiFi, so the switch below starts from a known mode.
        LuTestSupport.waitFor(() -> lv.getChildCount() == 3 && "WiFi".equals(detail(screen, str(R.string.wifi_set_online_type))));
        clickRow(screen, str(R.string.wifi_set_online_type));
        // Option 1 switches to AP mode, which replaces row 1 with a plain text edit that holds the
        // access point name.
        pickOption(screen, 1);
        LuTestSupport.waitFor(() -> lv.getChildAt(1).getTag() instanceof LuTextEditItemViewHolde
                && "KS380_LU100001".equals(((LuTextEditItemViewHolde) lv.getChildAt(1).getTag()).editTextView.getText().toString()));
        LuTextEditItemViewHolde name = (LuTextEditItemViewHolde) lv.getChildAt(1).getTag();

        name.editTextView.setText("KS380_Hall");
        save(screen);
        waitForHud("保存成功，设备正在重启...");
        // In AP mode the save sends setAPSsidParam rather than setWifiSsidParam.
        assertEquals("KS380_Hall", lastSent(DEVID, "setAPSsidParam").optString("s8Ssid"));
    }

    @Test
    public void sdCardScreenShowsTheSizesAndFormatsTheCard() throws Exception {
        Activity screen = openFromRoot(mRoot, str(R.string.lu_device_setting_sd));
        // Total and free sizes are both shown in MB.
        LuTestSupport.waitFor(() -> "30436 MB".equals(detail(screen, str(R.string.sdcard_total))));
        assertEquals("20196 MB", detail(screen, str(R.string.sdcard_free)));

        ListView lv = list(screen);
        ((LuCornerButtonItemViewHolde) lv.getAdapter().getView(3, null, lv).getTag()).confirmButton.performClick();
        enterAndOk();
        LuTestSupport.waitFor(() -> str(R.string.lu_device_setting_sd_format_success).equals(ShadowToast.getTextOfLatestToast()));
        // Formatting is sent as setSysControlParam with u8FormatSdCard set to 1.
        assertEquals(1, lastSent(DEVID, "setSysControlParam").optInt("u8FormatSdCard"));
    }

    @Test
    public void shareScreenListsTheSharesAndAddsOne() throws Exception {
        String devid = "LU100002";
        // setUp only waited for DEVID, so the second camera must be online before its root screen
        // opens.
        LuTestSupport.waitFor(() -> LuDataCenter.getInstance().camModelForDevID(devid).isOnline());
        LuRootSettingActivity root = open(LuRootSettingActivity.class, devid);
        LuShareDeviceActivity screen = (LuShareDeviceActivity) openFromRoot(root, str(R.string.lu_device_setting_share));
        LuTestSupport.waitFor(() -> list(screen).getAdapter().getCount() == 1);
        assertEquals("user@example.com", row(screen, 0).titleTextView.getText().toString());

        screen.findViewById(R.id.share_button).performClick();
        enterAndOk("13900000000");
        // Waiting on the row count covers the round trip, and the toast names the added account.
        LuTestSupport.waitFor(() -> list(screen).getAdapter().getCount() == 2);
        assertEquals(screen.getString(R.string.share_account_succeed, "13900000000"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customCommandButtonsSendTheirNumberOnPressAndZeroOnRelease() throws Exception {
        LuCustomCmdActivity screen = open(LuCustomCmdActivity.class, DEVID);
        int[] ids = {R.id.btn_custom_a, R.id.btn_custom_b, R.id.btn_custom_c, R.id.btn_custom_d};
        for (int id : ids) {
            View btn = screen.findViewById(id);
            // Down and up share the same down time, with the up event 50 ms later, so together
            // they form one press.
            long t = SystemClock.uptimeMillis();
            btn.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
            btn.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        }
        LuTestSupport.waitFor(() -> true); // runs the clicks the buttons posted
        String numbers = "";
        for (String s : LuTestSupport.sentCommands(DEVID)) {
            JSONObject o = new JSONObject(s).optJSONObject("setUserDefined");
            // Only setUserDefined commands count; each one appends its FunctionNumber and a space,
            // in the order they were sent.
            numbers += (o == null) ? "" : o.optInt("FunctionNumber") + " ";
        }
        // Each of the four buttons sends its number on press and 0 on release, which gives the
        // sequence 1 0 2 0 3 0 4 0.
        assertEquals("1 0 2 0 3 0 4 0 ", numbers);
    }
}
