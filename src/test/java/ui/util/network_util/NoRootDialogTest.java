/*
 * Checks the floating window shown at startup when no su binary is found: its titles, its three
 * closing controls, the guide link, and the button that either opens an installed cloud-phone app
 * or downloads and installs one from a local server.
 */
package ui.util.network_util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.widget.TextView;

import com.ais.em.qqxw.R;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ui.activity.MainActivity;

public class NoRootDialogTest extends AppTestBase {

    /**
     * Reads a TextView from the static floating window, which is null once the window closes.
     */
    private String textOf(int id) {
        return ((TextView) ProcessTap_RcUpdate.mHtml5FloatFlameLayout.findViewById(id)).getText().toString();
    }

    @Test
    public void dialogShowsAtStartAndEachOfItsControlsClosesTheApp() throws Exception {
        // Each round starts a fresh activity, because every one of these controls closes the
        // window and finishes the activity.
        for (int control : new int[]{R.id.root_iv_close, R.id.root_btn_certain_close, R.id.root_direction_for_use_tv}) {
            MainActivity activity = startApp();
            assertEquals(app.getString(R.string.app_name), textOf(R.id.root_page_title_tv));
            assertEquals(app.getString(R.string.root_dlg_title), textOf(R.id.root_script_name_tv));
            ProcessTap_RcUpdate.mHtml5FloatFlameLayout.findViewById(control).performClick();
            assertNull(ProcessTap_RcUpdate.mHtml5FloatFlameLayout);
            assertTrue(activity.isFinishing());
        }
        // The directions control also started a VIEW intent for the guide page.
        Intent guide = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, guide.getAction());
        assertEquals("http://www.guide.example/usersbook.html", guide.getDataString());

        // Registering a package with a launcher activity lets getLaunchIntentForPackage find it,
        // so the button switches to its open label and launches that package instead of
        // downloading.
        PackageInfo redFinger = new PackageInfo();
        redFinger.packageName = "com.redfinger.app";
        shadowOf(app.getPackageManager()).installPackage(redFinger);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.redfinger.app");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launch, new android.content.pm.ResolveInfo() {{
            activityInfo = new android.content.pm.ActivityInfo();
            activityInfo.packageName = "com.redfinger.app";
            activityInfo.name = "com.redfinger.app.Main";
        }});
        startApp();
        assertEquals(app.getString(R.string.root_open_red_finger), textOf(R.id.root_install_red_finger_btn));
        ProcessTap_RcUpdate.mHtml5FloatFlameLayout.findViewById(R.id.root_install_red_finger_btn).performClick();
        assertEquals("com.redfinger.app", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    private final MockWebServer cloudPhone = new MockWebServer();

    @After
    public void stopCloudPhoneServer() throws Exception {
        cloudPhone.shutdown();
    }

    private void startCloudPhoneServer(MockResponse reply) throws Exception {
        cloudPhone.enqueue(reply);
        // Listens on localhost at the port of the app's download address resource, so the app's
        // fixed download address reaches this server; one queued reply serves one request.
        cloudPhone.start(InetAddress.getByName("localhost"), HttpUrl.get(app.getString(R.string.root_install_red_finger_downLoc)).port());
    }

    @Test
    public void cloudPhoneAppIsDownloadedAndInstalled() throws Exception {
        byte[] apk = new byte[30000];
        apk[0] = 'P';
        // A 30000-byte body; the test later compares the saved file with it byte for byte.
        startCloudPhoneServer(new MockResponse().setBody(new okio.Buffer().write(apk)));
        startApp();
        ProcessTap_RcUpdate.mHtml5FloatFlameLayout.findViewById(R.id.root_install_red_finger_btn).performClick();
        // The downloading toast appears at once on click, before any bytes arrive.
        assertEquals(app.getString(R.string.root_downloading_and_install_redfinger_hint), ShadowToast.getTextOfLatestToast());

        // The install start comes after the download, so the test waits for it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The content URI must come from the app's FileProvider authority and grant read access so
        // the installer can open the file.
        assertEquals("com.imodgames.installAPk.provider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The bytes on disk under AisAppDownloadLoc must equal the served body.
        assertArrayEquals(apk, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "AisAppDownloadLoc/redfinger.apk").toPath()));
    }

    @Test
    public void failedDownloadOnlyTellsSo() throws Exception {
        startCloudPhoneServer(new MockResponse().setResponseCode(404));
        // After the 404 round the server is shut down, so the second round hits a closed port;
        // each round must end in the failure toast only.
        for (int i = 0; i < 2; i++) { // an error status, then the server down
            startApp();
            ProcessTap_RcUpdate.mHtml5FloatFlameLayout.findViewById(R.id.root_install_red_finger_btn).performClick();
            waitFor(() -> ShadowToast.showedToast(app.getString(R.string.root_downloading_failed_redfinger_hint)));
            ProcessTap_RcUpdate.certainCloseFloatWnd();
            cloudPhone.shutdown();
            ShadowToast.reset();
        }
        // No install activity may start after either failure.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
