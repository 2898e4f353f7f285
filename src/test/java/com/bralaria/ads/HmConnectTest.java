package com.bralaria.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class HmConnectTest {

	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.freshApp();
		// myappkey is static and outlives a test; clearing it means the checks below see only this
		// test's connect.
		HiConnect.myappkey = "";
	}

	/** The app connects with its id and secret, keeps the URL parameters and the app key. */
	@Test
	public void appConnectsAndKeepsParams() throws Exception {
		TestSupport.startApp();
		// The server answers the connect with "key-" followed by the app id.
		assertEquals("key-YOUR_HM_APP_ID", HiConnect.myappkey);
		assertTrue(AppConnector.connected);
		String params = AppConnector.getURLParams();
		// The parameters start in this fixed order: id, secret, then package name.
		assertTrue(params.startsWith("app_code=YOUR_HM_APP_ID&app_secretkey=YOUR_HM_APP_SECRET&package_name=com.beltevex.wifienhance&"));
		assertTrue(server.awaitRequest("/api/sdk/connect?", 0).contains(params));
		// The pop-up fetch sends the same parameters with "&from=intercut" added.
		assertTrue(server.awaitRequest("/api/sdk/intercut/get?", 5000).contains(params + "&from=intercut"));
	}

	/** The meta-data overload reads the id, secret and channel from the manifest. */
	@Test
	public void metaDataConnect() throws Exception {
		HiConnect.ConnectHM(RuntimeEnvironment.getApplication());
		// The connect answers off the calling thread; the key stays empty until then.
		TestSupport.await(() -> HiConnect.myappkey.length() > 0);
		assertEquals("key-YOUR_HM_APP_ID", HiConnect.myappkey);
		// The channel id comes from the manifest meta-data along with the id and secret.
		assertTrue(AppConnector.getURLParams().contains("&channel_id=1&"));
	}

	/** Without the ad server the key is "fail", and the pop-up ads are not fetched. */
	@Test
	public void failedConnectStopsPopupFetch() throws Exception {
		server.setOffline(true);
		HiConnect.ConnectHM(RuntimeEnvironment.getApplication(), "id", "secret");
		HiConnect.getHmConnectInstance().initPopAd(RuntimeEnvironment.getApplication());
		TestSupport.await(() -> HiConnect.myappkey.length() > 0);
		// An unreachable server leaves the key "fail", not empty.
		assertEquals("fail", HiConnect.myappkey);
		server.setOffline(false);
		// Gives a late pop-up fetch time to happen, so finding no request means none was made
		// after the failed connect.
		Thread.sleep(300);
		assertNull(server.awaitRequest("/intercut/get?", 0));
	}
}
