/*
 * Single holder of the ApiService, whose base address comes from the server_url preference with a
 * built-in default. Each getApiService call rereads the preference and rebuilds the service only
 * when the address changed.
 */
package ui.util.retrofits;

import api.ContextUtil;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import ui.util.SpUtils;

/**
 * Retrofit管理，后台地址为设置项 server_url，默认本机的后台
 */
public class RetrofitApiManager {
    public static final String SERVER_URL_KEY = "server_url";
    public static final String DEFAULT_SERVER_URL = "http://localhost:18080/";
    private static final RetrofitApiManager instance = new RetrofitApiManager();
    private String mBaseUrl;
    private ApiService mApiService;

    public static RetrofitApiManager getInstance() {
        return instance;
    }

    public synchronized ApiService getApiService() {
        String baseUrl = SpUtils.getString(ContextUtil.getInstance(), SERVER_URL_KEY, DEFAULT_SERVER_URL);
        // Rebuilds when none exists yet or the stored address differs from the last one; Retrofit
        // rejects a base address that does not end in a slash. Synchronization keeps two threads
        // from building at once.
        if (mApiService == null || !baseUrl.equals(mBaseUrl)) {
            mBaseUrl = baseUrl;
            mApiService = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(ApiService.class);
        }
        return mApiService;
    }
}
