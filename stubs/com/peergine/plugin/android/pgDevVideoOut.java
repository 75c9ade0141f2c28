// Stand-in for the P2P SDK's external video output, which cannot be had here; written from its
// caller (DataCenter/LuDataCenter). The simulated pgLibLiveMultiRender pushes its frames to the
// callback set here.
package com.peergine.plugin.android;

public class pgDevVideoOut {

    public interface OnCallback {
        int Open(int iDevNo);

        void Close(int iDevID);

        void Image(int iDevID, byte[] bImage, int iType, int iSize, int iImgID, int iChID,
                   int iWidth, int iHeight, int iLeft, int iTop);

        void Clean(int iDevID);
    }

    private static OnCallback s_callback = null;

    public static void SetCallback(OnCallback oCallback) {
        s_callback = oCallback;
    }

    public static OnCallback GetCallback() {
        return s_callback;
    }
}
