/*
 * Base activity that gets its ad manager from AdManagerImpl for this activity and, after the
 * superclass teardown in onDestroy, calls AdManagerImpl.release with it.
 */
package com.bralaria.wifienhance.ui;

import android.support.v4.app.FragmentActivity;

import com.bralaria.utils.ad.AdManagerImpl;
import com.bralaria.utils.ad.IAdManagerProvider;
import com.bralaria.wificrack.util.a.AdManager;

public class BaseMainActivity extends FragmentActivity implements IAdManagerProvider{

	@Override
	public AdManager getAdManager() {
		return AdManagerImpl.getInstance(this);
	}
	
	public boolean isForCheck(){
		return AdManagerImpl.forCheck(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AdManagerImpl.release(this);
	}
}
