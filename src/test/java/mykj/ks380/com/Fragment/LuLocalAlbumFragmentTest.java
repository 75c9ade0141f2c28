/*
 * Fills the local file database with one photo and one recording, each backed by an empty file,
 * then opens the album tab of TabbarMainActivity. It checks the list's row order, opening a
 * recording in an external viewer, and deleting in edit mode. setUp clears the rows first because
 * the database helper is a singleton that keeps them across tests.
 */
package mykj.ks380.com.Fragment;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowListView;

import java.io.File;
import java.io.FileOutputStream;

import cloud.LuCloudServer;
import mykj.ks380.com.Activity.TabbarMainActivity;
import mykj.ks380.com.DataCenter.LuLocalFileModel;
import mykj.ks380.com.DataCenter.LuTestSupport;
import mykj.ks380.com.R;
import mykj.ks380.com.Tools.LuFileManager;
import mykj.ks380.com.Tools.LuLocalFileSQLiteOpenHelper;

import static mykj.ks380.com.LuScreenSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LuLocalAlbumFragmentTest {
    private LuCloudServer mServer;
    private final LuLocalFileSQLiteOpenHelper mDB = LuLocalFileSQLiteOpenHelper.getInstance(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        mServer = LuTestSupport.setUp();
        for (LuLocalFileModel model : mDB.queryAllModels()) {
            mDB.deleteModel(model);
        }
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Creates an empty file and stores its row; the test uses fileType 0 for the photo and 1 for
     * the recording.
     */
    private File saved(File file, String devid, int fileType, String time) throws Exception {
        new FileOutputStream(file).close();
        mDB.insertModel(new LuLocalFileModel(file.getPath(), devid, fileType, time));
        return file;
    }

    @Test
    public void photosAndRecordingsAreListedOpenedAndDeleted() throws Exception {
        File photo = saved(new File(LuFileManager.IMAGE_FILE_PATH + "LU100001_1.jpg"), "LU100001", 0, "2024-05-20 08:00:00");
        File video = saved(new File(LuFileManager.VIDEO_FILE_PATH, "LU100002_1.mp4"), "LU100002", 1, "2024-05-21 08:00:00");

        TabbarMainActivity act = startMain();
        ((BottomNavigationView) act.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_album);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After the tab switch is idled, the album fragment is taken as the second fragment held
        // by the support fragment manager.
        View root = act.getSupportFragmentManager().getFragments().get(1).getView();
        ListView list = root.findViewById(R.id.listview);
        ShadowListView rows = shadowOf(list);
        assertTrue(rowText(list, "LU100001", R.id.type_textview).startsWith("照片"));
        // The recording, stored with the later time, is listed first, ahead of the photo.
        assertEquals(0, rows.findIndexOfItemContainingText("LU100002"));
        assertEquals(1, rows.findIndexOfItemContainingText("LU100001"));

        rows.performItemClick(0);
        // Outside edit mode, tapping the recording starts an ACTION_VIEW intent of type video/mp4
        // pointing at its file.
        Intent view = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        assertTrue(view.getData().toString().endsWith("LU100002_1.mp4"));

        // edit mode: select all, tap the recording off, delete
        act.findViewById(R.id.lu_bar_right_text_btn).performClick();
        // Select all, then tapping row 0 takes the recording out of the selection instead of
        // opening it. After the dialog is confirmed only the photo is deleted: its file is gone
        // and one row is left.
        root.findViewById(R.id.select_all_button).performClick();
        rows.performItemClick(0);
        assertNull(shadowOf(act).getNextStartedActivity());
        root.findViewById(R.id.delete_button).performClick();
        commitDialog();
        assertFalse(photo.exists());
        assertTrue(video.exists());
        assertEquals(1, list.getAdapter().getCount());
    }
}
