/*
 * Callback for download progress, given bytes read so far, expected length and an end flag.
 */
package ui.util;

/**
 * 下载进度监听
 */
public class CheckNewVersionUtils {

    public interface ProgressListener {
        void onProgress(long currentBytes, long contentLength, boolean done);
    }
}
