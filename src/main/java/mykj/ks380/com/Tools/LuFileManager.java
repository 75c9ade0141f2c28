/*
 * Picks and creates the app's snapshot and recording folders once, then publishes their paths in
 * static fields for the rest of the app. initLocalDir must run before either path is read, because
 * both stay null until then.
 */
package mykj.ks380.com.Tools;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class LuFileManager {
    private static final String TAG = "LuFileManager";
    // snapshots; ends with a separator
    public static String IMAGE_FILE_PATH = null;
    // recordings; no trailing separator
    public static String VIDEO_FILE_PATH = null;

    public static void initLocalDir(Context context) {
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            // getExternalFilesDir returns null when shared storage is not available. Internal
            // storage is used instead.
            root = context.getFilesDir();
        }
        File imageDir = new File(root, "image");
        File videoDir = new File(root, "video");
        if (!imageDir.exists()) {
            // mkdirs' result is not checked, so a failure only shows later, when a file is
            // written.
            imageDir.mkdirs();
        }
        if (!videoDir.exists()) {
            videoDir.mkdirs();
        }
        // The image path ends with a separator and the video path does not. Callers must add one
        // when joining a file name to VIDEO_FILE_PATH.
        IMAGE_FILE_PATH = imageDir.getAbsolutePath() + File.separator;
        VIDEO_FILE_PATH = videoDir.getAbsolutePath();
        Log.d(TAG, "image dir " + IMAGE_FILE_PATH + " video dir " + VIDEO_FILE_PATH);
    }
}
