/*
 * Small shared helpers for Android tasks: opening an activity with optional extras, reading the
 * installed version name, checking a runtime permission and opening this app's system settings
 * page. A static OEM code selects the current build variant.
 */
package mykj.ks380.com.Tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

public class LuUtils {
    public static final int g_oem_cytx = 0;
    public static final int g_oem_r380 = 1;
    public static final int g_oem_ks380 = 2;
    public static final int g_oem_efocam = 3;
    /**
     * Build variant in effect, one of the four codes above.
     */
    public static int g_current_oem = g_oem_ks380;

    public static void gotoActivity(Context context, Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(context, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // Starting an activity from a context that is not an activity requires
        // FLAG_ACTIVITY_NEW_TASK. Without it, Android throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Empty when the package lookup fails.
        return "";
    }

    public static boolean lacksPermission(Context context, String permission) {
        // True means the permission is not granted, so callers test for the missing case.
        return ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

    // 打开本应用的系统设置页面（用户在此手动授予权限）
    public static void toSelfSetting(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        // NEW_TASK is always set, because the given context need not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // The push service is not part of this build, so there is no vendor key or secret to send.
    public static String getUMengAPPKey() {
        return "";
    }

    public static String getUMengMasterSecret() {
        return "";
    }
}
