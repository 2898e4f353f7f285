/*
 * Drives the banner ad through the real main screen under Robolectric, with TestSupport.freshApp
 * giving a fresh app and the StandInServer whose requests each test awaits by path prefix. Each
 * test starts MainActivity, waits for the HiAdview to get a child and then checks one behavior:
 * display and click reports with the APK download, tablet sizing, retry after a failed fetch and
 * the thread answers arrive on, the failed-download notification, opening the target page for
 * click_event 1, and the window and beside-view placements. setFailingPath makes a path prefix
 * fail and null undoes it, so the order of those calls inside a test matters.
 */
package com.bralaria.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bralaria.wificrack.util.a.AdManager;
import com.bralaria.wifienhance.MainActivity;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.StandInServer;
import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {

	/**
	 * Replaced in setUp, so each test sees only its own requests and settings.
	 */
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.freshApp();
	}

	/** The banner the main screen shows: the HiAdview added at its bottom, once it shows an ad. */
	private View shownBanner(MainActivity activity) throws Exception {
		// Relies on the banner being the content view's last child; otherwise the cast fails.
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		HiAdview banner = (HiAdview) content.getChildAt(content.getChildCount() - 1);
		// Returns the banner's first child once there is one, through TestSupport.await.
		return TestSupport.await(() -> banner.getChildCount() > 0 ? banner.getChildAt(0) : null);
	}

	/** The banner shows the ad's picture, reports it, and a click asks to download the app. */
	@Test
	public void bannerShowsAdAndClickDownloads() throws Exception {
		MainActivity activity = TestSupport.startApp().get();
		View ad = shownBanner(activity);
		// The picture the server serves for this ad is expected to be 320 px wide.
		assertEquals(320, ((BitmapDrawable) ad.getBackground()).getBitmap().getWidth());
		// A wait of 0: the fetch must already be recorded once the banner shows.
		assertTrue(server.awaitRequest("/api/sdk/ad/get?", 0).startsWith("TLS "));
		// The display report names ad 101, the same id the notification check below uses.
		assertTrue(server.awaitRequest("/api/sdk/stat/displayed?", 5000).contains("ad_id=101"));

		ad.performClick();
		assertNotNull(server.awaitRequest("/api/sdk/stat/clicked?", 5000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("免费体验应用:banner!", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The installer is opened with the file downloaded under the app's files directory.
		Intent installer = TestSupport.nextStartedActivity(Intent.ACTION_VIEW);
		File apk = new File(activity.getFilesDir(), "banner.apk");
		assertEquals(apk.getPath(), installer.getData().getPath());
		assertTrue(apk.length() > 0);
		assertNotNull(server.awaitRequest("/api/sdk/stat/downloaded?", 5000));
		// The download notification's id is the ad id, 101.
		assertNotNull(shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(101));
	}

	/** On a tablet, whose narrower side is 980 px or more, the banner takes the screen's width. */
	@Test
	@Config(qualifiers = "w600dp-h960dp-xhdpi")
	public void bannerOnTabletHasSize() throws Exception {
		View ad = shownBanner(TestSupport.startApp().get());
		// w600dp at xhdpi is 600 × 2 = 1200 px, over 980, so the width is 1200 and the height 1200
		// × 50 / 320 = 187 in integer division.
		assertEquals(1200, ad.getLayoutParams().width);
		assertEquals(1200 * 50 / 320, ad.getLayoutParams().height);
	}

	/**
	 * A failed fetch is answered as one, an error status included, and the banner tries again at
	 * the next refresh; a loaded ad is handed over on the main thread.
	 */
	@Test
	public void failedFetchIsRetried() throws Exception {
		// The first fetch fails; once it has been seen, failing is switched off so the next
		// refresh shows the banner.
		server.setFailingPath("/api/sdk/ad/get");
		MainActivity activity = TestSupport.startApp().get();
		assertNotNull(server.awaitRequest("/api/sdk/ad/get?", 5000));
		server.setFailingPath(null);
		shownBanner(activity);

		BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
		DisplayAdNotifier notifier = new DisplayAdNotifier() {
			public void getDisplayAdResponse(View v) {
				answers.add(Looper.myLooper() == Looper.getMainLooper() ? "ad on main thread" : "ad on another thread");
			}

			public void getDisplayAdResponseFailed(String result) {
				answers.add(result);
			}
		};
		// Each getDisplayAd call below gets exactly one answer through the notifier.
		server.setFailingPath("/api/sdk/ad/get");
		HiConnect.getHmConnectInstance().getDisplayAd(notifier);
		// poll gives null until an answer arrives; a failing fetch answers "Network error.".
		assertEquals("Network error.", TestSupport.await(answers::poll));
		server.setFailingPath(null);
		HiConnect.getHmConnectInstance().getDisplayAd(notifier);
		// A successful fetch must call back on the main looper.
		assertEquals("ad on main thread", TestSupport.await(answers::poll));
	}

	/** A download that fails stops and its notification says so. */
	@Test
	public void failedDownloadIsShownAsFailed() throws Exception {
		View ad = shownBanner(TestSupport.startApp().get());
		// The "/files/" prefix makes the APK download fail while ads still load.
		server.setFailingPath("/files/");
		ad.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The notification with the ad's id 101 must get the failure title.
		TestSupport.awaitNotificationTitle(101, "下载失败 banner.apk");
	}

	/** click_event 1 opens the ad's target in HiActivity instead. */
	@Test
	public void bannerClickOpensTarget() throws Exception {
		server.setBannerClickEvent(1);
		View ad = shownBanner(TestSupport.startApp().get());
		// Cleared so the next started activity is the one the click opens.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		ad.performClick();
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(HiActivity.class.getName(), page.getComponent().getClassName());
		// The target page URL travels in the INCLUDE_URL_KEY extra.
		assertEquals(server.url("/page/banner"), page.getStringExtra(SdkConstants.INCLUDE_URL_KEY));
	}

	/** The other placements: a window banner in the middle of the screen that can be removed, and one beside a view. */
	@Test
	public void bannerInWindowAndBesideView() throws Exception {
		MainActivity activity = TestSupport.startApp().get();
		AdManager adManager = activity.getAdManager();
		WindowManager windowManager = activity.getSystemService(WindowManager.class);

		adManager.addBannerToWindow(activity);
		HiAdview windowBanner = (HiAdview) TestSupport.await(() -> findHiAdview(windowManager));
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) windowBanner.getLayoutParams();
		Rect screen = new Rect(0, 0, windowManager.getDefaultDisplay().getWidth(), windowManager.getDefaultDisplay().getHeight());
		Rect frame = new Rect();
		// Gravity.apply turns the window's gravity, size and offsets into a frame on the screen;
		// equal centers mean the banner sits in the middle.
		Gravity.apply(params.gravity, params.width, params.height, screen, params.x, params.y, frame);
		assertEquals(screen.centerX(), frame.centerX());
		assertEquals(screen.centerY(), frame.centerY());
		adManager.removeWindowBanner();
		// Removing the window banner detaches it, so it has no parent.
		assertNull(windowBanner.getParent());

		Button button = (Button) activity.findViewById(com.beltevex.wifienhance.R.id.btn_switch);
		// With true, the banner is put before the button in the button's LinearLayout, at index 0.
		adManager.addBannerRelativeToView(activity, button, true);
		LinearLayout container = (LinearLayout) button.getParent();
		assertTrue(container.getChildAt(0) instanceof HiAdview);
		assertEquals(button, container.getChildAt(1));
	}

	private static View findHiAdview(WindowManager windowManager) {
		// Scans the views added through the window manager; null while none is a HiAdview, so the
		// await keeps waiting.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
			if (view instanceof HiAdview) {
				return view;
			}
		}
		return null;
	}
}
