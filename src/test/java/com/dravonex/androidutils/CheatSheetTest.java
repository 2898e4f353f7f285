/*
 * Robolectric tests of CheatSheet's long-press hints, read back through ShadowToast. setUp places
 * two 100x40 buttons in a full-screen activity, one at the top and one 300 px lower. The tests
 * check a hint taken from the content description and one from a string resource, where each toast
 * is placed, and that an empty text or remove shows nothing.
 */
package com.dravonex.androidutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CheatSheetTest {

	private Button top;

	private Button low;

	@Before
	public void setUp() {
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
		// The theme is set before setup so that no title bar shifts the buttons' positions on
		// screen.
		controller.get().setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		Activity activity = controller.setup().get();
		FrameLayout root = new FrameLayout(activity);
		top = new Button(activity);
		low = new Button(activity);
		FrameLayout.LayoutParams lowParams = new FrameLayout.LayoutParams(100, 40);
		// This margin puts the second button low enough that its hint is placed above it instead
		// of below.
		lowParams.topMargin = 300;
		root.addView(top, new FrameLayout.LayoutParams(100, 40));
		root.addView(low, lowParams);
		activity.setContentView(root);
		// visible() attaches and lays out the window, so the buttons have real positions when the
		// hint is placed.
		controller.visible();
	}

	/** A long press shows the hint below a view near the top, above one lower down. */
	@Test
	public void hintBelowNearTopAboveLower() {
		top.setContentDescription("顶部");
		CheatSheet.setup(top);
		assertTrue(top.performLongClick());
		assertEquals("顶部", ShadowToast.getTextOfLatestToast());
		// The top button spans y 0 to 40, so the toast is anchored at the top with a y offset of
		// 40, just below the button's bottom edge.
		assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ShadowToast.getLatestToast().getGravity());
		assertEquals(40, ShadowToast.getLatestToast().getYOffset());

		// The resource-id overload resolves the text through the app's resources.
		CheatSheet.setup(low, com.beltevex.wifienhance.R.string.btn_enhance);
		assertTrue(low.performLongClick());
		assertEquals("一键增强", ShadowToast.getTextOfLatestToast());
		Toast toast = ShadowToast.getLatestToast();
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, toast.getGravity());
	}

	/** An empty text shows nothing and leaves the press unhandled; remove takes the hint off. */
	@Test
	public void emptyTextAndRemove() {
		CheatSheet.setup(low, "");
		// false means the long press is not consumed; no toast is shown either.
		assertFalse(low.performLongClick());
		assertEquals(0, ShadowToast.shownToastCount());

		CheatSheet.setup(low, "提示");
		// After remove, the long press brings no toast, so the count stays at the zero left by the
		// empty text.
		CheatSheet.remove(low);
		low.performLongClick();
		assertEquals(0, ShadowToast.shownToastCount());
	}
}
