package com.bralaria.wificrack.util.a;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.openapi.v3.AppConnect;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.elm.LMA;
import com.bralaria.ad.R;
import com.bralaria.ads.HiAdview;
import com.bralaria.ads.HiConnect;

 public abstract class AdManager {
	public final static  String CHANNEL="eoe";
	boolean isAdConnected;
	private Context context;
	private OfWallHelper helper;
	private WindowManager windowManager;
	private HiAdview adView;

	protected AdManager(Activity activity) {
		context = activity;
		helper=new DianjoyOfHelper(activity, this);
		windowManager = (WindowManager) activity
				.getSystemService(Context.WINDOW_SERVICE);
	}

	public Context getContext() {
		return context;
	}

	protected abstract String getHmAppId();

	protected abstract String getHmAppSecret();

	protected abstract String getWapsAppId();
	protected abstract String getDJAPPId();

	/**
	 * 初始化万普弹窗
	 */
	public void initWapsPopAd() {
		AppConnect.getInstance(getWapsAppId(), CHANNEL, context)
		.initPopAd(context);
	}

	/**
	 * 初始化汇盟弹窗
	 */
	public void initHMPopAd() {
		initHMAdIfNeed();
		HiConnect.getHmConnectInstance(context).initPopAd(context);
	}

	public void initQSBPopAd() {
		LMA.initSDK(context, "YOUR_LMA_APP_ID");
	}

	/**
	 * 获取积分
	 */
	public void getPoints() {
		helper.getPoints();
	}
	
	public OfWallHelper.OnGetPointListener getPointListener() {
		return helper.getPointListener();
	}

	public boolean isOverUnlocked() {
		return helper.isOverUnlocked();
	}

	public boolean isUnlocked() {
		return helper.isUnlocked();
	}

	public OfWallHelper getOfWallHelper() {
		return helper;
	}

	public int getSavedPoints() {
		return helper.getSavedPoint();
	}

	public void free() {
		helper.free();		
	}
	
	/**
	* 移除该悬浮窗
	*/
	public void removeWindowBanner() {
		if (adView != null) {
			windowManager.removeView(adView);
			adView = null;
		}
	}
	
	public void setOnGetPointListener(OfWallHelper.OnGetPointListener listener) {
		helper.setOnGetPointListener(listener);
	}
	
	public void addBannerToActivity(Context context) {
		initHMAdIfNeed();
		HiAdview adView=new HiAdview(context);
		FrameLayout.LayoutParams layoutParams=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.bottomMargin=0;
		layoutParams.gravity=Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
		if(Activity.class.isInstance(context)){
			((Activity)context).addContentView(adView, layoutParams);
		}
	}
	

	public void addBannerRelativeToView(Context context, View relativeView,boolean above) {
		if(!ViewGroup.class.isInstance(relativeView.getParent())||isForCheck(context)){
			return;
		}
		initHMAdIfNeed();
		HiAdview adView=new HiAdview(context);
		LinearLayout container=new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(relativeView.getLayoutParams());
		layoutParams.width= LinearLayout.LayoutParams.MATCH_PARENT;
		container.setLayoutParams(layoutParams);
		ViewGroup parent=(ViewGroup)relativeView.getParent();
		int childCount=parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child=parent.getChildAt(i);
			if(child==relativeView){
				parent.removeView(relativeView);
				if(above){
					container.addView(adView);
					container.addView(relativeView);
				}else{
					container.addView(relativeView);
					container.addView(adView);
				}
				parent.addView(container,i,layoutParams);
				break;
			}
		}
	}

	public void initHMAdIfNeed() {
		if (!isAdConnected) {
			HiConnect.ConnectHM(context, getHmAppId(), getHmAppSecret());
			isAdConnected = true;
		}
	}

	public void addBannerToWindow(Context context) {
		if (isForCheck(context)) {
			return;
		}
		initHMAdIfNeed();
		removeWindowBanner();
		adView = (HiAdview) LayoutInflater.from(context).inflate(
				R.layout.qmadview, null);
		final int width = 800;
		final int height = 300;
		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		int screenHeight = windowManager.getDefaultDisplay().getHeight();
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		params.format = PixelFormat.RGBA_8888;
		params.gravity = Gravity.LEFT|Gravity.TOP;
		params.height = height;
		params.width = width;
		params.x = (screenWidth-width)/2;
		params.y = (screenHeight-height)/2;
		windowManager.addView(adView, params);
	}

	/**
	 * 弹出汇盟弹窗
	 * @param context
	 */
	public void showPopAd(Context context) {
		if (!isForCheck(context)) {
			HiConnect.getHmConnectInstance(context).showPopUpAd(context);
		}
	}

	public void showOfWall(Context context) {
		if (!isForCheck(context)) {
			helper.showOf(context);
		}
	}
	public interface NotForCheckCallBack {
		void onNotForCheck();
	}
	protected final static boolean isForCheck(Context context) {
		boolean	forCheck=isShowForCheckFromSf(context);
		if (forCheck) {
			String temp = Utils.getOnlineParam(context,CHANNEL);
			Log.e("","channel="+CHANNEL+",value="+temp);
			if (!TextUtils.isEmpty(temp)) {
				int value = Integer.valueOf(temp);
				forCheck = Utils.isSmallerThanVersionCode(context,value);
				context.getSharedPreferences("a",Context.MODE_PRIVATE).edit().putBoolean("forckeck", forCheck).commit();
			}
		}
		return forCheck;
	}
	private static boolean isShowForCheckFromSf(Context context){
		return context.getSharedPreferences("a",Context.MODE_PRIVATE).getBoolean("forckeck", true);
	}

}
