package com.bralaria.wifienhance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beltevex.wifienhance.R;
import com.bralaria.wifienhance.core.StickService;
import com.bralaria.wifienhance.widget.ArcProgressBar;
import com.bralaria.wifienhance.widget.NumProgressBar;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.StandInServer;
import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class EnhancerTest {

	private StandInServer server;

	private ActivityController<MainActivity> controller;

	private MainActivity activity;

	private NumProgressBar actual;

	private NumProgressBar fantasy;

	private Button button;

	private TextView step;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.freshApp();
		controller = TestSupport.startApp();
		activity = controller.get();
		TestSupport.startService(EnhanceService.class);
		actual = (NumProgressBar) activity.findViewById(R.id.actual_progress);
		fantasy = (NumProgressBar) activity.findViewById(R.id.fantasy_progress);
		button = (Button) activity.findViewById(R.id.btn_switch);
		step = (TextView) activity.findViewById(R.id.running_step);
	}

	/** The offer wall reports 50 points when the app comes back. */
	private void unlock() throws Exception {
		server.setOfferWallPoints(50);
		controller.pause().resume();
		TestSupport.await(() -> activity.getAdManager().isUnlocked());
	}

	/** The device reports a new signal without the system broadcast. */
	private static void rssi(int rssi) {
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setRssi(rssi);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);
	}

	private void enhance() {
		button.performClick();
		TestSupport.drawFrames(activity.findViewById(R.id.arc_progress), 730);
	}

	/** The Wi-Fi signal reaches both bars; a newly registered screen gets the last levels. */
	@Test
	public void signalLevelsReachBars() throws Exception {
		TestSupport.wifi(-70);
		assertEquals(66, actual.getProgress());
		assertEquals("66%", ((TextView) actual.findViewById(R.id.tv_percentage)).getText().toString());
		assertTrue(fantasy.getProgress() >= 74 && fantasy.getProgress() <= 81);

		rssi(-60);
		controller.pause().resume();
		assertEquals(88, actual.getProgress());
	}

	/** The RSSI maps linearly from -100 (0) to -55 (100). */
	@Test
	public void calculateSignalLevelEndsAndMiddle() {
		assertEquals(0, StickService.calculateSignalLevel(-100, 100));
		assertEquals(100, StickService.calculateSignalLevel(-55, 100));
		assertEquals(44, StickService.calculateSignalLevel(-80, 100));
	}

	/** The "fantasy" level is 8 to 15 above the real one, and at most 100. */
	@Test
	public void fantasyLevelRangeAndCap() throws Exception {
		for (int i = 0; i < 20; i++) {
			TestSupport.wifi(-80);
			int above = fantasy.getProgress() - actual.getProgress();
			assertTrue(above >= 8 && above <= 15);
		}
		TestSupport.wifi(-58);
		assertEquals(93, actual.getProgress());
		assertEquals(100, fantasy.getProgress());
	}

	/** No Wi-Fi: both levels 0 and the toast, which the button then repeats. */
	@Test
	public void noWifiGivesZeroAndToast() throws Exception {
		TestSupport.wifi(-70);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TestSupport.await(() -> true);
		assertEquals(0, actual.getProgress());
		assertEquals(0, fantasy.getProgress());
		assertEquals("请先连接WiFi网络.", ShadowToast.getTextOfLatestToast());
		int toasts = ShadowToast.shownToastCount();
		button.performClick();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("请先连接WiFi网络.", ShadowToast.getTextOfLatestToast());
	}

	/** Unlocked, the enhancement runs through every step to the fantasy level. */
	@Test
	public void enhanceRunsAllSteps() throws Exception {
		TestSupport.wifi(-70);
		unlock();
		int target = fantasy.getProgress();
		button.performClick();
		assertEquals(View.INVISIBLE, button.getVisibility());
		View arc = activity.findViewById(R.id.arc_progress);
		String[] steps = activity.getResources().getStringArray(R.array.running_steps);
		int shown = 0;
		int last = actual.getProgress();
		for (int frame = 0; frame < 730; frame++) {
			TestSupport.drawFrames(arc, 1);
			if (shown < steps.length && steps[shown].contentEquals(step.getText())) {
				shown++;
			}
			assertTrue(actual.getProgress() >= last && actual.getProgress() <= target);
			last = actual.getProgress();
		}
		assertEquals(steps.length, shown);
		assertEquals("信号增强完成", step.getText().toString());
		assertEquals("取消增强", button.getText().toString());
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals(target, actual.getProgress());
	}

	/** A gap smaller than the steps left reaches the fantasy level at once and stays there. */
	@Test
	public void smallGapStopsAtFantasy() throws Exception {
		TestSupport.wifi(-56);
		unlock();
		enhance();
		assertEquals(100, fantasy.getProgress());
		assertEquals(100, actual.getProgress());
	}

	/** After enhancement the service keeps reporting the enhanced level, also to a new screen. */
	@Test
	public void producerAfterEnhancement() throws Exception {
		TestSupport.wifi(-70);
		unlock();
		enhance();
		int target = fantasy.getProgress();
		TestSupport.wifi(-90);
		assertEquals(target, actual.getProgress());
		controller.pause().resume();
		assertEquals(fantasy.getProgress(), actual.getProgress());
		assertTrue(((ArcProgressBar) activity.findViewById(R.id.arc_progress)).isComplete());
	}

	/** Cancelling goes back to the real level. */
	@Test
	public void cancelEnhancement() throws Exception {
		TestSupport.wifi(-70);
		unlock();
		enhance();
		button.performClick();
		assertEquals("已退出信号增强.", ShadowToast.getTextOfLatestToast());
		assertEquals("一键增强", button.getText().toString());
		assertFalse(((ArcProgressBar) activity.findViewById(R.id.arc_progress)).isStarted());
		assertEquals(66, actual.getProgress());
	}

	/** A second back press within 6 s quits; leaving while enhanced says it goes on. */
	@Test
	public void backTwiceQuits() throws Exception {
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertEquals(2, shadowOf(activity.getApplication()).getShownToasts().stream()
				.filter(toast -> "再按一次退出".equals(ShadowToast.getTextOfLatestToast())).count());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		Intent stopped = shadowOf(activity.getApplication()).getNextStoppedService();
		assertEquals(EnhanceService.class.getName(), stopped.getComponent().getClassName());
	}

	/** After 6 s the first press is forgotten; leaving while enhanced toasts that it goes on. */
	@Test
	public void exitWindowAndBackground() throws Exception {
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		activity.onBackPressed();
		assertFalse(activity.isFinishing());

		TestSupport.wifi(-70);
		unlock();
		enhance();
		controller.pause().stop();
		assertEquals("已切换到后台运行", ShadowToast.getTextOfLatestToast());
	}

	/** The analytics calls of the screen and its dialog, and one event per 50 points. */
	@Test
	public void analyticsCalls() throws Exception {
		ShadowLog.clear();
		server.setOfferWallPoints(120);
		controller.pause().resume();
		TestSupport.await(() -> server.getOfferWallPoints() == 20);
		TestSupport.wifi(-70);
		server.setOfferWallPoints(0);
		activity.getSharedPreferences("sp", 0).edit().clear().commit();
		button.performClick();
		TestSupport.await(() -> activity.getSupportFragmentManager().findFragmentByTag("crack"));
		assertEquals(
				"onPause " + MainActivity.class.getName() + ",onResume " + MainActivity.class.getName()
						+ ",onEvent earnPoints,onEvent earnPoints,onResume " + MainActivity.class.getName(),
				String.join(",", ShadowLog.getLogsForTag("MobclickAgent").stream().map(log -> log.msg).toArray(String[]::new)));
	}
}
