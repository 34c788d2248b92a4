/*
 * Checks the startup script list against replies to sendTyTServlet: entries other than this app's
 * own package are listed, while an empty list or a server error hides the list and shows the hint
 * with the matching toast.
 */
package ui.util.network_util;

import static org.junit.Assert.assertEquals;

import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ais.em.qqxw.R;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ui.activity.MainActivity;

public class ScriptListTest extends AppTestBase {

    private void replyScripts(String scriptsJson) {
        // The backend reply is Base64 of an object whose userid holds the array as an escaped
        // string; for "[]" that is {"userid":"[]"} encoded without line breaks.
        String json = "{\"userid\":\"" + scriptsJson.replace("\"", "\\\"") + "\"}";
        replies.put("/sendTyTServlet", new MockResponse().setBody(Base64.encodeToString(json.getBytes(), Base64.NO_WRAP)));
    }

    @Test
    public void startListsTheBackendsScriptsButThisApp() throws Exception {
        replyScripts("[{\"pageName\":\"com.ais.em.qqxw\"},{\"pageName\":\"com.game.one\"},{\"pageName\":\"com.game.two\"}]");
        MainActivity activity = startApp();
        ListView listView = activity.findViewById(R.id.main_script_list);
        TextView hintTv = activity.findViewById(R.id.main_hint_tv);

        waitFor(() -> listView.getAdapter() != null);
        // Three entries come back, but the one named after this app is dropped, leaving two in
        // server order.
        assertEquals(2, listView.getAdapter().getCount());
        assertEquals("com.game.one", ((TextView) listView.getAdapter().getView(0, null, listView)).getText().toString());
        assertEquals("com.game.two", ((TextView) listView.getAdapter().getView(1, null, listView)).getText().toString());
        assertEquals(View.VISIBLE, listView.getVisibility());
        assertEquals(View.GONE, hintTv.getVisibility());
    }

    @Test
    public void emptyListAndServerErrorShowTheHint() throws Exception {
        replyScripts("[]");
        MainActivity activity = startApp();
        ListView listView = activity.findViewById(R.id.main_script_list);
        TextView hintTv = activity.findViewById(R.id.main_hint_tv);
        // An empty list still sets an adapter, so waiting for it works here too.
        waitFor(() -> listView.getAdapter() != null);
        assertEquals(app.getString(R.string.html_load_script_list_date_failed01), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, listView.getVisibility());
        assertEquals(View.VISIBLE, hintTv.getVisibility());

        ProcessTap_RcUpdate.certainCloseFloatWnd();
        // Replacing the reply with status 500 makes the second start take the error path: the
        // no-data hint text in the red color, with the list hidden.
        replies.put("/sendTyTServlet", new MockResponse().setResponseCode(500));
        MainActivity failed = startApp();
        TextView failedHintTv = failed.findViewById(R.id.main_hint_tv);
        waitFor(() -> app.getString(R.string.html_server_no_date).equals(failedHintTv.getText().toString()));
        assertEquals(app.getString(R.string.html_load_script_list_date_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getColor(R.color.color_ce102c), failedHintTv.getCurrentTextColor());
        assertEquals(View.GONE, ((ListView) failed.findViewById(R.id.main_script_list)).getVisibility());
        assertEquals(View.VISIBLE, failedHintTv.getVisibility());
    }
}
