/*
 * Robolectric tests that start the main activity the way TestSupport does and check what it sets
 * up: the EnhanceService start request, the enhance button, both level bars at zero, the arc bar
 * and step view, the settings menu item and a single update check logged after one second of
 * main-looper time. A second test checks that a NumProgressBar built in code fills its level and
 * percentage label.
 */
package com.bralaria.wifienhance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.Button;
import android.widget.TextView;

import com.beltevex.wifienhance.R;
import com.bralaria.wifienhance.widget.ArcProgressBar;
import com.bralaria.wifienhance.widget.NumProgressBar;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;

import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** The main screen, the service, the menu and the delayed update check. */
	@Test
	public void startShowsMainScreen() throws Exception {
		// freshApp must come first: it clears singletons left by earlier tests in the shared class
		// loader, and startApp then waits for the ad key to arrive.
		TestSupport.freshApp();
		MainActivity activity = TestSupport.startApp().get();

		// The activity only asks for the service; Robolectric records that intent without creating
		// the service, so the first recorded start is read here.
		Intent service = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(EnhanceService.class.getName(), service.getComponent().getClassName());

		Button button = (Button) activity.findViewById(R.id.btn_switch);
		assertEquals("一键增强", button.getText().toString());
		NumProgressBar actual = (NumProgressBar) activity.findViewById(R.id.actual_progress);
		NumProgressBar fantasy = (NumProgressBar) activity.findViewById(R.id.fantasy_progress);
		assertEquals(0, actual.getProgress());
		// The fantasy bar is checked through its percentage text child rather than through
		// getProgress.
		assertEquals("0%", ((TextView) fantasy.findViewById(R.id.tv_percentage)).getText().toString());
		assertNotNull((ArcProgressBar) activity.findViewById(R.id.arc_progress));
		assertNotNull(activity.findViewById(R.id.running_step));

		// Moves the main-looper clock on one second so that work the activity posted with a delay
		// runs before the log is counted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals("设置", menu.findItem(R.id.action_settings).getTitle().toString());
		// Exactly one entry under this tag means the delayed check ran a single time.
		assertEquals(1, ShadowLog.getLogsForTag("UmengUpdateAgent").size());
	}

	/** A level bar made in code shows its level and percentage as the ones in the layout do. */
	@Test
	public void levelBarMadeInCode() {
		// Built with the application context alone, with no layout attributes, unlike the bars
		// inflated from the layout.
		NumProgressBar bar = new NumProgressBar(RuntimeEnvironment.getApplication());
		bar.setProgress(42);
		assertEquals(42, bar.getProgress());
		// setProgress(42) also writes the label, giving "42%".
		assertEquals("42%", ((TextView) bar.findViewById(R.id.tv_percentage)).getText().toString());
	}
}
