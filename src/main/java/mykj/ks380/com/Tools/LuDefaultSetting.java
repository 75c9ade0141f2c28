/*
 * Reads and writes the app's settings in one private SharedPreferences file. Each setting has a
 * typed getter with its own default and a setter that writes with apply(). Values that are kept
 * per device go through devKey, so every device gets its own entry. The local-mode device list is
 * stored as a single JSON array string, converted to and from LuCameraModel objects.
 */
package mykj.ks380.com.Tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import mykj.ks380.com.DataCenter.LuCameraModel;

/**
 * The app's stored settings. Per-device values use the key followed by "_" and the device id.
 */
public class LuDefaultSetting {
    private static final String TAG = "LuDefaultSetting";
    private static final String PREFS_NAME = "LuDefaultSetting";
    private static final String g_default_server_address = "connect.peergine.com:7781";

    private static final String KEY_SERVER_ADDRESS = "server_address";
    private static final String KEY_DEVICE_SORT_TYPE = "device_sort_type";
    private static final String KEY_ONLINE_DEVICE_TOP = "online_device_top";
    private static final String KEY_LOGIN_STATE = "login_state";
    private static final String KEY_LOGIN_AS_LOCAL_MODE = "login_as_local_mode";
    private static final String KEY_NEED_SYNC_LOCAL_DEVICE = "need_sync_local_device";
    private static final String KEY_LAST_PUSH_TOKEN = "last_push_token";
    private static final String KEY_DEVICE_INFO = "device_info";
    private static final String KEY_STREAM_LEVEL = "stream_level";
    private static final String KEY_ACCESS_TIME = "access_time";
    private static final String KEY_POWEROFF_DURATION = "poweroff_duration";
    private static final String KEY_POWEROFF_BEGIN_TIMESTAMP = "poweroff_begin_timestamp";

    private static SharedPreferences prefs(Context context) {
        // All settings share this one preferences file, so keys must stay unique across every
        // getter and setter here.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * For example, key "stream_level" and device "A1" give "stream_level_A1".
     */
    private static String devKey(String key, String devid) {
        return key + "_" + devid;
    }

    // P2P server; an empty entry means the default
    public static String getServerAddress(Context context) {
        // An empty string and a missing entry both fall back to the built-in address. Storing ""
        // therefore restores the default.
        String address = prefs(context).getString(KEY_SERVER_ADDRESS, "");
        if (address == null || address.length() == 0) {
            return g_default_server_address;
        }
        return address;
    }

    public static void setServerAddress(Context context, String address) {
        prefs(context).edit().putString(KEY_SERVER_ADDRESS, address).apply();
    }

    // 0 add time, 1 access time, 2 devid, 3 alias
    public static int getDeviceSortType(Context context) {
        // Missing entry gives 0, the add-time order.
        return prefs(context).getInt(KEY_DEVICE_SORT_TYPE, 0);
    }

    public static void setDeviceSortType(Context context, int sortType) {
        prefs(context).edit().putInt(KEY_DEVICE_SORT_TYPE, sortType).apply();
    }

    public static boolean isOnlineDeviceTop(Context context) {
        // Online devices are listed first unless the user has turned this off.
        return prefs(context).getBoolean(KEY_ONLINE_DEVICE_TOP, true);
    }

    public static void setOnlineDeviceTop(Context context, boolean isTop) {
        prefs(context).edit().putBoolean(KEY_ONLINE_DEVICE_TOP, isTop).apply();
    }

    public static boolean getLoginState(Context context) {
        // Defaults to logged out on a fresh install.
        return prefs(context).getBoolean(KEY_LOGIN_STATE, false);
    }

    public static void setLoginState(Context context, boolean logined) {
        prefs(context).edit().putBoolean(KEY_LOGIN_STATE, logined).apply();
    }

    public static boolean isLoginAsLocalMode(Context context) {
        return prefs(context).getBoolean(KEY_LOGIN_AS_LOCAL_MODE, false);
    }

    public static void setLoginAsLocalMode(Context context, boolean localMode) {
        prefs(context).edit().putBoolean(KEY_LOGIN_AS_LOCAL_MODE, localMode).apply();
    }

    public static boolean isNeedSyncLocalDevice(Context context) {
        // Defaults to false, so no sync happens until a caller sets it.
        return prefs(context).getBoolean(KEY_NEED_SYNC_LOCAL_DEVICE, false);
    }

    public static void setNeedSyncLocalDevice(Context context, boolean needSync) {
        prefs(context).edit().putBoolean(KEY_NEED_SYNC_LOCAL_DEVICE, needSync).apply();
    }

    // null until a token was uploaded
    public static String lastPushToken(Context context) {
        return prefs(context).getString(KEY_LAST_PUSH_TOKEN, null);
    }

    public static void setLastPushToken(Context context, String token) {
        prefs(context).edit().putString(KEY_LAST_PUSH_TOKEN, token).apply();
    }

    // the devices of local mode
    public static List<LuCameraModel> getDeviceInfo(Context context) {
        List<LuCameraModel> list = new ArrayList<LuCameraModel>();
        // A missing entry parses as an empty array and yields an empty list.
        String json = prefs(context).getString(KEY_DEVICE_INFO, "[]");
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); ++i) {
                JSONObject obj = array.getJSONObject(i);
                // A missing "devId" throws. Parsing then stops, and the models read before it are
                // still returned. Alias and password default to empty.
                list.add(new LuCameraModel(context, obj.getString("devId"),
                        obj.optString("camAlias", ""), obj.optString("camPwd", "")));
            }
        } catch (JSONException e) {
            Log.d(TAG, "getDeviceInfo parse failed: " + e.getMessage());
        }
        return list;
    }

    public static void setDeviceInfo(Context context, List<LuCameraModel> list) {
        JSONArray array = new JSONArray();
        try {
            // The fields are written with the same keys that getDeviceInfo reads back.
            for (LuCameraModel model : list) {
                JSONObject obj = new JSONObject();
                obj.put("devId", model.devId);
                obj.put("camAlias", model.camAlias);
                obj.put("camPwd", model.camPwd);
                array.put(obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Saved even if a put failed, so the stored array holds only the entries added before the
        // failure. apply() updates memory at once and writes to disk in the background.
        prefs(context).edit().putString(KEY_DEVICE_INFO, array.toString()).apply();
    }

    // 0 HD, 1 SD, 2 MD
    public static int getStreamLevel(Context context, String devid) {
        // Default 1 gives SD for devices without a saved choice.
        return prefs(context).getInt(devKey(KEY_STREAM_LEVEL, devid), 1);
    }

    public static void setStreamLevel(Context context, int level, String devid) {
        prefs(context).edit().putInt(devKey(KEY_STREAM_LEVEL, devid), level).apply();
    }

    public static long getAccessTime(Context context, String devid) {
        // 0 means the device has never been accessed.
        return prefs(context).getLong(devKey(KEY_ACCESS_TIME, devid), 0);
    }

    public static void setAccessTime(Context context, String devid, long time) {
        prefs(context).edit().putLong(devKey(KEY_ACCESS_TIME, devid), time).apply();
    }

    // minutes
    public static int getPoweroffDuration(Context context, String devid) {
        // 0 when nothing is stored for the device.
        return prefs(context).getInt(devKey(KEY_POWEROFF_DURATION, devid), 0);
    }

    public static void setPoweroffDuration(Context context, int minutes, String devid) {
        prefs(context).edit().putInt(devKey(KEY_POWEROFF_DURATION, devid), minutes).apply();
    }

    // milliseconds
    public static long getPoweroffBeginTimestamp(Context context, String devid) {
        // 0 when nothing is stored. It pairs with the duration above for the same devid.
        return prefs(context).getLong(devKey(KEY_POWEROFF_BEGIN_TIMESTAMP, devid), 0);
    }

    public static void setPoweroffBeginTimestamp(Context context, long timestamp, String devid) {
        prefs(context).edit().putLong(devKey(KEY_POWEROFF_BEGIN_TIMESTAMP, devid), timestamp).apply();
    }
}
