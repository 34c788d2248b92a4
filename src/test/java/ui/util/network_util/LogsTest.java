/*
 * Checks the app's log handling in its per-package folder under external storage: pruning at
 * startup, the log tails read by DeleteLogUtil, and the upload button's multipart request with its
 * success and failure toasts.
 */
package ui.util.network_util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.provider.Settings;

import com.ais.em.qqxw.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ui.activity.MainActivity;
import ui.util.log_util.DeleteLogUtil;

public class LogsTest extends AppTestBase {

    private File logDir() {
        return new File(Environment.getExternalStorageDirectory(), "ais_script/" + app.getPackageName());
    }

    /** Writes the logs 2026-01-01.log, 2026-01-02.log, ... each ending in its own name and no newline. */
    private void writeLogs(int count) throws Exception {
        // Each file holds 600 filler characters then its 14-character name, 614 bytes; rerunning
        // with more days rewrites the earlier files unchanged.
        logDir().mkdirs();
        for (int day = 1; day <= count; day++) {
            String name = String.format("2026-01-%02d.log", day);
            char[] filler = new char[600];
            Arrays.fill(filler, 'x');
            Files.write(new File(logDir(), name).toPath(), (new String(filler) + name).getBytes());
        }
    }

    /**
     * The expected last 512 bytes of a log: 498 filler characters, 512 minus the 14-character
     * name, then the name.
     */
    private String tail(int day) {
        String name = String.format("2026-01-%02d.log", day);
        return new String(new char[512 - name.length()]).replace('\0', 'x') + name;
    }

    @Test
    public void startKeepsTheNewestThirtyLogs() throws Exception {
        startApp();
        waitFor(() -> logDir().isDirectory());
        // The first start only creates the log folder; its floating window is closed before the
        // second start.
        ProcessTap_RcUpdate.certainCloseFloatWnd();

        writeLogs(33);
        Files.write(new File(logDir(), "notes.txt").toPath(), "keep".getBytes());
        startApp();
        // Expects 31 entries, the 30 newest logs plus notes.txt, so days 1 to 3 go while a file
        // that is not a log stays; the wait lets deletion finish after startup returns.
        waitFor(() -> logDir().list().length == 31);
        for (int day = 1; day <= 33; day++) {
            assertEquals(day > 3, new File(logDir(), String.format("2026-01-%02d.log", day)).exists());
        }
        assertTrue(new File(logDir(), "notes.txt").exists());
    }

    @Test
    public void tailsOfTheNewestThreeLogs() throws Exception {
        logDir().mkdirs();
        // An empty folder yields null.
        assertNull(DeleteLogUtil.getLogsContents());
        writeLogs(2);
        // With two logs the expected tails come in the files' order, 1 then 2; with five only the
        // newest three appear, newest first, each followed by a newline.
        assertEquals(tail(1) + "\n" + tail(2) + "\n", DeleteLogUtil.getLogsContents());
        writeLogs(5);
        assertEquals(tail(5) + "\n" + tail(4) + "\n" + tail(3) + "\n", DeleteLogUtil.getLogsContents());
    }

    @Test
    public void uploadButtonSendsTheLogTails() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        replies.put("/uploadErrLogFileServlet", new MockResponse().setBody("saved"));
        writeLogs(1);
        MainActivity activity = startApp();
        activity.findViewById(R.id.main_upload_err_log_btn).performClick();

        waitFor(() -> ShadowToast.showedToast(app.getString(R.string.upload_success_hint)));
        RecordedRequest upload = server.takeRequest(10, TimeUnit.SECONDS);
        // Startup also sends its own requests to the same server, so earlier ones are skipped
        // until the upload arrives.
        while (!upload.getPath().startsWith("/uploadErrLogFileServlet")) {
            upload = server.takeRequest(10, TimeUnit.SECONDS);
        }
        String body = upload.getBody().readUtf8();
        // The body must carry the tails as the file part errLogs.txt under the field aFile, plus
        // pageName and deviceNo text fields whose values sit between a blank line and the next
        // CRLF.
        assertTrue(body.contains("name=\"aFile\"; filename=\"errLogs.txt\""));
        assertTrue(body.contains(tail(1) + "\n"));
        assertTrue(body.contains("name=\"pageName\"") && body.contains("\r\n\r\n" + app.getPackageName() + "\r\n"));
        assertTrue(body.contains("name=\"deviceNo\"") && body.contains("\r\n\r\ndevice-7\r\n"));
        // The uploaded text is also left on disk as errLogs.txt in the log folder.
        assertEquals(tail(1) + "\n", new String(Files.readAllBytes(new File(logDir(), "errLogs.txt").toPath())));

        server.shutdown();
        activity.findViewById(R.id.main_upload_err_log_btn).performClick();
        waitFor(() -> ShadowToast.showedToast(app.getString(R.string.upload_fail_hint)));
        // Waiting until no thread runs UploadErrorLog code keeps the failed upload's work from
        // spilling into the next test.
        waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(UploadErrorLog.class.getName())))); // the uploads' threads end
    }
}
