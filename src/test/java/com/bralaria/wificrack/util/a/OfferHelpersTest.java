package com.bralaria.wificrack.util.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bralaria.wifienhance.MainActivity;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;
import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class OfferHelpersTest {

	private StandInServer server;

	private MainActivity activity;

	private AdManager adManager;

	private final AtomicInteger counted = new AtomicInteger();

	@Before
	public void setUp() throws Exception {
		server = TestSupport.freshApp();
		activity = TestSupport.startApp().get();
		adManager = activity.getAdManager();
	}

	/** The other offer wall's helper reads its (unpaid) points; the other pop-up ads start. */
	@Test
	public void wapsHelperAndOtherPopups() throws Exception {
		adManager.initWapsPopAd();
		adManager.initQSBPopAd();
		assertEquals(1, ShadowLog.getLogsForTag("AppConnect").size());
		assertEquals("initSDK YOUR_LMA_APP_ID", ShadowLog.getLogsForTag("LMA").get(0).msg);

		WapsOfHelper waps = new WapsOfHelper(activity, adManager);
		waps.setOnGetPointListener(() -> counted.incrementAndGet());
		waps.getPoints();
		assertEquals(1, counted.get());
		assertFalse(waps.isUnlocked());
		assertEquals(0, waps.getSavedPoint());
		waps.showOf(activity);
		assertEquals("showAppOffers: no offers", ShadowLog.getLogsForTag("AppConnect").get(1).msg);
	}

	/** isOverUnlocked tells a reading made when already unlocked; free lets go of the context. */
	@Test
	public void overUnlockedAndFree() throws Exception {
		adManager.setOnGetPointListener(() -> counted.incrementAndGet());
		server.setOfferWallPoints(50);
		adManager.getPoints();
		TestSupport.await(() -> counted.get() == 1 && server.getOfferWallPoints() == 0);
		assertTrue(adManager.isUnlocked());
		assertFalse(adManager.isOverUnlocked());
		adManager.getPoints();
		Thread.sleep(300);
		adManager.getPoints();
		TestSupport.await(() -> counted.get() == 2);
		assertTrue(adManager.isOverUnlocked());
		assertEquals(50, adManager.getSavedPoints());

		adManager.free();
		assertFalse(adManager.isUnlocked());
		assertEquals(0, adManager.getSavedPoints());
	}
}
