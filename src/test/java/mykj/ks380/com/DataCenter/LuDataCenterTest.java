package mykj.ks380.com.DataCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloud.LuCloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class LuDataCenterTest {
    private LuCloudServer mServer;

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
        LuDataCenter dc = LuDataCenter.getInstance();
        assertEquals(0, dc.login(LuTestSupport.ACCOUNT, LuTestSupport.PASSWORD));
        LuCameraModel cam = dc.camModelForDevID("LU100001");
        LuTestSupport.waitFor(() -> cam.isOnline());
        assertNotEquals(-1, dc.getDevlist().indexOf(cam));
    }
}
