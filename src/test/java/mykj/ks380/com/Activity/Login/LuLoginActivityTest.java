/*
 * Robolectric tests that drive the login screen against a local cloud server started for each
 * test. Credentials are typed and buttons clicked through the activity. Results are then checked
 * in the shared data center singleton, the stored settings and the next started activity. setUp
 * starts the server and clears the main tab's local-device check flag, so a test can see whether
 * login sets it again; tearDown stops the server.
 */
package mykj.ks380.com.Activity.Login;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloud.LuCloudServer;
import mykj.ks380.com.Activity.LuAddDeviceActivity;
import mykj.ks380.com.Activity.LuLiveviewActivity;
import mykj.ks380.com.Activity.TabbarMainActivity;
import mykj.ks380.com.DataCenter.LuDataCenter;
import mykj.ks380.com.DataCenter.LuTestSupport;
import mykj.ks380.com.R;
import mykj.ks380.com.Tools.LuDefaultSetting;

import static mykj.ks380.com.DataCenter.LuTestSupport.*;
import static mykj.ks380.com.LuScreenSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LuLoginActivityTest {
    private LuCloudServer mServer;
    private final LuDataCenter mDataCenter = LuDataCenter.getInstance();

    @Before
    public void setUp() {
        mServer = LuTestSupport.setUp();
        TabbarMainActivity.isNeedCheckLocalDevice = false;
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private LuLoginActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // anything is typed.
        return Robolectric.buildActivity(LuLoginActivity.class, intent).setup().get();
    }

    /**
     * Fills both fields and presses login; the outcome arrives asynchronously, so callers must
     * wait for finishing or a toast afterwards.
     */
    private void login(LuLoginActivity act, String account, String pwd) {
        type(act, R.id.account_edittext, account);
        type(act, R.id.pwd_edittext, pwd);
        act.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void loginOpensTheNotifiedCamera() {
        // The devid extra names a camera; after a successful login the screen must finish and
        // start the live view with the same devid.
        LuLoginActivity act = start(new Intent(RuntimeEnvironment.getApplication(), LuLoginActivity.class).putExtra("devid", "LU100001"));
        login(act, ACCOUNT, PASSWORD);
        waitFor(act::isFinishing);
        assertTrue(mDataCenter.isLogined());
        assertTrue(LuDefaultSetting.getLoginState(act));
        assertTrue(TabbarMainActivity.isNeedCheckLocalDevice);
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(LuLiveviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("LU100001", next.getStringExtra("devid"));
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefused() {
        // The checks run in order: empty account first, then empty password, then a wrong password
        // rejected by the server, each with its own toast. None of them may close the screen or
        // create a session.
        LuLoginActivity act = start(null);
        login(act, "", "");
        waitForToast(act.getString(R.string.scr_login_account_empty));
        login(act, ACCOUNT, "");
        waitForToast(act.getString(R.string.scr_login_pwd_empty));
        login(act, ACCOUNT, "000000");
        waitForToast("密码错误");
        assertFalse(act.isFinishing());
        assertFalse(mDataCenter.isLogined());
    }

    /**
     * Clicks register or forget-password and submits the account in the first dialog. It then
     * waits until the test server has issued a code for that account and submits the code with the
     * new password. A direct login returning 0 proves the password took effect.
     */
    private void withSMSCode(LuLoginActivity act, int button, String account, String pwd, int succeed) {
        act.findViewById(button).performClick();
        commitDialog(account);
        waitFor(() -> mServer.lastCode(account) != null);
        commitDialog(mServer.lastCode(account), pwd);
        waitForToast(act.getString(succeed));
        assertEquals(0, mDataCenter.login(account, pwd));
    }

    @Test
    public void registerAndResetThePasswordWithTheSMSCode() {
        LuLoginActivity act = start(null);
        withSMSCode(act, R.id.register_textview, "13700000000", "112233", R.string.scr_login_register_succeed);
        // Depends on the account registered just above; the reset changes its password, which the
        // login inside withSMSCode confirms.
        withSMSCode(act, R.id.forget_pwd_textview, "13700000000", "445566", R.string.scr_login_reset_succeed);
    }

    @Test
    public void devicesAddedInLocalModeAreAddedToTheCloudAfterLogin() {
        LuLoginActivity act = start(null);
        // Local mode closes the login screen at once and stores the mode, without any cloud
        // session.
        act.findViewById(R.id.local_mode_textview).performClick();
        assertTrue(act.isFinishing());
        assertTrue(LuDefaultSetting.isLoginAsLocalMode(act));
        assertFalse(mDataCenter.isLogined());

        LuAddDeviceActivity add = Robolectric.buildActivity(LuAddDeviceActivity.class).setup().get();
        type(add, R.id.devid_edittext, "LU100005");
        type(add, R.id.pwd_edittext, "123456");
        add.findViewById(R.id.add_button).performClick();
        waitFor(add::isFinishing);
        mDataCenter.logout(); // as LuMoreFragment does

        LuLoginActivity act2 = start(null);
        login(act2, ACCOUNT, PASSWORD);
        waitFor(act2::isFinishing);
        // Immediately after login, the camera added in local mode is not yet in the account's
        // camera list.
        assertNull(mDataCenter.camModelForDevID("LU100005"));

        // startMain and promptText come from the shared screen steps. The main screen's prompt
        // must name the local camera, and confirming it must add the camera to the cloud account.
        startMain();
        assertTrue(promptText().contains("LU100005"));
        commitDialog();
        waitFor(() -> promptText().equals("添加成功"));
        assertNotNull(mDataCenter.camModelForDevID("LU100005"));
    }
}
