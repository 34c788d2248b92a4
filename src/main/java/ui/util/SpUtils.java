/*
 * Reads and writes strings in the private "config" preferences file; putString's apply updates
 * memory at once and writes to disk in the background, so a following getString already sees the
 * value.
 */
package ui.util;

import android.content.Context;

/**
 * SharedPreferences存取
 */
public class SpUtils {
    private static final String SP_NAME = "config";

    public static String getString(Context context, String key, String defValue) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
