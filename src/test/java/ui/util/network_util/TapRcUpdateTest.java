/*
 * Robolectric tests that run ProcessTap_RcUpdate.createExistTheTap_RcFloatWindow and
 * AisVersionUtil.checkTheLattestScriptVersion against a mock web server, whose replies are looked
 * up in the replies map by path and query. They then check the started service or activity, the
 * downloaded file, the saved "md5_code" preference and the query of each request sent. Requests
 * and started services queue up in order across the steps of a test, and the helpers consume them,
 * so each check takes what the step before it left behind.
 */
package ui.util.network_util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.WindowManager;
import android.widget.TextView;

import app.ais.dev.TFloatWinService;

import com.ais.em.qqxw.R;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Before;
import org.junit.Test;

import ui.util.AisVersionUtil;
import ui.util.SpUtils;

public class TapRcUpdateTest extends AppTestBase {
    /**
     * Served as both the script file and the APK, then compared byte for byte with what lands on
     * external storage; setup sets its last byte to 7.
     */
    private final byte[] tapRc = new byte[20000];

    @Before
    public void startAppWithoutTheDialog() {
        startApp();
        ProcessTap_RcUpdate.certainCloseFloatWnd();
        // By default the "activity" check gets the main_update_ais_app text, which the tests treat
        // as nothing newer; only the APK test replaces it.
        replies.put("/sendGetTapRcUrlServlet?type=activity", new MockResponse().setBody(app.getString(R.string.main_update_ais_app)));
        tapRc[tapRc.length - 1] = 7;
    }

    private Intent waitForTheAssistant() throws Exception {
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        // getNextStartedService removes the intent it returns, so a later assertNull, as at 86,
        // proves that no second start happened.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(TFloatWinService.class.getName(), service.getComponent().getClassName());
        // By the time the assistant starts, the loading window's layout must already be cleared.
        assertNull(ProcessTap_RcUpdate.mHtml5FloatFlameLayout);
        return service;
    }

    private RecordedRequest takeRequestOfType(String type) throws Exception {
        RecordedRequest request;
        do {
            // takeRequest gives null after 10 seconds without a request, so a missing request
            // makes the test fail. Requests of other types are taken and dropped.
            request = server.takeRequest(10, TimeUnit.SECONDS);
        } while (!type.equals(request.getRequestUrl().queryParameter("type")));
        return request;
    }

    @Test
    public void newerScriptFileIsDownloadedThenTheAssistantStarts() throws Exception {
        replies.put("/sendGetTapRcUrlServlet?type=0", new MockResponse().setBody(server.url("/download/tap_rc") + ";new script;v2"));
        replies.put("/download/tap_rc", new MockResponse().setBody(new okio.Buffer().write(tapRc)));
        ProcessTap_RcUpdate.createExistTheTap_RcFloatWindow(app);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ProcessTap_RcUpdate.wmHtml5WndParams.type);
        TextView progressTv = ProcessTap_RcUpdate.mHtml5FloatFlameLayout.findViewById(R.id.load_app_data_progress_txt);

        Intent service = waitForTheAssistant();
        assertEquals(0, service.getIntExtra("float_win_type", -1));
        assertEquals("ais_debug_msg_value", service.getStringExtra("ais_debug_msg"));
        HttpUrl check = takeRequestOfType("0").getRequestUrl();
        assertEquals(app.getPackageName(), check.queryParameter("pageName"));
        // On the first run no "md5_code" is stored, and the check sends "1.0", the same value the
        // activity check sends at 79.
        assertEquals("1.0", check.queryParameter("version"));
        File file = new File(Environment.getExternalStorageDirectory(), "ais_script/com.ais.em.qqxw/" + app.getString(R.string.download_rc_file_name));
        assertArrayEquals(tapRc, Files.readAllBytes(file.toPath()));
        assertEquals("100%", progressTv.getText().toString());
        assertEquals("v2", SpUtils.getString(app, "md5_code", null));
        assertEquals("1.0", takeRequestOfType("activity").getRequestUrl().queryParameter("version"));

        // run again: the backend has nothing newer
        file.delete();
        // On the second run the check sends the stored "v2" as its version (87), gets the
        // no-update text, and so starts the assistant once without downloading anything; the
        // deleted file stays absent (89).
        replies.put("/sendGetTapRcUrlServlet?type=0", new MockResponse().setBody(app.getString(R.string.main_update_ais_app)));
        ProcessTap_RcUpdate.createExistTheTap_RcFloatWindow(app);
        waitForTheAssistant();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("v2", takeRequestOfType("0").getRequestUrl().queryParameter("version"));
        takeRequestOfType("activity");
        assertFalse(file.exists());
    }

    @Test
    public void failedDownloadServerErrorOrCloseIconOnlyStartTheAssistant() throws Exception {
        // a newer script file whose download fails is not taken as had
        replies.put("/sendGetTapRcUrlServlet?type=0", new MockResponse().setBody(server.url("/download/tap_rc") + ";new script;v2"));
        // The connection drops once the download is requested, and "md5_code" stays unset, so the
        // next check still sends the old version.
        replies.put("/download/tap_rc", new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        ProcessTap_RcUpdate.createExistTheTap_RcFloatWindow(app);
        waitForTheAssistant();
        assertNull(SpUtils.getString(app, "md5_code", null));

        // A server error on the check still ends with the assistant starting.
        replies.put("/sendGetTapRcUrlServlet?type=0", new MockResponse().setResponseCode(500));
        ProcessTap_RcUpdate.createExistTheTap_RcFloatWindow(app);
        waitForTheAssistant();

        ProcessTap_RcUpdate.createExistTheTap_RcFloatWindow(app);
        // The type=0 reply is still the 500 from above, and clicking the close icon of the loading
        // window is enough to start the assistant.
        ProcessTap_RcUpdate.mHtml5FloatFlameLayout.findViewById(R.id.close_loading_window_iv).performClick();
        waitForTheAssistant();
    }

    @Test
    public void newerAppVersionIsDownloadedAndInstalled() throws Exception {
        // The same "url;description;version" form, here naming version 1.1 while the app sends 1.0
        // (121).
        replies.put("/sendGetTapRcUrlServlet?type=activity", new MockResponse().setBody(server.url("/download/app-1.1.apk") + ";1.1;1.1"));
        replies.put("/download/app-1.1.apk", new MockResponse().setBody(new okio.Buffer().write(tapRc)));
        AisVersionUtil.checkTheLattestScriptVersion(app.getPackageName(), AisVersionUtil.getVerName(app), "activity");

        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        // The install intent carries the APK MIME type and a content URI from the named provider
        // authority, and the download is saved under AisAppDownloadLoc with the file name taken
        // from the URL.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.imodgames.installAPk.provider", install.getData().getAuthority());
        assertArrayEquals(tapRc, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "AisAppDownloadLoc/app-1.1.apk").toPath()));
        assertEquals("1.0", takeRequestOfType("activity").getRequestUrl().queryParameter("version"));
    }
}
