package com.bralaria.wificrack.util.a;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

public abstract class OfWallHelper {
	private static final String PARAM_UNLOCK = "param_unlock";
	private static final String SP_NAME = "sp";
	private static final String PARAM_POINTS = "param_points";
	private WeakReference<Context> reference;
	protected AdManager adManager;
	private boolean isSpendPointsCallBack;
	private boolean isOverUnlocked;
	private OnGetPointListener getPointListener;
	public OfWallHelper(Context context, AdManager adManager) {
		this.reference=new WeakReference<Context>(context);
		this.adManager = adManager;
	}
	
	protected abstract void getPoints();
	
	protected boolean isUnlocked() {
		Context context = getContext();
		return context!=null?context.getSharedPreferences(SP_NAME, 0)
				.getBoolean(PARAM_UNLOCK, false):false;
	}

	protected Context getContext() {
		return reference==null?null:reference.get();
	}

	protected void onGetPointSuccess(int points) {
		if(isSpendPointsCallBack){
			isSpendPointsCallBack = false;
			return;
		}
		updateData(points);
		if(getPointListener!=null){
			getPointListener.onGetPointSuccess();
		}
	}
	
	private void updateUmengAnalysis(int points){
		if(points<50){
			return;
		}
		Context context = getContext();
		if(context==null){
			return;
		}
		int times = points/50;
		for (int i = 0; i < times; i++) {
			MobclickAgent.onEvent(context, "earnPoints");
		}
	}
	
	private void updateData(int points) {
		updateUmengAnalysis(points);
		int savedPoint=getSavedPoint();
		int playInternal = points;
		if (playInternal > savedPoint % 50) {
			playInternal = playInternal - savedPoint % 50;
			savePoints(playInternal);
		}
		isOverUnlocked = isUnlocked();
		if (points >= 50) {
			if (!isUnlocked()) {
				saveUnlocked();
			}
			spentPoint(points - points % 50);
		}
	}

	protected void savePoints(int points) {
		if(points<=0){
			return ;
		}
		Context context = getContext();
		if(context==null){
			return;
		}
		context.getSharedPreferences(SP_NAME, 0).edit()
					.putInt(PARAM_POINTS, points + getSavedPoint()).commit();
	}

	protected int getSavedPoint() {
		Context context = getContext();
		return context!=null?context.getSharedPreferences(SP_NAME, 0).getInt(PARAM_POINTS, 0):0;
	}

	public boolean isOverUnlocked() {
		return isOverUnlocked;
	}

	protected void free() {
		if(reference!=null){
			reference.clear();
			reference = null;
		}
	}

	protected void spentPoint(int point) {
		isSpendPointsCallBack = true;
	}

	private void saveUnlocked() {
		Context context = getContext();
		if(context==null){
			return;
		}
		context.getSharedPreferences(SP_NAME, 0).edit()
		.putBoolean(PARAM_UNLOCK, true).commit();
	}

	public abstract void showOf(Context context);
	
	protected void setOnGetPointListener(OnGetPointListener listener){
		getPointListener = listener;
	}

	public OnGetPointListener getPointListener() {
		return getPointListener;
	}
	
	public interface OnGetPointListener{
		public void onGetPointSuccess();
	}
}
