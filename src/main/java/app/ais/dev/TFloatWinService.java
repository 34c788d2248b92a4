/*
 * A started-only Service with no work of its own: onBind returns null, so clients can start it but
 * not bind.
 */
package app.ais.dev;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 悬浮ais助手服务。
 * Stand-in: the floating assistant's screens lie outside this project; this plain Service only lets the app start it.
 */
public class TFloatWinService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
