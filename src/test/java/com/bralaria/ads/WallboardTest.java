package com.bralaria.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;
import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class WallboardTest {

	private StandInServer server;

	/** The wallboard screen openWallboard opened last. */
	private ActivityController<HiActivity> wallboardScreen;

	/**
	 * Callbacks arrive on other threads while the test reads the list.
	 */
	private final List<String> points = new CopyOnWriteArrayList<String>();

	private final HiNotifier notifier = new HiNotifier() {
		public void getUpdatePoints(int pointsBalance) {
			points.add("" + pointsBalance);
		}

		public void getUpdatePointsFailed(String error) {
			points.add(error);
		}

		public void getUpdatePoints(int pointsBalance, int pointsEarned) {
			points.add(pointsBalance + "+" + pointsEarned);
		}
	};

	@Before
	public void setUp() throws Exception {
		server = TestSupport.freshApp();
	}

	/** Opens the wallboard as HiConnect.showOffers does and answers its "wallboard" interface. */
	private HiActivity.WallBoardJavaScriptInterfaceNow openWallboard() throws Exception {
		TestSupport.startApp();
		Application app = RuntimeEnvironment.getApplication();
		// Clearing leaves only the activity showOffers starts.
		shadowOf(app).clearNextStartedActivities();
		HiConnect.getHmConnectInstance().showOffers(notifier);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(HiActivity.class.getName(), intent.getComponent().getClassName());
		// Robolectric does not start the intent's activity, so it is built and set up from the
		// intent here.
		wallboardScreen = Robolectric.buildActivity(HiActivity.class, intent).setup();
		// HiActivity.webView is static and belongs to the screen set up last.
		assertTrue(shadowOf(HiActivity.webView).getLastLoadedUrl()
				.startsWith("https://api.offerwall.example/api/sdk/wallboard?app_code=YOUR_HM_APP_ID&"));
		return (HiActivity.WallBoardJavaScriptInterfaceNow) shadowOf(HiActivity.webView).getJavascriptInterface("wallboard");
	}

	/** Download from the wallboard, install, run; the reports award points; the update offer. */
	@Test
	public void wallboardDownloadAwardsPoints() throws Exception {
		server.offerUpdate("newapp", server.url("/files/com.example.newapp.apk"));
		server.setHmAward(10);
		HiActivity.WallBoardJavaScriptInterfaceNow wallboard = openWallboard();

		wallboard.dispatch("download", server.wallboardOffer());
		assertTrue(server.awaitRequest("/wallboard/stat/downloaded?", 5000).contains("ad_id=301"));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "hm/wallapp.apk").length() > 0);
		// The installer is opened on the APK in the "hm" folder of external storage.
		assertEquals("/sdcard/hm/wallapp.apk", TestSupport.nextStartedActivity(Intent.ACTION_VIEW).getData().getPath());

		// The download thread looks for the package just after opening the installer; the user
		// installs it a moment later.
		Thread.sleep(1000);
		TestSupport.run(TestSupport.install("com.example.wallapp"));
		TestSupport.await(() -> points.size() >= 2);
		assertEquals("10", points.get(0));
		// With an award of 10, the first answer is the balance 10; the second is balance 20 with
		// 10 earned.
		assertEquals("20+10", points.get(1));
		assertNotNull(server.awaitRequest("/wallboard/stat/installed?", 0));
		// After the points, the update offered for "newapp" is shown as a dialog.
		assertEquals("应用newapp有新版本", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/** A download the server answers with an error status installs nothing, and its notification says it failed. */
	@Test
	public void failedDownloadIsShownAsFailed() throws Exception {
		server.setFailingPath("/files/");
		openWallboard().dispatch("download", server.wallboardOffer());
		TestSupport.awaitNotificationTitle(301, "下载失败 wallapp.apk");
		// A failed download never opens the installer.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** Only a link to the service's own host opens inside the wallboard; any other goes to the browser. */
	@Test
	public void foreignLinksLeaveTheWallboard() throws Exception {
		openWallboard();
		WebViewClient client = shadowOf(HiActivity.webView).getWebViewClient();
		// The own host appears only in the query; a link is kept inside by its host, not by the
		// text it contains.
		String foreign = "https://other.example/page?from=exp.adsdk.example";
		client.shouldOverrideUrlLoading(HiActivity.webView, foreign);
		assertEquals(foreign, TestSupport.nextStartedActivity(Intent.ACTION_VIEW).getDataString());
		// The foreign page is not loaded in the wallboard's WebView.
		assertFalse(foreign.equals(shadowOf(HiActivity.webView).getLastLoadedUrl()));

		String own = "https://exp.adsdk.example/api/sdk/wallboard/detail";
		client.shouldOverrideUrlLoading(HiActivity.webView, own);
		assertEquals(own, shadowOf(HiActivity.webView).getLastLoadedUrl());
	}

	/** An installed offer's activity check, started when the app is added, ends when the wallboard closes. */
	@Test
	public void activityCheckEndsWithWallboard() throws Exception {
		openWallboard();
		HiActivity activity = wallboardScreen.get();
		Application app = RuntimeEnvironment.getApplication();
		new PrefsStore(app, "hmads").putInt("incom.example.wallapp", 1);
		new PrefsStore(app, "hmads").putValue("com.example.wallapp", server.wallboardOffer());
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.wallapp")));
		// Adding the package starts activeTimer on the wallboard screen; await waits until it is
		// set.
		Timer check = TestSupport.await(() -> activity.activeTimer);
		wallboardScreen.pause().stop().destroy();
		// Timer.schedule throws IllegalStateException once the timer is cancelled, which shows
		// destroy cancelled the check.
		assertThrows(IllegalStateException.class, () -> check.schedule(new TimerTask() {
			public void run() {
			}
		}, 1000));
	}

	/** ActivationPoller, for an app downloaded before: install and activation reports award points. */
	@Test
	public void activationPollerAwardsPoints() throws Exception {
		server.setHmAward(7);
		openWallboard();
		Application app = RuntimeEnvironment.getApplication();
		new PrefsStore(app, "hmads").putInt("incom.example.wallapp", 1);
		TestSupport.run(TestSupport.install("com.example.wallapp"));
		new ActivationPoller(app, "com.example.wallapp", "301", 10, new Timer(), "t301").run();
		assertTrue(server.awaitRequest("/wallboard/stat/installed?", 0).contains("ad_id=301"));
		TestSupport.await(() -> points.size() > 0);
		// With an award of 7, the first answer is balance 14 with 7 earned.
		assertEquals("14+7", points.get(0));
		// The activation is counted under the ad id in "hmactan".
		assertEquals(1, new PrefsStore(app, "hmactan").getInt("301actcount"));
	}

	/** checkstate answers each ad's state: 1 installed, 0 not downloaded, 3 downloading, 2 downloaded. */
	@Test
	public void checkstateStates() throws Exception {
		HiActivity.WallBoardJavaScriptInterfaceNow wallboard = openWallboard();
		Application app = RuntimeEnvironment.getApplication();
		TestSupport.install("com.example.a");
		File dir = new File(Environment.getExternalStorageDirectory(), "hm");
		dir.mkdirs();
		new File(dir, "c.apk").createNewFile();
		new File(dir, "d.apk").createNewFile();
		new File(dir, "e.apk").createNewFile();
		PrefsStore stats = new PrefsStore(app, "hmAppStats");
		// A start with no finish time, made just now, reads as downloading.
		stats.putLong("cdStart", System.currentTimeMillis());
		// A finish time with the file present reads as downloaded.
		stats.putLong("ddFinishTime", System.currentTimeMillis());
		// A start a minute old with no finish reads as not downloaded.
		stats.putLong("edStart", System.currentTimeMillis() - 60000);

		JSONObject query = new JSONObject();
		for (String name : new String[] { "a", "b", "c", "d", "e" }) {
			query.put(name, new JSONObject().put("package_name", "com.example." + name).put("ad_id", name)
					.put("app_name", name).toString());
		}
		JSONObject states = new JSONObject(wallboard.dispatch("checkstate", query.toString()));
		assertEquals("1", states.getJSONObject("a").getString("state"));
		assertEquals("0", states.getJSONObject("b").getString("state"));
		assertEquals("3", states.getJSONObject("c").getString("state"));
		assertEquals("2", states.getJSONObject("d").getString("state"));
		assertEquals("0", states.getJSONObject("e").getString("state"));
	}

	/** backPage goes back a page within a detail, and leaves from the list; backPage1 leaves; other keys are not taken. */
	@Test
	public void backPageLevels() throws Exception {
		HiActivity.WallBoardJavaScriptInterfaceNow wallboard = openWallboard();
		HiActivity activity = (HiActivity) HiActivity.webView.getContext();
		shadowOf(HiActivity.webView).setCanGoBack(true);
		// Keys other than back are not taken, and the WebView does not go back.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(0, shadowOf(HiActivity.webView).getGoBackInvocations());

		wallboard.dispatch("backPage", "{\"page_level\":\"detail\"}");
		// Going back within a detail happens asynchronously; the screen stays open.
		TestSupport.await(() -> shadowOf(HiActivity.webView).getGoBackInvocations() == 1);
		assertFalse(activity.isFinishing());
		wallboard.dispatch("backPage", "{\"page_level\":\"list\"}");
		// At the list level backPage finishes the screen.
		assertTrue(activity.isFinishing());

		// The first screen is finishing, so a new one is opened for backPage1.
		wallboard = openWallboard();
		activity = (HiActivity) HiActivity.webView.getContext();
		wallboard.dispatch("backPage1", "");
		assertTrue(activity.isFinishing());
	}
}
