/*
 * Reads this app's version name and asks the backend whether a newer build exists, starting a
 * download when it does. The request runs on an io thread and its reply is handled on the main
 * thread.
 */
package ui.util;

import android.content.Context;
import android.content.pm.PackageManager;

import api.ContextUtil;

import com.ais.em.qqxw.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import ui.util.network_util.DownInstallRedFingerUtils;
import ui.util.retrofits.RetrofitApiManager;

/**
 * 应用版本，强制更新
 */
public class AisVersionUtil {

    /**
     * Returns null when the package manager does not know the package.
     */
    public static String getVerName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * 服务器有新版本则下载并安装：返回 url;description;versionCode
     */
    public static void checkTheLattestScriptVersion(String localPackName, String versionName, String type) {
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("pageName", localPackName);
        paramMap.put("version", versionName);
        paramMap.put("type", type);

        // The reply is one string of fields split on semicolons; a download starts only when it
        // differs from the main_update_ais_app string and has at least three fields, using the
        // first field as the address. For example "u;d;5" gives three fields and downloads from u,
        // while "u;d;" gives two, since split drops trailing empty fields, and does nothing.
        RetrofitApiManager.getInstance().getApiService().sendGetTapRcUrlServlet(paramMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String resultStr) {
                        String[] strArr = resultStr.split(";");
                        if (!resultStr.equals(ContextUtil.getInstance().getString(R.string.main_update_ais_app))
                                && strArr.length >= 3) {
                            new DownInstallRedFingerUtils(strArr[0]).downloadApk();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        // Network and server errors are only printed; the caller gets no signal.
                        e.printStackTrace();
                    }
                });
    }
}
