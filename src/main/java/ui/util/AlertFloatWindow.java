/*
 * Message codes for download progress: update, set maximum, finished and network error.
 */
package ui.util;

/**
 * 下载进度消息，与ProcessTap_RcUpdate的处理一致
 */
public class AlertFloatWindow {
    public static final int UPDATE_PROGRESSBAR = 1;
    public static final int MAX_PROGRESSBAR = 2;//最大进度
    public static final int FINISH_PROGRESSBAR = 3;//完成
    public static final int NET_WORK_ERR = 4;//错误
}
