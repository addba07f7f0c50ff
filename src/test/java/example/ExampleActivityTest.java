/*
 * Runs ExampleActivity end to end against a local TrackerServer. The test first resets the stat
 * and engine singletons and points both upload hosts at the server, then creates the activity and
 * waits for the activity id to be stored before starting and resuming it. It clicks share, pauses,
 * and lets the upload delay pass, after which the single report must hold the activity id, app
 * key, channel, share event and page time. Last, it checks that the exit dialog lists both
 * recommended apps.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;

import com.dordato.JXTGEngine;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import tracker.TrackerServer;
import unnamed.StatTestState;
import unnamed.UploadScheduler;

/** Runs the example host app against the stand-in tracker server and prints what it reports. */
@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {
    @Test
    public void exampleReportsItsUseAndShowsTheExitDialog() throws Exception {
        // Port 0 lets the system pick a free port; url() reports the one chosen.
        TrackerServer server = new TrackerServer("127.0.0.1", 0);
        StatTestState.reset();
        JXTGEngine.getInstance().isShowing = false;
        UploadScheduler.reportHost = server.url();
        UploadScheduler.trackHost = server.url();
        // Neither package is installed, so the grid should show both entries.
        RuntimeEnvironment.getApplication().getSharedPreferences("online_config", 0).edit()
                .putString("recommendAppList", "[{\"url\":\"market://details?id=com.example.puzzle\",\"title\":\"Puzzle\"},"
                        + "{\"url\":\"market://details?id=com.example.racer\",\"title\":\"Racer\"}]").commit();
        try {
            ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).create();
            ExampleActivity activity = controller.get();
            // create() runs only onCreate, which starts the activity id fetch; the test waits for
            // the id in "NORDAZA_SF" before going on.
            StatTestState.await(() -> !activity.getSharedPreferences("NORDAZA_SF", 0).getString("activityid", "").isEmpty());
            controller.start().resume();
            ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).performClick();
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            // A few milliseconds on screen make the page time at least 1, which the v=[1-9]
            // pattern needs.
            Thread.sleep(5);
            controller.pause();
            // Advances the main looper clock 10 s so that the delayed upload posted by pause runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            StatTestState.await(() -> server.reports.size() == 1);
            // Waits for background stat tasks, so that none of them finishes during a later test.
            StatTestState.awaitTasks();

            String report = server.reports.get(0);
            assertTrue(report, report.contains("c:" + server.activityId(ExampleActivity.APP_KEY) + "\n"));
            assertTrue(report, report.contains("\tak=" + ExampleActivity.APP_KEY + "\tic=example-channel\t"));
            assertTrue(report, report.contains("t=cec\te=click\tk=share\tv=1\t\n"));
            assertTrue(report, report.matches("(?s).*t=pt\te=example.ExampleActivity\tv=[1-9]\\d*\t\n"));

            activity.onBackPressed();
            AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
            GridView apps = (GridView) shadowOf(exit).getView();
            assertEquals(2, apps.getAdapter().getCount());
            System.out.println("Example: " + server.reports.size() + " report received by the tracker; the exit dialog \""
                    + shadowOf(exit).getTitle() + "\" lists " + apps.getAdapter().getCount() + " recommended apps");
        } finally {
            // Stops the server even when an assertion fails, freeing its port.
            server.stop();
        }
    }
}
