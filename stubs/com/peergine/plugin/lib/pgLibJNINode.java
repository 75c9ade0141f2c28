// Stand-in for the P2P SDK's native loader, which cannot be had here; written from its caller
// (DataCenter/LuDataCenter). Nothing native is loaded: the SDK is simulated in Java.
package com.peergine.plugin.lib;

import android.content.Context;

/**
 * Always returns true and ignores the Context, whereas the SDK's loader returns false when its
 * native libraries fail to load.
 */
public class pgLibJNINode {
    public static boolean Initialize(Context oCtx) {
        return true;
    }
}
