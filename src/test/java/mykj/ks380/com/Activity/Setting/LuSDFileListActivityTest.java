/*
 * Tests the camera's SD card recording list, reached through the root settings row the way a user
 * reaches it. setUp logs in, waits for the camera to come online, opens the list from the root
 * screen and waits for its four recordings. A tap plays a recording in the screen's playback
 * layout until the camera ends it. A long press downloads the recording into the local video
 * folder and records it in the local file database.
 */
package mykj.ks380.com.Activity.Setting;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import cloud.LuCloudServer;
import mykj.ks380.com.DataCenter.LuLocalFileModel;
import mykj.ks380.com.DataCenter.LuTestSupport;
import mykj.ks380.com.R;
import mykj.ks380.com.Tools.LuFileManager;
import mykj.ks380.com.Tools.LuLocalFileSQLiteOpenHelper;

import static mykj.ks380.com.Activity.Setting.LuSettingScreens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LuSDFileListActivityTest {
    private LuCloudServer mServer;
    private LuSDFileListActivity mScreen;

    @Before
    public void setUp() throws Exception {
        mServer = LuTestSupport.setUp();
        loginAndConnect(DEVID);
        LuRootSettingActivity root = open(LuRootSettingActivity.class, DEVID);
        mScreen = (LuSDFileListActivity) openFromRoot(root, root.getString(R.string.device_setting_sd_files));
        // The four rows come from the camera's listing, and the title of the first row confirms
        // the order the screen shows them in.
        LuTestSupport.waitFor(() -> list(mScreen).getAdapter().getCount() == 4);
        assertEquals("20240520_083000.mp4", row(mScreen, 0).titleTextView.getText().toString());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void aTappedRecordingPlaysOnTheDisplayUntilItsEnd() throws Exception {
        View playback = mScreen.findViewById(R.id.playback_layout);
        // The display's third child is its loading spinner, hidden by the first frame it is given.
        View spinner = ((ViewGroup) mScreen.findViewById(R.id.displayManagerView)).getChildAt(2);
        shadowOf(list(mScreen)).performItemClick(1);
        assertEquals(View.VISIBLE, playback.getVisibility());
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals("/mnt/sd/record/20240520/20240520_090000.mp4", lastSent(DEVID, "playBackRecordFile").optString("s8FileName"));

        // Playback ends without further input: the layout hides, the spinner is gone and the end
        // toast is shown.
        LuTestSupport.waitFor(() -> playback.getVisibility() == View.GONE);
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(mScreen.getString(R.string.lu_set_sd_playback_end), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLongPressedRecordingIsDownloadedIntoTheAlbum() throws Exception {
        ListView lv = list(mScreen);
        // The long-press listener is called directly with position 1, the same recording the tap
        // test plays.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
        // No texts are typed, so this only confirms the download prompt.
        enterAndOk();
        waitForHud(mScreen.getString(R.string.lu_set_sd_download_succeed));

        String path = LuFileManager.VIDEO_FILE_PATH + "/20240520_090000.mp4";
        // The file on disk must be exactly 196608 bytes (192 KiB), and the database entry must
        // point to that same path.
        assertEquals(196608, new File(path).length());
        LuLocalFileModel stored = LuLocalFileSQLiteOpenHelper.getInstance(mScreen).queryAllModels().get(0);
        assertEquals(path, stored.filePath);
        // The stored row must carry fileType 1 and the camera's devid as well as the path.
        assertEquals(1, stored.fileType);
        assertEquals(DEVID, stored.devid);
    }
}
