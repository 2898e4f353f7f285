package com.bralaria.wifienhance.core;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.widget.Toast;

import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;
import com.bralaria.utils.CommonUtil;
import com.bralaria.wifienhance.otto.BusProvider;
import com.bralaria.wifienhance.otto.EnhancedEvent;
import com.bralaria.wifienhance.otto.RefreshLevelEvent;
import com.bralaria.wifienhance.otto.SignalLevelEvent;

import java.util.Random;

public class StickService extends Service{

	public static final String ACTION = "com.bralaria.wifienhance.core.StickService";

	private Boolean isNetWorkAvailable = null;

	private int signalLevelOrigin;

	private int fantasyLevel;

	private boolean isEnhanced;
	
	public static final boolean ONLY_WIFI = true;

	private final IntentFilter mFilter = new IntentFilter();
	
	private final BroadcastReceiver mReceiver;
	
	{
		mFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handleEventOnlyWifi(context, intent);
			}
		};
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		BusProvider.getDefaultInstance().register(this);
		registerReceiver(mReceiver, mFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		BusProvider.getDefaultInstance().unregister(this);
		unregisterReceiver(mReceiver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return Service.START_NOT_STICKY;
	}

	private void handleEvent(Context context, Intent intent) {
		if (CommonUtil.isWifiConnected(context)) {
			isNetWorkAvailable = true;
			Toast.makeText(context, "Wifi网络已连接.", Toast.LENGTH_LONG).show();
		} else if (CommonUtil.is2GConnected(context)) {
			isNetWorkAvailable = true;
			Toast.makeText(context, "当前为2G网络，正在切换到2G网络增强模块.", Toast.LENGTH_LONG)
					.show();
		} else if (CommonUtil.isNetworkAvailable(context)) {
			isNetWorkAvailable = true;
			Toast.makeText(context, "当前为3G网络，正在切换到3G网络增强模块.", Toast.LENGTH_LONG)
					.show();
		} else {
			isNetWorkAvailable = false;
			Toast.makeText(context, "请先连接网络.", Toast.LENGTH_LONG).show();
			BusProvider.getDefaultInstance().post(
					new SignalLevelEvent(0, 0, isNetWorkAvailable));
		}
	}

	private void handleEventOnlyWifi(Context context, Intent intent) {
		if (CommonUtil.isWifiConnected(context)) {
			isNetWorkAvailable = true;
			if (!isEnhanced) {
				initWifiLevel();
				BusProvider.getDefaultInstance()
						.post(new SignalLevelEvent(signalLevelOrigin,
								fantasyLevel, isNetWorkAvailable));
			}
		} else {
			isNetWorkAvailable = false;
			isEnhanced = false;
			BusProvider.getDefaultInstance().post(
					new SignalLevelEvent(0, 0, isNetWorkAvailable));
		}
	}

	private void initWifiLevel() {
		if (isNetWorkAvailable != null && isNetWorkAvailable) {
			WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int level = wifiInfo.getRssi();
			signalLevelOrigin = calculateSignalLevel(level, 100);
			fantasyLevel = signalLevelOrigin + new Random().nextInt(8) + 8;
			if (fantasyLevel > 100) {
				fantasyLevel = 100;
			}
		} else {
			fantasyLevel = 0;
			signalLevelOrigin = 0;
		}
	}

	// Maps the RSSI linearly onto 0..100; numLevels is not used.
	public static int calculateSignalLevel(int rssi, int numLevels) {
		int MIN_RSSI = -100;
		int MAX_RSSI = -55;
		if (rssi <= MIN_RSSI) {
			return 0;
		} else if (rssi >= MAX_RSSI) {
			return 100;
		} else {
			float inputRange = (MAX_RSSI - MIN_RSSI);
			float outputRange = 100;
			return (int) ((rssi - MIN_RSSI) * outputRange / inputRange);
		}
	}

	@Produce
	public SignalLevelEvent produceSignalLevelEvent() {
		if (isEnhanced) {
			return new SignalLevelEvent(fantasyLevel, fantasyLevel,
					isNetWorkAvailable);
		}
		initWifiLevel();
		return new SignalLevelEvent(signalLevelOrigin, fantasyLevel,
				isNetWorkAvailable);
	}

	@Subscribe
	public void onEnhance(EnhancedEvent event) {
		isEnhanced = event.isEnhanced;
	}

	@Subscribe
	public void onRefreshLevel(RefreshLevelEvent event) {
		isEnhanced = false;
		initWifiLevel();
		BusProvider.getDefaultInstance().post(
				new SignalLevelEvent(signalLevelOrigin, fantasyLevel,
						isNetWorkAvailable));
	}
}
