/*
 * Constants shared by the offer-wall code: endpoint URLs on one host, the pieces
 * PrefUtil.signParams joins for its request signature, and readers for the app id and channel that
 * Dianle.initDianleContext stores.
 */
package com.talletra;

import android.content.Context;

final class AppConstants {

	static int traceStep = 0;
	static String traceLog = "";

	// 接口授权用的密钥片段
	static String authPrefix = "YOUR_AUTH_PREFIX";
	/**
	 * Joined as authPrefix + authKey + authSalt in PrefUtil.signParams; changing any piece changes
	 * every auth value.
	 */
	static String authKey = "YOUR_AUTH_KEY";
	static String authSalt = "YOUR_AUTH_SALT";
	static final String KEY_PREFIX = "YOUR_KEY_PREFIX";
	static final String KEY_BODY = "YOUR_KEY_BODY";
	static final String KEY_SUFFIX = "YOUR_KEY_SUFFIX";

	private static final String HOST = "http://ow.talletra.example/api/";
	/**
	 * Each URL ends with '?' because HttpRequester appends the parameters with no separator.
	 */
	static final String CONNECT_URL = HOST + "report?";
	static final String offerUrl = HOST + "offers?";
	static final String totalMoneyUrl = HOST + "total_money?";
	static final String spendMoneyUrl = HOST + "spend_money?";
	static final String giveMoneyUrl = HOST + "give_money?";
	static final String onlineParamsUrl = HOST + "online_params?";
	static final String reportMetaUrl = HOST + "report_meta?";
	static final String downedAdIdsUrl = HOST + "downed_ad_ids?";

	static final String EXTRA_PARAM_NAME = "channel";
	static String extraParamKey = EXTRA_PARAM_NAME;

	/**
	 * Empty string before initDianleContext has stored an id.
	 */
	static String getAppId(Context context) {
		return PrefUtil.getString(context, "app_id_key");
	}

	static String getExtraParamValue(Context context) {
		return PrefUtil.getString(context, "channel_key");
	}
}
