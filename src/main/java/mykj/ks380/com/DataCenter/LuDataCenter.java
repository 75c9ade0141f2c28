/*
 * Coordinates three sources of camera data behind one eagerly built singleton: the
 * pgLibLiveMultiRender peer library (connections, video, audio, recording, file transfer and JSON
 * messages to devices), a cloud HTTP API reached through LuHttpUtil (accounts, device lists,
 * sharing, messages), and local storage in LuDefaultSetting for the offline "local mode".
 * initDataCenter must run first with a Context, because it stores m_context and wires m_OnEvent
 * and m_oVideoOutCB, and almost every other method depends on those. Known cameras live in
 * deviceMap and devlist, which hold the same LuCameraModel objects and are always changed
 * together. Server calls return a code and also leave it in the shared errorCode and strErr
 * fields. Device replies arrive asynchronously through m_OnEvent and are passed on as broadcasts
 * or LuDataCenterInterface callbacks.
 */
package mykj.ks380.com.DataCenter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.peergine.android.livemulti.pgLibLiveMultiRender;
import com.peergine.plugin.android.pgDevVideoOut;
import com.peergine.plugin.lib.pgLibJNINode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mykj.ks380.com.Tools.LuDefaultSetting;
import mykj.ks380.com.Tools.LuLocalFileSQLiteOpenHelper;
import mykj.ks380.com.Tools.LuUtils;
import mykj.ks380.com.Tools.MD5Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The only instance is g_dataCenter, so all state below (device lists, login flags, last error) is
 * process-wide and shared by every caller and every background thread this class starts.
 */
public class LuDataCenter {
    private static final String TAG = "LuDataCenter";
    /**
     * Each outgoing device message is a JSON object with exactly one of these keys, whose value is
     * the parameter object, for example {"getWifiSsidParam":{}}; device replies come back under
     * the same key, which m_OnEvent matches with has().
     */
    public static final String JS_CMD_LOGIN_DEVICE = "LoginDev";
    public static final String JS_CMD_SET_EPTZ_CMD = "setEPtzCmd";
    public static final String JS_CMD_SET_DEVICE_LOGIN_PASSWD = "setDevLoginPasswd";
    public static final String JS_CMD_SET_DEVICE_BUY_FLAG = "setDevBuyFlag";
    public static final String JS_CMD_GET_DEVICE_BUY_FLAG = "getDevBuyFlag";
    public static final String JS_CMD_GET_AP_SSID_LIST = "getAPSsidList";
    public static final String JS_CMD_GET_4G_INFO = "get4gInfo";
    public static final String JS_CMD_GET_WIFI_SSID_PARAM = "getWifiSsidParam";
    public static final String JS_CMD_SET_WIFI_SSID_PARAM = "setWifiSsidParam";
    public static final String JS_CMD_SET_AP_SSID_PARAM = "setAPSsidParam";
    public static final String JS_CMD_GET_AP_SSID_PARAM = "getAPSsidParam";
    public static final String JS_CMD_PTZ_CONTROL = "PtzControlCmd";
    public static final String JS_CMD_GET_NET_IP_PARAM = "getNetIpParam";
    public static final String JS_CMD_SET_NET_IP_PARAM = "setNetIpParam";
    public static final String JS_CMD_GET_IMAGE_PARAM = "getImageParam";
    public static final String JS_CMD_SET_IMAGE_PARAM = "setImageParam";
    public static final String JS_CMD_SEARCH_RECORD_FILE_LIST = "searchRecordFileList";
    public static final String JS_CMD_RECORD_FILE_PLAY_BACK_CONTROL = "playBackRecordFile";
    public static final String JS_CMD_RECORD_FILE_PLAY_BACK_END = "FilePlayBackEnd";
    public static final String JS_CMD_GET_STREAM_ROTATE = "getStreamRotate";
    public static final String JS_CMD_SET_STREAM_ROTATE = "setStreamRotate";
    public static final String JS_CMD_GET_RECORD_CONTROL_PARAM = "getRecordControlParam";
    public static final String JS_CMD_SET_RECORD_CONTROL_PARAM = "setRecordControlParam";
    public static final String JS_CMD_GET_VIDEO_CONTROL_PARAM = "getVideoControlParam";
    public static final String JS_CMD_SET_VIDEO_CONTROL_PARAM = "setVideoControlParam";
    public static final String JS_CMD_GET_ALARM_CONTROL_PARAM = "getAlarmControlParam";
    public static final String JS_CMD_SET_ALARM_CONTROL_PARAM = "setAlarmControlParam";
    public static final String JS_CMD_SET_TURN_OFF_POWER_TIME = "SetTurnOffPowerTime";
    public static final String JS_CMD_GET_VIDEO_ENC_PARAM = "getVideoEncParam";
    public static final String JS_CMD_SET_VIDEO_ENC_PARAM = "setVideoEncParam";
    public static final String JS_CMD_GET_SYS_CONTROL_PARAM = "getSysControlParam";
    public static final String JS_CMD_SET_SYS_CONTROL_PARAM = "setSysControlParam";
    public static final String JS_CMD_SEND_SYS_CONTROL_CMD = "sendSysControlCmd";
    public static final String JS_CMD_GET_SD_CARD_INFO = "getSdCardInfo";
    public static final String JS_CMD_GET_DEV_STATUS = "GetDevStatus";
    public static final String JS_CMD_GET_AUDIO_PARAM = "getAudioParam";
    public static final String JS_CMD_SET_AUDIO_PARAM = "setAudioParam";
    /**
     * Intent actions used by m_OnEvent when it broadcasts through m_context; receivers must
     * register for these exact strings. They are public and non-final, so reassigning one changes
     * the action used by every later broadcast.
     */
    public static String g_lanDeviceSearchIntentAction = "g_lanDeviceSearchIntentAction";
    public static String g_buyDeviceIntentAction = "g_buyDeviceIntentAction";
    public static String g_deviceParamNotification = "g_deviceParamNotification";
    public static String g_downloadFileNotification = "g_downloadFileNotification";
    /**
     * Last push token handed to uploadToken; while it is null, every uploadToken call returns -1
     * without contacting the server.
     */
    public static String g_umengPushToken = null;
    /**
     * Built eagerly when the class loads; getInstance never returns null, but the instance cannot
     * be used until initDataCenter has supplied a Context.
     */
    private static final LuDataCenter g_dataCenter = new LuDataCenter();
    /**
     * Stays null until initDataCenter; settings access, model construction and every broadcast in
     * m_OnEvent dereference it.
     */
    private Context m_context = null;
    /**
     * Becomes true only when m_Live.Initialize returns 0, and is reset by deInitSDK; it keeps
     * initSDk and deInitSDK from running twice.
     */
    private boolean isInitedSDK = false;

    public static LuDataCenter getInstance() {
        return g_dataCenter;
    }

    /**
     * Startup sequence: device-state center, native plugin, event listener, SDK initialization,
     * video-output callback, extra video modes, then a LAN scan and a reconnect of known devices.
     * If CheckPlugin fails, it returns early, so no listener, callback or scan is set up.
     */
    public void initDataCenter(Context context) {
        m_context = context;
        LuDeviceStateCenter.getInstance().initDeviceStateCenter(context);
        boolean ret = CheckPlugin();
        if (!ret) {
            Log.d(TAG, "pgLibJNINode.Initialize failed...");
            return;
        } else {
            Log.d(TAG, "pgilb version: " + m_Live.Version());
        }
        // The listener is attached before initSDk, so any event the library raises after
        // initialization reaches m_OnEvent.
        m_Live.SetEventListener(m_OnEvent);
        initSDk();
        // Decoded frames from the external video output arrive in m_oVideoOutCB.Image and are
        // forwarded to mInterface.
        pgDevVideoOut.SetCallback(m_oVideoOutCB);
        // Registers mode numbers 12 to 27 with the pixel size given on each line, for example mode
        // 26 as 3840 by 2160, so the library can resolve a stream that reports one of these modes.
        m_Live.VideoModeSize(12, 640, 360);
        m_Live.VideoModeSize(13, 704, 480);
        m_Live.VideoModeSize(14, 720, 480);
        m_Live.VideoModeSize(15, 720, 576);
        m_Live.VideoModeSize(16, 960, 540);
        m_Live.VideoModeSize(17, 960, 720);
        m_Live.VideoModeSize(18, 1280, 960);
        m_Live.VideoModeSize(19, 1600, 1200);
        m_Live.VideoModeSize(20, 2048, 1536);
        m_Live.VideoModeSize(21, 2160, 1080);
        m_Live.VideoModeSize(22, 2160, 1200);
        m_Live.VideoModeSize(23, 2592, 1520);
        m_Live.VideoModeSize(24, 2592, 1920);
        m_Live.VideoModeSize(25, 3200, 2400);
        m_Live.VideoModeSize(26, 3840, 2160);
        m_Live.VideoModeSize(27, 4000, 3000);
        // searchLanDevices first empties lanDevIDArr. On a first start deviceMap is still empty,
        // so autoReconnectDevices loops over nothing unless devices were loaded earlier.
        searchLanDevices();
        autoReconnectDevices();
    }

    public boolean didInitedSDK() {
        return isInitedSDK;
    }

    /**
     * Idempotent: once initialization has succeeded, later calls return at once. After a failure,
     * isInitedSDK stays false and a later call tries again.
     */
    public void initSDk() {
        if (isInitedSDK) {
            return;
        }
        // A relay address is paired only when the configured server equals the one built-in value
        // tested below; any other server is initialized with an empty relay string.
        String sServer = LuDefaultSetting.getServerAddress(m_context);
        String sServer_Relay = "";
        if (sServer.equals("connect.peergine.com:7781")) {
            sServer_Relay = "relay.peergine.com:443";
        }

        // The option string enables VideoOutExternal and sets Debug to 0; external output is why a
        // pgDevVideoOut callback is installed in initDataCenter.
        int iRet = m_Live.Initialize("android", "", sServer, sServer_Relay, 1,
                "(Debug){0}" +
                        "(VideoOutExternal){0}" +
                        "(VideoOutExtCmp){1}", m_context);
        Log.d(TAG, "LiveStart: Live.Initialize return " + iRet);

        isInitedSDK = (iRet == 0);
    }

    /**
     * Does nothing unless initialization has succeeded. Afterwards isInitedSDK is false, so
     * initSDk will initialize the library again on its next call.
     */
    public void deInitSDK() {
        if (!isInitedSDK) {
            return;
        }
        m_Live.Clean();
        isInitedSDK = false;
    }

    /**
     * Only one listener is kept and a new call replaces it. Passing null turns off the record-stop
     * and video-frame callbacks, because each use checks mInterface for null first.
     */
    public void setInterface(LuDataCenterInterface dataCenterInterface) {
        mInterface = dataCenterInterface;
    }

    public boolean isLogined() {
        return isLogined;
    }

    /**
     * Setting the flag in either direction also starts a thread that re-uploads the push token
     * with the current devlist. The upload returns -1 at once when no token is known.
     */
    public void setLogined(boolean logined) {
        isLogined = logined;
        new Thread(new Runnable() {
            @Override
            public void run() {
                uploadToken(g_umengPushToken);
            }
        }).start();
    }

    /**
     * Reads the sort preference into the static LuCameraModel.g_deviceSortType, then sorts the
     * shared devlist in place and returns that same list, not a copy. Callers therefore see later
     * additions and removals, until loadUserDeviceList replaces the list object.
     */
    public List<LuCameraModel> getDevlist() {
        LuCameraModel.g_deviceSortType = LuDefaultSetting.getDeviceSortType(m_context);
        Collections.sort(devlist);
        return devlist;
    }

    /**
     * Returns null for an id that is not in deviceMap; reconnectCamera and loginDevice both rely
     * on this null.
     */
    public LuCameraModel camModelForDevID(String devID) {
        if (!deviceMap.containsKey(devID)) {
            return null;
        }
        return deviceMap.get(devID);
    }

    /**
     * Connects only cameras that are not online. Cameras whose devType is 1 are never connected
     * directly; they go to LuDeviceStateCenter.checkSleepingForDevid instead.
     */
    public void autoConnectDevices() {
        Iterator<Map.Entry<String, LuCameraModel>> iter = deviceMap.entrySet().iterator();
        Map.Entry<String, LuCameraModel> entry;
        while (iter.hasNext()) {
            entry = iter.next();
            LuCameraModel camera = entry.getValue();
            if (camera.isOnline()) {
                continue;
            }
            if (camera.devType == 1) {
                LuDeviceStateCenter.getInstance().checkSleepingForDevid(camera.devId);
                continue;
            }
            doConnectCamera(camera);
        }
    }

    /**
     * Unlike autoConnectDevices, this drops every connection first, including online ones, and
     * then follows the same devType 1 rule. Each camera therefore gets a fresh Connect and,
     * through the "Connect" event, a fresh login.
     */
    public void autoReconnectDevices() {
        Iterator<Map.Entry<String, LuCameraModel>> iter = deviceMap.entrySet().iterator();
        Map.Entry<String, LuCameraModel> entry;
        while (iter.hasNext()) {
            entry = iter.next();
            LuCameraModel camera = entry.getValue();

            m_Live.Disconnect(camera.devId);

            if (camera.devType == 1) {
                LuDeviceStateCenter.getInstance().checkSleepingForDevid(camera.devId);
                continue;
            }
            doConnectCamera(camera);
        }
    }

    /**
     * Only asks the library to connect. The "Connect" event then triggers loginDevice, and the
     * device's LoginDev reply sets the state to 1 or 2 in LuDeviceStateCenter.
     */
    public void doConnectCamera(LuCameraModel model) {
        Log.d(TAG, String.format("will connect camera %s", model.devId));
        m_Live.Connect(model.devId);
    }

    public void doDisconnectCamera(LuCameraModel model) {
        Log.d(TAG, String.format("will disconnect camera %s", model.devId));
        m_Live.Disconnect(model.devId);
    }

    /**
     * Accepts null because the "Reject" handler passes camModelForDevID(sCapID), which is null for
     * an unknown device.
     */
    public void reconnectCamera(LuCameraModel camModel) {
        if (camModel == null) {
            return;
        }

        // state 4: reconnecting
        int iRet = LuDeviceStateCenter.getInstance().stateForDevID(camModel.devId);
        // Ignores a camera that is already in the reconnecting state. Because the state is set to
        // 4 right after the disconnect below, repeated Reject events cannot stack overlapping
        // reconnect threads.
        if (iRet == 4) {
            return;
        }

        m_Live.Disconnect(camModel.devId);
        LuDeviceStateCenter.getInstance().updateState(4, camModel.devId);
        // The connect or sleep check runs on its own thread, so the caller, which may be the
        // library's event thread, returns at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (camModel.devType == 1) {
                    LuDeviceStateCenter.getInstance().checkSleepingForDevid(camModel.devId);
                    return;
                }
                doConnectCamera(camModel);
            }
        }).start();
    }

    /**
     * Replacing the array resets the duplicate filter in the "LanScanResult" handler, so a device
     * found in an earlier scan is broadcast again in this one.
     */
    public void searchLanDevices() {
        Log.d(TAG, "LanScanStart begin...");
        lanDevIDArr = new JSONArray();
        m_Live.LanScanStart();
        Log.d(TAG, "LanScanStart end...");
    }

    /**
     * Sends an empty parameter object. The device's reply arrives as a "Message" event and is
     * broadcast with g_deviceParamNotification, carrying the raw JSON.
     */
    public void scanWiFiSSID(String devid) {
        JSONObject s8Data = new JSONObject();

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(JS_CMD_GET_AP_SSID_LIST, s8Data);
            m_Live.MessageSend(devid, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void getWiFiInfo(String devid) {
        JSONObject s8Data = new JSONObject();

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(JS_CMD_GET_WIFI_SSID_PARAM, s8Data);
            m_Live.MessageSend(devid, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void get4GSignal(String devid) {
        JSONObject s8Data = new JSONObject();

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(JS_CMD_GET_4G_INFO, s8Data);
            m_Live.MessageSend(devid, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Station mode: u8Mode 0 together with SSID and password. setAPMode sends the same command key
     * with u8Mode 1 and no credentials.
     */
    public void setWiFiInfo(String ssid, String passwd, String devid) {
        JSONObject s8Data = new JSONObject();

        try {
            s8Data.put("u8Mode", 0);
            s8Data.put("s8Ssid", ssid);
            s8Data.put("s8PassWd", passwd);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put(JS_CMD_SET_WIFI_SSID_PARAM, s8Data);
            m_Live.MessageSend(devid, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setAPMode(String devid) {
        JSONObject s8Data = new JSONObject();

        try {
            s8Data.put("u8Mode", 1);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put(JS_CMD_SET_WIFI_SSID_PARAM, s8Data);
            m_Live.MessageSend(devid, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * When start is true, it requests serverPath from the device into localPath. When start is
     * false, it cancels by device id only, so serverPath and localPath are ignored. Progress and
     * results come back as File* events broadcast with g_downloadFileNotification.
     */
    public void downloadFile(String devid, boolean start, String localPath, String serverPath) {
        if (start) {
            m_Live.FileGetRequest(devid, serverPath, localPath);
        } else {
            m_Live.FileCancel(devid);
        }
    }

    /**
     * The device id goes both as the message target and inside the payload as s8Id, the same
     * layout the LoginDev message uses.
     */
    public void setLoginPwd(String pwd, String devid) {
        JSONObject s8Data = new JSONObject();

        try {
            s8Data.put("s8Id", devid);
            s8Data.put("s8Passwd", pwd);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put(JS_CMD_SET_DEVICE_LOGIN_PASSWD, s8Data);
            m_Live.MessageSend(devid, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * streamLevel 0 selects stream index 0, and any other level selects index 1. u8Mode becomes 1
     * only for level 2. Example: level 2 gives stream 1 with mode 1, and level 1 gives stream 1
     * with mode 0. Audio channel 0 is always started. Only the VideoStart result is returned; the
     * audio and message results are not checked.
     */
    public int openVideo(String devid, int streamLevel) {
        int streamIndex = (streamLevel == 0) ? 0 : 1;
        int iRet = m_Live.VideoStart(devid, streamIndex, "", 1);
        Log.d(TAG, String.format("openVideo %s with stream level %b return %d", devid, streamLevel, iRet));
        m_Live.AudioStart(devid, 0, "");
        Log.d(TAG, "audio start with id 0");

        JSONObject s8Data = new JSONObject();
        try {
            int val = (streamLevel == 2) ? (1) : (0);
            s8Data.put("u8Mode", val);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("SetVideoStreamMode", s8Data);
            Log.d(TAG, "streamLevel: " + streamLevel + " openVideo with stream: " + jsonObject);
            m_Live.MessageSend(devid, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return iRet;
    }

    /**
     * Uses the same level-to-index mapping as openVideo, so it must be passed the streamLevel that
     * was used to open the video.
     */
    public void closeVideo(String devid, int streamLevel) {
        m_Live.AudioStop(devid, 0);
        int streamIndex = (streamLevel == 0) ? 0 : 1;
        m_Live.VideoStop(devid, streamIndex);
    }

    /**
     * AudioMute takes mute flags, so the booleans are inverted: receive true means incoming audio
     * is not muted, and send true means outgoing audio is not muted.
     */
    public void openListen(String devid, boolean receive, boolean send) {
        m_Live.AudioMute(devid, 0, !send, !receive);
    }

    /**
     * Same inversion as openListen, but on audio index 3, which startPlaybackSD starts for SD-card
     * playback.
     */
    public void openPlaybackListen(String devid, boolean receive, boolean send) {
        m_Live.AudioMute(devid, 3, !send, !receive);
    }

    /**
     * Playback uses index 3 for both video and audio, apart from the live indexes 0 and 1.
     * stopPlaybackSD stops the same index.
     */
    public int startPlaybackSD(String devid) {
        int iRet = m_Live.VideoStart(devid, 3, "", 1);
        m_Live.AudioStart(devid, 3, "");
        Log.d(TAG, "audio start with id 3");
        return iRet;
    }

    public void stopPlaybackSD(String devid) {
        m_Live.AudioStop(devid, 3);
        m_Live.VideoStop(devid, 3);
    }

    /**
     * A known device logs in with its stored camPwd, or with a fixed default when camPwd is empty,
     * through setDeviceParam. An unknown id gets the same LoginDev message with the default
     * password, sent straight to the library. Either way, the reply's u8LoginFlag is handled in
     * m_OnEvent.
     */
    public void loginDevice(String devid) {
        LuCameraModel lucam = camModelForDevID(devid);
        if (lucam != null) {
            String sPasswd = lucam.camPwd;
            if (sPasswd.length() == 0) {
                sPasswd = "123456";
            }
            try {
                JSONObject s8Data = new JSONObject();
                s8Data.put("s8Id", devid);
                s8Data.put("s8Passwd", sPasswd);
                setDeviceParam(lucam, JS_CMD_LOGIN_DEVICE, s8Data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                JSONObject s8Data = new JSONObject();
                s8Data.put("s8Id", devid);
                s8Data.put("s8Passwd", "123456");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(JS_CMD_LOGIN_DEVICE, s8Data);
                m_Live.MessageSend(devid, jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For setImageParam, it adds the camera's video ISP channel into the caller's jsonData, so the
     * caller's object is changed. Every other command is wrapped unchanged as {cmd: jsonData}.
     */
    public void setDeviceParam(LuCameraModel camera, String cmd, JSONObject jsonData) throws JSONException {
        if (cmd.equals(JS_CMD_SET_IMAGE_PARAM)) {
            jsonData.put("u8VideoIspChn", camera.videoID());
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(cmd, jsonData);
        Log.d(TAG, "set device param " + jsonObject.toString());
        sendData2Device(camera, jsonObject.toString());
    }

    /**
     * Takes the encoder channel from the caller. getDeviceParam with the same command uses
     * camera.videoID() instead.
     */
    public void getVideoEncoder(LuCameraModel lucam, int videoEncId) throws JSONException {
        JSONObject s8Data = new JSONObject();
        s8Data.put("u8VideoEncChn", videoEncId);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(JS_CMD_GET_VIDEO_ENC_PARAM, s8Data);
        Log.d(TAG, "getVideoEncoder " + jsonObject.toString());
        sendData2Device(lucam, jsonObject.toString());
    }

    /**
     * Builds the parameter object itself: getImageParam gets u8VideoIspChn and getVideoEncParam
     * gets u8VideoEncChn, both from videoID(). Any other command is sent with an empty object.
     */
    public void getDeviceParam(LuCameraModel lucam, String cmd) throws JSONException {
        JSONObject jsonData = new JSONObject();
        if (cmd.equals(JS_CMD_GET_IMAGE_PARAM)) {
            jsonData.put("u8VideoIspChn", lucam.videoID());
        } else if (cmd.equals(JS_CMD_GET_VIDEO_ENC_PARAM)) {
            jsonData.put("u8VideoEncChn", lucam.videoID());
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(cmd, jsonData);
        Log.d(TAG, "get device param " + jsonObject.toString());
        sendData2Device(lucam, jsonObject.toString());
    }

    /**
     * Every setDeviceParam, getDeviceParam and getVideoEncoder call ends here. The string goes to
     * the device unchanged, and the MessageSend result is not used.
     */
    public void sendData2Device(LuCameraModel lucam, String s8Data) {
        int iRet = 0;
        Log.d(TAG, String.format("==============\nsend value: %s\ndevid: %s\nret: %d=============", s8Data, lucam.devId, iRet));
        m_Live.MessageSend(lucam.devId, s8Data);
    }

    /**
     * Returns the library's code for starting the recording. Whether the finished file is usable
     * is reported later through a RecordStopVideo or RecordStopLive event.
     */
    public int startRecord(String fileName, String devID, int videoID, int audioID) {
        int iRet = m_Live.RecordStart(devID, fileName, videoID, audioID);
        Log.d(TAG, devID + " " + fileName + " start record with audioID " + audioID + " videoID " + videoID + " return " + iRet);
        return iRet;
    }

    /**
     * Completion is asynchronous: the RecordStop* event handled in m_OnEvent stores the file in
     * the local database and calls didStopRecord.
     */
    public void stopRecord(String devID) {
        m_Live.RecordStop(devID);
        Log.d(TAG, "已停止录像");
    }

    /**
     * Loads and initializes the native JNI node. A false result stops initDataCenter before any
     * listener or callback is attached.
     */
    private boolean CheckPlugin() {
        if (!pgLibJNINode.Initialize(m_context)) {
            return false;
        }
        return true;
    }

    /**
     * Switches to offline mode: it marks both flags in settings, rebuilds deviceMap and devlist
     * from the saved device info, and clears every account field so server-only calls have no user
     * id. The token upload and reconnect run on a thread, so the caller is not blocked.
     */
    public void loginAsLocalMode() {
        LuDefaultSetting.setLoginAsLocalMode(m_context, true);
        LuDefaultSetting.setNeedSyncLocalDevice(m_context, true);
        List<LuCameraModel> modelList = LuDefaultSetting.getDeviceInfo(m_context);
        deviceMap.clear();
        devlist.clear();
        for (LuCameraModel camModel : modelList) {
            deviceMap.put(camModel.devId, camModel);
            devlist.add(camModel);
        }
        isLogined = false;
        isLoadedDevice = true;
        mloginAccount = null;
        mloginPassword = null;
        mLoginUserid = -1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                uploadToken(g_umengPushToken);
                autoReconnectDevices();
            }
        }).start();
    }

    /**
     * Disconnects every device before the maps are cleared, so no live connection outlives its
     * entry. setLogined(false) then starts a token upload that sends an empty device list, because
     * devlist is already empty.
     */
    public void logout() {
        isLoadedDevice = false;
        LuDefaultSetting.setLoginState(m_context, false);
        LuDefaultSetting.setLoginAsLocalMode(m_context, false);
        Iterator<Map.Entry<String, LuCameraModel>> iter = deviceMap.entrySet().iterator();
        Map.Entry<String, LuCameraModel> entry;
        while (iter.hasNext()) {
            entry = iter.next();
            LuCameraModel camera = entry.getValue();
            m_Live.Disconnect(camera.devId);
        }
        LuDeviceStateCenter.getInstance().clearDeviceState();
        deviceMap.clear();
        devlist.clear();
        setLogined(false);
    }

    /**
     * An account that contains "@" is sent as email; otherwise it is sent as mobile. The password
     * is sent as an MD5 digest. This call does not set isLogined; the caller does that through
     * setLogined.
     */
    public int login(String account, String password) {
        Map<String, String> postDict = new HashMap<String, String>();
        if (account.contains("@")) {
            postDict.put("email", account);
        } else {
            postDict.put("mobile", account);
        }
        String md5Pwd = MD5Util.MD5D(password);
        postDict.put("userPwd", md5Pwd);

        JSONObject retObj = LuHttpUtil.serverRequest("user/login", postDict);
        if (retObj != null) {
            try {
                errorCode = retObj.getInt("retCode");
                if (errorCode == 0) {
                    JSONObject dataObj = retObj.getJSONObject("data");
                    // The user id is stored before the device list loads, because
                    // loadUserDeviceList sends mLoginUserid.
                    mLoginUserid = dataObj.getInt("appUserId");
                } else {
                    strErr = retObj.getString("message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCode = -1;
                strErr = "数据解析错误";
            }
        } else {
            errorCode = -1;
            strErr = "网络异常";
        }

        // A successful login also needs a successful device-list load, with auto-connect. If that
        // load fails, errorCode becomes -1 and the credentials are not kept.
        if (errorCode == 0) {
            errorCode = loadUserDeviceList(true);
        }
        if (errorCode == 0) {
            mloginAccount = account;
            mloginPassword = password;
        }
        return errorCode;
    }

    /**
     * Uses the same email/mobile choice and MD5 digest as login, plus the SMS code. It only
     * reports the server's result code and changes no local state.
     */
    public int regist(String account, String password, String smsCode) {
        Map<String, String> postDict = new HashMap<String, String>();
        if (account.contains("@")) {
            postDict.put("email", account);
        } else {
            postDict.put("mobile", account);
        }
        String md5Pwd = MD5Util.MD5D(password);
        postDict.put("userPwd", md5Pwd);
        postDict.put("msgCode", smsCode);

        JSONObject retObj = LuHttpUtil.serverRequest("user/regist", postDict);
        if (retObj != null) {
            try {
                errorCode = retObj.getInt("retCode");
                if (errorCode != 0) {
                    strErr = retObj.getString("message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCode = -1;
                strErr = "数据解析错误";
            }
        } else {
            errorCode = -1;
            strErr = "网络异常";
        }
        return errorCode;
    }

    /**
     * Unlike login and regist, the account here is always sent as mobile, with the code under the
     * key "code" rather than "msgCode".
     */
    public int modifyPwdBySMSCode(String mobile, String newPwd, String smsCode) {
        Map<String, String> postDict = new HashMap<String, String>();
        postDict.put("mobile", mobile);
        String md5Pwd = MD5Util.MD5D(newPwd);
        postDict.put("userPwd", md5Pwd);
        postDict.put("code", smsCode);

        JSONObject retObj = LuHttpUtil.serverRequest("user/updatePwdByCode", postDict);
        if (retObj != null) {
            try {
                errorCode = retObj.getInt("retCode");
                if (errorCode != 0) {
                    strErr = retObj.getString("message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCode = -1;
                strErr = "数据解析错误";
            }
        } else {
            errorCode = -1;
            strErr = "网络异常";
        }
        return errorCode;
    }

    /**
     * The type is sent as its decimal string, for example 2 becomes "2". The meaning of each value
     * is defined by the server.
     */
    public int getSMSCode(String account, int type) {
        Map<String, String> postDict = new HashMap<String, String>();
        if (account.contains("@")) {
            postDict.put("email", account);
        } else {
            postDict.put("mobile", account);
        }
        postDict.put("codeType", Integer.valueOf(type).toString());

        JSONObject retObj = LuHttpUtil.serverRequest("user/sendMsgCode", postDict);
        if (retObj != null) {
            try {
                errorCode = retObj.getInt("retCode");
                if (errorCode != 0) {
                    strErr = retObj.getString("message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCode = -1;
                strErr = "数据解析错误";
            }
        } else {
            errorCode = -1;
            strErr = "网络异常";
        }
        return errorCode;
    }

    /**
     * Builds a fresh list and map from the server data and disconnects any current device that is
     * missing from it. It then swaps in the new collections, so lists handed out earlier by
     * getDevlist are no longer updated. On any failure it returns -1, leaves the current
     * collections untouched, and does not set errorCode or strErr.
     */
    public int loadUserDeviceList(boolean autoConnect) {
        Map<String, String> postDict = new HashMap<String, String>();
        postDict.put("appUserId", Integer.valueOf(mLoginUserid).toString());

        JSONObject retObj = LuHttpUtil.serverRequest("device/deviceList", postDict);
        if (retObj != null) {
            try {
                if (retObj.getInt("retCode") == 0) {
                    JSONArray dataArr = retObj.getJSONArray("data");
                    List<LuCameraModel> newDevList = new ArrayList<LuCameraModel>();
                    Map<String, LuCameraModel> newDevMap = new HashMap<String, LuCameraModel>();
                    LuCameraModel camModel = null;
                    for (int i = 0; i < dataArr.length(); ++i) {
                        JSONObject devJson = dataArr.getJSONObject(i);
                        camModel = new LuCameraModel(m_context, devJson);
                        newDevList.add(camModel);
                        newDevMap.put(camModel.devId, camModel);
                    }
                    // Only devices that have disappeared are disconnected. Devices still present
                    // keep their connections, although they are now represented by new model
                    // objects.
                    for(LuCameraModel cam : devlist) {
                        LuCameraModel newCam = newDevMap.get(cam.devId);
                        if(newCam == null) {
                            Log.d(TAG, "will disconnect device " + cam.devId);
                            m_Live.Disconnect(cam.devId);
                        }
                    }
                    // The swap happens only after the whole array has parsed, so a JSONException
                    // in the middle leaves the old collections in place.
                    devlist = newDevList;
                    deviceMap = newDevMap;
                    if (autoConnect) {
                        autoConnectDevices();
                    }
                    return 0;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Adds a device and, when logged in, reloads the device list from the server afterwards.
     */
    public int addDevice(String devID, String devPwd, String devAlias) {
        return addDevice(devID, devPwd, devAlias, true);
    }

    /**
     * When logged in, the server owns the list: the add is posted, and on failure strErr is built
     * from the server's data field. In local mode, the model is added to both collections, the
     * list is saved, and the device is connected, or sleep-checked when devType is 1. Local mode
     * always succeeds.
     */
    public int addDevice(String devID, String devPwd, String devAlias, boolean needSyncDevices) {
        if (isLogined) {
            Map<String, String> postDict = new HashMap<String, String>();
            postDict.put("appUserId", Integer.valueOf(mLoginUserid).toString());
            postDict.put("deviceId", devID);
            postDict.put("devicePwd", devPwd);
            postDict.put("deviceName", devAlias);
            JSONObject retObj = LuHttpUtil.serverRequest("device/addDevice", postDict);
            if (retObj != null) {
                try {
                    errorCode = retObj.getInt("retCode");
                    if (errorCode != 0) {
                        strErr = String.format("该设备已被%s用户添加", retObj.getString("data"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorCode = -1;
                    strErr = "数据解析错误";
                }
            } else {
                errorCode = -1;
                strErr = "网络异常";
            }
        } else {
            LuCameraModel camModel = new LuCameraModel(m_context, devID, devAlias, devPwd);
            devlist.add(camModel);
            deviceMap.put(devID, camModel);
            LuDefaultSetting.setDeviceInfo(m_context, devlist);
            if (camModel.devType == 1) {
                LuDeviceStateCenter.getInstance().checkSleepingForDevid(camModel.devId);
            } else {
                doConnectCamera(camModel);
            }
            errorCode = 0;
        }
        // A successful add while logged in refreshes the list, which auto-connects the new device,
        // and then uploads the token so the server gets the new device set. All of this runs on
        // the calling thread.
        if (errorCode == 0) {
            if (isLogined && needSyncDevices) {
                loadUserDeviceList(true);
            }

            uploadToken(g_umengPushToken);
        }
        return errorCode;
    }

    /**
     * On success, the state is set to 0, the connection is dropped, the model is removed from both
     * collections, and the token is re-uploaded. Local mode also saves the shortened list.
     * devlist.remove uses equality with the passed model.
     */
    public int deleteDevice(LuCameraModel camera) {
        if (isLogined) {
            Map<String, String> postDict = new HashMap<String, String>();
            postDict.put("appUserId", Integer.valueOf(mLoginUserid).toString());
            postDict.put("deviceId", camera.devId);
            JSONObject retObj = LuHttpUtil.serverRequest("device/delDevice", postDict);
            if (retObj != null) {
                try {
                    errorCode = retObj.getInt("retCode");
                    if (errorCode != 0) {
                        strErr = retObj.getString("message");
                    } else {
                        LuDeviceStateCenter.getInstance().updateState(0, camera.devId);
                        m_Live.Disconnect(camera.devId);
                        deviceMap.remove(camera.devId);
                        devlist.remove(camera);

                        uploadToken(g_umengPushToken);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorCode = -1;
                    strErr = "数据解析错误";
                }
            } else {
                errorCode = -1;
                strErr = "网络异常";
            }
        } else {
            LuDeviceStateCenter.getInstance().updateState(0, camera.devId);
            m_Live.Disconnect(camera.devId);
            deviceMap.remove(camera.devId);
            devlist.remove(camera);
            LuDefaultSetting.setDeviceInfo(m_context, devlist);

            uploadToken(g_umengPushToken);
            errorCode = 0;
        }
        return errorCode;
    }

    /**
     * The server row is addressed by camera.dbID, not by devId. The in-memory alias changes only
     * after the server accepts it. In local mode, the change is saved by rewriting the whole
     * devlist.
     */
    public int updateCameraAlias(LuCameraModel camera, String alias) {
        if (isLogined) {
            Map<String, String> postDict = new HashMap<String, String>();
            postDict.put("appUserId", Integer.valueOf(mLoginUserid).toString());
            postDict.put("id", Long.valueOf(camera.dbID).toString());
            postDict.put("deviceName", alias);
            JSONObject retObj = LuHttpUtil.serverRequest("device/updateDevice", postDict);
            if (retObj != null) {
                try {
                    errorCode = retObj.getInt("retCode");
                    if (errorCode != 0) {
                        strErr = retObj.getString("message");
                    } else {
                        camera.camAlias = alias;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorCode = -1;
                    strErr = "数据解析错误";
                }
            } else {
                errorCode = -1;
                strErr = "网络异常";
            }
        } else {
            camera.camAlias = alias;
            LuDefaultSetting.setDeviceInfo(m_context, devlist);
            errorCode = 0;
        }
        return errorCode;
    }

    /**
     * Same flow as updateCameraAlias, but for the device password. The new camPwd is what
     * loginDevice sends at the next connect.
     */
    public int updateCameraPassword(LuCameraModel camera, String password) {
        if (isLogined) {
            Map<String, String> postDict = new HashMap<String, String>();
            postDict.put("appUserId", Integer.valueOf(mLoginUserid).toString());
            postDict.put("id", Long.valueOf(camera.dbID).toString());
            postDict.put("devicePwd", password);
            JSONObject retObj = LuHttpUtil.serverRequest("device/updateDevice", postDict);
            if (retObj != null) {
                try {
                    errorCode = retObj.getInt("retCode");
                    if (errorCode != 0) {
                        strErr = retObj.getString("message");
                    } else {
                        camera.camPwd = password;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorCode = -1;
                    strErr = "数据解析错误";
                }
            } else {
                errorCode = -1;
                strErr = "网络异常";
            }
        } else {
            camera.camPwd = password;
            LuDefaultSetting.setDeviceInfo(m_context, devlist);
            errorCode = 0;
        }
        return errorCode;
    }

    /**
     * Fetches one page of messages. startId is sent only when loadType is 2, and the page size is
     * LuMessageModel.g_server_msg_query_max_count. Returns an empty list when the server has none
     * and null on any failure, so callers must tell the two apart.
     */
    public List<LuMessageModel> loadMessage(String devid, int loadType, long startId) {
        Map<String, String> postDict = new HashMap<String, String>();
        postDict.put("deviceId", devid);
        postDict.put("loadType", Integer.valueOf(loadType).toString());
        if (loadType == 2) {
            postDict.put("startId", Long.valueOf(startId).toString());
        }
        postDict.put("pageSize", Integer.valueOf(LuMessageModel.g_server_msg_query_max_count).toString());

        JSONObject retObj = LuHttpUtil.serverRequest("msg/list", postDict);
        if (retObj != null) {
            try {
                errorCode = retObj.getInt("retCode");
                if (errorCode == 0) {
                    List<LuMessageModel> msgList = new ArrayList<LuMessageModel>();
                    JSONArray dataArr = retObj.getJSONArray("data");
                    if (dataArr.length() > 0) {
                        for (int i = 0; i < dataArr.length(); ++i) {
                            JSONObject msgJson = dataArr.getJSONObject(i);
                            msgList.add(new LuMessageModel(m_context, msgJson, devid));
                        }
                    }
                    return msgList;
                } else {
                    strErr = retObj.getString("message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCode = -1;
                strErr = "网络异常";
            }
        }
        return null;
    }

    /**
     * Joins the ids with a trailing comma: ids 5 and 9 produce "5,9,". An empty list sends an
     * empty string.
     */
    public int deleteMessages(List<LuMessageModel> delMsgList) {
        String msgIDs = "";
        for (int i = 0; i < delMsgList.size(); ++i) {
            msgIDs = msgIDs + Long.valueOf(delMsgList.get(i).msgid).toString() + ",";
        }

        Map<String, String> postDict = new HashMap<String, String>();
        postDict.put("ids", msgIDs);

        JSONObject retObj = LuHttpUtil.serverRequest("msg/delete", postDict);
        if (retObj != null) {
            try {
                errorCode = retObj.getInt("retCode");
                if (errorCode != 0) {
                    strErr = retObj.getString("message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCode = -1;
                strErr = "数据解析错误";
            }
        } else {
            errorCode = -1;
            strErr = "网络异常";
        }
        return errorCode;
    }

    /**
     * Both passwords are sent as MD5 digests together with mLoginUserid, which is -1 when not
     * logged in.
     */
    public int modifyPasswordByOldPwd(String oldPwd, String newPwd) {
        Map<String, String> postDict = new HashMap<String, String>();
        String md5Old = MD5Util.MD5D(oldPwd);
        String md5New = MD5Util.MD5D(newPwd);
        postDict.put("oldPwd", md5Old);
        postDict.put("userPwd", md5New);
        postDict.put("appUserId", Integer.valueOf(mLoginUserid).toString());

        JSONObject retObj = LuHttpUtil.serverRequest("user/updatePwdByOldPwd", postDict);
        if (retObj != null) {
            try {
                errorCode = retObj.getInt("retCode");
                if (errorCode != 0) {
                    strErr = retObj.getString("message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCode = -1;
                strErr = "数据解析错误";
            }
        } else {
            errorCode = -1;
            strErr = "网络异常";
        }
        return errorCode;
    }

    /**
     * Returns the server's share entries as raw JSON objects. The list is empty when nobody shares
     * the device, and null is returned on failure with the message left in strErr.
     */
    public List<JSONObject> getSharedList(String devid) {
        Map<String, String> postDict = new HashMap<String, String>();
        postDict.put("deviceId", devid);

        JSONObject retObj = LuHttpUtil.serverRequest("device/getShareUser", postDict);
        if (retObj != null) {
            try {
                errorCode = retObj.getInt("retCode");
                if (errorCode == 0) {
                    List<JSONObject> shareList = new ArrayList<JSONObject>();
                    JSONArray dataArr = retObj.getJSONArray("data");
                    if (dataArr.length() > 0) {
                        for (int i = 0; i < dataArr.length(); ++i) {
                            shareList.add(dataArr.getJSONObject(i));
                        }
                    }
                    return shareList;
                } else {
                    strErr = retObj.getString("message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCode = -1;
                strErr = "网络异常";
            }
        }
        return null;
    }

    /**
     * The target account goes under email or mobile using the same "@" test as login.
     */
    public int cancelShared(String devid, String shareTo) {
        Map<String, String> postDict = new HashMap<String, String>();
        postDict.put("deviceId", devid);
        if (shareTo.contains("@")) {
            postDict.put("email", shareTo);
        } else {
            postDict.put("mobile", shareTo);
        }

        JSONObject retObj = LuHttpUtil.serverRequest("device/cancelShareDevice", postDict);
        if (retObj != null) {
            try {
                errorCode = retObj.getInt("retCode");
                if (errorCode != 0) {
                    strErr = retObj.getString("message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCode = -1;
                strErr = "网络异常";
            }
        } else {
            errorCode = -1;
            strErr = "网络异常";
        }
        return errorCode;
    }

    /**
     * devids is passed through as one string, so the caller must format several ids as the server
     * expects.
     */
    public int shareDevice(String devids, String shareTo) {
        Map<String, String> postDict = new HashMap<String, String>();
        postDict.put("appUserId", Integer.valueOf(mLoginUserid).toString());
        postDict.put("deviceIds", devids);
        if (shareTo.contains("@")) {
            postDict.put("email", shareTo);
        } else {
            postDict.put("mobile", shareTo);
        }
        JSONObject retObj = LuHttpUtil.serverRequest("device/shareDevice", postDict);
        if (retObj != null) {
            try {
                errorCode = retObj.getInt("retCode");
                if (errorCode != 0) {
                    strErr = retObj.getString("message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCode = -1;
                strErr = "网络异常";
            }
        } else {
            errorCode = -1;
            strErr = "网络异常";
        }
        return errorCode;
    }

    /**
     * Wake-up goes through the server, not through m_Live, so it works for a device that has no
     * peer connection.
     */
    public int wakeupDevice(String devid) {
        Map<String, String> postDict = new HashMap<String, String>();
        postDict.put("deviceId", devid);
        JSONObject retObj = LuHttpUtil.serverRequest("device/awaken", postDict);
        if (retObj != null) {
            try {
                errorCode = retObj.getInt("retCode");
                if (errorCode != 0) {
                    strErr = retObj.getString("message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCode = -1;
                strErr = "网络异常";
            }
        } else {
            errorCode = -1;
            strErr = "网络异常";
        }
        return errorCode;
    }

    /**
     * Returns the server's data array, or null for a null id, a failed request or an error code.
     * When no response arrives at all, errorCode and strErr are left unchanged.
     */
    public JSONArray checkWakeupHeartHistory(String devid) {
        if (devid == null) {
            return null;
        }
        Map<String, String> postDict = new HashMap<String, String>();
        postDict.put("deviceId", devid);
        JSONArray data = null;
        JSONObject retObj = LuHttpUtil.serverRequest("device/HBRecord", postDict);
        if (retObj != null) {
            try {
                errorCode = retObj.getInt("retCode");
                if (errorCode != 0) {
                    strErr = retObj.getString("message");
                } else {
                    data = retObj.getJSONArray("data");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCode = -1;
                strErr = "网络异常";
            }
        }
        return data;
    }

    /**
     * Same result rules as checkWakeupHeartHistory, but against the wake-up record endpoint and
     * without the null-id guard.
     */
    public JSONArray checkWakeupHistory(String devid) {
        Map<String, String> postDict = new HashMap<String, String>();
        postDict.put("deviceId", devid);
        JSONArray data = null;
        JSONObject retObj = LuHttpUtil.serverRequest("device/awakenRecord", postDict);
        if (retObj != null) {
            try {
                errorCode = retObj.getInt("retCode");
                if (errorCode != 0) {
                    strErr = retObj.getString("message");
                } else {
                    data = retObj.getJSONArray("data");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCode = -1;
                strErr = "网络异常";
            }
        }
        return data;
    }

    /**
     * Registers the push token with the server together with every current device id. Both keys
     * come from LuUtils.
     */
    public int uploadToken(String appToken) {
        if (appToken == null) {
            return -1;
        }
        g_umengPushToken = appToken;

        Map<String, String> postDict = new HashMap<String, String>();
        postDict.put("appType", "3");

        // 厂商的appkey和mastersercet
        postDict.put("appkey", LuUtils.getUMengAPPKey());
        postDict.put("masterSecret", LuUtils.getUMengMasterSecret());

        postDict.put("appType", "3");
        postDict.put("token", g_umengPushToken);
        // The previously saved token is sent so the server can replace it. The new token is saved
        // before the request, so it becomes the "last" token even if the request then fails.
        String lastToken = LuDefaultSetting.lastPushToken(m_context);
        if (lastToken != null) {
            postDict.put("lastUploadToken", lastToken);
        }
        LuDefaultSetting.setLastPushToken(m_context, g_umengPushToken);
        postDict.put("language", Integer.valueOf(1).toString());

        // Joins the ids with a trailing comma, for example "A,B,". With no devices the value is an
        // empty string.
        String deviceIDs = "";
        Iterator<LuCameraModel> iter = devlist.iterator();
        while (iter.hasNext()) {
            LuCameraModel camera = iter.next();
            deviceIDs = deviceIDs + camera.devId + ",";
        }
        postDict.put("deviceIds", deviceIDs);

        // 按OEM设置UserData标识
        if (LuUtils.g_current_oem == LuUtils.g_oem_cytx) {
            postDict.put("UserData", "mykj.cytxipc.com.Activity.SplashActivity");
        } else if (LuUtils.g_current_oem == LuUtils.g_oem_r380) {
            postDict.put("UserData", "mykj.r380.com.Activity.SplashActivity");
        } else if (LuUtils.g_current_oem == LuUtils.g_oem_ks380) {
            postDict.put("UserData", "mykj.ks380.com.Activity.SplashActivity");
        } else if (LuUtils.g_current_oem == LuUtils.g_oem_efocam) {
            postDict.put("UserData", "mykj.efocam.com.Activity.SplashActivity");
        }

        JSONObject retObj = LuHttpUtil.serverRequest("user/updateToken", postDict);
        if (retObj != null) {
            try {
                errorCode = retObj.getInt("retCode");
                if (errorCode != 0) {
                    strErr = retObj.getString("message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCode = -1;
                strErr = "数据解析错误";
            }
        }
        // When the request returns no response, errorCode is not reassigned, so the value from the
        // previous server call is returned.
        return errorCode;
    }

    public String getLoginAccount() {
        return mloginAccount;
    }

    public String getLoginPassword() {
        return mloginPassword;
    }

    /**
     * Receives record-stop results and decoded video frames; set through setInterface.
     */
    private LuDataCenterInterface mInterface = null;
    /**
     * Only setLogined changes this. It decides whether device add, delete and update calls go to
     * the server or to local settings.
     */
    private boolean isLogined = false;
    public boolean isLoadedDevice = false;
    private int mLoginUserid = -1; // 登录成功的userid
    private String mloginAccount = null; // 登录的账号
    private String mloginPassword = null; // 登录的密码
    /**
     * The single library instance behind every connection, stream, recording, transfer and message
     * in this class.
     */
    pgLibLiveMultiRender m_Live = new pgLibLiveMultiRender();

    /**
     * Keyed by devId and holding the same objects as devlist. Every add and remove updates both,
     * and loadUserDeviceList replaces both together.
     */
    private Map<String, LuCameraModel> deviceMap = new HashMap<String, LuCameraModel>();
    private List<LuCameraModel> devlist = new ArrayList<LuCameraModel>();
    /**
     * Holds {"devid","ip"} objects found during the current LAN scan, each device id at most once.
     * searchLanDevices replaces the array.
     */
    public JSONArray lanDevIDArr = new JSONArray();
    public List<String> ssidList = new ArrayList<String>();
    /**
     * The last server result, overwritten by nearly every HTTP method. Read them right after the
     * call, and only from the thread that made it.
     */
    public String strErr = null;
    public int errorCode = -1;

    /**
     * Dispatches on sAct, and sCapID is the device id for device events. Several branches are
     * intentionally empty and only reach the log line.
     */
    private pgLibLiveMultiRender.OnEventListener m_OnEvent = new pgLibLiveMultiRender.OnEventListener() {
        @Override
        public void event(String sAct, String sData, String sCapID) {
            Log.d(TAG, "---mykj---OnEventListener sAct: " + sAct + " sData:" + sData + " sCapID:" + sCapID);
            if (sAct.equals("VideoStatus")) {
            } else if (sAct.equals("Notify")) {
            } else if (sAct.equals("Message")) {
                try {
                    // Device replies come in as one JSON object. LoginDev updates the connection
                    // state, the buy flag produces two broadcasts, and anything else is broadcast
                    // raw with g_deviceParamNotification for the screens to parse.
                    JSONObject jsonObject = new JSONObject(sData);

                    if (jsonObject.has(JS_CMD_LOGIN_DEVICE)) {
                        // 1: connected, 2: connect failed
                        int state = 2;
                        Log.i(TAG, "============JS_CMD_LOGIN_DEVICE");
                        JSONObject s8Data = jsonObject.getJSONObject(JS_CMD_LOGIN_DEVICE);
                        int u8Flag = s8Data.getInt("u8LoginFlag");
                        if (u8Flag == 1) {
                            state = 1;
                        }
                        Log.i(TAG, "============JS_CMD_LOGIN_DEVICE loginFlag = " + u8Flag + " state = " + state);
                        LuDeviceStateCenter.getInstance().updateState(state, sCapID);
                    } else if (jsonObject.has(JS_CMD_SET_DEVICE_BUY_FLAG)) {
                        // Read as a top-level boolean, unlike other replies whose value is an
                        // object. The full raw reply is also sent through the general parameter
                        // broadcast.
                        boolean buyFlag = jsonObject.getBoolean(JS_CMD_SET_DEVICE_BUY_FLAG);
                        Intent intent = new Intent();
                        intent.setAction(g_buyDeviceIntentAction);
                        intent.putExtra("devid", sCapID);
                        intent.putExtra("result", buyFlag);
                        m_context.sendBroadcast(intent);
                        Intent intent2 = new Intent();
                        intent2.setAction(g_deviceParamNotification);
                        intent2.putExtra("devid", sCapID);
                        intent2.putExtra("result", sData);
                        m_context.sendBroadcast(intent2);
                    } else {
                        Intent intent = new Intent();
                        intent.setAction(g_deviceParamNotification);
                        intent.putExtra("devid", sCapID);
                        intent.putExtra("result", sData);
                        m_context.sendBroadcast(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (sAct.equals("Login")) {
                if (sData.equals("0")) {

                }
            } else if (sAct.equals("Logout")) {

            } else if (sAct.equals("Connect")) {
                // Logging in right after every connect is what makes the device send the LoginDev
                // reply that marks it connected.
                LuDataCenter.this.loginDevice(sCapID);
            } else if (sAct.equals("Disconnect")) {
                // Disconnect and Offline both reset the state to 0, the same value deleteDevice
                // uses.
                LuDeviceStateCenter.getInstance().updateState(0, sCapID);
            } else if (sAct.equals("Reject")) {
                // The reconnect is started on a new thread, and reconnectCamera itself returns for
                // an unknown id or for a device already in state 4.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        reconnectCamera(camModelForDevID(sCapID));
                    }
                }).start();
            } else if (sAct.equals("Offline")) {
                LuDeviceStateCenter.getInstance().updateState(0, sCapID);
            } else if (sAct.equals("LanScanResult")) {
                // The data is split on "&addr=". The device id is the first part without its first
                // three characters, and the IP is the address part up to its first colon. Data
                // without "&addr=" is ignored.
                String lanDevInfo[] = sData.split("&addr=");
                if (lanDevInfo.length < 2) {
                    return;
                }
                String devID = lanDevInfo[0].substring(3);
                String addr = lanDevInfo[1];
                String devIp = addr.split(":")[0];
                boolean alreadyFound = false;

                try {
                    // Linear duplicate check, so each device is stored and broadcast once per
                    // scan, however often the library reports it.
                    for (int i = 0; i < lanDevIDArr.length(); ++i) {
                        if (lanDevIDArr.getJSONObject(i).getString("devid").equals(devID)) {
                            alreadyFound = true;
                            break;
                        }
                    }
                    if (!alreadyFound) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("devid", devID);
                        jsonObject.put("ip", devIp);
                        lanDevIDArr.put(jsonObject);

                        Intent intent = new Intent();
                        intent.setAction(g_lanDeviceSearchIntentAction);
                        intent.putExtra("devid", devID);
                        m_context.sendBroadcast(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (sAct.equals("RecordStopVideo") || sAct.equals("RecordStopLive")) {
                // Needs at least three "&" fields. The second field without its first six
                // characters is parsed as the error number, and the third field without its first
                // five characters is the file path. Shorter data produces no callback at all.
                String fileSet[] = sData.split("&");
                if (fileSet.length > 2) {
                    int errorNo = Integer.valueOf(fileSet[1].substring(6));
                    if (errorNo != 0) {
                        if (mInterface != null) {
                            mInterface.didStopRecord(sCapID, errorNo, "");
                        }
                    } else {
                        // The database insert runs on its own thread while didStopRecord is called
                        // at once, so the listener can run before the row exists.
                        final String filepath = fileSet[2].substring(5);

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "will insert record state to DB");
                                LuLocalFileModel newModel = new LuLocalFileModel(filepath, sCapID, 1, null);
                                LuLocalFileSQLiteOpenHelper.getInstance(m_context).insertModel(newModel);
                                Log.d(TAG, "did insert record state to DB");
                            }
                        }).start();

                        if (mInterface != null) {
                            mInterface.didStopRecord(sCapID, errorNo, filepath);
                        }
                    }
                }
            }
            else if (sAct.equals("RecordStopAudio") ||
                    sAct.equals("ForwardAllocReply") ||
                    sAct.equals("ForwardFreeReply") ||
                    sAct.equals("VideoCamera") ||
                    sAct.equals("FileAccept")) {
            } else if (sAct.equals("FileReject")) {
                // Each File* event produces one g_downloadFileNotification broadcast with the raw
                // sData as "progress". Reject and Abort send succeeded=false and finished=false,
                // Finish sends true and true, and Progress sends true and false.
                Intent intent = new Intent();
                intent.setAction(g_downloadFileNotification);
                intent.putExtra("devid", sCapID);
                intent.putExtra("succeed", false);
                intent.putExtra("finished", false);
                intent.putExtra("progress", sData);
                m_context.sendBroadcast(intent);
            } else if (sAct.equals("FileAbort")) {
                Intent intent = new Intent();
                intent.setAction(g_downloadFileNotification);
                intent.putExtra("devid", sCapID);
                intent.putExtra("succeed", false);
                intent.putExtra("finished", false);
                intent.putExtra("progress", sData);
                m_context.sendBroadcast(intent);
            } else if (sAct.equals("FileFinish")) {
                Intent intent = new Intent();
                intent.setAction(g_downloadFileNotification);
                intent.putExtra("devid", sCapID);
                intent.putExtra("succeed", true);
                intent.putExtra("finished", true);
                intent.putExtra("progress", sData);
                m_context.sendBroadcast(intent);
            } else if (sAct.equals("FileProgress")) {
                Intent intent = new Intent();
                intent.setAction(g_downloadFileNotification);
                intent.putExtra("devid", sCapID);
                intent.putExtra("succeed", true);
                intent.putExtra("finished", false);
                intent.putExtra("progress", sData);
                m_context.sendBroadcast(intent);
            } else if (sAct.equals("SvrNotify")) {
            } else if (sAct.equals("PeerInfo")) {
            }
        }
    };

    /**
     * Only Image does real work: it hands each frame to mInterface, with its length taken from
     * bImage.length, and passes iSize equal to 1 and iType equal to 4 as two booleans. Open, Close
     * and Clean only log.
     */
    public pgDevVideoOut.OnCallback m_oVideoOutCB = new pgDevVideoOut.OnCallback() {
        @Override
        public int Open(int iDevNo) {
            Log.d("RenExter", "pgDevVideoOut.Open: iDevNO=" + iDevNo);
            return 1234;
        }

        @Override
        public void Close(int iDevID) {
            Log.d("RenExter", "pgDevVideoOut.Close: iDevID=" + iDevID);
        }

        @Override
        public void Image(int iDevID, byte[] bImage, int iType, int iSize, int iImgID, int iChID, int iWidth, int iHeight, int iLeft, int iTop) {
            if (mInterface != null) {
                mInterface.handleVideoData(iDevID, bImage, bImage.length, iWidth, iHeight, iSize == 1, iType == 4);
            }
        }

        @Override
        public void Clean(int iDevID) {
            Log.d("RenExter", "pgDevVideoOut.Clean: iDevID=" + iDevID);
        }
    };
}
