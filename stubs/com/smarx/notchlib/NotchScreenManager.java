// Stand-in for an outside notch-screen library, which no registry here serves: it always reports a screen without a notch.
package com.smarx.notchlib;

import android.app.Activity;
import android.graphics.Rect;

import java.util.ArrayList;

/**
 * The Activity argument is ignored here, while the library inspects that activity's window to find
 * the notch.
 */
public class NotchScreenManager {
    private static final NotchScreenManager g_instance = new NotchScreenManager();

    public static NotchScreenManager getInstance() {
        return g_instance;
    }

    public void getNotchInfo(Activity activity, INotchScreen.NotchScreenCallback callback) {
        INotchScreen.NotchScreenInfo info = new INotchScreen.NotchScreenInfo();
        info.hasNotch = false;
        info.notchRects = new ArrayList<Rect>();
        callback.onResult(info);
    }
}
