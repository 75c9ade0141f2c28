/*
 * Shows live video from one camera, found by the "devid" intent extra, and turns button presses
 * into device commands. Frames arrive through the data-center callback, are dropped until the
 * first key frame, and are then pushed into the display manager. Video starts in onStart if the
 * device is online; otherwise a flag defers it until a device-state broadcast reports it online.
 * onStop and resolution changes stop the video. PTZ, image, flip, rotate, preset and device-record
 * controls send small JSON objects through setDeviceParam, and parameter replies come back as
 * broadcasts that refresh the seek bars, flip value and record button.
 */
package mykj.ks380.com.Activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.smarx.notchlib.INotchScreen;
import com.smarx.notchlib.NotchScreenManager;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mykj.ks380.com.Activity.Setting.LuCustomCmdActivity;
import mykj.ks380.com.DataCenter.LuCameraModel;
import mykj.ks380.com.DataCenter.LuDataCenter;
import mykj.ks380.com.DataCenter.LuDataCenterInterface;
import mykj.ks380.com.DataCenter.LuLocalFileModel;
import mykj.ks380.com.DataCenter.LuMediaObject;
import mykj.ks380.com.DisplayManager.LuDisplayManager;
import mykj.ks380.com.R;
import mykj.ks380.com.Tools.DateUtil;
import mykj.ks380.com.Tools.LuBasicApplication;
import mykj.ks380.com.Tools.LuDefaultSetting;
import mykj.ks380.com.Tools.LuFileManager;
import mykj.ks380.com.Tools.LuLocalFileSQLiteOpenHelper;
import mykj.ks380.com.Tools.LuUtils;
import mykj.ks380.com.View.LuActionBar;

import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

// 实时预览界面代码
@RuntimePermissions
public class LuLiveviewActivity extends LuBasicActivity implements LuDataCenterInterface, LuDisplayManager.LuDisplayManagerCallback {

    /**
     * Message codes for mUIHandler, handled in handleMessage: 1 returns the screen to sensor
     * orientation after leaving full screen, and 2 runs one step of the reconnect loop for a
     * device that is not online.
     */
    private static final int g_reset_screen_sensor_msg = 1;
    private static final int g_reconnect_device_msg = 2;
    /**
     * Read in doBackAction; when true, it raises TabbarMainActivity.isNeedCheckLocalDevice as this
     * screen closes.
     */
    public static boolean isNeedCheckLocalDevice = false;
    /**
     * Operation codes sent as the u8Cmd value of a PtzControlCmd request by physicsPTZControl; the
     * preset actions put 0x0F, 0x10 and 0x11 in the same field.
     */
    private static final int LuPTZOperateType_stop = 0;//云台停止
    private static final int LuPTZOperateType_ptzup = 1;//云台向上
    private static final int LuPTZOperateType_ptzdown = 2;//云台向下
    private static final int LuPTZOperateType_ptzleft = 3;//云台向左
    private static final int LuPTZOperateType_ptzright = 4;//云台向右

    private static final int LuPTZOperateType_zoomin = 9;//拉远镜头
    private static final int LuPTZOperateType_zoomout = 10;//拉近镜头
    private static final int LuPTZOperateType_focust_near = 11;//聚焦最近处
    private static final int LuPTZOperateType_focus_far = 12;//聚焦最远处
    private static final int LuPTZOperateType_ptzcenter = 18;//云台回到中心点



    /**
     * Dialog id passed to showPrompt when storage permission is missing; onLuDialogCommit uses it
     * to open the app settings.
     */
    public static final int LuDialogType_permission = 3;
    public static LuLiveviewActivity g_liveviewActivity = null;

    /**
     * Found in onCreate from the devid extra; every stream, record and parameter call below goes
     * through this model or its devId, and the quality listeners write its streamLevel.
     */
    public LuCameraModel mCamModel = null;
    /**
     * Set by onStart and by the delayed restart in doChangeResolution when the device is offline;
     * only the device-state broadcast consumes it, and only while the screen is active.
     */
    private boolean bStartVideoWhenOnline = false;//是否当设备上线时连接视频
    /**
     * Set true each time video is stopped by onStop or doChangeResolution, and cleared again by
     * startVideo.
     */
    private boolean bIgnoreVideo = false;//忽略播放，等待之前还未结束的播放线程退出
    /**
     * Set only by doBackAction. Once true, onStop, handleMessage, a second doBackAction, the
     * delayed restart, state broadcasts and record messages all do nothing.
     */
    private boolean isDestroyed = false;
    /**
     * Becomes true on the first accepted frame in handleVideoData and false in stopVideo and
     * doBackAction; recording and snapshots are refused while it is false.
     */
    private boolean isPlaying = false; //是否正在播放视频
    /**
     * Copy of mCamModel.streamLevel taken in startVideo. stopVideo closes this level, so it still
     * closes the stream that was actually opened after a quality listener has changed the model's
     * level.
     */
    private int streamLevel = 1;
    /**
     * Set true whenever the stream stops so the next stream is shown from a key frame;
     * handleVideoData clears it on the first key frame.
     */
    private boolean bWaitKeyframe = true;//设备是否等待关键帧
    private LuGlobalIntentReceiver mGlobalReceiver = null;
    /**
     * isListening and isSpeaking are always passed together to openListen, from the buttons and
     * again in startVideo, so a restarted stream keeps the audio choices.
     */
    private boolean isListening = false;//是否正在对讲
    private boolean isSpeaking = false;
    /**
     * Local recording of the stream into an mp4 file, separate from isDeviceRecording.
     */
    private boolean isRecording = false;
    private LinearLayout mTopToolLayout = null;//实时预览界面顶部工具栏
    private LinearLayout mBottomToolLayout = null;//实时预览界面底部工具栏
    private RelativeLayout mPtzControlLayout = null;
    private LinearLayout mImageControlLayout = null;
    private SeekBar brightSeekbar = null;//亮度条
    private SeekBar contrastSeekbar = null;//对比度条
    private SeekBar saturationSeekbar = null;//饱和度条
    private SeekBar sharpSeekbar = null;//锐度条
    private TextView brightTextView = null;//亮度值
    private TextView contrastTextView = null;//对比度值
    private TextView saturationTextView = null;//饱和度值
    private TextView sharpTextView = null;//锐度值
    private ImageButton mRecordBtn = null;//录像按钮
    private ImageButton mPTZControlBtn = null;//云台控制按钮
    private ImageButton mImageParamBtn = null;//图像控制按钮
    private ImageButton mListenBtn = null;//监听按钮
    private ImageButton mSpeakBtn = null;//说话按钮
    private Button mVideoQualityBtn = null;//视频清晰度按钮
    private Button mQualityBtn1 = null;//清晰度选项按钮
    private Button mQualityBtn2 = null;
    private Button mQualityBtn3 = null;
    private LinearLayout mQualityLayout = null;//视频清晰度选择布局（点击视频清晰度按钮后弹出）
    private LuDisplayManager mDispMan = null;//用于显示视频的manager类
    /**
     * Recording on the device itself. It is read from the getManRecord reply and toggled by
     * devRecordBtnAction.
     */
    boolean isDeviceRecording = false; //是否正在设备录像
    private boolean isActiveState = false; //进入到界面是true,退出是fasle,用于控制视频的开始播放
    /**
     * Kept in step with the orientation by onConfigurationChanged; when true, back leaves full
     * screen instead of closing the screen.
     */
    private boolean isLandscape = false;//是否横屏
    private boolean isHiddenTool = false;//是否隐藏了底部工具条
    /**
     * Updated from the getVideoControlParam reply, so flipBtnAction toggles from the device's
     * reported value rather than from 0.
     */
    private int mFlipMirror = 0; //翻转镜像设置值：0=正常方向，3=图像180度翻转
    private int tapStaticCount;
    /**
     * The preset number the user typed; the three preset actions trim it and parse it as an int.
     */
    EditText et_preset;//预置位输入框

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Notifications are turned off while this screen is open; doBackAction turns them back on.
        super.onCreate(savedInstanceState);
        // This static reference points at the newest instance and is never cleared.
        g_liveviewActivity = this;
        LuBasicApplication.g_enableNotification = false;

        // The caller must pass the device id as the "devid" extra. The model must be looked up
        // before setupSubviews, which reads its preview path and stream level.
        String devId = getIntent().getStringExtra("devid");
        mCamModel = LuDataCenter.getInstance().camModelForDevID(devId);
        mCamModel.updateAccessTime(m_context);

        // devType 1 devices are woken on a background thread; message 2 then starts the reconnect
        // loop in handleMessage, and doBackAction disconnects these devices on exit.
        if(mCamModel.devType == 1)
        {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    LuDataCenter.getInstance().wakeupDevice(LuLiveviewActivity.this.mCamModel.devId);
                    mUIHandler.sendEmptyMessage(g_reconnect_device_msg);
                }
            });
            t.start();
        }

        // setupSubviews must run after setContentView because it finds every view by id.
        setContentView(R.layout.activity_lu_liveview);
        applayCustomActionBar(mCamModel.camAlias);

        LuActionBar actionBar = (LuActionBar) mActionBar;
        actionBar.setNormalRightBtnSrc(R.mipmap.video_btn_enlarge);

        setupSubviews();
        layoutSubviews();

        if (mCamModel.devType == 1) {
            mDispMan.setLoadingTip(getString(R.string.heart_wakeup_device_doing));
        }

        // Receives device parameter replies and device state updates; it is unregistered in
        // onDestroy.
        mGlobalReceiver = new LuGlobalIntentReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(LuDataCenter.g_deviceParamNotification);
        filter.addAction("LuDeviceStateUpdateIntentAction");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            m_context.registerReceiver(mGlobalReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }else{
            m_context.registerReceiver(mGlobalReceiver, filter);
        }

        // The generated dispatcher checks storage and audio permissions; the annotated callbacks
        // below only log the outcome.
        LuLiveviewActivityPermissionsDispatcher.permissionSucceedWithPermissionCheck(this);

        Log.d(TAG, "did oncreate liveview");
    }

    @Override
    public void setupSubviews()
    {
        // Binds views and listeners. The four seek bars share one listener that tells them apart
        // by identity. Direction, zoom and focus buttons use a touch listener so that motion
        // starts on press and stops on release, while the reset button uses a click listener.
        super.setupSubviews();
        mDispMan = (LuDisplayManager) findViewById(R.id.displayManagerView);
        mDispMan.setInterface(this);
        mDispMan.previewPath = mCamModel.previewPath;
        mDispMan.isPlaybackMode = false; // liveview just set false

        mTopToolLayout = (LinearLayout)findViewById(R.id.toptool_layout);
        mBottomToolLayout = (LinearLayout)findViewById(R.id.bottomtool_layout);
        mPtzControlLayout = (RelativeLayout)findViewById(R.id.ptz_control_layout);
        mImageControlLayout = (LinearLayout)findViewById(R.id.image_control_layout);
        brightSeekbar = (SeekBar)findViewById(R.id.bright_seekbar);
        contrastSeekbar = (SeekBar)findViewById(R.id.contrast_seekbar);
        saturationSeekbar = (SeekBar)findViewById(R.id.saturation_seekbar);
        sharpSeekbar = (SeekBar)findViewById(R.id.sharp_seekbar);
        brightSeekbar.setOnSeekBarChangeListener(seekbarChangedListen);//亮度条监听
        contrastSeekbar.setOnSeekBarChangeListener(seekbarChangedListen);
        saturationSeekbar.setOnSeekBarChangeListener(seekbarChangedListen);
        sharpSeekbar.setOnSeekBarChangeListener(seekbarChangedListen);
        brightTextView = (TextView)findViewById(R.id.bright_value_textview);
        contrastTextView = (TextView)findViewById(R.id.contrast_value_textview);
        saturationTextView = (TextView)findViewById(R.id.saturation_value_textview);
        sharpTextView = (TextView)findViewById(R.id.sharp_value_textview);



        ImageButton ptz_zoomin_button = findViewById(R.id.ptz_zoomin_button);//拉远
        ImageButton ptz_zoomout_button = findViewById(R.id.ptz_zoomout_button);//拉近
        ImageButton ptz_reset_button = findViewById(R.id.ptz_reset_button);
        ImageButton ptz_left_button = findViewById(R.id.ptz_left_button);
        ImageButton ptz_right_button = findViewById(R.id.ptz_right_button);
        ImageButton ptz_up_button = findViewById(R.id.ptz_up_button);
        ImageButton ptz_down_button = findViewById(R.id.ptz_down_button);
        ptz_reset_button.setOnClickListener(clickListener);

        ptz_zoomin_button.setOnTouchListener(onTouchListener);
        ptz_zoomout_button.setOnTouchListener(onTouchListener);
        ptz_left_button.setOnTouchListener(onTouchListener);
        ptz_right_button.setOnTouchListener(onTouchListener);
        ptz_up_button.setOnTouchListener(onTouchListener);
        ptz_down_button.setOnTouchListener(onTouchListener);
        findViewById(R.id.ptz_focus_near_button).setOnTouchListener(onTouchListener);
        findViewById(R.id.ptz_focus_far_button).setOnTouchListener(onTouchListener);

        mRecordBtn = (ImageButton)findViewById(R.id.record_button);
        mPTZControlBtn = (ImageButton)findViewById(R.id.ptz_button);
        mImageParamBtn = (ImageButton)findViewById(R.id.image_button);
        et_preset=findViewById(R.id.et_preset);

        mListenBtn = (ImageButton)findViewById(R.id.listen_button);
        mSpeakBtn = (ImageButton)findViewById(R.id.speak_button);
        mVideoQualityBtn = (Button)findViewById(R.id.quality_button);
        // The label shows the model's current stream level; doChangeResolution refreshes it after
        // each change.
        mVideoQualityBtn.setText(mCamModel.streamLevelDescrib(m_context));
        mQualityBtn1 = (Button)findViewById(R.id.quality_button_1);
        mQualityBtn2 = (Button)findViewById(R.id.quality_button_2);
        mQualityBtn3 = (Button)findViewById(R.id.quality_button_3);
        mQualityLayout = (LinearLayout) findViewById(R.id.videoquality_layout);
        btn_dev_record = findViewById(R.id.btn_dev_record);
    }

    @Override
    protected void onStart() {

        // Runs each time the screen comes back. Registering as the data-center interface routes
        // frame callbacks here again, and the video then starts at once or waits for the device to
        // come online.
        super.onStart();
        Log.d(TAG, "will onresume liveview");
        isActiveState = true;
        LuDataCenter.getInstance().setInterface(this);
        if (mCamModel.isP2POnline()) {
            bStartVideoWhenOnline = false;
            startVideo();
        } else {
            bStartVideoWhenOnline = true;
        }
        Log.d(TAG, "did onresume liveview");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // After doBackAction the video is already stopped and the display manager destroyed, so
        // nothing is done then.
        if (!isDestroyed) {
            isActiveState = false;
            bIgnoreVideo = true;
            // Resetting the key-frame wait means a restarted stream shows nothing until its first
            // key frame.
            bWaitKeyframe = true;
            stopVideo();
            mDispMan.startAnimal(true);
        }
    }

    @Override
    public void willReturnBack() {
        doBackAction();
    }

    @Override
    public void onBackPressed() {
        // In landscape, back only returns to portrait; a second back in portrait closes the
        // screen.
        if (isLandscape) {
            exitFullscreenBtnAction(null);
        } else {
            doBackAction();
        }
    }

    // 界面销毁
    @Override
    protected void onDestroy() {

        // Only the receiver is released here; streams, recording and the decoder are released in
        // doBackAction.
        try {
            m_context.unregisterReceiver(mGlobalReceiver);
        }catch (Exception e){

        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait shows the status bar and action bar and hides the exit-full-screen button;
        // landscape hides both bars and shows that button. Each branch also sets the colors of the
        // two toolbars.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.isLandscape = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//显示状态栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); //显示表头
            hideActionBar(false);
            findViewById(R.id.exit_full_button).setVisibility(View.GONE);
            mBottomToolLayout.setBackgroundColor(ContextCompat.getColor(m_context,R.color.liveivew_theam_color));
            mTopToolLayout.setBackgroundColor(ContextCompat.getColor(m_context,R.color.clearColor));
        } else {
            this.isLandscape = true;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);//隐藏标题栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); //隐藏状态栏
            hideActionBar(true);
            findViewById(R.id.exit_full_button).setVisibility(View.VISIBLE);
            mBottomToolLayout.setBackgroundColor(ContextCompat.getColor(m_context,R.color.liveview_bottom_tool_background));
            mTopToolLayout.setBackgroundColor(ContextCompat.getColor(m_context,R.color.liveview_bottom_tool_background));
        }
    }

    private void layoutSubviews()
    {
        NotchScreenManager.getInstance().getNotchInfo(this, new INotchScreen.NotchScreenCallback() {
            @Override
            public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
                Log.d(TAG, "notchScreenInfo.hasNotch = " + notchScreenInfo.hasNotch);
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                int width = displayMetrics.widthPixels;
                int height = displayMetrics.heightPixels;
                if (notchScreenInfo.hasNotch) {
                    List<Rect> rects = notchScreenInfo.notchRects;
                    Log.d(TAG, "notchRects = " + rects);
                    if (rects.size() > 0) {
                        int notichHeight = rects.get(0).width();
                    }
                }
            }
        });
    }

    @Override
    public void handleMessage(Message msg) {

        // Drops any message still in flight after teardown. doBackAction removes pending messages,
        // but the reconnect thread may post one more after that.
        if (isDestroyed)
        {
            return;
        }

        if (msg.what == g_reset_screen_sensor_msg) {
            //解决屏幕方向自动跟随重力感应方向
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }else if(msg.what == g_reconnect_device_msg) {
            //连接设备
            new Thread(new Runnable() {
                // Each run disconnects and reconnects the camera and checks again 5 s later. The
                // loop ends when the device is online, because no new message is posted then.
                public void run() {
                    if (mCamModel.isP2POnline()) {
                        return;
                    }
                    LuDataCenter.getInstance().doDisconnectCamera(mCamModel);
                    LuDataCenter.getInstance().doConnectCamera(mCamModel);
                    mUIHandler.sendEmptyMessageDelayed(g_reconnect_device_msg, 5 * 1000);
                }
            }).start();
        }
    }

    public void doBackAction()
    {
        // Guards against a second teardown, for example when back and the action bar's back both
        // fire.
        if (isDestroyed)
        {
            return;
        }

        // Detaching the interface first stops frame and record callbacks from reaching this screen
        // while it is being torn down.
        LuDataCenter.getInstance().setInterface(null);
        if (isNeedCheckLocalDevice)
        {
            TabbarMainActivity.isNeedCheckLocalDevice = true;
        }
        isDestroyed = true;
        isPlaying = false;
        LuBasicApplication.g_enableNotification = true;
        mUIHandler.removeMessages(g_reset_screen_sensor_msg);
        mUIHandler.removeMessages(g_reconnect_device_msg);
        stopTimer();
        // Local recording is stopped before the stream closes so that the recorder is not left
        // running without data.
        if (isRecording) {
            LuDataCenter.getInstance().stopRecord(mCamModel.devId);
        }
        // Saves the current frame to the model's preview path. This must come before stopVideo and
        // destroyDisplayManager release the decoder and display.
        mDispMan.snapsot(mCamModel.previewPath);

        stopVideo();
        mDispMan.destroyDisplayManager();

        // devType 1 devices were woken and connected by onCreate, so they are disconnected when
        // leaving.
        if (mCamModel.devType == 1)
        {
            LuDataCenter.getInstance().doDisconnectCamera(mCamModel);
        }
        finish();
    }

    //启动视频播放
    public void startVideo()
    {
        // The decoder is set up before openVideo so that the first frames have somewhere to go.
        bIgnoreVideo = false;
        mDispMan.initMediaDecoder(mCamModel.devId);
        // The level opened here is remembered so that stopVideo later closes the same one.
        streamLevel = mCamModel.streamLevel;
        LuDataCenter.getInstance().openVideo(mCamModel.devId, streamLevel);
        // Reapplies the current listen and speak choices to the new stream.
        LuDataCenter.getInstance().openListen(mCamModel.devId, isListening, isSpeaking);
        // Requests image, video control and manual-record parameters; each reply comes back as a
        // g_deviceParamNotification broadcast.
        loadDeviceParam();
    }

    //关闭视频播放
    public void stopVideo()
    {
        // Closes the stream opened by startVideo, then releases the decoder.
        LuDataCenter.getInstance().closeVideo(mCamModel.devId, streamLevel);
        mDispMan.deinitMediaDecoder();
        isPlaying = false;
    }

    //改变视频清晰度
    public void doChangeResolution() {
        // The quality listener has already set mCamModel.streamLevel. This saves it per device,
        // relabels the button and closes the old stream. Example: going from SD (1) to HD (0)
        // closes level 1 here; 200 ms later startVideo opens level 0 and streamLevel becomes 0.
        LuDefaultSetting.setStreamLevel(m_context, mCamModel.streamLevel, mCamModel.devId);
        mVideoQualityBtn.setText(mCamModel.streamLevelDescrib(m_context));//改变图标
        bIgnoreVideo = true;
        bWaitKeyframe = true;
        stopVideo();
        mDispMan.startAnimal(true);
        // The restart waits 200 ms on a background thread after stopVideo. A screen left by then
        // is skipped, as onStart starts the video again. If the device is offline by then, it only
        // sets bStartVideoWhenOnline and waits for the state broadcast.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (isDestroyed || !isActiveState) {
                    return;
                }
                if (mCamModel.isP2POnline()) {
                    bStartVideoWhenOnline = false;
                    startVideo();
                } else {
                    bStartVideoWhenOnline = true;
                }
            }
        });
        t.start();
    }

    public void loadDeviceParam()
    {
        // All three requests share one try block, so a JSONException from one request skips the
        // requests after it.
        try {
            LuDataCenter.getInstance().getDeviceParam(mCamModel, "getImageParam");
            LuDataCenter.getInstance().getDeviceParam(mCamModel, "getVideoControlParam");
            LuDataCenter.getInstance().getDeviceParam(mCamModel, "getManRecord");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void doHideToolView(boolean bHide)
    {
        // Hiding also closes the PTZ and image panels and resets their flags, so the next toolbar
        // tap opens the chosen panel. Showing brings back only the top and bottom toolbars; the
        // panels stay closed.
        mQualityLayout.setVisibility(View.GONE);

        this.isHiddenTool = bHide;
        if (isHiddenTool) {
            mTopToolLayout.setVisibility(View.GONE);
            mBottomToolLayout.setVisibility(View.GONE);
            mPtzControlLayout.setVisibility(View.GONE);
            mImageControlLayout.setVisibility(View.GONE);
            isImageHide = true;
            isPTZHide = true;
            mImageParamBtn.setSelected(false);
            mPTZControlBtn.setSelected(false);
        } else {
            mTopToolLayout.setVisibility(View.VISIBLE);
            mBottomToolLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the main thread, so it can update views directly and read the flags that the buttons
     * change.
     */
    class LuGlobalIntentReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(LuLiveviewActivity.this.TAG, "LuGlobalIntentReceiver " + intent.getAction());
            // The result JSON is keyed by the request name. The else-if order means only one of
            // the three keys is handled per reply.
            if (intent.getAction().equals(LuDataCenter.g_deviceParamNotification))
            {
                String devid = intent.getStringExtra("devid");
                String result = intent.getStringExtra("result");

                if (devid.equals(mCamModel.devId)
                        && result != null)
                {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (json.has("getImageParam")) {
                            JSONObject imageParam = json.getJSONObject("getImageParam");
                            setImageParam(imageParam);
                        } else if (json.has("getVideoControlParam")) {
                            JSONObject videoControlParam = json.getJSONObject("getVideoControlParam");
                            // Stored so that the next flip press toggles from the device's
                            // setting.
                            mFlipMirror = videoControlParam.getInt("u8FilpMirror");
                        } else if (json.has("getManRecord")) {
                            JSONObject manRecordParam = json.getJSONObject("getManRecord");
                            // u8Enable 1 means the device is recording. The device-record button
                            // only becomes visible once this reply has arrived.
                            isDeviceRecording = manRecordParam.getInt("u8Enable") == 1 ? true : false;

                            btn_dev_record.setVisibility(View.VISIBLE);
                            btn_dev_record.setSelected(isDeviceRecording);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            else if (intent.getAction().equals("LuDeviceStateUpdateIntentAction")) {
                // Acts only when video start was deferred. If the device is now online, the video
                // starts; if it is still offline, doChangeResolution stops and then checks again
                // after 200 ms, and if the device is still offline then, it waits for the next
                // broadcast.
                final Bundle broadcastBundle = intent.getExtras();
                String devid = broadcastBundle.getString("devid");
                Log.w(TAG, "g_LuDeviceStateUpdateIntentAction devid = " + devid);
                if (devid != null && mCamModel != null && devid.equals(mCamModel.devId)) {
                    if (!isDestroyed && isActiveState) {
                        Log.w(TAG, "g_LuDeviceStateUpdateIntentAction bStartVideoWhenOnline = " + bStartVideoWhenOnline);
                        if(bStartVideoWhenOnline && mCamModel.isP2POnline()) {
                            Log.i(TAG, devid + " device is online, will connect video");
                            bStartVideoWhenOnline = false;
                            mDispMan.setLoadingTip(getString(R.string.liveview_connecting));
                            startVideo();
                        } else if(bStartVideoWhenOnline && !mCamModel.isP2POnline()) {
                            Log.i(TAG, devid + " device is offline, will reconnect it after 200ms...");
                            doChangeResolution();//再试一次
                        }
                    } else {
                        Log.w(TAG, "g_LuDeviceStateUpdateIntentAction exit 2222 isDestroyed = " + isDestroyed + " isActiveState = " + isActiveState);
                    }
                } else {
                    Log.w(TAG, "g_LuDeviceStateUpdateIntentAction exit 1111111");
                }
            }
        }
    }

    /**
     * Each quality listener restarts the stream only when the chosen level differs from the
     * current one, and always closes the popup. Levels are 0 for HD, 1 for SD and 2 for MD,
     * matching the labels in qualityBtnAction.
     */
    View.OnClickListener hdQualityListen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCamModel.streamLevel != 0)
            {
                mCamModel.streamLevel = 0;
                doChangeResolution();
            }
            mQualityLayout.setVisibility(View.GONE);
        }

    };
    View.OnClickListener sdQualityListen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCamModel.streamLevel != 1)
            {
                mCamModel.streamLevel = 1;
                doChangeResolution();
            }
            mQualityLayout.setVisibility(View.GONE);
        }

    };
    View.OnClickListener mdQualityListen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCamModel.streamLevel != 2)
            {
                mCamModel.streamLevel = 2;
                doChangeResolution();
            }
            mQualityLayout.setVisibility(View.GONE);
        }

    };

    @Override
    public void willEnterEditMode(boolean edit) {
        mQualityLayout.setVisibility(View.GONE);
        if (edit) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override
    public void didSingleTapDisplayView() {

        // A tap on the video toggles the toolbars.
        doHideToolView(!isHiddenTool);
    }

    @Override
    public void handleVideoData(int devNo, final byte[] data, final int size, final int width, final int height, final boolean isKeyFrame, boolean isH265) {

        if (bWaitKeyframe) {
            if (isKeyFrame) {
                bWaitKeyframe = false;
            } else {
                Log.d(TAG, "wait key frame...");
                return;
            }
        }

        // The first accepted frame marks the stream as playing, which enables recording and
        // snapshots.
        if(!isPlaying)
        {
            isPlaying = true;
        }
        LuMediaObject mediaOBJ;
        // The codec name handed to the display manager follows the isH265 flag of each frame.
        if (isH265) {
            mediaOBJ= new LuMediaObject(data, size, width, height, "H265", true, isKeyFrame);
        } else {
            mediaOBJ= new LuMediaObject(data, size, width, height, "H264", true, isKeyFrame);
        }
        mDispMan.pushMediaData(mediaOBJ);

    }

    @Override
    public void onLuDialogCommit(int dialogId)
    {
        super.onLuDialogCommit(dialogId);
        // Confirming the storage-permission prompt opens this app's system settings page.
        if (dialogId == LuDialogType_permission)
        {
            LuUtils.toSelfSetting(m_context);
        }
    }

    @Override
    public void didStopRecord(String devid, int errorNo, String filepath) {
        // A negative errorNo signals a failed recording. No message is shown once the screen is
        // being destroyed.
        if (errorNo >= 0) {
            if (!isDestroyed) {
                showMessage(m_context, getString(R.string.lu_album_record_video_finish));
            }
        } else {
            if (!isDestroyed) {
                showMessage(m_context, getString(R.string.lu_album_record_video_fail));
            }
        }
    }

    @Override
    public void didEncodeAudio(byte[] bytes) {

    }


    @Override
    public void didEndRecord(int cmdpara, String result) {

    }

    @Override
    public void handleMediaData(LuMediaObject mediaData) {

    }

    //云台控制、图像设置开关标记
    private boolean isPTZHide = true, isImageHide = true;

    /**
     * 底部模板点击事件
     * @param view
     */

    //点击录制按钮 开始与停止录制
    public void recordBtnAction(View view) {
        // Stopping is always allowed, but starting needs a playing stream and storage permission.
        // The file is named "<devId>_<yyyyMMddHHmmssSSS>.mp4" and placed under VIDEO_FILE_PATH
        // with a slash between them.
        tapStaticCount = 0;
        mQualityLayout.setVisibility(View.GONE);
        if (!isRecording && !isPlaying) {
            showMessage(m_context, getString(R.string.lu_liveview_need_connect));
            return;
        }
        if (!isRecording) {
            // 检查权限
            if (LuUtils.lacksPermission(m_context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                mDialog.showPrompt(m_context, LuLiveviewActivity.this, LuDialogType_permission, getString(R.string.lu_permission_request_title), getString(R.string.lu_permission_storage_message), getString(R.string.global_cancel), getString(R.string.lu_permission_confirm));
                return;
            }

            isRecording = true;
            String dateStr = DateUtil.parseDateToStr(new Date(System.currentTimeMillis()), "yyyyMMddHHmmssSSS");
            String filename = mCamModel.devId + "_" + dateStr + ".mp4";
            String  filepath = LuFileManager.VIDEO_FILE_PATH + "/" + filename;
            Log.i(TAG, "record filepath " + filepath);
            // Both the data center and the display manager are told to record the same path. The
            // third argument is 0 when the stream is level 0 and 1 for the other levels.
            LuDataCenter.getInstance().startRecord(filepath, mCamModel.devId, streamLevel ==0? 0 : 1, 0);
            mDispMan.startRecord(filepath);
        } else {
            isRecording = false;
            LuDataCenter.getInstance().stopRecord(mCamModel.devId);
            mDispMan.stopRecord();
        }
        // The button's selected state always shows the flag after the toggle.
        mRecordBtn.setSelected(isRecording);
    }

    public void exitFullscreenBtnAction(View view) {
        mQualityLayout.setVisibility(View.GONE);

        // Forcing portrait triggers onConfigurationChanged, which restores the bars; message 1
        // returns control to the sensor one second later.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mUIHandler.sendEmptyMessageDelayed(g_reset_screen_sensor_msg, 1000);
    }

    //点击云台按钮 显示云台控制
    public void ptzBtnAction(View view) {
        // The PTZ and image panels never show together. Opening one closes the other and marks it
        // hidden, so that the other's next tap opens it again.
        mQualityLayout.setVisibility(View.GONE);

        if (isPTZHide) {
            mPtzControlLayout.setVisibility(View.VISIBLE);
            mImageControlLayout.setVisibility(View.GONE);
            isImageHide = true;
            mPTZControlBtn.setSelected(true);
            mImageParamBtn.setSelected(false);
        } else {
            mPtzControlLayout.setVisibility(View.GONE);
            mPTZControlBtn.setSelected(false);
        }
        isPTZHide = !isPTZHide;
    }

    public void imageBtnAction(View view) {
        mQualityLayout.setVisibility(View.GONE);

        // Mirrors ptzBtnAction, with the roles of the two panels swapped.
        if (isImageHide) {
            mPtzControlLayout.setVisibility(View.GONE);
            mImageControlLayout.setVisibility(View.VISIBLE);
            isPTZHide = true;
            mPTZControlBtn.setSelected(false);
            mImageParamBtn.setSelected(true);
        } else {
            mImageControlLayout.setVisibility(View.GONE);
            mImageParamBtn.setSelected(false);
        }
        isImageHide = !isImageHide;
    }

    public void doPresetAction(View view){
        // Empty input asks for a number. Non-numeric input throws NumberFormatException, which the
        // outer catch reports. A parsed value is sent as u8Data1 with u8Cmd 0x0F and speed 0x1E.
        String pre_str=et_preset.getText().toString().trim();
        if(pre_str.isEmpty()){
            showMessage(m_context, "请输入要调用的预置位");
        }else{
            try {
                int  preset = Integer.parseInt(pre_str);
                JSONObject json = new JSONObject();
                try {
                    json.put("u8Cmd", 0x0F);
                    json.put("u8Speed", 0x1E);
                    json.put("u8Data1", preset);
                    LuDataCenter.getInstance().setDeviceParam(mCamModel, "PtzControlCmd", json);
                    // The message confirms that the command was sent; no device reply is awaited.
                    showMessage(m_context, "已调用预置位 "+preset);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }catch (Exception e){
                 showMessage(m_context, "预置位仅支持数字");
            }

        }
    }

    /**
     * Same flow as doPresetAction, but with u8Cmd 0x11.
     */
    public void setPresetAction(View view){
        String pre_str=et_preset.getText().toString().trim();
        if(pre_str.isEmpty()){
            showMessage(m_context, "请输入要设定的预置位");
        }else{
            try {
                int preset = Integer.parseInt(pre_str);

                JSONObject json = new JSONObject();
                try {
                    json.put("u8Cmd", 0x11);
                    json.put("u8Speed", 0x1E);
                    json.put("u8Data1", preset);
                    LuDataCenter.getInstance().setDeviceParam(mCamModel, "PtzControlCmd", json);
                    showMessage(m_context, "已设定预置位 "+preset);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }catch (Exception e){
                showMessage(m_context, "预置位仅支持数字");
            }
        }
    }

    /**
     * Same flow as doPresetAction, but with u8Cmd 0x10.
     */
    public void clearPresetAction(View view){
        String pre_str=et_preset.getText().toString().trim();
        if(pre_str.isEmpty()){
            showMessage(m_context, "请输入要清除的预置位");
        }else{
            try {
                int preset=Integer.parseInt(pre_str);
                JSONObject json = new JSONObject();
                try {
                    json.put("u8Cmd", 0x10);
                    json.put("u8Speed", 0x1E);
                    json.put("u8Data1", preset);
                    LuDataCenter.getInstance().setDeviceParam(mCamModel, "PtzControlCmd", json);
                    showMessage(m_context, "已清除预置位 "+preset);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }catch (Exception e){
                showMessage(m_context, "预置位仅支持数字");
            }
        }
    }


    //云台控制代码
    public void ptzResetBtnAction(View view) {//暂时无效
    }

    //翻转点击事件
    public void flipBtnAction(View view) {
        mQualityLayout.setVisibility(View.GONE);

        // Toggles between 0 and 3. Any other value reported by the device, for example 1, becomes
        // 3 on the next press.
        if (mFlipMirror != 3) {
            mFlipMirror = 3;
        } else {
            mFlipMirror = 0;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("u8FilpMirror", mFlipMirror);//0=正常方向，3=图像180度翻转
            LuDataCenter.getInstance().setDeviceParam(mCamModel, "setVideoControlParam", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //旋转90度
    public void rotateBtnAction(View view) {
        mQualityLayout.setVisibility(View.GONE);

        Log.d(TAG, "rotateBtnAction");
        // Every press sends u8Rotate90 set to 1 and u32Rotate set to 0 for the model's video
        // channel; no rotation angle is tracked here.
        JSONObject json = new JSONObject();
        try {
            json.put("u8IspChn", 0);
            json.put("u8VideoChn", mCamModel.videoID());
            json.put("u32Rotate", 0);
            json.put("u8Rotate90", 1);//每次加90度
            LuDataCenter.getInstance().setDeviceParam(mCamModel, "setStreamRotate", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //开启照明
    public void lightBtnAction(View view) {
        mQualityLayout.setVisibility(View.GONE);
    }

    //开始与停止设备录像按钮的图标
    private ImageButton btn_dev_record;

    public void devRecordBtnAction(View view) {

        // The flag and the button change at once and the request is sent. The toast reports the
        // request, not a device reply; the next getManRecord reply resets the flag and button.
        if (isDeviceRecording) {
            isDeviceRecording = false;
            JSONObject json = new JSONObject();
            try {
                json.put("u8Enable", 0);
                LuDataCenter.getInstance().setDeviceParam(mCamModel, "setManRecord", json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            btn_dev_record.setSelected(false);
            this.showMessage(LuLiveviewActivity.this.m_context, "已停止设备录像");
        } else {
            isDeviceRecording = true;
            JSONObject json = new JSONObject();
            try {
                json.put("u8Enable", 1);
                LuDataCenter.getInstance().setDeviceParam(mCamModel, "setManRecord", json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            btn_dev_record.setSelected(true);

            this.showMessage(LuLiveviewActivity.this.m_context, "已开启设备录像");
        }
    }

    public void customBtnAction(View view) {
        // The custom command screen opens only when no local recording is running, and it receives
        // the same devid.
        if(isRecording) {
            showMessage(m_context, "请先停止录像");
            return;
        }
        Bundle b = new Bundle();
        b.putString("devid", mCamModel.devId);
        LuUtils.gotoActivity(m_context, LuCustomCmdActivity.class, b);
    }

    public void qualityBtnAction(View view) {
        // The current level always goes on the first button and the other two follow in a fixed
        // order; for example, level 2 gives MD, HD, SD. A level outside 0 to 2 leaves the buttons
        // as they were but still shows the popup.
        if (mCamModel.streamLevel ==0) {
            mQualityBtn1.setText(R.string.global_hd);
            mQualityBtn1.setOnClickListener(hdQualityListen);
            mQualityBtn2.setText(R.string.global_sd);
            mQualityBtn2.setOnClickListener(sdQualityListen);
            mQualityBtn3.setText(R.string.global_md);
            mQualityBtn3.setOnClickListener(mdQualityListen);
        } else if (mCamModel.streamLevel == 1) {
            mQualityBtn1.setText(R.string.global_sd);
            mQualityBtn1.setOnClickListener(sdQualityListen);
            mQualityBtn2.setText(R.string.global_hd);
            mQualityBtn2.setOnClickListener(hdQualityListen);
            mQualityBtn3.setText(R.string.global_md);
            mQualityBtn3.setOnClickListener(mdQualityListen);
        } else if (mCamModel.streamLevel == 2) {
            mQualityBtn1.setText(R.string.global_md);
            mQualityBtn1.setOnClickListener(mdQualityListen);
            mQualityBtn2.setText(R.string.global_hd);
            mQualityBtn2.setOnClickListener(hdQualityListen);
            mQualityBtn3.setText(R.string.global_sd);
            mQualityBtn3.setOnClickListener(sdQualityListen);
        }
        mQualityLayout.setVisibility(View.VISIBLE);
    }

    public void snapBtnAction(View view) {
        // A snapshot needs a playing stream and storage permission. The name follows the recording
        // pattern with ".jpg", but it is joined to IMAGE_FILE_PATH with no separator.
        tapStaticCount = 0;
        mQualityLayout.setVisibility(View.GONE);
        if (!isPlaying) {
            showMessage(m_context, getString(R.string.lu_liveview_need_connect));
            return;
        }
        // 检查权限
        if (LuUtils.lacksPermission(m_context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            mDialog.showPrompt(m_context, LuLiveviewActivity.this, LuDialogType_permission, getString(R.string.lu_permission_request_title), getString(R.string.lu_permission_storage_message), getString(R.string.global_cancel), getString(R.string.lu_permission_confirm));
            return;
        }

        String dateStr = DateUtil.parseDateToStr(new Date(System.currentTimeMillis()), "yyyyMMddHHmmssSSS");
        String filename = mCamModel.devId + "_" + dateStr + ".jpg";
        String filepath = LuFileManager.IMAGE_FILE_PATH + filename;
        int ret = mDispMan.snapsot(filepath);
        // A return of 0 from snapsot means success; only then is the file added to the local
        // SQLite album under this device id.
        if (ret == 0) {
            LuLocalFileModel item = new LuLocalFileModel(filepath, mCamModel.devId, 0, null);
            LuLocalFileSQLiteOpenHelper.getInstance(m_context).insertModel(item);
            showMessage(m_context, getString(R.string.lu_album_capture_succeed));
        } else {
            showMessage(m_context, getString(R.string.lu_album_capture_fail));
        }
    }

    public void listenBtnAction(View view) {
        mQualityLayout.setVisibility(View.GONE);

        // This flips the flag. Both flags are always sent together so that toggling one keeps
        // the other.
        isListening = !isListening;
        LuDataCenter.getInstance().openListen(mCamModel.devId, isListening, isSpeaking);
        mListenBtn.setSelected(isListening);

    }
    public void speakBtnAction(View view) {
        mQualityLayout.setVisibility(View.GONE);

        // Same pattern as listenBtnAction: only isSpeaking flips, and both flags are sent.
        isSpeaking = !isSpeaking;
        LuDataCenter.getInstance().openListen(mCamModel.devId, isListening, isSpeaking);
        mSpeakBtn.setSelected(isSpeaking);

    }

    /**
     * 亮度等滚动条监听事件
     */
    private SeekBar.OnSeekBarChangeListener seekbarChangedListen = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // This also fires when setImageParam calls setProgress, so the value labels follow
            // device replies as well as drags.
            if (seekBar == brightSeekbar) {
                brightTextView.setText(((Integer) progress).toString());
            } else if (seekBar == contrastSeekbar) {
                contrastTextView.setText(((Integer) progress).toString());
            } else if (seekBar == saturationSeekbar) {
                saturationTextView.setText(((Integer) progress).toString());
            } else if (seekBar == sharpSeekbar) {
                sharpTextView.setText(((Integer) progress).toString());
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mQualityLayout.setVisibility(View.GONE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            // A command is sent once, when the drag ends, and carries only the field for that bar;
            // for example, releasing the brightness bar at 60 sends {"u8Brightness":60} as
            // setImageParam.
            if (seekBar == brightSeekbar) {
                JSONObject json = new JSONObject();
                try {
                    json.put("u8Brightness", seekBar.getProgress());
                    LuDataCenter.getInstance().setDeviceParam(mCamModel, "setImageParam", json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (seekBar == contrastSeekbar) {
                JSONObject json = new JSONObject();
                try {
                    json.put("u8Contrast", seekBar.getProgress());
                    LuDataCenter.getInstance().setDeviceParam(mCamModel, "setImageParam", json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (seekBar == saturationSeekbar) {
                JSONObject json = new JSONObject();
                try {
                    json.put("u8Saturation", seekBar.getProgress());
                    LuDataCenter.getInstance().setDeviceParam(mCamModel, "setImageParam", json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (seekBar == sharpSeekbar) {
                JSONObject json = new JSONObject();
                try {
                    json.put("u8Sharpness", seekBar.getProgress());
                    LuDataCenter.getInstance().setDeviceParam(mCamModel, "setImageParam", json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

    };

    public void setImageParam(JSONObject jsobj) throws JSONException {

        // Returns early if the views are not bound yet. A missing key makes getInt throw
        // JSONException to the caller, and bars after that key are then left unchanged.
        if (brightSeekbar == null || jsobj == null) {
            return;
        }
        brightSeekbar.setProgress(jsobj.getInt("u8Brightness"));
        contrastSeekbar.setProgress(jsobj.getInt("u8Contrast"));
        saturationSeekbar.setProgress(jsobj.getInt("u8Saturation"));
        sharpSeekbar.setProgress(jsobj.getInt("u8Sharpness"));
    }
    //==============================================================================================================
    //==============================================================================================================
    //==============================================================================================================
    //==============================================================================================================

    /**
     * 自动转动按钮的点击事件
     */
    private boolean isAutoRun = false;//云台是否自动转动控制标签

    /**
     * Each press of the reset button alternates between two commands: the first sends ptzcenter
     * (18), the next sends stop (0). The button's selected state follows isAutoRun.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ptz_reset_button:
                    if(isAutoRun) {
                        isAutoRun = false;
                        physicsPTZControl(LuPTZOperateType_stop);
                    } else {
                        isAutoRun = true;
                        physicsPTZControl(LuPTZOperateType_ptzcenter);
                    }
                    ((ImageButton)findViewById(R.id.ptz_reset_button)).setSelected(isAutoRun);
                    break;
            }
        }
    };

    /**
     * 云台方向按钮的点击事件
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Motion lasts only while the button is held: press sends the mapped operation and
            // release or cancel sends stop. Returning false leaves the event to the button's own
            // touch handling.
            int act = event.getAction();
            if (act == MotionEvent.ACTION_DOWN) {//按下
                mQualityLayout.setVisibility(View.GONE);

                int operate = 0;
                switch (v.getId()) {
                    case R.id.ptz_up_button:
                        operate = LuPTZOperateType_ptzup;
                        break;
                    case R.id.ptz_down_button:
                        operate = LuPTZOperateType_ptzdown;
                        break;
                    case R.id.ptz_left_button:
                        operate = LuPTZOperateType_ptzleft;
                        break;
                    case R.id.ptz_right_button:
                        operate = LuPTZOperateType_ptzright;
                        break;
                    case R.id.ptz_zoomin_button:
                        operate = LuPTZOperateType_zoomin;
                        break;
                    case R.id.ptz_zoomout_button:
                        operate = LuPTZOperateType_zoomout;
                        break;
                    case R.id.ptz_focus_near_button:
                        operate = LuPTZOperateType_focust_near;
                        break;
                    case R.id.ptz_focus_far_button:
                        operate = LuPTZOperateType_focus_far;
                        break;
                    default:
                        // Ids without a mapping send nothing on press, although release still
                        // sends stop.
                        operate = -1;
                        break;
                }

                if (operate != -1) {
                    physicsPTZControl(operate);
                }
            } else if (act == MotionEvent.ACTION_CANCEL || act == MotionEvent.ACTION_UP) {
                //抬起或取消时停止云台
                physicsPTZControl(LuPTZOperateType_stop);
            }
            return false;
        }
    };

    /**
     * 实体云台控制
     */
    public void physicsPTZControl(int operateType) {
        // Example: pressing up sends {"u8Speed":32,"u8Data1":0,"u8Cmd":1}, and releasing it sends
        // the same object with u8Cmd 0.
        JSONObject json = new JSONObject();
        try {
            // Movement commands use speed 0x20 (32) and u8Data1 0. The preset commands use speed
            // 0x1E (30).
            json.put("u8Speed", 0x20);//速度
            json.put("u8Data1", 0x0);
            json.put("u8Cmd", operateType);
            LuDataCenter.getInstance().setDeviceParam(mCamModel, "PtzControlCmd", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void ptzLeftBtnAction(View view) {
    }

    public void ptzRightBtnAction(View view) {
    }

    public void ptzUpBtnAction(View view) {
    }

    public void ptzDownBtnAction(View view) {
    }

    public void ptzZoominBtnAction(View view) {

    }

    public void ptzZoomoutBtnAction(View view) { }

    /**
     * Keeps the last grant result for each permission name; a later request overwrites earlier
     * entries.
     */
    private Map<String, Integer> mPermissionResultMap = new HashMap<>();

    //待权限通过时的回调方法
    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO})
    public void permissionSucceed() {
        Log.d(TAG, "permissionSucceed");
    }

    //当权限被拒绝时的响应方法
    @OnPermissionDenied({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO})
    public void permissionDenied() {
        Log.d(TAG, "permissionDenied");
    }

    //检索请求权限结果
    @Override
    public void onRequestPermissionsResult(int requestCode , String[] permissions , int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwarding to the generated dispatcher is what invokes the annotated granted, denied and
        // never-ask callbacks.
        LuLiveviewActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
        // 记录每个权限是通过还是拒绝
        for (int i = 0; i < permissions.length; i++) {
            mPermissionResultMap.put(permissions[i], grantResults[i]);
        }
        Log.d(TAG, "onRequestPermissionsResult is " + mPermissionResultMap);
    }

    //二次请求权限的弹窗 显示设备为什么要获得相应的权限
    @OnShowRationale({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO})
    public void permissionShowRationable(PermissionRequest request) {
        // Only logs; the PermissionRequest is neither continued nor cancelled here.
        Log.d(TAG, "permissionShowRationable");
    }

    //当不再追问权限询问弹窗时的响应方法
    @OnNeverAskAgain({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO})
    public void permissionAskAgain() {
        Log.d(TAG, "permissionAskAgain");
    }
}
