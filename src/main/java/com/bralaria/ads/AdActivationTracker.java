/*
 * Tracks an advertised app from install to first launch and reports both events to the ad server.
 * Each scheduled run checks whether the package is installed. Once it is, the run reports the
 * install, cancels the timer that drives this task, and starts a second timer. That timer polls
 * the recent-task list every 10 s, starting after 3 s. When the app appears there, an activation
 * report is sent on its own thread, throttled by timestamps kept in PrefsStore.
 */
package com.bralaria.ads;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

class AdActivationTracker extends TimerTask {
	private Context ctx;
	private String appName;
	private String advertiseId;
	private String trackId;
	Timer installTimer;
	private String displayAdURLParams;
	private String packageName;

	public AdActivationTracker(Context context, String appName,
			String advertiseId, String trackId, Timer timer, String packageName) {
		ctx = context;
		this.appName = appName;
		this.advertiseId = advertiseId;
		this.trackId = trackId;
		installTimer=timer;
		// The query parameters are read once here and reused as the prefix of both report URLs.
		displayAdURLParams = AppConnector.getURLParams();
		this.packageName=packageName;
	}

	public void run(){
		if(checkWhetherExists(packageName)){
			finalcheckannounce();
			// Cancelling the install timer stops this task from being scheduled again, so each
			// tracker sends the install report at most once.
			installTimer.cancel();
			final Timer checkTimer=new Timer();
			checkTimer.schedule(new TimerTask(){
				@Override
				public void run(){
					boolean runFlag=checkRun(packageName);
					if(runFlag){
						PrefsStore runState = new PrefsStore(ctx, "hmbanneractan");
						long acttime = runState.getLong("acts" + packageName + "acttime");
						PrefsStore installState=new PrefsStore(ctx,"hmads");
						// Activation is reported only when the "hmads" store marks this package
						// with 1 and the last stamp in "hmbanneractan" is at least 10 s old; a
						// stamp 4 s old gives 4000 < 10000, so nothing is sent.
						if(installState.getInt("in"+packageName)==1){
							if (System.currentTimeMillis() - acttime >= 10000) {
								//记录已经开始运行的状态。广告ID=》时间戳
								PrefsStore runStateWrite = new PrefsStore(ctx, "hmactan");
								runStateWrite.putLong(advertiseId + "acttime",
										System.currentTimeMillis());
								// advertiseId must parse as a decimal integer, or Integer.valueOf
								// throws here on the timer thread.
								announceact(Integer.valueOf(advertiseId), appName, packageName, trackId);
							}
						}
						// Polling stops as soon as the package is seen running, whether or not a
						// report was sent.
						checkTimer.cancel();
					}
				}		
			}, 3000, 10000);
		}
	}
  
	
	protected void announceact(final int adId, final String adName,
			final String pkg, final String trackId) {

		Thread actant = new Thread(new Runnable() {

			@Override
			public void run() {

				String serverResponse = CookieUrlConnection
						.connectToURL(
								"http://intercut.example/api/sdk/intercut/stat/actived?",
								new StringBuilder(String.valueOf(displayAdURLParams))
										.append("&ad_id=").append(adId)
										.append("&track_id=").append(trackId)
										.append("&from=intercut").append("&")
										.toString());
				// The timestamp is written only after a non-null response, so a failed request
				// doesn't count toward the 10 s throttle.
				if (serverResponse != null) {

					PrefsStore runstate = new PrefsStore(
							ctx, "hmbanneractan");

					runstate.putLong(
							"acts" + pkg + "acttime",
							System.currentTimeMillis());
				}

			}
		});
		actant.start();
	}
	
	protected boolean checkRun(String packagene) {
		ActivityManager am = (ActivityManager) ctx
				.getSystemService("activity");
		PackageManager pm = ctx.getPackageManager();
		boolean isRunning = false;
		try {
			// Scans up to 64 recent tasks, resolves each base intent to its activity's package and
			// compares that name case-insensitively.
			List<ActivityManager.RecentTaskInfo> recentTasks = am
					.getRecentTasks(64, 0);
			for (ActivityManager.RecentTaskInfo running : recentTasks) {
				Intent intent = running.baseIntent;
				ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
				if (resolveInfo != null) {
					String pkg = resolveInfo.activityInfo.packageName;

					if (pkg.equalsIgnoreCase(packagene)) {
						isRunning = true;
						break;
					}
				}
			}
		} catch (SecurityException e) {
			// Without GET_TASKS the call throws SecurityException; the method then logs, shows a
			// toast and reports the package as not running.
			Log.e("hm","权限缺失，请在AndroidManifest.xml中添加：android.permission.GET_TASKS");
			Log.e("hm","权限缺失，请在AndroidManifest.xml中添加：android.permission.GET_TASKS");
			Log.e("hm","权限缺失，请在AndroidManifest.xml中添加：android.permission.GET_TASKS");
			// checkRun runs on a timer thread: the toast is shown from the main thread
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(ctx.getApplicationContext(),
							"权限缺失，请在AndroidManifest.xml中添加", Toast.LENGTH_LONG).show();
				}
			});
		}

		return isRunning;
	}
	
	private void finalcheckannounce() {

		
		// This request runs on the calling timer thread; a null response is only logged, and any
		// exception, including JSON parse errors, is swallowed.
		try{
		String serverResponse = CookieUrlConnection.connectToURL(
				"http://intercut.example/api/sdk/intercut/stat/installed?",
				new StringBuilder(String.valueOf(displayAdURLParams)).append("&ad_id=").append(advertiseId).append("&track_id=")
						.append(trackId).append("&from=intercut").toString());
		if (serverResponse == null) {
			Log.i("hm", "pinst 1003");
		} else {

			// JSON Parsing code here to check the servers message
			JSONObject jsonObject = new JSONObject(serverResponse);
			String responseMessage = jsonObject.getString("state");

			if (responseMessage.equalsIgnoreCase("success")) {
			} else if (responseMessage.equalsIgnoreCase("error")) {
			}
		}
		}catch(Exception e){
		}
	}
	
	private boolean checkWhetherExists(String packageName){
		PackageInfo packageInfo=null;
		try{
			packageInfo=ctx.getPackageManager().getPackageInfo(packageName, 0);
		}catch(PackageManager.NameNotFoundException e){
			
		}
		// A missing package makes getPackageInfo throw NameNotFoundException, which leaves
		// packageInfo null and the result false.
		return packageInfo==null?false:true;
	}
}
