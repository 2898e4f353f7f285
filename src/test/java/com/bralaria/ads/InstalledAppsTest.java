package com.bralaria.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class InstalledAppsTest {

	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.freshApp();
	}

	private static Intent installed(String packageName) throws Exception {
		TestSupport.install(packageName);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).clearNextStartedActivities();
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
		TestSupport.await(() -> true);
		// Null when the broadcast launched nothing.
		return shadowOf(app).getNextStartedActivity();
	}

	/** An app the ads downloaded is launched once installed; any other is left alone. */
	@Test
	public void installedAdAppIsLaunched() throws Exception {
		TestSupport.startApp();
		assertNull(installed("com.example.other"));

		// A "dFinishTime" entry after the package name in "hmAppStats" marks a download the ads
		// finished; that app is launched once installed.
		new PrefsStore(RuntimeEnvironment.getApplication(), "hmAppStats").putLong("com.example.bannerdFinishTime", 5L);
		Intent launch = installed("com.example.banner");
		assertEquals(new ComponentName("com.example.banner", "com.example.banner.Main"), launch.getComponent());
	}

	/** The server's cookies are kept and sent back; a new value replaces, "deleted" drops one. */
	@Test
	public void cookiesAreMerged() throws Exception {
		HiConnect.getHmConnectInstance(RuntimeEnvironment.getApplication());
		// Cookies are saved as one "name=value;" string in the "hmcook" preferences under
		// "offhmcook".
		HiConnect.savecookie("hmcook", "offhmcook", "user=u1;lang=en;");
		server.addCookie("lang=zh");
		CookieUrlConnection.connectToURL(SdkConstants.SDK_API_URL + "stat/x?", "a=1");
		// The request sends the saved cookies as they stood before the server's answer.
		assertTrue(server.awaitRequest("/stat/x?a=1", 0).endsWith("Cookie: user=u1;lang=en;"));
		// lang is replaced in place and the new hmsid is added at the end.
		assertEquals("user=u1;lang=zh;hmsid=standin;", HiConnect.getcookie("hmcook", "offhmcook"));

		server.addCookie("user=deleted");
		CookieUrlConnection.connectToURL(SdkConstants.SDK_API_URL + "stat/x?", "a=2");
		// A value of "deleted" removes user altogether.
		assertEquals("lang=zh;hmsid=standin;", HiConnect.getcookie("hmcook", "offhmcook"));
	}
}
