/*
 * Keeps the running Application in a static field, set in onCreate, so helpers without a Context
 * can reach one; getInstance returns null until then.
 */
package api;

import android.app.Application;

/**
 * 应用的Application，全局获取Context
 */
public class ContextUtil extends Application {
    private static ContextUtil instance;

    public static ContextUtil getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
