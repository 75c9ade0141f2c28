/*
 * Fetches the camera's list of recordings once, plays a tapped recording in the display view above
 * the list, and downloads a long-pressed one into local storage while showing its progress.
 * onResume sends the list request behind a 6-second loading dialog. The nested receiver parses the
 * reply into mFileList, and reloadData mirrors it into mDataList for the adapter, whose holder
 * callbacks read both lists by position. Playback state lives in mPlayingFile and download state
 * in mDownloadPath: each is non-null only while its operation runs, and the teardown paths and the
 * receiver check them before acting.
 */
package mykj.ks380.com.Activity.Setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import mykj.ks380.com.Activity.LuBasicActivity;
import mykj.ks380.com.Adapter.ListViewItems.LuGeneralItemViewHolde;
import mykj.ks380.com.Adapter.LuSettingAdapter;
import mykj.ks380.com.Adapter.LuSettingItem;
import mykj.ks380.com.DataCenter.LuCameraModel;
import mykj.ks380.com.DataCenter.LuDataCenter;
import mykj.ks380.com.DataCenter.LuDataCenterInterface;
import mykj.ks380.com.DataCenter.LuLocalFileModel;
import mykj.ks380.com.DataCenter.LuMediaObject;
import mykj.ks380.com.DisplayManager.LuDisplayManager;
import mykj.ks380.com.R;
import mykj.ks380.com.Tools.LuFileManager;
import mykj.ks380.com.Tools.LuLocalFileSQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the recordings on the camera's SD card. A tap plays one back above the list, a long press
 * offers to download it into the phone's video folder, where the album finds it.
 */
public class LuSDFileListActivity extends LuBasicActivity implements LuSettingAdapter.LuSettingAdapterCallback,
        LuDataCenterInterface, LuDisplayManager.LuDisplayManagerCallback {

    /**
     * Dialog type codes given to mDialog and handed back to onLuDialogCommit and
     * onLuDialogTimeOut, so each callback can tell which dialog ended.
     */
    private static final int LuDialogType_search = 1;
    private static final int LuDialogType_download = 2;
    private static final int LuDialogType_downloading = 3;
    private static final int LuDialogType_download_ok = 4;

    private LuSettingAdapter mListAdapter = null;
    private ListView mListView = null;
    private View mPlaybackLayout = null;
    private LuDisplayManager mDispMan = null;
    /**
     * mFileList holds the camera's JSON entries and mDataList one row per entry at the same index;
     * updateHolder reads both with one position, so the two lists must always be rebuilt together.
     */
    private List<LuSettingItem> mDataList = new ArrayList<>();
    private List<JSONObject> mFileList = new ArrayList<>();
    public LuCameraModel mCamModel = null;
    private LuSDFileReceiver mReceiver = null;

    /**
     * Non-null exactly while a playback stream is open; stopPlayback returns early when it is
     * null, so stopping twice sends nothing.
     */
    private String mPlayingFile = null;
    /**
     * mDownloadFile is the camera-side name chosen by long press; mDownloadPath is the local
     * target and stays non-null only while a download runs, so the receiver ignores download
     * broadcasts when it is null.
     */
    private String mDownloadFile = null;
    private String mDownloadPath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lu_sd_file_list);
        Intent data = getIntent();
        // Every later command, and the receiver's filter, use this model's devId.
        mCamModel = LuDataCenter.getInstance().camModelForDevID(data.getStringExtra("devid"));
        applayCustomActionBar(data.getStringExtra("title"));
        setupSubviews();

        // The receiver takes both parameter replies (the file list, playback end) and download
        // progress broadcasts.
        mReceiver = new LuSDFileReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LuDataCenter.g_deviceParamNotification);
        intentFilter.addAction(LuDataCenter.g_downloadFileNotification);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            m_context.registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            m_context.registerReceiver(mReceiver, intentFilter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mIsFirstAppear makes the list request happen only on the first resume, so returning from
        // another screen keeps the current list; the dialog times out after 6000 ms unless the
        // receiver closes it when the reply arrives.
        if (mIsFirstAppear) {
            mIsFirstAppear = false;
            mDialog.showLoad(m_context, this, LuDialogType_search, 6000L, null);
            try {
                LuDataCenter.getInstance().getDeviceParam(mCamModel, LuDataCenter.JS_CMD_SEARCH_RECORD_FILE_LIST);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering first keeps broadcasts from touching fields during teardown; any exception
        // from it is ignored.
        try {
            m_context.unregisterReceiver(mReceiver);
        } catch (Exception e) {}
        // Playback must stop before destroyDisplayManager, because stopPlayback still calls
        // deinitMediaDecoder on mDispMan.
        stopPlayback();
        // A download still in progress is passed to downloadFile with false, the same call the
        // timeout path uses to abandon it.
        if (mDownloadPath != null) {
            LuDataCenter.getInstance().downloadFile(mCamModel.devId, false, mDownloadPath, mDownloadFile);
        }
        mDispMan.destroyDisplayManager();
        super.onDestroy();
    }

    @Override
    public void setupSubviews() {
        super.setupSubviews();
        mPlaybackLayout = findViewById(R.id.playback_layout);
        mDispMan = (LuDisplayManager)findViewById(R.id.displayManagerView);
        mDispMan.setInterface(this);
        mDispMan.isPlaybackMode = true;

        mListView = (ListView)findViewById(R.id.listview);
        mListAdapter = new LuSettingAdapter(m_context);
        mListAdapter.setInterface(this);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // cellid holds the full camera file name from s8FileName, so it goes straight into
                // the playback command.
                startPlayback(mDataList.get(position).cellid);
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The download only starts when this prompt is confirmed in onLuDialogCommit;
                // returning true consumes the press so no tap playback follows.
                mDownloadFile = mDataList.get(position).cellid;
                mDialog.showPrompt(m_context, LuSDFileListActivity.this, LuDialogType_download, getString(R.string.lu_set_sd_download_tip, baseName(mDownloadFile)));
                return true;
            }
        });
    }

    public void reloadData() {
        // Every row is celltype 0 (a general row) and all but the last get a divider, e.g. with
        // three files rows 0 and 1 have a bottom line and row 2 does not.
        synchronized (mDataList) {
            mDataList.clear();
            for (int i = 0; i < mFileList.size(); i++) {
                mDataList.add(new LuSettingItem(0, mFileList.get(i).optString("s8FileName"), i < mFileList.size() - 1));
            }
            mListAdapter.setDataList(mDataList);
        }
    }

    @Override
    public Object createHolder(int position, View convertView) {
        return new LuGeneralItemViewHolde(convertView);
    }

    @Override
    public void updateHolder(int position, Object holder) {
        LuGeneralItemViewHolde currentHolder = (LuGeneralItemViewHolde)holder;
        // The same position indexes mFileList and mDataList, which reloadData keeps aligned.
        JSONObject file = mFileList.get(position);
        currentHolder.showBottomLint(mDataList.get(position).bHasBottomLine);
        currentHolder.titleTextView.setText(baseName(file.optString("s8FileName")));
        // Bytes become megabytes by dividing by 1048576, e.g. 5242880 shows "5.00 MB"; a missing
        // u32FileSize reads as 0 and shows "0.00 MB".
        currentHolder.detailTextView.setText(String.format("%.2f MB", file.optLong("u32FileSize") / 1048576.0));
    }

    // The camera names a recording with its folder; the phone shows and stores only the file's own name.
    private static String baseName(String fileName) {
        // lastIndexOf gives -1 when there is no slash, so the whole name is kept; "a/b/c.mp4"
        // becomes "c.mp4".
        return fileName.substring(fileName.lastIndexOf('/') + 1);
    }

    public void startPlayback(String fileName) {
        // Closing any current stream first lets a tap on another file switch playback directly.
        stopPlayback();
        // Must be set before sendPlaybackCmd, which puts it into the command.
        mPlayingFile = fileName;
        mPlaybackLayout.setVisibility(View.VISIBLE);
        mDispMan.startAnimal(true);
        mDispMan.initMediaDecoder(mCamModel.devId);
        // Registering this screen routes frames to handleVideoData; the decoder is set up before
        // the stream starts so the first frames have somewhere to go.
        LuDataCenter.getInstance().setInterface(this);
        LuDataCenter.getInstance().startPlaybackSD(mCamModel.devId);
        sendPlaybackCmd(1);
        LuDataCenter.getInstance().openPlaybackListen(mCamModel.devId, true, false);
    }

    public void stopPlayback() {
        if (mPlayingFile == null) {
            return;
        }
        // The stop command is sent while mPlayingFile still names the file; the field is cleared
        // last.
        sendPlaybackCmd(0);
        LuDataCenter.getInstance().stopPlaybackSD(mCamModel.devId);
        // Detaching before deinitMediaDecoder stops frames from being pushed into a decoder that
        // is being torn down.
        LuDataCenter.getInstance().setInterface(null);
        mDispMan.deinitMediaDecoder();
        mPlaybackLayout.setVisibility(View.GONE);
        mPlayingFile = null;
    }

    /**
     * Takes a View so it can be bound as a button click handler.
     */
    public void stopPlaybackBtnAction(View view) {
        stopPlayback();
    }

    // u8Cmd: 1 starts playing s8FileName, 0 stops it.
    private void sendPlaybackCmd(int cmd) {
        try {
            JSONObject param = new JSONObject();
            param.put("s8FileName", mPlayingFile);
            param.put("u8Cmd", cmd);
            LuDataCenter.getInstance().setDeviceParam(mCamModel, LuDataCenter.JS_CMD_RECORD_FILE_PLAY_BACK_CONTROL, param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleVideoData(int devNo, byte[] data, int size, int width, int height, boolean isKeyFrame, boolean isH265) {
        // Each frame is wrapped with its codec name, "H265" or "H264", chosen from isH265.
        mDispMan.pushMediaData(new LuMediaObject(data, size, width, height, isH265 ? "H265" : "H264", true, isKeyFrame));
    }

    /**
     * These callbacks are required by the implemented interfaces and have no work on this screen.
     */
    @Override
    public void didStopRecord(String devid, int errorNo, String filepath) {
    }

    @Override
    public void didSingleTapDisplayView() {
    }

    @Override
    public void handleMediaData(LuMediaObject mediaData) {
    }

    @Override
    public void didEncodeAudio(byte[] bytes) {
    }

    @Override
    public void didEndRecord(int cmdpara, String result) {
    }

    @Override
    public void onLuDialogCommit(int type) {
        super.onLuDialogCommit(type);
        if (type == LuDialogType_download) {
            // The file is saved under its base name, e.g. camera file "rec/a.mp4" goes to
            // VIDEO_FILE_PATH + "/a.mp4"; mDownloadPath is set before the download starts so that
            // progress broadcasts are accepted.
            mDownloadPath = LuFileManager.VIDEO_FILE_PATH + "/" + baseName(mDownloadFile);
            // The loading dialog allows 600000 ms, ten minutes, and the receiver rewrites its text
            // with progress.
            mDialog.showLoad(m_context, this, LuDialogType_downloading, 600000L, getString(R.string.lu_set_sd_downloading));
            LuDataCenter.getInstance().downloadFile(mCamModel.devId, true, mDownloadPath, mDownloadFile);
        }
    }

    @Override
    public void onLuDialogTimeOut(int type) {
        super.onLuDialogTimeOut(type);
        if (type == LuDialogType_search) {
            showMessage(m_context, getString(R.string.global_operation_failed));
        } else if (type == LuDialogType_downloading) {
            // Clearing mDownloadPath after abandoning the download makes any late progress
            // broadcast be ignored.
            LuDataCenter.getInstance().downloadFile(mCamModel.devId, false, mDownloadPath, mDownloadFile);
            mDownloadPath = null;
            showMessage(m_context, getString(R.string.lu_set_sd_download_failed));
        }
    }

    /**
     * The progress text is "...total=N&position=M" (bytes); it is shown as a percentage, or as
     * it comes when it has no such fields.
     */
    private String progressText(String progress) {
        // Fields may come in any order and unknown ones are skipped, e.g.
        // "total=2000&position=500" gives "25%"; a missing or zero total returns the raw text
        // instead of dividing by zero.
        long total = 0;
        long position = 0;
        for (String field : progress.split("&")) {
            if (field.startsWith("total=")) {
                total = Long.parseLong(field.substring(6));
            } else if (field.startsWith("position=")) {
                position = Long.parseLong(field.substring(9));
            }
        }
        if (total <= 0) {
            return progress;
        }
        return String.format("%d%%", position * 100 / total);
    }

    class LuSDFileReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for other cameras, or without a devid, are dropped.
            if (!mCamModel.devId.equals(intent.getStringExtra("devid"))) {
                return;
            }
            if (intent.getAction().equals(LuDataCenter.g_downloadFileNotification)) {
                // No download is running, so this is a stale broadcast.
                if (mDownloadPath == null) {
                    return;
                }
                // A missing extra reads as false, so a broadcast without "succeed" counts as a
                // failure even if it says finished.
                boolean succeed = intent.getBooleanExtra("succeed", false);
                boolean finished = intent.getBooleanExtra("finished", false);
                if (!succeed) {
                    mDownloadPath = null;
                    mDialog.close();
                    showMessage(m_context, getString(R.string.lu_set_sd_download_failed));
                } else if (finished) {
                    // The file is recorded in the local file database before mDownloadPath is
                    // cleared, because the record uses that path.
                    LuLocalFileSQLiteOpenHelper.getInstance(m_context).insertModel(new LuLocalFileModel(mDownloadPath, mCamModel.devId, 1, null));
                    mDownloadPath = null;
                    mDialog.showHudTip(m_context, LuSDFileListActivity.this, LuDialogType_download_ok, 1000L, getString(R.string.lu_set_sd_download_succeed));
                } else {
                    String progress = intent.getStringExtra("progress");
                    if (progress != null) {
                        mDialog.setLoadTipText(getString(R.string.lu_set_sd_downloading) + " " + progressText(progress));
                    }
                }
                // Download broadcasts end here and never reach the JSON parsing below.
                return;
            }

            String resultString = intent.getStringExtra("result");
            if (resultString == null) {
                return;
            }
            try {
                JSONObject resultJsonObject = new JSONObject(resultString);
                // The reply is keyed by command name; the list replaces the old one entirely, and
                // a reply without "fileList" leaves it empty and shows the empty message.
                if (resultJsonObject.has(LuDataCenter.JS_CMD_SEARCH_RECORD_FILE_LIST)) {
                    mDialog.close();
                    JSONArray fileArr = resultJsonObject.getJSONObject(LuDataCenter.JS_CMD_SEARCH_RECORD_FILE_LIST).optJSONArray("fileList");
                    mFileList.clear();
                    if (fileArr != null) {
                        for (int i = 0; i < fileArr.length(); i++) {
                            mFileList.add(fileArr.getJSONObject(i));
                        }
                    }
                    reloadData();
                    if (mFileList.size() == 0) {
                        showMessage(m_context, getString(R.string.lu_set_sd_files_empty));
                    }
                } else if (resultJsonObject.has(LuDataCenter.JS_CMD_RECORD_FILE_PLAY_BACK_END) && mPlayingFile != null) {
                    stopPlayback();
                    showMessage(m_context, getString(R.string.lu_set_sd_playback_end));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
