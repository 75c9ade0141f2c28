/*
 * setUp is called from each test's @Before and returns the server that @After must stop; login and
 * waitFor are used inside the test bodies. Because LuDataCenter and TabbarMainActivity's flags are
 * static, setUp resets them every time so nothing carries over from the previous test.
 */
package mykj.ks380.com.DataCenter;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.BooleanSupplier;

import cloud.LuCloudServer;
import mykj.ks380.com.Activity.TabbarMainActivity;
import mykj.ks380.com.Tools.LuFileManager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: a fresh cloud stand-in and freshly loaded simulated cameras for each test, and waiting for
 * what the app does on its own threads.
 */
public final class LuTestSupport {
    /**
     * The account and password that login() expects the seed to accept; it asserts a 0 result.
     */
    public static final String ACCOUNT = "13800000000";
    public static final String PASSWORD = "123456";

    private LuTestSupport() {
    }

    /** Starts the cloud stand-in from its seed, points the app at it, and reloads the simulated cameras. */
    public static LuCloudServer setUp() {
        // Port 0 lets the server take any free port, read back through getPort().
        LuCloudServer server = LuCloudServer.start(0, "stubs/data/cloud.json");
        LuHttpUtil.g_serverUrl = "http://localhost:" + server.getPort() + "/";
        Application app = RuntimeEnvironment.getApplication();
        // Storage and audio permissions are granted first, so everything set up after runs as if
        // the user had allowed them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        LuFileManager.initLocalDir(app);
        LuDataCenter dataCenter = LuDataCenter.getInstance();
        // Logout, deInitSDK and initSDk run in this order to drop the previous test's login and
        // devices and restart the SDK from scratch.
        dataCenter.logout();
        dataCenter.deInitSDK();
        dataCenter.initSDk();
        // These static flags steer TabbarMainActivity when a test starts it: the login check is
        // on, while the local-device check and device segment selection are off; a test may
        // override them afterwards.
        TabbarMainActivity.isNeedCheckLogin = true;
        TabbarMainActivity.isNeedCheckLocalDevice = false;
        TabbarMainActivity.isNeedSelectDeviceSegment = false;
        return server;
    }

    /** Logs the data center in to the seeded account, as the login screen does. */
    public static void login() {
        assertTrue(LuDataCenter.getInstance().login(ACCOUNT, PASSWORD) == 0);
        LuDataCenter.getInstance().setLogined(true);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper is idled before each check so posted broadcasts and callbacks are
            // delivered. The condition is tested before the deadline, so one that already holds
            // returns at once. Between tries the thread sleeps 20 ms to let background threads
            // progress.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The JSON texts the app sent to a simulated camera, oldest first. */
    public static List<String> sentCommands(String devid) {
        return LuDataCenter.getInstance().m_Live.sentCommands(devid);
    }
}
