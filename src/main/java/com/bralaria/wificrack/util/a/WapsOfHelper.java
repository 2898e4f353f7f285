package com.bralaria.wificrack.util.a;

import android.content.Context;
import android.openapi.v3.AppConnect;
import android.openapi.v3.UpdatePointsNotifier;

public class WapsOfHelper extends OfWallHelper implements UpdatePointsNotifier{
	
	AppConnect appConnect;
	
	public WapsOfHelper(Context context,AdManager adManager) {
		super(context, adManager);
		appConnect = AppConnect.getInstance(adManager.getWapsAppId(), AdManager.CHANNEL, context);
	}

	@Override
	public void showOf(Context context) {
		appConnect.showAppOffers(context);		
	}

	@Override
	public void getUpdatePointsFailed(String arg0) {
		
	}

	@Override
	protected void spentPoint(int point) {
		super.spentPoint(point);
		appConnect.spendPoints(point,this);
	}

	@Override
	public void free() {
		super.free();		
		appConnect.close();
	}

	@Override
	public void getUpdatePoints(String arg0, int arg1) {
		onGetPointSuccess(arg1);
	}

	@Override
	public void getPoints() {
		appConnect.getPoints(this);
	}
}
