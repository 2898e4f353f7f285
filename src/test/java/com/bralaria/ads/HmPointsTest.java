package com.bralaria.ads;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class HmPointsTest {

	private StandInServer server;

	private HiConnect connect;

	/**
	 * Answers may come from other threads; the blocking queue hands them to the test in order.
	 */
	private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();

	private final HiNotifier notifier = new HiNotifier() {
		public void getUpdatePoints(int pointsBalance) {
			// The one-argument answer is the balance alone; the two-argument one is written
			// "balance+earned".
			answers.add("" + pointsBalance);
		}

		public void getUpdatePointsFailed(String error) {
			answers.add("failed " + error);
		}

		public void getUpdatePoints(int pointsBalance, int pointsEarned) {
			answers.add(pointsBalance + "+" + pointsEarned);
		}
	};

	@Before
	public void setUp() throws Exception {
		server = TestSupport.freshApp();
		// The points calls go through the connected instance, so each test connects first.
		HiConnect.ConnectHM(RuntimeEnvironment.getApplication(), "id", "secret");
		connect = HiConnect.getHmConnectInstance();
	}

	private String nextAnswer() throws Exception {
		return TestSupport.await(answers::poll);
	}

	/** Points shown from the server, awarded and spent, each answered through HiNotifier. */
	@Test
	public void showAwardAndSpendPoints() throws Exception {
		server.setHmPoints(30);
		connect.showpoints(notifier);
		assertEquals("30", nextAnswer());
		connect.awardPoints(notifier, 5);
		// 30 + 5 = 35.
		assertEquals("35", nextAnswer());
		connect.spendPoints(notifier, 10);
		// 35 - 10 = 25.
		assertEquals("25", nextAnswer());
	}

	/** The older entry, an HiOfConnect made with the app's id and secret, reads the points too. */
	@Test
	public void olderConnectShowsPoints() throws Exception {
		server.setHmPoints(30);
		new HiOfConnect(RuntimeEnvironment.getApplication(), "id", "secret").showpoints(notifier);
		assertEquals("30", nextAnswer());
	}

	/** Spending past the balance is refused by the server and answered as a failure. */
	@Test
	public void overSpendIsAnsweredAsFailure() throws Exception {
		server.setHmPoints(70);
		// 100 is more than the 70 held.
		connect.spendPoints(notifier, 100);
		assertEquals("failed 处理积分失败,请检查网络,确保积分足够消费", nextAnswer());
	}

	/** Without the server showpoints answers the points cached from its last answer; award fails. */
	@Test
	public void offlinePointsComeFromCache() throws Exception {
		server.setHmPoints(12);
		connect.showpoints(notifier);
		assertEquals("12", nextAnswer());
		Context context = RuntimeEnvironment.getApplication();
		// Each answer from the server is cached under "hmOfferPoints" in the "hmPointsPrefrences"
		// preferences.
		assertEquals(12, context.getSharedPreferences("hmPointsPrefrences", 0).getInt("hmOfferPoints", 0));

		server.setHmPoints(40);
		server.setOffline(true);
		connect.showpoints(notifier);
		// Offline, the cached 12 is answered, not the server's 40.
		assertEquals("12", nextAnswer());
		connect.awardPoints(notifier, 5);
		// Awarding has no cache to fall back on and fails.
		assertEquals("failed Failed to retrieve points from server", nextAnswer());
	}
}
