/*
 * Posts a short toast to the main looper, so callers on worker threads can show one; the text
 * appears once the main thread runs the post.
 */
package ui.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 提示，可在任意线程调用，在主线程显示
 */
public class ToastUtil {

    public static void showToast(final Context context, final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
