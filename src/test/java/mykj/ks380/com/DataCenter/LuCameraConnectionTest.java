/*
 * Drives LuDataCenter against the LuCloudServer and the simulated cameras: each test logs in or
 * searches, then uses LuTestSupport.waitFor to wait for camera states, broadcasts or callbacks
 * that the app produces on its own threads. Broadcasts are captured by receivers registered on the
 * application context. Data-center callbacks arrive through a LuDataCenterInterface that a test
 * installs and tearDown removes. Covered are login and device-password changes, LAN search, waking
 * a sleeping camera, device-list ordering and recording to a local video file.
 */
package mykj.ks380.com.DataCenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import cloud.LuCloudServer;
import mykj.ks380.com.Tools.LuDefaultSetting;
import mykj.ks380.com.Tools.LuFileManager;
import mykj.ks380.com.Tools.LuLocalFileSQLiteOpenHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LuCameraConnectionTest {
    private LuCloudServer mServer;
    /**
     * LuDataCenter is a singleton that outlives each test, which is why setUp reloads it through
     * LuTestSupport and tearDown clears the callback interface.
     */
    private final LuDataCenter mDc = LuDataCenter.getInstance();
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        mServer = LuTestSupport.setUp();
    }

    @After
    public void tearDown() {
        mDc.setInterface(null);
        mServer.stop();
    }

    private List<Intent> receive(String action) {
        List<Intent> list = new ArrayList<Intent>();
        // The receiver is registered before the action is triggered so no broadcast is missed; the
        // list is filled on the main looper, which waitFor idles, and the receiver stays
        // registered for the rest of the test.
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                list.add(intent);
            }
        }, new IntentFilter(action));
        return list;
    }

    private static boolean has(List<Intent> list, String key, String value) {
        // An intent without the extra never matches, since value.equals(null) is false.
        return list.stream().anyMatch(i -> value.equals(i.getStringExtra(key)));
    }

    private static boolean changed(List<Intent> list, String devid, boolean changed) {
        // The default passed to getBooleanExtra is the opposite of the wanted value, so an intent
        // without a changed extra never counts: when looking for true, a missing extra reads false
        // and fails the match.
        return list.stream().anyMatch(i -> devid.equals(i.getStringExtra("devid"))
                && i.getBooleanExtra("changed", !changed) == changed);
    }

    private LuCameraModel onlineCamera(String devid) {
        // Logging in starts the connections; the camera model is then taken from the loaded list
        // and polled until it reports online.
        LuTestSupport.login();
        LuCameraModel cam = mDc.camModelForDevID(devid);
        LuTestSupport.waitFor(() -> cam.isOnline());
        return cam;
    }

    @Test
    public void aCameraConnectsAndLogsInWithABroadcast() {
        List<Intent> states = receive("LuDeviceStateUpdateIntentAction");
        onlineCamera("LU100001");
        // Logging in broadcasts a state update per camera; LU100003 is reported with changed false
        // and its state stays 0.
        LuTestSupport.waitFor(() -> changed(states, "LU100001", true) && changed(states, "LU100003", false));
        assertEquals(0, mDc.camModelForDevID("LU100003").state());
    }

    @Test
    public void theDevicePasswordDecidesTheLogin() {
        List<Intent> params = receive(LuDataCenter.g_deviceParamNotification);
        LuCameraModel cam = onlineCamera("LU100002");
        // setLoginPwd sends the new password to the camera, which answers with a parameter
        // broadcast whose result JSON confirms the change; updateCameraPassword must then succeed
        // with the same value before reconnecting uses it.
        mDc.setLoginPwd("666666", cam.devId);
        LuTestSupport.waitFor(() -> has(params, "result", "{\"setDevLoginPasswd\":true}"));
        assertEquals(0, mDc.updateCameraPassword(cam, "666666"));
        mDc.reconnectCamera(cam);
        LuTestSupport.waitFor(() -> cam.isOnline());
        // Reconnecting with the old password must end in state 2, and logging in again after
        // restoring the new one brings the camera back online, so the camera really checks the
        // password it is given.
        cam.camPwd = "000000";
        mDc.reconnectCamera(cam);
        LuTestSupport.waitFor(() -> cam.state() == 2);
        cam.camPwd = "666666";
        mDc.loginDevice(cam.devId);
        LuTestSupport.waitFor(() -> cam.isOnline());
    }

    @Test
    public void lanSearchFindsTheLanCameras() {
        List<Intent> found = receive(LuDataCenter.g_lanDeviceSearchIntentAction);
        mDc.searchLanDevices();
        LuTestSupport.waitFor(() -> has(found, "devid", "LU100001") && has(found, "devid", "LU100002")
                && has(found, "devid", "LU100005"));
        // Three LAN cameras answer the search, and each lanDevIDArr entry carries an ip field for
        // the simulated camera that answered.
        assertEquals(3, mDc.lanDevIDArr.length());
        assertTrue(mDc.lanDevIDArr.toString().contains("\"ip\":\"127.0.0.12\""));
    }

    @Test
    public void theSleepingCameraComesOnlineOnlyAfterWakeup() {
        LuTestSupport.login();
        LuCameraModel cam = mDc.camModelForDevID("LU100004");
        // LU100004 has devType 1 and starts in state 3; a plain connect attempt drops it to state
        // 0, and only after wakeupDevice succeeds does the second connect bring it online, after
        // which its wakeup history has four entries.
        assertEquals(1, cam.devType);
        assertEquals(3, cam.state());
        mDc.doConnectCamera(cam);
        LuTestSupport.waitFor(() -> cam.state() == 0);
        assertEquals(0, mDc.wakeupDevice(cam.devId));
        mDc.doConnectCamera(cam);
        LuTestSupport.waitFor(() -> cam.isOnline());
        assertEquals(4, mDc.checkWakeupHistory(cam.devId).length());
    }

    private String order(int sortType, boolean onlineTop) {
        LuDefaultSetting.setDeviceSortType(mContext, sortType);
        LuDefaultSetting.setOnlineDeviceTop(mContext, onlineTop);
        // substring(6) keeps the last two characters of each id, so LU100006 becomes 06 and the
        // result reads as a comma-separated order.
        return mDc.getDevlist().stream().map(c -> c.devId.substring(6)).collect(Collectors.joining(","));
    }

    @Test
    public void devicesSortByTheChosenOrderWithOnlineFirst() {
        onlineCamera("LU100001");
        LuTestSupport.waitFor(() -> mDc.camModelForDevID("LU100002").isOnline());
        // LU100001 and LU100002 are online. Access times are 01=5, 02=1, 03=4, 04=2 and 06=3, so
        // sort type 1 gives 01,03,06,04,02, the descending access time. Sort type 2 lists by id.
        // With online-on-top, the two online cameras move ahead of the rest.
        long[] access = {5, 1, 4, 2, 3};
        String[] ids = {"LU100001", "LU100002", "LU100003", "LU100004", "LU100006"};
        for (int i = 0; i < ids.length; ++i) {
            LuDefaultSetting.setAccessTime(mContext, ids[i], access[i]);
        }
        assertEquals("06,01,02,03,04", order(0, false));
        assertEquals("01,03,06,04,02", order(1, false));
        assertEquals("03,06,01,04,02", order(3, false));
        assertEquals("01,02,03,06,04", order(3, true));
        assertEquals("01,02,03,04,06", order(2, true));
    }

    @Test
    public void aStoppedRecordingIsStoredAsALocalVideo() {
        LuCameraModel cam = onlineCamera("LU100001");
        AtomicInteger frames = new AtomicInteger();
        List<String> stops = new CopyOnWriteArrayList<String>();
        mDc.setInterface(new LuDataCenterInterface() {
            @Override
            public void handleVideoData(int devNo, byte[] data, int size, int width, int height, boolean isKeyFrame, boolean isH265) {
                frames.incrementAndGet();
            }

            @Override
            public void didStopRecord(String devid, int errorNo, String filepath) {
                stops.add(devid + " " + errorNo + " " + filepath);
            }
        });
        mDc.stopRecord(cam.devId);
        // Stopping before any recording still calls didStopRecord, with error -1 and an empty
        // path, which is why the expected text ends in a space.
        LuTestSupport.waitFor(() -> stops.contains("LU100001 -1 "));
        String path = LuFileManager.VIDEO_FILE_PATH + "/LU100001_rec.mp4";
        assertEquals(0, mDc.openVideo(cam.devId, 1));
        assertEquals(0, mDc.startRecord(path, cam.devId, 1, 0));
        // Waiting for three video frames makes sure the recorder has received data before it is
        // stopped, so the stored file is non-empty.
        LuTestSupport.waitFor(() -> frames.get() >= 3);
        mDc.stopRecord(cam.devId);
        mDc.closeVideo(cam.devId, 1);
        LuTestSupport.waitFor(() -> stops.contains("LU100001 0 " + path));
        LuLocalFileSQLiteOpenHelper db = LuLocalFileSQLiteOpenHelper.getInstance(mContext);
        LuTestSupport.waitFor(() -> db.queryAllModels().stream().anyMatch(m -> path.equals(m.filePath)
                && m.fileType == 1 && "LU100001".equals(m.devid)));
        // The earlier failed stop must not have left a row with an empty path in the local file
        // database.
        assertTrue(db.queryAllModels().stream().noneMatch(m -> m.filePath.isEmpty()));
        assertTrue(new File(path).length() > 0);
    }
}
