package com.bralaria.utils.ad;

import com.bralaria.wificrack.util.a.AdManager;

public interface IAdManagerProvider {
	AdManager getAdManager();
}
