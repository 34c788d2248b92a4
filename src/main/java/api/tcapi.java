/*
 * Static helpers for this app's package name, reached through ContextUtil's instance, and the
 * external storage root's absolute path.
 */
package api;

import android.os.Environment;

/**
 * 本应用的包名、SD卡路径
 */
public class tcapi {

    public static String getMyPackName() {
        return ContextUtil.getInstance().getPackageName();
    }

    public static String getsdcardpath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
