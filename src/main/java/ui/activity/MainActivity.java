/*
 * Builds the start screen: wires the log upload button, loads the script list into the ListView
 * and hint, deletes old logs, then opens one of two floating windows depending on whether an su
 * binary exists. The static activity reference lets closeApp finish the screen from code that
 * holds no Activity.
 */
package ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ais.em.qqxw.R;

import java.io.File;

import ui.util.log_util.DeleteLogUtil;
import ui.util.network_util.ProcessDisplayScripts;
import ui.util.network_util.ProcessTap_RcUpdate;
import ui.util.network_util.UploadErrorLog;

/**
 * 启动界面：脚本列表、清理过期日志、检测root
 */
public class MainActivity extends Activity {
    /**
     * Set on each onCreate, so it points at the latest created screen; closeApp does nothing while
     * it is null.
     */
    public static MainActivity mActivityThis;
    private static final String[] SU_DIRS = {"/system/bin/", "/system/xbin/", "/sbin/", "/system/sbin/", "/vendor/bin/"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivityThis = this;
        setContentView(R.layout.activity_main);

        findViewById(R.id.main_upload_err_log_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new UploadErrorLog().uploadErrLogs();
            }
        });
        ListView scriptListView = findViewById(R.id.main_script_list);
        TextView hintTv = findViewById(R.id.main_hint_tv);
        ProcessDisplayScripts.loadAllScriptsDate(scriptListView, hintTv);

        DeleteLogUtil.deleteTheOutDateLogs();

        //没有su则手机未root
        if (isRootedDevice()) {
            ProcessTap_RcUpdate.createExistTheTap_RcFloatWindow(getApplication());
        } else {
            ProcessTap_RcUpdate.createNoRootDeviceFloatWindow(getApplication());
        }
    }

    /**
     * Returns true as soon as any listed directory holds a file named su, for example
     * /system/xbin/su; it checks only that the file exists, not that it runs.
     */
    private static boolean isRootedDevice() {
        for (String dir : SU_DIRS) {
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    public static void closeApp() {
        if (mActivityThis != null) {
            mActivityThis.finish();
        }
    }
}
