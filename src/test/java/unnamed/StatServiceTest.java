/*
 * Robolectric tests of StatService against a local TrackerServer: activity id fetch, boot counting
 * across session timeouts, page and event durations, custom event counts, report line layout,
 * failed and delayed uploads, saving and loading stats, and the choice of instant upload by report
 * policy and network. setUp resets the shared stat singletons, sets report policy 1 and points
 * both upload hosts at the server; tearDown waits for background tasks before stopping the server.
 * Most tests trigger an upload by advancing the main looper 10 s and then read the report the
 * server kept.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.nordaza.statservice.StatConfig;
import com.nordaza.statservice.StatService;

import java.io.File;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import tracker.TrackerServer;

@RunWith(RobolectricTestRunner.class)
public class StatServiceTest {
	private TrackerServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		server = new TrackerServer("127.0.0.1", 0);
		StatTestState.reset();
		// Policy 1 is the one that uploads at once on mobile as well as wifi, as
		// instantUploadFollowsTheReportPolicyAndTheNetwork shows.
		StatConfig.setReportPolicy(1);
		UploadScheduler.reportHost = server.url();
		UploadScheduler.trackHost = server.url();
		activity = Robolectric.buildActivity(Activity.class).create().get();
	}

	@After
	public void tearDown() throws Exception {
		// Waiting first keeps a late upload from reaching a stopped server or running into the
		// next test.
		StatTestState.awaitTasks();
		server.stop();
	}

	/** Lets the 10 s upload delay pass and returns the n-th report that the tracker received. */
	private String uploadedReport(int n) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// The check uses >= n because earlier reports stay in the list; n is 1-based.
		StatTestState.await(() -> server.reports.size() >= n);
		return server.reports.get(n - 1);
	}

	private SharedPreferences prefs() {
		return activity.getSharedPreferences("NORDAZA_SF", Context.MODE_PRIVATE);
	}

	/** A host app's start, with the activity id already fetched on an earlier run. */
	private void startWithKnownActivityId() {
		// With the id already in "NORDAZA_SF", startStatService needs no campaign info request.
		prefs().edit().putString("activityid", server.activityId("key-1")).commit();
		StatService.startStatService(activity, "key-1");
	}

	private static long duration(String report, String regex) {
		// The pattern adds "\tv=(\d+)\t" to the given prefix; for example
		// "t=pt\te=Settings\tv=7\t" yields 7.
		Matcher m = Pattern.compile(regex + "\tv=(\\d+)\t").matcher(report);
		assertTrue(report, m.find());
		return Long.parseLong(m.group(1));
	}

	@Test
	public void startStatServiceFetchesTheActivityIdOnceAndKeepsIt() throws Exception {
		// With an empty channel the query carries "ic=" with no value, as the next assertion
		// checks.
		StatConfig.setInstallChannel(""); // and none in the manifest
		StatService.startStatService(activity, "key-1");
		StatTestState.await(() -> !prefs().getString("activityid", "").isEmpty());
		assertEquals(server.activityId("key-1"), prefs().getString("activityid", ""));
		assertTrue(server.queries.get(0), server.queries.get(0).contains("&ak=key-1&ic=&"));

		// After reset the model has no id, so the second start must read it from the preferences;
		// the server still saw only one query.
		StatTestState.reset();
		StatService.startStatService(activity, "key-1");
		assertEquals(server.activityId("key-1"), StatModel.getInstance().activityId);
		assertEquals(1, server.queries.size());
	}

	@Test
	public void resumeAfterTheSessionTimeoutIsANewBoot() throws Exception {
		startWithKnownActivityId();
		StatService.onResume(activity);
		StatService.onPause(activity);
		String first = uploadedReport(1);
		// The first resume after start counts as a boot, so bc=1.
		assertTrue(first, first.contains("\tbc=1\n"));

		StatService.onResume(activity);
		StatService.onPause(activity);
		String second = uploadedReport(2);
		// A resume within the 30 s session timeout is not a new boot, so bc=0.
		assertTrue(second, second.contains("\tbc=0\n"));

		// A 1 ms timeout plus a 5 ms sleep makes the next resume a new boot again.
		StatConfig.setSessionTimeoutMillis(1);
		Thread.sleep(5);
		StatService.onResume(activity);
		String third = uploadedReport(3);
		assertTrue(third, third.contains("\tbc=1\n"));
	}

	@Test
	public void namedPageReportsItsDuration() throws Exception {
		startWithKnownActivityId();
		StatService.trackBeginPage(activity, "Settings");
		Thread.sleep(5);
		StatService.trackEndPage(activity, "Settings");
		assertTrue(duration(uploadedReport(1), "t=pt\te=Settings") >= 5);
	}

	@Test
	public void customEventsCountPerIdAndLabelInTheReportLines() throws Exception {
		startWithKnownActivityId();
		StatService.trackCustomEvent(activity, "share", "menu");
		StatService.trackCustomEvent(activity, "share", "menu");
		StatService.trackCustomEvent(activity, "share", "button");
		// Events with an empty id or label are not counted; only the two share entries appear on
		// the cec line.
		StatService.trackCustomEvent(activity, "", "menu");
		StatService.trackCustomEvent(activity, "share", "");
		String[] lines = uploadedReport(1).split("\n");
		// Seven lines: version, activity id, app info, boot, custom event counts, and the empty
		// timed event and page time lines.
		assertEquals(7, lines.length);
		assertEquals("v:1.0", lines[0]);
		assertEquals("c:" + server.activityId("key-1"), lines[1]);
		assertTrue(lines[2], lines[2].startsWith("t=adi\tak=key-1\tic=test-channel\tsi=35\t"));
		assertTrue(lines[2], lines[2].matches(".*\tsw=[1-9]\\d*\tsh=[1-9]\\d*"));
		assertTrue(lines[3], lines[3].matches("t=bd\tbi=\\d+\tbc=1"));
		// Entries appear in the order first tracked, with share/menu counted twice, so v=2 before
		// button's v=1.
		assertEquals("t=cec\te=share\tk=menu\tv=2\te=share\tk=button\tv=1\t", lines[4]);
		assertEquals("t=cet\t", lines[5]);
		assertEquals("t=pt\t", lines[6]);
	}

	@Test
	public void timedEventReportsItsDuration() throws Exception {
		startWithKnownActivityId();
		StatService.trackCustomBeginEvent(activity, "level", "1");
		Thread.sleep(5);
		StatService.trackCustomEndEvent(activity, "level", "1");
		assertTrue(duration(uploadedReport(1), "t=cet\te=level\tk=1") >= 5);
	}

	@Test
	public void failedUploadPutsTheDataBackForTheNextUpload() throws Exception {
		startWithKnownActivityId();
		StatService.trackCustomEvent(activity, "share", "menu");
		// No context exists at "/missing", so the upload fails.
		UploadScheduler.trackHost = server.url() + "/missing";
		StatConfig.setMaxSendRetryCount(2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// The boot counted while the failed upload runs must survive: once the data is put back,
		// bootCount is 2 and the one bean has returned.
		StatModel.getInstance().incrementBootCount(); // a boot while the upload runs
		StatTestState.await(() -> StatModel.statBeans.size() == 1);
		assertEquals(2, StatModel.getInstance().bootCount);

		UploadScheduler.trackHost = server.url();
		StatService.trackCustomEvent(activity, "share", "menu");
		String report = uploadedReport(1);
		// The returned bean and the new event merge into one count of 2, and the report keeps
		// bc=2.
		assertTrue(report, report.contains("t=cec\te=share\tk=menu\tv=2\t\n"));
		assertTrue(report, report.contains("\tbc=2\n"));
	}

	@Test
	public void savedStatsAreLoadedAndUploadedOnTheNextBoot() throws Exception {
		// Policy 3 never uploads at once, so the data is saved to statData.st instead.
		StatConfig.setReportPolicy(3);
		startWithKnownActivityId();
		StatTestState.awaitTasks();
		StatService.onResume(activity);
		StatService.trackCustomEvent(activity, "share", "menu");
		File saved = new File(activity.getFilesDir(), "statData.st");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		StatTestState.await(saved::exists);
		// Nothing reached the server; the data lives only in the file.
		assertTrue(server.reports.isEmpty());

		StatTestState.reset();
		StatConfig.setReportPolicy(3);
		// A fresh start loads the file, uploads its event with bc=2 (the saved boot plus this one)
		// and deletes the file.
		StatService.startStatService(activity, "key-1");
		StatTestState.await(() -> server.reports.size() == 1);
		String report = server.reports.get(0);
		assertTrue(report, report.contains("t=cec\te=share\tk=menu\tv=1\t\n"));
		assertTrue(report, report.contains("\tbc=2\n"));
		assertFalse(saved.exists());
	}

	@Test
	public void savedStatsLoadBackWithoutViewsAndEventsNotYetEnded() throws Exception {
		StatModel model = StatModel.getInstance();
		// bootCount 2 is saved with the data; the "Open" page and the "level 2" event are never
		// ended.
		model.bootCount = 2;
		StatService.trackCustomEvent(activity, "share", "menu");
		StatService.trackBeginPage(activity, "Open");
		StatService.trackBeginPage(activity, "Main");
		StatService.trackCustomBeginEvent(activity, "level", "2");
		StatService.trackCustomBeginEvent(activity, "level", "1");
		Thread.sleep(5);
		StatService.trackEndPage(activity, "Main");
		StatService.trackCustomEndEvent(activity, "level", "1");
		StatModel.saveData(model, activity.getFilesDir().getPath());

		StatTestState.reset();
		// Loading adds the saved count to the current one: 1 + 2 = 3.
		model.bootCount = 1;
		assertTrue(model.loadData(activity));
		assertEquals(3, model.bootCount);
		StatBean bean = (StatBean) StatModel.statBeans.get(0);
		assertEquals("share menu 1", bean.eventId + " " + bean.label + " " + bean.count);
		// Only the page and the timed event that were ended come back; the open ones are dropped.
		assertEquals(1, StatModel.pageViews.size());
		PageView view = (PageView) StatModel.pageViews.get(0);
		assertEquals("Main", view.pageName);
		assertTrue(view.getDuration() >= 5);
		assertEquals(1, StatModel.eventTimes.size());
		StatEvent event = (StatEvent) StatModel.eventTimes.get(0);
		assertEquals("level 1", event.eventId + " " + event.label);
		assertTrue(event.getDuration() >= 5);
		assertFalse(new File(activity.getFilesDir(), "statData.st").exists());
		// The file is deleted after the first load, so a second load finds nothing and returns
		// false.
		assertFalse(model.loadData(activity));
	}

	@Test
	public void instantUploadFollowsTheReportPolicyAndTheNetwork() {
		StatModel.getInstance().activityId = "1001";
		assertTrue(network(false, true));
		// networkType is 2 on mobile only, 1 when wifi is up and -1 with no network.
		assertEquals(2, StatUtils.networkType);
		// Policy 1 uploads at once on any network, policy 2 only on wifi, policy 3 never, and none
		// do so without an activity id or a network.
		assertEquals("policy 1, 2, 3 on mobile", "true false false", instantByPolicy());
		assertTrue(network(true, true));
		assertEquals(1, StatUtils.networkType);
		assertEquals("on wifi", "true true false", instantByPolicy());
		StatModel.getInstance().activityId = "";
		assertEquals("without activity id", "false false false", instantByPolicy());
		StatModel.getInstance().activityId = "1001";
		assertFalse(network(false, false));
		assertEquals(-1, StatUtils.networkType);
		assertEquals("without network", "false false false", instantByPolicy());
	}

	private static String instantByPolicy() {
		StringBuilder result = new StringBuilder();
		for (int policy = 1; policy <= 3; policy++) {
			StatConfig.setReportPolicy(policy);
			// Puts a space before each result but the first, giving for example "true false
			// false".
			result.append(policy > 1 ? " " : "").append(StatUtils.isInstantUploadEnabled());
		}
		return result.toString();
	}

	private boolean network(boolean wifi, boolean mobile) {
		ShadowConnectivityManager connectivity = shadowOf(activity.getSystemService(ConnectivityManager.class));
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, wifi));
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, mobile));
		return StatUtils.checkNetwork(activity);
	}

	private static NetworkInfo info(int type, boolean available) {
		// A connected info is marked available and CONNECTED; otherwise it is DISCONNECTED and
		// unavailable.
		return ShadowNetworkInfo.newInstance(available ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, available,
				available ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}
}
