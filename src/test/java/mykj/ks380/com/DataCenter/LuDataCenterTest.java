/*
 * Exercises LuDataCenter's account and cloud operations against a fresh LuCloudServer for each
 * test: login and its error texts; adding, renaming, re-passwording and deleting devices; shares;
 * local-mode storage; message paging; and SMS-code registration. These calls are synchronous and
 * return 0 on success, leaving strErr and errorCode to describe a failure. Only camera connection
 * is asynchronous and is awaited with LuTestSupport.waitFor. Reloading the device list after a
 * change shows whether the server kept it.
 */
package mykj.ks380.com.DataCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cloud.LuCloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LuDataCenterTest {
    private LuCloudServer mServer;
    private final LuDataCenter mDc = LuDataCenter.getInstance();

    @Before
    public void setUp() {
        mServer = LuTestSupport.setUp();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void loginLoadsTheAccountsDevicesAndConnectsThem() {
        assertEquals(0, mDc.login(LuTestSupport.ACCOUNT, LuTestSupport.PASSWORD));
        LuCameraModel cam = mDc.camModelForDevID("LU100001");
        LuTestSupport.waitFor(() -> cam.isOnline());
        // The seeded account holds five devices; LU100006 among them is shared with it by another
        // account.
        assertEquals(5, mDc.getDevlist().size());
        assertEquals("客厅", cam.camAlias);
        LuCameraModel shared = mDc.camModelForDevID("LU100006");
        assertTrue(shared.isShared);
        assertEquals("13900000000", shared.sharedBy);
    }

    @Test
    public void loginFailsWithAWrongPasswordOrNoServer() {
        assertNotEquals(0, mDc.login(LuTestSupport.ACCOUNT, "000000"));
        assertEquals("密码错误", mDc.strErr);
        // Nothing listens on port 1, so the request fails at the network level; the data center
        // then returns -1 and sets its network error text instead of a server message.
        LuHttpUtil.g_serverUrl = "http://127.0.0.1:1/";
        assertEquals(-1, mDc.login(LuTestSupport.ACCOUNT, LuTestSupport.PASSWORD));
        assertEquals("网络异常", mDc.strErr);
    }

    @Test
    public void cloudDevicesAreAddedRenamedRepasswordedAndDeleted() {
        LuTestSupport.login();
        assertEquals(0, mDc.addDevice("LU100005", "123456", "阳台"));
        LuCameraModel cam = mDc.camModelForDevID("LU100005");
        LuTestSupport.waitFor(() -> cam.isOnline());
        assertEquals(0, mDc.updateCameraAlias(cam, "车库"));
        assertEquals(0, mDc.updateCameraPassword(cam, "654321"));
        assertEquals(0, mDc.loadUserDeviceList(false));
        // The model is looked up again after the reload, so the alias and password checked come
        // from the list the server returned.
        LuCameraModel reloaded = mDc.camModelForDevID("LU100005");
        assertEquals("车库", reloaded.camAlias);
        assertEquals("654321", reloaded.camPwd);
        assertEquals(0, mDc.deleteDevice(reloaded));
        assertNull(mDc.camModelForDevID("LU100005"));
        // A second reload shows the deletion reached the server, not just the local list.
        assertEquals(0, mDc.loadUserDeviceList(false));
        assertNull(mDc.camModelForDevID("LU100005"));
    }

    @Test
    public void aShareCancelledElsewhereLeavesTheListEmptyOnReload() {
        assertEquals(0, mDc.login("user@example.com", "abc123"));
        assertEquals(1, mDc.getDevlist().size());
        // The owner's phone cancels the share.
        assertEquals(0, mDc.cancelShared("LU100002", "user@example.com"));
        // Once the share is gone, the reload leaves no device and the old id no longer resolves to
        // a model.
        assertEquals(0, mDc.loadUserDeviceList(false));
        assertTrue(mDc.getDevlist().isEmpty());
        assertNull(mDc.camModelForDevID("LU100002"));
    }

    @Test
    public void sharingAndWakingFailWhenTheServerIsGone() {
        LuTestSupport.login();
        // Waking works while the server is reachable; after the URL points at the unused port,
        // each cloud call returns -1.
        assertEquals(0, mDc.wakeupDevice("LU100004"));
        LuHttpUtil.g_serverUrl = "http://127.0.0.1:1/";
        assertEquals(-1, mDc.shareDevice("LU100001", "13900000000"));
        assertEquals("网络异常", mDc.strErr);
        // errorCode is set back to 0 before each further call, so every call is asserted from the
        // same cleared state.
        mDc.errorCode = 0;
        assertEquals(-1, mDc.cancelShared("LU100002", "user@example.com"));
        mDc.errorCode = 0;
        assertEquals(-1, mDc.wakeupDevice("LU100004"));
    }

    @Test
    public void anotherAccountsDeviceCannotBeAddedOrRenamed() {
        LuTestSupport.login();
        // A device bound to another account cannot be added, and the error text names that
        // account.
        assertNotEquals(0, mDc.addDevice("LU100006", "123456", "办公室"));
        assertTrue(mDc.strErr, mDc.strErr.contains("13900000000"));
        LuCameraModel shared = mDc.camModelForDevID("LU100006");
        // A shared device cannot be renamed, and the refusal leaves the local alias unchanged.
        assertNotEquals(0, mDc.updateCameraAlias(shared, "别名"));
        assertEquals("办公室", shared.camAlias);
    }

    @Test
    public void localModeDevicesAreStoredAndReloaded() {
        // Local mode keeps devices on the phone. After logout the list is empty. Entering local
        // mode again reloads only the device that was left, with the alias and password set before
        // logout.
        mDc.loginAsLocalMode();
        assertEquals(0, mDc.addDevice("LU100001", "123456", "客厅"));
        assertEquals(0, mDc.addDevice("LU100002", "888888", "门口"));
        LuCameraModel cam1 = mDc.camModelForDevID("LU100001");
        LuCameraModel cam2 = mDc.camModelForDevID("LU100002");
        LuTestSupport.waitFor(() -> cam1.isOnline() && cam2.isOnline());
        assertEquals(0, mDc.updateCameraAlias(cam2, "大门"));
        assertEquals(0, mDc.updateCameraPassword(cam2, "999999"));
        assertEquals(0, mDc.deleteDevice(cam1));
        mDc.logout();
        assertTrue(mDc.getDevlist().isEmpty());
        mDc.loginAsLocalMode();
        List<LuCameraModel> list = mDc.getDevlist();
        assertEquals(1, list.size());
        assertEquals("LU100002", list.get(0).devId);
        assertEquals("大门", list.get(0).camAlias);
        assertEquals("999999", list.get(0).camPwd);
    }

    @Test
    public void messagesArePagedByStartIdAndDeleted() {
        LuTestSupport.login();
        List<LuMessageModel> page1 = mDc.loadMessage("LU100001", 1, 0);
        // Messages come newest first: page 1 is full at the maximum page size and starts at id 35.
        // Page 2 is requested from page 1's last id and starts one below it. Deleting ids 35 and
        // 34 leaves 33 as the newest.
        assertEquals(LuMessageModel.g_server_msg_query_max_count, page1.size());
        assertEquals(35, page1.get(0).msgid);
        long last = page1.get(page1.size() - 1).msgid;
        List<LuMessageModel> page2 = mDc.loadMessage("LU100001", 2, last);
        assertEquals(15, page2.size());
        assertEquals(last - 1, page2.get(0).msgid);
        assertEquals(0, mDc.deleteMessages(page1.subList(0, 2)));
        assertEquals(33, mDc.loadMessage("LU100001", 1, 0).get(0).msgid);
    }

    @Test
    public void registerAndResetPasswordNeedTheSmsCode() {
        String account = "13700000000";
        // Type 1 asks for a registration code and type 2 for a reset code; lastCode reads the code
        // the server generated, and a wrong code is refused with an error text.
        assertEquals(0, mDc.getSMSCode(account, 1));
        assertNotEquals(0, mDc.regist(account, "111111", "x"));
        assertEquals("验证码错误", mDc.strErr);
        assertEquals(0, mDc.regist(account, "111111", mServer.lastCode(account)));
        assertEquals(0, mDc.login(account, "111111"));
        assertEquals(0, mDc.getSMSCode(account, 2));
        assertEquals(0, mDc.modifyPwdBySMSCode(account, "222222", mServer.lastCode(account)));
        assertNotEquals(0, mDc.login(account, "111111"));
        assertEquals(0, mDc.login(account, "222222"));
        assertEquals(account, mDc.getLoginAccount());
    }
}
