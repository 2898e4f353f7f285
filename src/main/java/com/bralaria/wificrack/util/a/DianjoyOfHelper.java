package com.bralaria.wificrack.util.a;

import android.app.Activity;
import android.content.Context;

import com.talletra.Dianle;
import com.talletra.GetTotalMoneyListener;
import com.talletra.SpendMoneyListener;

public class DianjoyOfHelper extends OfWallHelper implements GetTotalMoneyListener, SpendMoneyListener{

	public DianjoyOfHelper(Context context, AdManager adManager) {
		super(context, adManager);
		// 设置上下文及应用发布ID
		Dianle.initDianleContext((Activity) context, adManager.getDJAPPId(), "eoe");

		// 使用自定义的积分墙Activity和下载处理Service
		Dianle.setCustomActivity(DialogView.class.getName());
		Dianle.setCustomService(WifiService.class.getName());
	}

	@Override
	public void showOf(Context context) {
		Dianle.showOffers();
	}

	@Override
	protected void spentPoint(int point) {
		super.spentPoint(point);
		Dianle.spendMoney(point, this);
	}

	@Override
	public void free() {
		super.free();
	}

	@Override
	public void getPoints() {
		Dianle.getTotalMoney(this);
	}

	@Override
	public void getTotalMoneyFailed(String arg0) {

	}

	@Override
	public void getTotalMoneySuccessed(String arg0, long arg1) {
		onGetPointSuccess((int) arg1);
	}

	@Override
	public void spendMoneyFailed(String arg0) {

	}

	@Override
	public void spendMoneySuccess(long arg0) {

	}
}
