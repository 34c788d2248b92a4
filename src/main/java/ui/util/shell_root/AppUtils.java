/*
 * Checks whether a package is installed, launches it, or hands an APK file to the system
 * installer, all through the Application context.
 */
package ui.util.shell_root;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.FileProvider;

import api.ContextUtil;

import java.io.File;

/**
 * 应用的检测、启动、安装
 */
public class AppUtils {

    public static boolean isInstallApp(String packageName) {
        try {
            ContextUtil.getInstance().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Does nothing when the package is missing or has no launcher activity; NEW_TASK is needed
     * because the start comes from the Application, not from an Activity.
     */
    public static void launchApp(String packageName) {
        Context context = ContextUtil.getInstance();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        }
    }

    //通过FileProvider安装APK
    public static void installApp(File apkFile, String authorities) {
        Context context = ContextUtil.getInstance();
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        // The file must lie in a path that the FileProvider with these authorities declares, or
        // getUriForFile throws; the read grant lets the installer open the content URI.
        installIntent.setDataAndType(FileProvider.getUriForFile(context, authorities, apkFile),
                "application/vnd.android.package-archive");
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(installIntent);
    }
}
