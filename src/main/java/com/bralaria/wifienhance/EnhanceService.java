package com.bralaria.wifienhance;

import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;
import com.bralaria.wifienhance.core.StickService;
import com.bralaria.wifienhance.otto.EnhancedEvent;
import com.bralaria.wifienhance.otto.RefreshLevelEvent;
import com.bralaria.wifienhance.otto.SignalLevelEvent;

/**
 * Otto registers only the methods a class declares itself, so StickService's producer and
 * subscribers are declared here again for the bus to find them.
 */
public class EnhanceService extends StickService {

	@Produce
	@Override
	public SignalLevelEvent produceSignalLevelEvent() {
		return super.produceSignalLevelEvent();
	}

	@Subscribe
	@Override
	public void onEnhance(EnhancedEvent event) {
		super.onEnhance(event);
	}

	@Subscribe
	@Override
	public void onRefreshLevel(RefreshLevelEvent event) {
		super.onRefreshLevel(event);
	}
}
