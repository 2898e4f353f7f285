/*
 * Public entry point of the offer wall. initDianleContext stores the activity as the static
 * context every other method here uses, saves app id and channel, schedules the help service and
 * reports an install. The other methods go through that context to AdRecorder or to the wall
 * activity, so initDianleContext must run first. setCustomActivity and setCustomService change
 * which classes showOffers and the scheduled start use.
 */
package com.talletra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public final class Dianle {

	public static long totalMoney;
	public static String currencyName = "";
	/** 下载通知点击后打开的 Activity */
	public static Class<?> notificationActivity = DianleOfferActivity.class;

	/**
	 * Holds the Activity given to initDianleContext; null before that call.
	 */
	static Context context;
	private static String activityName = DianleOfferActivity.class.getName();
	private static String serviceName = DianleOfferHelpService.class.getName();

	private Dianle() {
	}

	public static void initDianleContext(Activity activity, String appId, String channel) {
		// Needs a thread with a Looper, since new Handler() below binds to the calling thread's
		// looper.
		context = activity;
		PrefUtil.putString(activity, "app_id_key", appId);
		PrefUtil.putString(activity, "channel_key", channel);
		// 延后启动服务，使随后的 setCustomService 生效
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				context.startService(new Intent().setClassName(context, serviceName));
			}
		});
		AdRecorder recorder = AdRecorder.getInstance(activity);
		// Any value other than "true", including an unset key, triggers the install report.
		if (!PrefUtil.getString(activity, "ism").equals("true")) {
			recorder.reportInstall();
		}
	}

	public static void setCustomActivity(String className) {
		activityName = className;
		try {
			// An unknown class leaves notificationActivity unchanged, while activityName still
			// takes the new name.
			notificationActivity = Class.forName(className);
		} catch (ClassNotFoundException e) {
		}
	}

	public static void setCustomService(String className) {
		serviceName = className;
	}

	public static void showOffers() {
		Intent intent = new Intent().setClassName(context, activityName);
		// Starting an activity from a context that is not an Activity needs a new task.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public static void getTotalMoney(GetTotalMoneyListener listener) {
		AdRecorder.getInstance(context).getTotalMoney(listener);
	}

	public static void spendMoney(int number, SpendMoneyListener listener) {
		AdRecorder.getInstance(context).spendMoney(number, listener);
	}

	public static String getSnuid() {
		return PrefUtil.getString(context, "snuid");
	}

	/**
	 * 阻塞获取线上参数，需在非主线程调用
	 */
	public static String getOnlineParam(Context context, String key) {
		// Uses the context passed in, not the static one, and an empty default.
		return AdRecorder.getInstance(context).getOnlineParam(key, "");
	}
}
