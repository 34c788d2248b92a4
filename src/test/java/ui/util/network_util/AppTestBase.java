/*
 * Gives every test a fresh MockWebServer, points the app's server_url preference at it, and
 * removes any floating window and the server afterwards. Tests fill replies before starting the
 * app; startApp runs MainActivity through its full setup lifecycle, and waitFor drives the main
 * looper while background calls finish.
 */
package ui.util.network_util;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.FileProvider;

import api.ContextUtil;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ui.activity.MainActivity;
import ui.util.SpUtils;
import ui.util.retrofits.RetrofitApiManager;

/** A local backend for each test (replies by path, and by "?type=" for the update checks) and the app it serves. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final MockWebServer server = new MockWebServer();
    /**
     * A concurrent map because the dispatcher reads it on server threads while a test may still be
     * adding entries.
     */
    protected final Map<String, MockResponse> replies = new ConcurrentHashMap<>();
    protected ContextUtil app;

    @Before
    public void startBackend() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String type = request.getRequestUrl().queryParameter("type");
                // The key is the path without query, plus ?type= and its value when a type
                // parameter exists, so a request to sendGetTapRcUrlServlet with type=1 and other
                // parameters looks up "/sendGetTapRcUrlServlet?type=1"; any key without a reply
                // gets 404.
                MockResponse reply = replies.get(request.getRequestUrl().encodedPath() + (type == null ? "" : "?type=" + type));
                return reply != null ? reply : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        app = (ContextUtil) RuntimeEnvironment.getApplication();
        SpUtils.putString(app, RetrofitApiManager.SERVER_URL_KEY, server.url("/").toString());
        // each test has a new sdcard folder, and FileProvider keeps the first one's
        Field pathCache = FileProvider.class.getDeclaredField("sCache");
        pathCache.setAccessible(true);
        ((Map<?, ?>) pathCache.get(null)).clear();
    }

    @After
    public void closeWindowAndBackend() throws Exception {
        // The window lives in a static field, so it is closed here before the next test starts the
        // app again.
        ProcessTap_RcUpdate.certainCloseFloatWnd();
        server.shutdown();
    }

    protected MainActivity startApp() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds, as the app's threads answer. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After about ten seconds without success the assertion fails the test instead of letting
        // it continue.
        assertTrue(condition.getAsBoolean());
    }
}
