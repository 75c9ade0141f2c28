/*
 * Robolectric tests for the live-view screen of one camera, run against a local cloud server.
 * setUp logs in and waits until the data center reports the camera online. Each test opens the
 * screen with a devid extra and usually waits for the first frame. It then clicks or touches
 * controls and checks view state, toasts, local files, album database rows and the JSON commands
 * the camera received, counted by sent. tearDown ends the activity lifecycle, detaches the data
 * center's interface and stops the server, in that order.
 */
package mykj.ks380.com.Activity;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import cloud.LuCloudServer;
import mykj.ks380.com.Activity.Setting.LuCustomCmdActivity;
import mykj.ks380.com.DataCenter.LuDataCenter;
import mykj.ks380.com.DataCenter.LuLocalFileModel;
import mykj.ks380.com.DataCenter.LuTestSupport;
import mykj.ks380.com.R;
import mykj.ks380.com.Tools.LuBasicApplication;
import mykj.ks380.com.Tools.LuDefaultSetting;
import mykj.ks380.com.Tools.LuFileManager;
import mykj.ks380.com.Tools.LuLocalFileSQLiteOpenHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LuLiveviewActivityTest {
    private static final String DEV = "LU100001";
    private LuCloudServer mServer;
    /**
     * Kept so tearDown can take the activity through pause, stop and destroy; it stays null when a
     * test never opened the screen.
     */
    private ActivityController<LuLiveviewActivity> mController;
    private LuLiveviewActivity mActivity;

    @Before
    public void setUp() {
        mServer = LuTestSupport.setUp();
        LuTestSupport.login();
        LuTestSupport.waitFor(() -> LuDataCenter.getInstance().camModelForDevID(DEV).isOnline());
    }

    @After
    public void tearDown() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        // Clears any interface left on the shared singleton, so a later test does not start with a
        // listener from this one.
        LuDataCenter.getInstance().setInterface(null);
        mServer.stop();
    }

    private void openLiveview() {
        open(DEV);
        waitForPicture();
    }

    private void open(String devid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LuLiveviewActivity.class);
        intent.putExtra("devid", devid);
        mController = Robolectric.buildActivity(LuLiveviewActivity.class, intent).setup();
        mActivity = mController.get();
    }

    /**
     * Expects exactly one file in the video folder, so no earlier video may be left there. It
     * waits until data has been written before returning that file.
     */
    private File startRecording() {
        click(R.id.record_button);
        assertTrue(mActivity.findViewById(R.id.record_button).isSelected());
        File[] videos = new File(LuFileManager.VIDEO_FILE_PATH).listFiles();
        assertEquals(1, videos.length);
        LuTestSupport.waitFor(() -> videos[0].length() > 0);
        return videos[0];
    }

    // The display manager hides its loading tip once the first frame has reached it.
    private void waitForPicture() {
        // Child index 2 of the display manager is taken as the loading tip, so this depends on
        // that view's child order.
        View loading = ((ViewGroup) mActivity.findViewById(R.id.displayManagerView)).getChildAt(2);
        LuTestSupport.waitFor(() -> loading.getVisibility() == View.GONE);
    }

    // How many commands named cmd with key == value the camera got.
    private static int sent(String cmd, String key, int value) {
        // Parses every command sent to DEV and counts those whose cmd object holds key equal to
        // value. For example, one setImageParam with u8Contrast 72 gives sent("setImageParam",
        // "u8Contrast", 72) == 1. Commands without that object are skipped, but text that is not
        // JSON, or a non-integer value, fails the test.
        int n = 0;
        for (String s : LuTestSupport.sentCommands(DEV)) {
            try {
                JSONObject arg = new JSONObject(s).optJSONObject(cmd);
                if (arg != null && arg.has(key) && arg.getInt(key) == value) {
                    n++;
                }
            } catch (JSONException e) {
                throw new AssertionError(s, e);
            }
        }
        return n;
    }

    private void click(int id) {
        // Requires a click listener to handle the click, then runs the pending main-looper tasks
        // so posted UI updates are visible to the next assertion.
        assertTrue(mActivity.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int id, int action) {
        // Builds a single touch at (1,1) with zero timestamps. Press and release are sent as
        // separate events, so a listener can react to each one.
        MotionEvent ev = MotionEvent.obtain(0, 0, action, 1, 1, 0);
        mActivity.findViewById(id).dispatchTouchEvent(ev);
        ev.recycle();
    }

    private static String text(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    @Test
    public void opensPlaysAndShowsAndSetsTheImageParams() {
        openLiveview();
        // Opening the screen must have requested stream mode 0 exactly once.
        assertEquals(1, sent("SetVideoStreamMode", "u8Mode", 0));
        TextView bright = mActivity.findViewById(R.id.bright_value_textview);
        TextView saturation = mActivity.findViewById(R.id.saturation_value_textview);
        TextView sharp = mActivity.findViewById(R.id.sharp_value_textview);
        // The image values arrive asynchronously. The test waits for sharpness, then expects
        // brightness and saturation to be filled as well.
        LuTestSupport.waitFor(() -> "40".equals(sharp.getText().toString()));
        assertEquals("50", bright.getText().toString());
        assertEquals("60", saturation.getText().toString());

        click(R.id.image_button);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.image_control_layout).getVisibility());
        SeekBar contrast = mActivity.findViewById(R.id.contrast_seekbar);
        SeekBar.OnSeekBarChangeListener l = shadowOf(contrast).getOnSeekBarChangeListener();
        // Calls the listener's start and stop around setProgress to imitate a drag. The value must
        // be shown as 72 and sent in exactly one setImageParam.
        l.onStartTrackingTouch(contrast);
        contrast.setProgress(72);
        l.onStopTrackingTouch(contrast);
        assertEquals("72", ((TextView) mActivity.findViewById(R.id.contrast_value_textview)).getText().toString());
        assertEquals(1, sent("setImageParam", "u8Contrast", 72));
    }

    @Test
    public void qualitySwitchRestartsTheStreamAtTheNewLevelAndStoresIt() {
        openLiveview();
        click(R.id.quality_button);
        TextView md = mActivity.findViewById(R.id.quality_button_3);
        assertEquals(text(R.string.global_md), md.getText().toString());
        // quality_button_3 carries the md label. Choosing it must store level 2 for this camera,
        // hide the menu, relabel the button and restart the stream with mode 1.
        click(R.id.quality_button_3);

        assertEquals(View.GONE, mActivity.findViewById(R.id.videoquality_layout).getVisibility());
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(2, LuDefaultSetting.getStreamLevel(app, DEV));
        assertEquals(text(R.string.global_md), ((TextView) mActivity.findViewById(R.id.quality_button)).getText().toString());
        LuTestSupport.waitFor(() -> sent("SetVideoStreamMode", "u8Mode", 1) == 1);
        waitForPicture();
    }

    @Test
    public void toolButtonsSendTheirCommands() {
        openLiveview();
        // Listen and speak toggle independently; the second listen click clears only listen.
        click(R.id.listen_button);
        click(R.id.speak_button);
        assertTrue(mActivity.findViewById(R.id.listen_button).isSelected());
        assertTrue(mActivity.findViewById(R.id.speak_button).isSelected());
        click(R.id.listen_button);
        assertFalse(mActivity.findViewById(R.id.listen_button).isSelected());

        click(R.id.ptz_button);
        // Pressing the left button must send u8Cmd 3 once, and releasing it must send u8Cmd 0
        // once.
        touch(R.id.ptz_left_button, MotionEvent.ACTION_DOWN);
        assertEquals(1, sent("PtzControlCmd", "u8Cmd", 3));
        touch(R.id.ptz_left_button, MotionEvent.ACTION_UP);
        assertEquals(1, sent("PtzControlCmd", "u8Cmd", 0));

        click(R.id.flip_button);
        assertEquals(1, sent("setVideoControlParam", "u8FilpMirror", 3));
        click(R.id.rotate_button);
        assertEquals(1, sent("setStreamRotate", "u8Rotate90", 1));

        View devRecord = mActivity.findViewById(R.id.btn_dev_record);
        // The device-record button becomes visible only after an asynchronous update, so the test
        // waits for it before clicking.
        LuTestSupport.waitFor(() -> devRecord.getVisibility() == View.VISIBLE);
        click(R.id.btn_dev_record);
        assertEquals(1, sent("setManRecord", "u8Enable", 1));
        assertTrue(devRecord.isSelected());
        click(R.id.btn_dev_record);
        assertEquals(1, sent("setManRecord", "u8Enable", 0));
    }

    @Test
    public void presetsAreCalledSetAndClearedAndBadInputIsRefused() {
        openLiveview();
        click(R.id.ptz_button);
        EditText preset = mActivity.findViewById(R.id.et_preset);
        // Empty input and non-digit input each give their own toast, and no preset command is
        // counted for them.
        click(R.id.preset_call_button);
        assertEquals("请输入要调用的预置位", ShadowToast.getTextOfLatestToast());
        preset.setText("a1");
        click(R.id.preset_set_button);
        assertEquals("预置位仅支持数字", ShadowToast.getTextOfLatestToast());

        // Surrounding spaces are tolerated: three commands carry 7 in u8Data1, one each with u8Cmd
        // 0x0F, 0x11 and 0x10.
        preset.setText(" 7 ");
        click(R.id.preset_call_button);
        click(R.id.preset_set_button);
        click(R.id.preset_clear_button);
        assertEquals("已清除预置位 7", ShadowToast.getTextOfLatestToast());
        assertEquals(3, sent("PtzControlCmd", "u8Data1", 7));
        assertEquals(1, sent("PtzControlCmd", "u8Cmd", 0x0F));
        assertEquals(1, sent("PtzControlCmd", "u8Cmd", 0x11));
        assertEquals(1, sent("PtzControlCmd", "u8Cmd", 0x10));
    }

    @Test
    public void snapshotAndLocalRecordingEndInTheAlbum() {
        openLiveview();
        LuLocalFileSQLiteOpenHelper db = LuLocalFileSQLiteOpenHelper.getInstance(mActivity);
        int before = db.queryAllModels().size();

        // The snapshot may succeed or fail here. On success the newest album row must be a type 0
        // file that is not empty, and the expected count rises by one.
        click(R.id.snapshot_button);
        String toast = ShadowToast.getTextOfLatestToast();
        if (text(R.string.lu_album_capture_succeed).equals(toast)) {
            LuLocalFileModel photo = db.queryAllModels().get(0);
            assertEquals(0, photo.fileType);
            assertTrue(new File(photo.filePath).length() > 0);
            before++;
        } else {
            assertEquals(text(R.string.lu_album_capture_fail), toast);
        }

        File file = startRecording();
        click(R.id.custom_button);
        // The custom command screen is refused while a recording is running.
        assertEquals("请先停止录像", ShadowToast.getTextOfLatestToast());
        click(R.id.record_button);
        assertFalse(mActivity.findViewById(R.id.record_button).isSelected());
        // Copied to a final local because the lambda below can only capture effectively final
        // values.
        final int count = before;
        LuTestSupport.waitFor(() -> db.queryAllModels().size() == count + 1);
        // Newest rows come first, so row 0 must be the type 1 video for DEV, pointing at the
        // recorded file.
        LuLocalFileModel video = db.queryAllModels().get(0);
        assertEquals(1, video.fileType);
        assertEquals(DEV, video.devid);
        assertEquals(file.getPath(), video.filePath);
        LuTestSupport.waitFor(() -> text(R.string.lu_album_record_video_finish).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void leavingWhileRecordingStopsTheRecordingAndKeepsIt() {
        openLiveview();
        LuLocalFileSQLiteOpenHelper db = LuLocalFileSQLiteOpenHelper.getInstance(mActivity);
        int before = db.queryAllModels().size();
        File file = startRecording();
        // Cleared beforehand so the later assertion shows that leaving the screen turns
        // notifications back on.
        LuBasicApplication.g_enableNotification = false;

        // Pressing back during a recording must finish the screen and still add one album row for
        // the recorded file.
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
        assertTrue(LuBasicApplication.g_enableNotification);
        LuTestSupport.waitFor(() -> db.queryAllModels().size() == before + 1);
        assertEquals(file.getPath(), db.queryAllModels().get(0).filePath);
    }

    @Test
    public void offlineCameraRefusesSnapshotAndRecording() {
        // This camera is expected to be offline: both actions give the need-connect toast,
        // recording is not selected, and the loading tip stays visible.
        open("LU100003");
        click(R.id.snapshot_button);
        assertEquals(text(R.string.lu_liveview_need_connect), ShadowToast.getTextOfLatestToast());
        // Reset so the second toast check cannot pass on the toast left by the first action.
        ShadowToast.reset();
        click(R.id.record_button);
        assertEquals(text(R.string.lu_liveview_need_connect), ShadowToast.getTextOfLatestToast());
        assertFalse(mActivity.findViewById(R.id.record_button).isSelected());
        View loading = ((ViewGroup) mActivity.findViewById(R.id.displayManagerView)).getChildAt(2);
        assertEquals(View.VISIBLE, loading.getVisibility());
    }

    @Test
    public void customButtonOpensTheCustomCommandScreenForTheCamera() {
        openLiveview();
        click(R.id.custom_button);
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(LuCustomCmdActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("LU100001", next.getStringExtra("devid"));
    }
}
