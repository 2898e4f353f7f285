/*
 * Robolectric tests of Dianle's total, spend and online-parameter calls against the server that
 * freshApp starts. Both listeners turn each callback into one line in a shared queue, and
 * nextAnswer runs the main looper until a line arrives, so each call's result is read in the order
 * the calls were made. setUp initialises Dianle with a fresh activity before every test.
 */
package com.talletra;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class MoneyTest {

	private StandInServer server;

	private Context context;

	/**
	 * A thread-safe queue, so a callback can add its line from any thread while the test thread
	 * polls.
	 */
	private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();

	private final GetTotalMoneyListener totalListener = new GetTotalMoneyListener() {
		public void getTotalMoneySuccessed(String currency, long totalMoney) {
			answers.add(currency + " " + totalMoney);
		}

		public void getTotalMoneyFailed(String error) {
			// A null error still gives a line, "failed null", through string concatenation.
			answers.add("failed " + error);
		}
	};

	private final SpendMoneyListener spendListener = new SpendMoneyListener() {
		public void spendMoneySuccess(long moneyAmount) {
			answers.add("left " + moneyAmount);
		}

		public void spendMoneyFailed(String error) {
			answers.add("failed " + error);
		}
	};

	@Before
	public void setUp() throws Exception {
		server = TestSupport.freshApp();
		Activity activity = Robolectric.setupActivity(Activity.class);
		context = activity;
		// Each Dianle call in the tests depends on this initialisation with the activity.
		Dianle.initDianleContext(activity, "appid", "eoe");
	}

	private String nextAnswer() throws Exception {
		// poll returns null while the queue is empty, so await keeps running the looper until an
		// answer arrives or twenty seconds pass.
		return TestSupport.await(answers::poll);
	}

	/** The total money answers its listener, and fails on a bad account or no server. */
	@Test
	public void totalMoneyAnswers() throws Exception {
		server.setOfferWallPoints(30);
		Dianle.getTotalMoney(totalListener);
		assertEquals("积分 30", nextAnswer());
		// The static total follows the last successful answer.
		assertEquals(30, Dianle.totalMoney);
		server.setOfferWallPoints(-1);
		Dianle.getTotalMoney(totalListener);
		// With the account refused, the failure carries the error "1".
		assertEquals("failed 1", nextAnswer());
		server.setOffline(true);
		Dianle.getTotalMoney(totalListener);
		// With the server offline, no error text comes back, so the error is null.
		assertEquals("failed null", nextAnswer());
	}

	/** Spending answers the money left, and fails past the balance or with no server. */
	@Test
	public void spendMoneyAnswers() throws Exception {
		server.setOfferWallPoints(30);
		Dianle.spendMoney(20, spendListener);
		// A balance of 30 minus 20 spent leaves 10.
		assertEquals("left 10", nextAnswer());
		assertEquals(10, Dianle.totalMoney);
		Dianle.spendMoney(20, spendListener);
		// The next 20 is more than the 10 left, so the spend fails with error "0".
		assertEquals("failed 0", nextAnswer());
		server.setOffline(true);
		Dianle.spendMoney(5, spendListener);
		assertEquals("failed null", nextAnswer());
	}

	/** The online parameter comes from the server, else from the value stored, else empty. */
	@Test
	public void onlineParamFallsBackToStored() throws Exception {
		assertEquals("100", Dianle.getOnlineParam(context, "eoe"));
		server.setOffline(true);
		// The first call fetched "100" from the server; once offline, the stored value is
		// returned.
		assertEquals("100", Dianle.getOnlineParam(context, "eoe"));
		// A key that was never fetched has no stored value and gives an empty string.
		assertEquals("", Dianle.getOnlineParam(context, "other"));
	}
}
