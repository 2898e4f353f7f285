package com.talletra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bralaria.wificrack.util.a.DialogView;
import com.bralaria.wificrack.util.a.WifiService;
import com.bralaria.wifienhance.MainActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {

	private static final String APP = "com.example.offerapp";

	private StandInServer server;

	private Application app;

	private MainActivity activity;

	private File apk;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.freshApp();
		app = RuntimeEnvironment.getApplication();
		activity = TestSupport.startApp().get();
		TestSupport.front(app.getPackageName());
		TestSupport.startService(WifiService.class);
		apk = new File(Environment.getExternalStorageDirectory(), "download/" + APP + ".apk");
	}

	/** Opens the offer wall as the app does and picks the offer on its page. */
	private WebView pickOffer(String offer) throws Exception {
		shadowOf(app).clearNextStartedActivities();
		activity.getAdManager().showOfWall(activity);
		Intent intent = shadowOf(app).getNextStartedActivity();
		DialogView wall = Robolectric.buildActivity(DialogView.class, intent).setup().get();
		WebView webView = (WebView) ((ViewGroup) wall.findViewById(android.R.id.content)).getChildAt(0);
		TestSupport.await(() -> shadowOf(webView).getLastLoadedUrl());
		Object page = shadowOf(webView).getJavascriptInterface("dianle");
		page.getClass().getMethod("download", String.class).invoke(page, offer);
		return webView;
	}

	/** Waits, running the main looper, for the stand-in to get a request containing the text. */
	private String request(String text) throws Exception {
		return TestSupport.await(() -> server.awaitRequest(text, 0));
	}

	private boolean downloaded() {
		return apk.exists() && PrefUtil.isValidApk(app, apk.getPath());
	}

	private byte[] apkBytes() throws Exception {
		try (InputStream in = new URL(server.url("/files/" + APP + ".apk")).openStream()) {
			return in.readAllBytes();
		}
	}

	private Intent packageAdded() throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + APP)));
		TestSupport.await(() -> true);
		return shadowOf(app).getNextStartedActivity();
	}

	/** Hands the service an app to open (its add_open_app broadcast), once the start is reported. */
	private void openApp(String offer) throws Exception {
		LocalBroadcastManager.getInstance(app).sendBroadcast(
				new Intent(app.getPackageName() + "android.intent.action.add_open_app").putExtra("app", offer));
		request("package_name=" + APP + "&step_id=0");
	}

	/** The install is reported once; the wall loads the offer page; a pick is queued. */
	@Test
	public void offerWallQueuesPickedOffer() throws Exception {
		TestSupport.await(() -> PrefUtil.getString(app, "ism").equals("true"));
		Dianle.initDianleContext(activity, "appid", "eoe");
		WebView webView = pickOffer(server.offer());
		String url = shadowOf(webView).getLastLoadedUrl();
		assertTrue(url.startsWith(AppConstants.offerUrl + "device_id=") && url.contains("&downed_ad_ids="));
		TestSupport.await(() -> "offerapp已加入下载队列...请稍候...".equals(ShadowToast.getTextOfLatestToast()));
		TestSupport.nextStartedActivity(Intent.ACTION_VIEW);
		assertEquals(1, server.requests().stream().filter(r -> r.startsWith("POST /api/report_meta?")).count());
	}

	/** Download, installer, the app opened and used for its active time, report, reward. */
	@Test
	public void downloadInstallUseAndReward() throws Exception {
		pickOffer(server.offer());
		assertTrue(request("/api/report?").contains("package_name=" + APP + "&step_id=0"));
		assertEquals(apk.getPath(), TestSupport.nextStartedActivity(Intent.ACTION_VIEW).getData().getPath());
		assertTrue(downloaded());
		assertEquals("offerapp已下载成功，官方已验证，请放心安装试用", ShadowToast.getTextOfLatestToast());
		assertFalse(shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications().isEmpty());

		TestSupport.install(APP);
		assertEquals(new ComponentName(APP, APP + ".Main"), packageAdded().getComponent());
		TestSupport.await(() -> "温馨提示：请试用offerapp，然后体验30秒以获得积分！ ".equals(ShadowToast.getTextOfLatestToast()));

		TestSupport.front(APP);
		assertTrue(request("step_id=1").contains("&ad_id=401&t="));
		TestSupport.front(app.getPackageName());
		TestSupport.await(() -> PrefUtil.getString(app, "is_add_point_just_now").equals("true"));
		Robolectric.buildActivity(DialogView.class).setup();
		TestSupport.await(() -> "感谢试用offerapp,您已获得相应的奖励".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Every pending reward gets its toast, one each tick, however many are pending. */
	@Test
	public void everyPendingRewardIsToasted() throws Exception {
		DianleOfferHelpService.pendingRewardApps.clear();
		for (String name : new String[] {"one", "two", "three"}) {
			AdInfo reward = new AdInfo();
			reward.put("ad_name", name);
			DianleOfferHelpService.pendingRewardApps.add(reward);
		}
		PrefUtil.putString(app, "is_add_point_just_now", "true");
		Robolectric.buildActivity(DialogView.class).setup();
		TestSupport.await(() -> ShadowToast.showedToast("感谢试用three,您已获得相应的奖励"));
		assertTrue(ShadowToast.showedToast("感谢试用one,您已获得相应的奖励") && ShadowToast.showedToast("感谢试用two,您已获得相应的奖励"));
	}

	/** The offer page is loaded on the main thread, the only one a WebView takes calls on. */
	@Test
	public void offerPageLoadsOnMainThread() throws Exception {
		Thread[] loader = new Thread[1];
		WebView webView = new WebView(app) {
			@Override
			public void loadUrl(String url) {
				loader[0] = Thread.currentThread();
			}
		};
		AdRecorder.getInstance(app).loadWebUrl(webView, app);
		assertEquals(Looper.getMainLooper().getThread(), TestSupport.await(() -> loader[0]));
	}

	/** An app to open with no start time stored is rewarded once used for its active time, not before. */
	@Test
	public void openAppRewardedAfterItsActiveTime() throws Exception {
		openApp(new JSONObject(server.offer()).put("ad_active_time", "10").toString());
		TestSupport.front(APP);
		Thread.sleep(7000);
		assertNull(server.awaitRequest("step_id=1", 0));
		assertTrue(request("step_id=1").contains("&ad_id=401&t="));
	}

	/** A reward that could not be reported is kept and reported on a later tick. */
	@Test
	public void unreportedRewardIsKept() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		openApp(server.offer());
		TestSupport.front(APP);
		Thread.sleep(3000);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		request("step_id=1");
	}

	/** A package name that leads out of the download folder is not downloaded. */
	@Test
	public void downloadStaysInFolder() throws Exception {
		pickOffer(new JSONObject(server.offer()).put("pack_name", "../outside").toString());
		request("package_name=../outside&step_id=0");
		Thread.sleep(500);
		assertFalse(new File(Environment.getExternalStorageDirectory(), "outside.apk").exists());
		assertNull(server.awaitRequest("GET /files/", 0));
	}

	/** A partial download resumes from its length. */
	@Test
	public void partialDownloadResumes() throws Exception {
		byte[] whole = apkBytes();
		apk.getParentFile().mkdirs();
		Files.write(apk.toPath(), Arrays.copyOf(whole, 100));
		pickOffer(server.offer());
		assertTrue(request("| Range: ").startsWith("GET /files/" + APP + ".apk?") && request("| Range: ").endsWith("bytes=100-"));
		TestSupport.await(() -> downloaded());
		assertArrayEquals(whole, Files.readAllBytes(apk.toPath()));
	}

	/** A server that answers the resumed download with the whole file leaves the whole file. */
	@Test
	public void resumeAnsweredWholeStartsOver() throws Exception {
		server.setIgnoreRange(true);
		byte[] whole = apkBytes();
		apk.getParentFile().mkdirs();
		Files.write(apk.toPath(), Arrays.copyOf(whole, 100));
		pickOffer(server.offer());
		TestSupport.await(() -> downloaded());
		assertArrayEquals(whole, Files.readAllBytes(apk.toPath()));
	}

	/** The downloaded apps are kept: a restarted service still opens one once it is installed. */
	@Test
	public void listsSurviveServiceRestart() throws Exception {
		pickOffer(server.offer());
		TestSupport.nextStartedActivity(Intent.ACTION_VIEW);
		ServiceController<WifiService> restarted = Robolectric.buildService(WifiService.class).create();
		TestSupport.install(APP);
		shadowOf(app).clearNextStartedActivities();
		restarted.destroy();
		Robolectric.buildService(WifiService.class).create();
		assertEquals(new ComponentName(APP, APP + ".Main"), packageAdded().getComponent());
	}
}
