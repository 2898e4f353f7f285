package com.bralaria.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bralaria.wifienhance.MainActivity;

import java.io.File;
import java.util.Timer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class PopupAdTest {

	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.freshApp();
	}

	private MainActivity startWithCachedPopup() throws Exception {
		MainActivity activity = TestSupport.startApp().get();
		File cache = new File(Environment.getExternalStorageDirectory(), "hm/popone.png");
		// A back press shows only a cached pop-up, so this waits until the image is saved and not
		// empty.
		TestSupport.await(() -> cache.exists() && cache.length() > 0);
		return activity;
	}

	/** The first back press shows the cached pop-up; its click downloads the app. */
	@Test
	public void backPressShowsPopupAndClickDownloads() throws Exception {
		MainActivity activity = startWithCachedPopup();

		activity.onBackPressed();
		Dialog dialog = TestSupport.await(() -> ShadowDialog.getLatestDialog());
		assertTrue(dialog instanceof PopupAdDialog && dialog.isShowing());
		// The first back press also shows the press-again toast and does not leave.
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertNotNull(server.awaitRequest("/intercut/stat/displayed?", 5000));

		ImageView image = (ImageView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		image.performClick();
		// Clicking the image closes the pop-up before downloading.
		assertFalse(dialog.isShowing());
		assertTrue(server.awaitRequest("/intercut/stat/clicked?", 5000).contains("ad_id=201"));
		Intent installer = TestSupport.nextStartedActivity(Intent.ACTION_VIEW);
		// The installer is opened with the APK MIME type.
		assertEquals("application/vnd.android.package-archive", installer.getType());
		File apk = new File(activity.getFilesDir(), "popone.apk");
		assertEquals(apk.getPath(), installer.getData().getPath());
		assertTrue(apk.length() > 0);
		assertNotNull(server.awaitRequest("/intercut/stat/downloaded?", 5000));
		NotificationManager notifications = activity.getSystemService(NotificationManager.class);
		// The notification id is the pop-up ad's id, 201.
		assertNotNull(shadowOf(notifications).getNotification(201));
	}

	/** A download that fails stops and its notification says so. */
	@Test
	public void failedDownloadIsShownAsFailed() throws Exception {
		MainActivity activity = startWithCachedPopup();
		server.setFailingPath("/files/");
		activity.onBackPressed();
		Dialog dialog = TestSupport.await(() -> ShadowDialog.getLatestDialog());
		((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0).performClick();
		TestSupport.awaitNotificationTitle(201, "下载失败 popone.apk");
	}

	/** At most one pop-up in 10 s, and none without a network. */
	@Test
	public void popupSpacingAndNetwork() throws Exception {
		MainActivity activity = startWithCachedPopup();
		HiConnect connect = HiConnect.getHmConnectInstance(activity);

		connect.showPopUpAd(activity);
		Dialog first = ShadowDialog.getLatestDialog();
		assertTrue(first.isShowing());
		first.dismiss();
		connect.showPopUpAd(activity);
		// Within 10 s of the last pop-up no new dialog is made, so the latest is still the first.
		assertEquals(first, ShadowDialog.getLatestDialog());

		// Moves the last display 11 s back, past the 10 s spacing, so only the missing network can
		// stop the pop-up.
		new PrefsStore(activity, "lastdisptim").putLong("lastdisptime", System.currentTimeMillis() - 11000);
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		connect.showPopUpAd(activity);
		assertEquals(first, ShadowDialog.getLatestDialog());
	}

	/** An ad is chosen from the given index on, skipping ones installed or already activated. */
	@Test
	public void nextAdSkipsInstalledAndActivated() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		JSONArray ads = new JSONArray("[{\"package_name\":\"com.example.a\"},{\"package_name\":\"com.example.b\"},"
				+ "{\"package_name\":\"com.example.c\"}]");
		// Starting at index 1, "com.example.b" is neither installed nor activated.
		assertEquals(1, PromoHelper.getNextAdIndex(context, ads, 1));
		// An "acts" + package + "acttime" entry in "hmbanneractan" marks b activated, so it is
		// skipped.
		new PrefsStore(context, "hmbanneractan").putLong("actscom.example.bacttime", 5L);
		assertEquals(2, PromoHelper.getNextAdIndex(context, ads, 1));
		TestSupport.install("com.example.c");
		// With c installed too, the search wraps round to index 0.
		assertEquals(0, PromoHelper.getNextAdIndex(context, ads, 1));
		TestSupport.install("com.example.a");
		// With every ad skipped the answer is -1.
		assertEquals(-1, PromoHelper.getNextAdIndex(context, ads, 1));
	}

	/** Once the downloaded app is installed AdActivationTracker reports it, and once it runs, its activation. */
	@Test
	public void haiReportsInstalledThenActived() throws Exception {
		TestSupport.startApp();
		Context context = RuntimeEnvironment.getApplication();
		Timer timer = new Timer();
		AdActivationTracker tracker = new AdActivationTracker(context, "popone", "201", "t201", timer, "com.example.popone");
		tracker.run();
		// Before the package is installed there is no install report.
		assertNull(server.awaitRequest("/intercut/stat/installed?", 200));

		// The "in" + package entry in "hmads" is the mark the tracker checks alongside the
		// installed package.
		new PrefsStore(context, "hmads").putInt("incom.example.popone", 1);
		TestSupport.run(TestSupport.install("com.example.popone"));
		tracker.run();
		assertTrue(server.awaitRequest("/intercut/stat/installed?", 5000).contains("ad_id=201"));
		// The activation report carries the track id, t201.
		assertTrue(server.awaitRequest("/intercut/stat/actived?", 8000).contains("track_id=t201"));
	}
}
