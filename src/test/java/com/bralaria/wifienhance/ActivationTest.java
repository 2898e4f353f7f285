package com.bralaria.wifienhance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import com.beltevex.wifienhance.R;
import com.bralaria.utils.ad.AdManagerImpl;
import com.bralaria.wificrack.util.a.AdManager;
import com.bralaria.wificrack.util.a.DialogView;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

	private StandInServer server;

	private ActivityController<MainActivity> controller;

	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.freshApp();
		controller = TestSupport.startApp();
		activity = controller.get();
		TestSupport.startService(EnhanceService.class);
		TestSupport.wifi(-70);
	}

	private AlertDialog pressEnhance() throws Exception {
		((Button) activity.findViewById(R.id.btn_switch)).performClick();
		return (AlertDialog) TestSupport.await(() -> ShadowDialog.getLatestDialog());
	}

	/** Not activated, the button asks to activate; "去激活" opens the offer wall. */
	@Test
	public void enhanceAsksForActivation() throws Exception {
		AlertDialog dialog = pressEnhance();
		assertEquals("机会只给肯付出的人", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.await(() -> true);
		assertFalse(dialog.isShowing());

		ShadowDialog.reset();
		dialog = pressEnhance();
		shadowOf(activity.getApplication()).clearNextStartedActivities();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.await(() -> true);
		assertEquals("安装一个应用即可激活", ShadowToast.getTextOfLatestToast());
		Intent wall = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(DialogView.class.getName(), wall.getComponent().getClassName());

		controller.pause().stop().restart().start().resume();
		assertEquals("什么都不肯付出，什么都得不到", ShadowToast.getTextOfLatestToast());
	}

	/** Back from the offer wall with 60 points the app unlocks and spends the fifty. */
	@Test
	public void fiftyPointsUnlock() throws Exception {
		server.setOfferWallPoints(60);
		controller.pause().resume();
		TestSupport.await(() -> server.getOfferWallPoints() == 10);
		assertTrue(activity.getAdManager().isUnlocked());
		assertEquals(60, activity.getAdManager().getSavedPoints());
		((Button) activity.findViewById(R.id.btn_switch)).performClick();
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** Under 50 points the app stays locked; the answer after a spend is not counted as new points. */
	@Test
	public void pointRules() throws Exception {
		AdManager adManager = activity.getAdManager();
		AtomicInteger counted = new AtomicInteger();
		adManager.setOnGetPointListener(() -> counted.incrementAndGet());
		server.setOfferWallPoints(49);
		adManager.getPoints();
		TestSupport.await(() -> counted.get() == 1);
		assertFalse(adManager.isUnlocked());
		assertEquals(49, adManager.getSavedPoints());

		server.setOfferWallPoints(50);
		adManager.getPoints();
		TestSupport.await(() -> server.getOfferWallPoints() == 0);
		assertTrue(adManager.isUnlocked());
		adManager.getPoints();
		Thread.sleep(500);
		TestSupport.await(() -> true);
		assertEquals(2, counted.get());
		adManager.getPoints();
		TestSupport.await(() -> counted.get() == 3);
	}

	/** The app opened again after its screen was closed: the ad manager belongs to the new screen. */
	@Test
	public void reopenedScreenGetsItsOwnAdManager() throws Exception {
		controller.pause().stop().destroy();
		MainActivity reopened = TestSupport.startApp().get();
		assertSame(reopened, reopened.getAdManager().getContext());
	}

	/** Below the online version the app is in review: no pop-up, no offer wall. */
	@Test
	public void reviewModeByVersionCode() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AdManager adManager = activity.getAdManager();
		server.setReviewVersion("0");
		shadowOf(app).clearNextStartedActivities();
		adManager.showOfWall(activity);
		adManager.showPopAd(activity);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(AdManagerImpl.forCheck(activity));

		server.setReviewVersion("1");
		adManager.showOfWall(activity);
		assertEquals(DialogView.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
