/*
 * Application subclass that tracks the app's activities and decides when the device SDK is
 * released in the background. Lifecycle callbacks keep a list of live activities and a count of
 * started ones. The home or lock key broadcast calls setEnableExitAPP to arm a release. Whichever
 * comes last, that call or the final onActivityStopped, calls releaseConnections once the started
 * count is zero. exit finishes every tracked activity, and optionally the process.
 */
package mykj.ks380.com.Tools;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import mykj.ks380.com.DataCenter.LuDataCenter;

public class LuBasicApplication extends Application {
    private static final String TAG = "LuBasicApplication";
    private static LuBasicApplication g_instance = null;
    // false while the live view is open; TabbarMainActivity sets it again in onStart
    public static boolean g_enableNotification = true;

    /**
     * Holds activities between onActivityCreated and onActivityDestroyed. Every access locks on
     * the list itself.
     */
    private final List<Activity> mActivityList = new ArrayList<Activity>();
    /**
     * Number of activities between onStart and onStop. It is zero only when nothing of the app is
     * visible.
     */
    private int mStartedCount = 0;
    // set by the home/lock key (TabbarMainActivity's receiver): going to the background may release the SDK
    private boolean mEnableExitAPP = false;
    private boolean mIsLock = false;

    public static LuBasicApplication shareInstance() {
        return g_instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the data center is initialised, so shareInstance already returns this object
        // during that call.
        g_instance = this;
        registerActivityLifecycleCallbacks(mLifecycleCallbacks);
        LuDataCenter.getInstance().initDataCenter(this);
    }

    /**
     * Finishes every open activity; with killProcess the process ends too.
     */
    public void exit(boolean killProcess) {
        Log.d(TAG, "exit killProcess = " + killProcess);
        List<Activity> list;
        synchronized (mActivityList) {
            // Walks a snapshot, so removals made by onActivityDestroyed while activities finish
            // never change the list being iterated.
            list = new ArrayList<Activity>(mActivityList);
        }
        for (Activity activity : list) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        if (killProcess) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * enable: leaving by the home or lock key lets the app release its device connections once
     * every activity is stopped. The recent-apps key passes false.
     */
    public void setEnableExitAPP(boolean enable, boolean isLock) {
        Log.d(TAG, "setEnableExitAPP enable = " + enable + " isLock = " + isLock + " started = " + mStartedCount);
        mEnableExitAPP = enable;
        mIsLock = isLock;
        // the key broadcast may arrive after the last onStop
        if (mEnableExitAPP && mStartedCount == 0) {
            releaseConnections();
        }
    }

    private void releaseConnections() {
        Log.d(TAG, "app in background (" + (mIsLock ? "lock" : "home") + "), release the SDK");
        // Disarmed first, so the SDK is released once per key press and not again on later stops.
        mEnableExitAPP = false;
        LuDataCenter.getInstance().deInitSDK();
    }

    private final ActivityLifecycleCallbacks mLifecycleCallbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            synchronized (mActivityList) {
                mActivityList.add(activity);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // A count of zero here means the app is returning from the background. Any pending
            // release armed before that point is dropped.
            if (mStartedCount == 0) {
                // back in the foreground: only a new home/lock key counts
                mEnableExitAPP = false;
                mIsLock = false;
            }
            mStartedCount++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // When one activity opens another, the new one starts before the old one stops. The
            // count goes 1, 2, 1 and never reaches zero, so switching screens never releases the
            // SDK. The guard keeps the count from going below zero.
            if (mStartedCount > 0) {
                mStartedCount--;
            }
            if (mStartedCount == 0 && mEnableExitAPP) {
                releaseConnections();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            synchronized (mActivityList) {
                mActivityList.remove(activity);
            }
        }
    };
}
