package com.bralaria.wifienhance;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.widget.Toast;

import com.beltevex.wifienhance.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.bralaria.wifienhance.core.StickService;
import com.bralaria.wifienhance.ui.BaseMainActivity;

public class MainActivity extends BaseMainActivity{

	boolean isQuit=false;

	boolean isStartBack=false;

	boolean isEnhanced=false;
	
	boolean isToShowOffer=false;
	
	Handler handler=new Handler();
	
	ToastRunnable toastTask = new ToastRunnable();
	
	Runnable cancelExitTask=new Runnable() {
		
		@Override
		public void run() {
			isStartBack=false;
			toastTask.reset();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startStickService();
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new MainFragment()).commit();
		}
		
		paramThread = new Thread(){
			@Override
			public void run() {
				isForCheck();
			}
		};
		paramThread.start();
		
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				UmengUpdateAgent.setUpdateOnlyWifi(false);
				UmengUpdateAgent.setUpdateAutoPopup(true);
				UmengUpdateAgent.update(MainActivity.this);
			}
		}, 1000);
		
	}

	private void startStickService(){
		Intent intent = new Intent(this,EnhanceService.class);
		intent.setAction(StickService.ACTION);
		startService(intent);
	}
	
	private void stopStickService(){
		Intent intent = new Intent(this,EnhanceService.class);
		intent.setAction(StickService.ACTION);
		stopService(intent);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(!isQuit && !isToShowOffer && isEnhanced){
			Toast.makeText(this, "已切换到后台运行", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		getAdManager().getPoints();
		if(isToShowOffer && !getAdManager().isUnlocked()){
			Toast.makeText(this, "什么都不肯付出，什么都得不到", Toast.LENGTH_LONG).show();
			isToShowOffer = false;
		}
	}
	
	@Override
	public void onBackPressed() {
		if(isStartBack){
			isQuit=true;
			stopStickService();
			finish();
		} else {
			isQuit=false;
			if(!isForCheck()){
				getAdManager().showPopAd(this);
			}
			isStartBack=true;
			handler.postDelayed(cancelExitTask, ToastRunnable.ToastTime);
			handler.post(toastTask);
		}
	}
	
	Thread paramThread;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(paramThread != null && paramThread.isAlive() && !paramThread.isInterrupted()){
			paramThread.interrupt();
		}
		handler.removeCallbacks(toastTask);
		handler.removeCallbacks(cancelExitTask);
	}
	
	private class ToastRunnable implements Runnable{

		public static final int  ToastTime = 6*1000;
		
		int count = 0;
		
		@Override
		public void run() {
			Toast.makeText(MainActivity.this, "再按一次退出", Toast.LENGTH_LONG).show();
			if(count++ < 1){
				handler.postDelayed(this,3000);
			}
		}
		
		public void reset(){
			count = 0;
		}
	}
	
}
