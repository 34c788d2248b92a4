/*
 * Gives callers the shared ApiService from RetrofitApiManager, built for the current server
 * address.
 */
package ui.util.network_util;

import ui.util.retrofits.ApiService;
import ui.util.retrofits.RetrofitApiManager;

/**
 * 上传日志接口
 */
public class UploadApi {

    public static ApiService getDefault() {
        return RetrofitApiManager.getInstance().getApiService();
    }
}
