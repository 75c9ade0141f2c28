// Stand-in for the P2P SDK's live-render class, which cannot be had here; written from its caller
// (DataCenter/LuDataCenter). It simulates the cameras listed in the JSON file named by the System
// property "lu.camera.data" (default stubs/data/cameras.json), reloaded by every Initialize.
// Every event reaches the listener from one worker thread. A camera marked "sleeping" answers
// Connect with "Offline" until the System property "lu.camera.woken.<id>" is "true" (the cloud
// stand-in sets it on device/awaken).
package com.peergine.android.livemulti;

import android.content.Context;
import android.util.Log;

import com.peergine.plugin.android.pgDevVideoOut;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * MessageSend replies here are built locally by answer from each camera's JSON params and
 * recordings, whereas the SDK relays messages to the device and passes on what the device answers.
 */
public class pgLibLiveMultiRender {
    private static final String TAG = "pgLibLiveMultiRender";
    private static final int FRAME_INTERVAL_MS = 100;
    private static final int KEY_FRAME_INTERVAL = 25;
    private static final int PLAYBACK_FRAMES = 50;
    private static final int PLAYBACK_STREAM = 3;
    private static final int FILE_CHUNKS = 10;

    public interface OnEventListener {
        void event(String sAct, String sData, String sCapID);
    }

    private final ExecutorService mEvents = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "pgLive-events");
            t.setDaemon(true);
            return t;
        }
    });
    private OnEventListener mListener = null;
    private final Map<String, Camera> mCameras = new LinkedHashMap<String, Camera>();
    private final Set<String> mConnected = new HashSet<String>();
    private final Map<String, List<String>> mCommands = new HashMap<String, List<String>>();
    private final Map<String, VideoStream> mStreams = new HashMap<String, VideoStream>();
    private final Map<String, Recorder> mRecords = new HashMap<String, Recorder>();
    private final Map<String, Transfer> mTransfers = new HashMap<String, Transfer>();
    private final Map<String, boolean[]> mAudio = new HashMap<String, boolean[]>();
    private int mDevNo = 0;

    private static class Camera {
        String id;
        String password;
        boolean online;
        boolean sleeping;
        boolean h265;
        String lan;
        JSONArray streams;
        JSONObject params;
        JSONArray recordings;
    }

    private static class Recorder {
        int videoID;
        String path;
        OutputStream out;
    }

    /**
     * Returns a fixed string rather than the version of a loaded SDK.
     */
    public String Version() {
        return "simulated-1.0";
    }

    public void SetEventListener(OnEventListener oListener) {
        mListener = oListener;
    }

    /**
     * The user, password, server and relay addresses, P2P try time, init parameter and Context are
     * all ignored here, and only the JSON file is read; the SDK uses them to log in to its P2P
     * server.
     */
    public int Initialize(String sUser, String sPass, String sSvrAddr, String sRelayAddr,
                          int iP2PTryTime, String sInitParam, Context oCtx) {
        Clean();
        String path = System.getProperty("lu.camera.data", "stubs/data/cameras.json");
        try {
            JSONArray cams = new JSONObject(readFile(path)).getJSONArray("cameras");
            synchronized (this) {
                mCameras.clear();
                mCommands.clear();
                for (int i = 0; i < cams.length(); ++i) {
                    JSONObject c = cams.getJSONObject(i);
                    Camera cam = new Camera();
                    cam.id = c.getString("id");
                    cam.password = c.optString("password", "");
                    cam.online = c.optBoolean("online", false);
                    cam.sleeping = c.optBoolean("sleeping", false);
                    cam.h265 = "H265".equalsIgnoreCase(c.optString("codec", "H264"));
                    cam.lan = c.has("lan") ? c.getString("lan") : null;
                    cam.streams = c.has("streams") ? c.getJSONArray("streams") : new JSONArray();
                    cam.params = c.has("params") ? c.getJSONObject("params") : new JSONObject();
                    cam.recordings = c.has("recordings") ? c.getJSONArray("recordings") : new JSONArray();
                    mCameras.put(cam.id, cam);
                    System.clearProperty("lu.camera.woken." + cam.id);
                }
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "cannot load cameras from " + path + ": " + e);
            return 1;
        }
        Log.d(TAG, "loaded " + mCameras.size() + " simulated cameras from " + path);
        return 0;
    }

    public void Clean() {
        synchronized (this) {
            for (VideoStream vs : mStreams.values()) {
                vs.running = false;
            }
            mStreams.clear();
            for (Recorder rec : mRecords.values()) {
                closeQuietly(rec.out);
            }
            mRecords.clear();
            for (Transfer tr : mTransfers.values()) {
                tr.cancelled = true;
            }
            mTransfers.clear();
            mAudio.clear();
            mConnected.clear();
        }
    }

    /**
     * Ignores the mode, width and height and always returns 0; the simulated streams take their
     * sizes from each camera's streams array instead.
     */
    public int VideoModeSize(int iMode, int iWidth, int iHeight) {
        return 0;
    }

    public synchronized int Connect(String sCapID) {
        Camera cam = mCameras.get(sCapID);
        if (cam != null && reachable(cam)) {
            mConnected.add(sCapID);
            post("Connect", "", sCapID);
        } else {
            post("Offline", "", sCapID);
        }
        return 0;
    }

    public synchronized void Disconnect(String sCapID) {
        if (!mConnected.remove(sCapID)) {
            return;
        }
        Iterator<Map.Entry<String, VideoStream>> iter = mStreams.entrySet().iterator();
        while (iter.hasNext()) {
            VideoStream vs = iter.next().getValue();
            if (vs.cam.id.equals(sCapID)) {
                vs.running = false;
                iter.remove();
            }
        }
        post("Disconnect", "", sCapID);
    }

    public synchronized int LanScanStart() {
        for (Camera cam : mCameras.values()) {
            if (cam.lan != null && reachable(cam)) {
                post("LanScanResult", "id:" + cam.id + "&addr=" + cam.lan, "");
            }
        }
        return 0;
    }

    public synchronized int MessageSend(final String sCapID, final String sData) {
        if (!mConnected.contains(sCapID)) {
            return 1;
        }
        List<String> cmds = mCommands.get(sCapID);
        if (cmds == null) {
            cmds = new ArrayList<String>();
            mCommands.put(sCapID, cmds);
        }
        cmds.add(sData);
        mEvents.execute(new Runnable() {
            @Override
            public void run() {
                String reply = answer(sCapID, sData);
                if (reply != null) {
                    deliver("Message", reply, sCapID);
                }
            }
        });
        return 0;
    }

    // The JSON text of every message sent to the camera since the last Initialize, oldest first.
    public synchronized List<String> sentCommands(String devid) {
        List<String> cmds = mCommands.get(devid);
        return (cmds == null) ? new ArrayList<String>() : new ArrayList<String>(cmds);
    }

    public synchronized int FileGetRequest(String sCapID, String sPeerPath, String sPath) {
        Camera cam = mCameras.get(sCapID);
        JSONObject rec = null;
        if (cam != null && mConnected.contains(sCapID)) {
            for (int i = 0; i < cam.recordings.length(); ++i) {
                JSONObject r = cam.recordings.optJSONObject(i);
                if (r != null && r.optString("s8FileName").equals(sPeerPath)) {
                    rec = r;
                }
            }
        }
        if (rec == null) {
            post("FileReject", "", sCapID);
            return 0;
        }
        Transfer old = mTransfers.get(sCapID);
        if (old != null) {
            old.cancelled = true;
        }
        // The file written is synthetic: its length is the recording's u32FileSize and each byte
        // is its offset mod 256, not the content of a recording fetched from the device.
        Transfer tr = new Transfer(sCapID, rec.optLong("u32FileSize", 0), sPath);
        mTransfers.put(sCapID, tr);
        tr.start();
        return 0;
    }

    public synchronized int FileCancel(String sCapID) {
        Transfer tr = mTransfers.remove(sCapID);
        if (tr != null) {
            tr.cancelled = true;
        }
        post("FileAbort", "", sCapID);
        return 0;
    }

    public synchronized int VideoStart(String sCapID, int iStreamID, String sParam, int iMode) {
        Camera cam = mCameras.get(sCapID);
        if (cam == null || !mConnected.contains(sCapID)) {
            return 1;
        }
        String key = sCapID + "/" + iStreamID;
        if (!mStreams.containsKey(key)) {
            VideoStream vs = new VideoStream(cam, iStreamID, ++mDevNo);
            mStreams.put(key, vs);
            vs.start();
        }
        return 0;
    }

    public synchronized void VideoStop(String sCapID, int iStreamID) {
        VideoStream vs = mStreams.remove(sCapID + "/" + iStreamID);
        if (vs != null) {
            vs.running = false;
        }
    }

    public synchronized int AudioStart(String sCapID, int iAudioID, String sParam) {
        if (!mConnected.contains(sCapID)) {
            return 1;
        }
        mAudio.put(sCapID + "/" + iAudioID, new boolean[]{false, false});
        return 0;
    }

    public synchronized void AudioStop(String sCapID, int iAudioID) {
        mAudio.remove(sCapID + "/" + iAudioID);
    }

    public synchronized int AudioMute(String sCapID, int iAudioID, boolean bInput, boolean bOutput) {
        boolean[] mute = mAudio.get(sCapID + "/" + iAudioID);
        if (mute == null) {
            return 1;
        }
        mute[0] = bInput;
        mute[1] = bOutput;
        return 0;
    }

    public synchronized int RecordStart(String sCapID, String sPath, int iVideoID, int iAudioID) {
        if (!mConnected.contains(sCapID)) {
            return 1;
        }
        Recorder rec = new Recorder();
        rec.videoID = iVideoID;
        rec.path = sPath;
        try {
            File file = new File(sPath);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            rec.out = new FileOutputStream(file);
        } catch (IOException e) {
            Log.e(TAG, "RecordStart " + sPath + ": " + e);
            return 2;
        }
        Recorder old = mRecords.put(sCapID, rec);
        if (old != null) {
            closeQuietly(old.out);
        }
        return 0;
    }

    public synchronized void RecordStop(String sCapID) {
        Recorder rec = mRecords.remove(sCapID);
        if (rec == null) {
            post("RecordStopVideo", "video&error=-1&path=", sCapID);
            return;
        }
        int error = closeQuietly(rec.out) ? 0 : -2;
        post("RecordStopVideo", "video&error=" + error + "&path=" + rec.path, sCapID);
    }

    private boolean reachable(Camera cam) {
        if (!cam.online) {
            return false;
        }
        return !cam.sleeping || Boolean.getBoolean("lu.camera.woken." + cam.id);
    }

    // One top-level key is the command. Gets return the stored object, sets merge into the
    // object of the matching get.
    private synchronized String answer(String sCapID, String sData) {
        Camera cam = mCameras.get(sCapID);
        if (cam == null || !mConnected.contains(sCapID)) {
            return null;
        }
        try {
            JSONObject msg = new JSONObject(sData);
            Iterator<String> keys = msg.keys();
            if (!keys.hasNext()) {
                return null;
            }
            String cmd = keys.next();
            JSONObject arg = msg.optJSONObject(cmd);
            String lower = cmd.toLowerCase();
            JSONObject reply = new JSONObject();
            if (cmd.equals("LoginDev")) {
                String pwd = (arg == null) ? "" : arg.optString("s8Passwd");
                reply.put(cmd, new JSONObject().put("u8LoginFlag", cam.password.equals(pwd) ? 1 : 0));
            } else if (cmd.equals("setDevLoginPasswd")) {
                if (arg != null && arg.has("s8Passwd")) {
                    cam.password = arg.getString("s8Passwd");
                }
                reply.put(cmd, true);
            } else if (cmd.equals("searchRecordFileList")) {
                reply.put(cmd, new JSONObject().put("fileList", new JSONArray(cam.recordings.toString())));
            } else if (lower.startsWith("get")) {
                String key = paramKey(cam, cmd);
                reply.put(cmd, (key == null) ? new JSONObject() : cam.params.get(key));
            } else if (lower.startsWith("set")) {
                if (arg != null) {
                    String getName = "get" + cmd.substring(3);
                    String key = paramKey(cam, getName);
                    if (key == null) {
                        key = getName;
                    }
                    JSONObject stored = cam.params.optJSONObject(key);
                    if (stored == null) {
                        stored = new JSONObject();
                        cam.params.put(key, stored);
                    }
                    Iterator<String> fields = arg.keys();
                    while (fields.hasNext()) {
                        String f = fields.next();
                        stored.put(f, arg.get(f));
                    }
                }
                reply.put(cmd, true);
            } else {
                reply.put(cmd, true);
            }
            return reply.toString();
        } catch (JSONException e) {
            Log.e(TAG, "bad message " + sData + ": " + e);
            return null;
        }
    }

    private String paramKey(Camera cam, String name) {
        Iterator<String> keys = cam.params.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            if (k.equalsIgnoreCase(name)) {
                return k;
            }
        }
        return null;
    }

    private void post(final String sAct, final String sData, final String sCapID) {
        mEvents.execute(new Runnable() {
            @Override
            public void run() {
                deliver(sAct, sData, sCapID);
            }
        });
    }

    private void deliver(String sAct, String sData, String sCapID) {
        OnEventListener listener = mListener;
        if (listener != null) {
            listener.event(sAct, sData, sCapID);
        }
    }

    private class VideoStream extends Thread {
        final Camera cam;
        final int stream;
        final int devNo;
        volatile boolean running = true;

        VideoStream(Camera cam, int stream, int devNo) {
            super("pgLive-video-" + cam.id + "-" + stream);
            setDaemon(true);
            this.cam = cam;
            this.stream = stream;
            this.devNo = devNo;
        }

        @Override
        public void run() {
            int index = (stream == PLAYBACK_STREAM) ? 0 : stream;
            JSONObject size = cam.streams.optJSONObject(index);
            int width = (size == null) ? 640 : size.optInt("width", 640);
            int height = (size == null) ? 360 : size.optInt("height", 360);
            pgDevVideoOut.OnCallback cb = pgDevVideoOut.GetCallback();
            int devID = (cb == null) ? devNo : cb.Open(devNo);
            int n = 0;
            while (running) {
                boolean isKey = (n % KEY_FRAME_INTERVAL) == 0;
                byte[] frame = makeFrame(cam.h265, isKey, n);
                synchronized (pgLibLiveMultiRender.this) {
                    if (!running) {
                        break;
                    }
                    Recorder rec = mRecords.get(cam.id);
                    if (rec != null && rec.videoID == stream) {
                        try {
                            rec.out.write(frame);
                        } catch (IOException e) {
                            Log.e(TAG, "record write " + rec.path + ": " + e);
                        }
                    }
                }
                if (cb != null) {
                    cb.Image(devID, frame, cam.h265 ? 4 : 3, isKey ? 1 : 0, n, stream, width, height, 0, 0);
                }
                ++n;
                if (stream == PLAYBACK_STREAM && n >= PLAYBACK_FRAMES) {
                    synchronized (pgLibLiveMultiRender.this) {
                        if (mStreams.get(cam.id + "/" + stream) == this) {
                            mStreams.remove(cam.id + "/" + stream);
                        }
                    }
                    post("Message", "{\"FilePlayBackEnd\":{}}", cam.id);
                    break;
                }
                try {
                    Thread.sleep(FRAME_INTERVAL_MS);
                } catch (InterruptedException e) {
                    break;
                }
            }
            if (cb != null) {
                cb.Close(devID);
            }
        }
    }

    private class Transfer extends Thread {
        final String devid;
        final long size;
        final String path;
        volatile boolean cancelled = false;

        Transfer(String devid, long size, String path) {
            super("pgLive-file-" + devid);
            setDaemon(true);
            this.devid = devid;
            this.size = size;
            this.path = path;
        }

        @Override
        public void run() {
            File file = new File(path);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                long written = 0;
                byte[] buf = new byte[4096];
                for (int chunk = 1; chunk <= FILE_CHUNKS; ++chunk) {
                    long end = size * chunk / FILE_CHUNKS;
                    while (written < end) {
                        int len = (int) Math.min(buf.length, end - written);
                        for (int i = 0; i < len; ++i) {
                            buf[i] = (byte) ((written + i) & 0xFF);
                        }
                        out.write(buf, 0, len);
                        written += len;
                    }
                    Thread.sleep(50);
                    if (cancelled) {
                        break;
                    }
                    post("FileProgress", "total=" + size + "&position=" + written, devid);
                }
            } catch (IOException | InterruptedException e) {
                Log.e(TAG, "file get " + path + ": " + e);
                cancelled = true;
                post("FileReject", "", devid);
            } finally {
                closeQuietly(out);
            }
            synchronized (pgLibLiveMultiRender.this) {
                if (mTransfers.get(devid) == this) {
                    mTransfers.remove(devid);
                }
            }
            if (cancelled) {
                file.delete();
            } else {
                post("FileFinish", "total=" + size + "&position=" + size, devid);
            }
        }
    }

    // Small H.264/H.265 Annex-B units: a key frame carries the parameter sets and an IDR slice.
    private static byte[] makeFrame(boolean h265, boolean isKey, int n) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (h265) {
            if (isKey) {
                nal(out, new byte[]{0x40, 0x01}, 12, n);
                nal(out, new byte[]{0x42, 0x01}, 20, n);
                nal(out, new byte[]{0x44, 0x01}, 6, n);
                nal(out, new byte[]{0x26, 0x01}, 96, n);
            } else {
                nal(out, new byte[]{0x02, 0x01}, 32, n);
            }
        } else {
            if (isKey) {
                nal(out, new byte[]{0x67, 0x42, 0x00, 0x1F}, 8, n);
                nal(out, new byte[]{0x68, (byte) 0xCE, 0x3C, (byte) 0x80}, 0, n);
                nal(out, new byte[]{0x65}, 96, n);
            } else {
                nal(out, new byte[]{0x41}, 32, n);
            }
        }
        return out.toByteArray();
    }

    private static void nal(ByteArrayOutputStream out, byte[] header, int payload, int n) {
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(1);
        out.write(header, 0, header.length);
        for (int i = 0; i < payload; ++i) {
            out.write(0x10 + ((n + i) % 0xE0));
        }
    }

    private static String readFile(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }

    private static boolean closeQuietly(OutputStream out) {
        if (out == null) {
            return true;
        }
        try {
            out.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
