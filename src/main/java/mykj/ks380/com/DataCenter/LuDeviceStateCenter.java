/*
 * Keeps the last reported state of each device in a synchronized map and broadcasts every report
 * inside the app with a flag saying whether the state changed. initDeviceStateCenter must run
 * first for broadcasts to go out; states are stored even before that.
 */
package mykj.ks380.com.DataCenter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class LuDeviceStateCenter {
    private static final String TAG = "LuDeviceStateCenter";
    private static final String g_deviceStateUpdateIntentAction = "LuDeviceStateUpdateIntentAction";
    // 0: offline, 1: logged in, 2: login failed, 3: sleeping, 4: reconnecting
    private static final int g_state_sleeping = 3;
    /**
     * One shared instance serves every caller.
     */
    private static final LuDeviceStateCenter g_stateCenter = new LuDeviceStateCenter();
    private Context m_context = null;
    private final Map<String, Integer> mStateMap = new HashMap<String, Integer>();

    public static LuDeviceStateCenter getInstance() {
        return g_stateCenter;
    }

    public void initDeviceStateCenter(Context context) {
        m_context = context;
    }

    public void updateState(int state, String devid) {
        boolean changed;
        synchronized (mStateMap) {
            Integer oldState = mStateMap.put(devid, state);
            // An unknown device counts as state 0, so a first report is a change only if it is not
            // 0, e.g. a first 1 is a change and a first 0 is not.
            changed = (oldState == null) ? (state != 0) : (oldState != state);
        }
        Log.d(TAG, "device " + devid + " state " + state + " changed " + changed);
        // Without a context the state is stored but no broadcast is sent.
        if (m_context == null) {
            return;
        }
        Intent intent = new Intent(g_deviceStateUpdateIntentAction);
        // Setting the package keeps the broadcast inside this app.
        intent.setPackage(m_context.getPackageName());
        intent.putExtra("devid", devid);
        intent.putExtra("changed", changed);
        m_context.sendBroadcast(intent);
    }

    public int stateForDevID(String devid) {
        synchronized (mStateMap) {
            Integer state = mStateMap.get(devid);
            // Devices never reported read as 0.
            return (state == null) ? 0 : state;
        }
    }

    // A devType 1 camera sleeps until a screen that needs it wakes it through the cloud
    // (LuDataCenter.wakeupDevice) and connects it.
    public void checkSleepingForDevid(String devid) {
        updateState(g_state_sleeping, devid);
    }

    public void clearDeviceState() {
        synchronized (mStateMap) {
            mStateMap.clear();
        }
    }
}
