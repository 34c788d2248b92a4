/*
 * Reads the ANDROID_ID value from the system secure settings through the given context.
 */
package ui.util;

import android.content.Context;
import android.provider.Settings;

/**
 * 设备号
 */
public class DeviceUtil {

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
