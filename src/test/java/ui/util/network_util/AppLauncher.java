/*
 * Starts MainActivity under Robolectric against whatever backend the stored address points to,
 * waits for the script list to load or fail, then prints the visible state: list rows, hint,
 * floating window texts, toasts, started services and activities, and every file under external
 * storage. Nothing is asserted; the output is for reading.
 */
package ui.util.network_util;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import api.ContextUtil;

import com.ais.em.qqxw.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ui.activity.MainActivity;

/**
 * Starts the app in its host here, Robolectric, against the backend at the app's default address
 * (the stand-in, `java stubs/BackendStub.java`), and prints what it shows and does. Not in the default
 * test run; start it with `mvn test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        ContextUtil app = (ContextUtil) RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView listView = activity.findViewById(R.id.main_script_list);
        TextView hintTv = activity.findViewById(R.id.main_hint_tv);
        // Stops when an adapter is set or the hint shows the no-data text, or after 1000 rounds of
        // 10 ms, about ten seconds; sleeping lets the app's network threads answer and idle then
        // runs what they posted to the main thread.
        for (int i = 0; i < 1000 && listView.getAdapter() == null
                && !hintTv.getText().toString().equals(app.getString(R.string.html_server_no_date)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("== script list (" + (listView.getVisibility() == View.VISIBLE ? "shown" : "hidden") + ")");
        for (int i = 0; listView.getAdapter() != null && i < listView.getAdapter().getCount(); i++) {
            // Passing null as convertView makes the adapter build a fresh row for each item.
            System.out.println("  " + ((TextView) listView.getAdapter().getView(i, null, listView)).getText());
        }
        System.out.println("== hint (" + (hintTv.getVisibility() == View.VISIBLE ? "shown" : "hidden") + "): " + hintTv.getText());
        System.out.println("== float window");
        printTexts(ProcessTap_RcUpdate.mHtml5FloatFlameLayout);
        System.out.println("== toasts: " + ShadowToast.shownToastCount() + ", latest: " + ShadowToast.getTextOfLatestToast());
        // Each get call removes the intent it returns, so these loops drain and print every
        // recorded start.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("== started service: " + intent + " " + intent.getExtras());
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("== started activity: " + intent);
        }
        System.out.println("== files written");
        printFiles(Environment.getExternalStorageDirectory());
    }

    private static void printTexts(View view) {
        // Buttons extend TextView, so their labels print too; other leaf views print nothing.
        if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void printFiles(File file) {
        File[] children = file.listFiles();
        // listFiles is null for a plain file, which is printed with its size, and empty for an
        // empty directory, which prints nothing.
        if (children == null) {
            System.out.println("  " + file + " (" + file.length() + " bytes)");
        } else {
            for (File child : children) {
                printFiles(child);
            }
        }
    }
}
