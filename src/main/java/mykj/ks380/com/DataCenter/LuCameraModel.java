/*
 * Describes one camera, filled from a cloud device record or from id, alias and password, plus
 * per-device local settings. Its online state is read on each call from LuDeviceStateCenter, never
 * cached, and its ordering is read from shared settings and the static g_deviceSortType at compare
 * time, so changing either changes how lists sort next time.
 */
package mykj.ks380.com.DataCenter;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

import mykj.ks380.com.R;
import mykj.ks380.com.Tools.LuDefaultSetting;

public class LuCameraModel implements Comparable<LuCameraModel> {
    // 0: add time, 1: access time, 2: device id, 3: alias
    public static int g_deviceSortType = 0;

    public String devId = "";
    public String camAlias = "";
    public String camPwd = "";
    public int devType = 0;
    public long dbID = -1;
    public int streamLevel = 1;
    public String previewPath = null;
    public boolean isShared = false;
    public String sharedBy = "";
    private String addTime = "";
    private Context m_context = null;

    public LuCameraModel(Context context, JSONObject devJson) throws JSONException {
        // getString throws when "deviceId" is missing, so a record without an id fails
        // construction; every other field falls back to a default.
        devId = devJson.getString("deviceId");
        camAlias = devJson.optString("deviceName", "");
        camPwd = devJson.optString("devicePwd", "");
        devType = devJson.optInt("devType", 0);
        dbID = devJson.optLong("id", -1);
        // Only an isShare value of 1 marks the camera as shared.
        isShared = devJson.optInt("isShare", 0) == 1;
        sharedBy = devJson.optString("shareFrom", "");
        addTime = devJson.optString("addTime", "");
        initLocalInfo(context);
    }

    public LuCameraModel(Context context, String devId, String alias, String pwd) {
        this.devId = devId;
        this.camAlias = alias;
        this.camPwd = pwd;
        initLocalInfo(context);
    }

    private void initLocalInfo(Context context) {
        // The application context is kept because compareTo reads settings through it later.
        m_context = context.getApplicationContext();
        streamLevel = LuDefaultSetting.getStreamLevel(context, devId);
        // The preview image lives in the app's files directory under the device id, e.g. devId
        // "abc" maps to "abc_preview.jpg".
        previewPath = new File(context.getFilesDir(), devId + "_preview.jpg").getAbsolutePath();
    }

    public int state() {
        // A device the state center has never reported reads as 0.
        return LuDeviceStateCenter.getInstance().stateForDevID(devId);
    }

    public boolean isOnline() {
        // Both online checks treat only state 1 as online.
        return state() == 1;
    }

    public boolean isP2POnline() {
        return state() == 1;
    }

    public int videoID() {
        // Always 0, so encoder settings always target channel 0.
        return 0;
    }

    public void updateAccessTime(Context context) {
        LuDefaultSetting.setAccessTime(context, devId, System.currentTimeMillis());
    }

    public String streamLevelDescrib(Context context) {
        // Level 0 is HD and 2 is MD; any other value, including the default 1, reads as SD.
        if (streamLevel == 0) {
            return context.getString(R.string.global_hd);
        } else if (streamLevel == 2) {
            return context.getString(R.string.global_md);
        }
        return context.getString(R.string.global_sd);
    }

    @Override
    public int compareTo(LuCameraModel other) {
        // When the online-first setting is on, online cameras sort before offline ones whatever
        // the sort type.
        if (LuDefaultSetting.isOnlineDeviceTop(m_context)) {
            boolean online = isOnline();
            if (online != other.isOnline()) {
                return online ? -1 : 1;
            }
        }
        if (g_deviceSortType == 1) {
            long t1 = LuDefaultSetting.getAccessTime(m_context, devId);
            long t2 = LuDefaultSetting.getAccessTime(m_context, other.devId);
            // Arguments are swapped, so the most recently accessed camera comes first.
            return Long.compare(t2, t1);
        } else if (g_deviceSortType == 2) {
            return devId.compareTo(other.devId);
        } else if (g_deviceSortType == 3) {
            return camAlias.compareTo(other.camAlias);
        }
        // addTime is compared as a string, so the order follows its text.
        return addTime.compareTo(other.addTime);
    }
}
