/*
 * Polls, on a Timer supplied by the caller, whether an advertised package is installed, and once
 * it is, tells the embedded page the ad's state changed and reports the install to the server. It
 * also starts a second timer that waits for the app to appear among recent tasks and then reports
 * an activation. Progress is kept in PrefsStore entries keyed by the ad id: "anins" in "hminsan"
 * for the install report, and "actcount" and "acttime" in "hmactan" for activations. All page
 * updates go through webViewUpdater to the shared static webView.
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
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实现安装及激活的轮询
 */

public class ActivationPoller extends TimerTask {
	private String packageName;
	private String adId;
	private int points;
	private boolean stopped;
	private Timer timer;
	private HiNotifier notifier;
	private Context context;
	private String trackId;
	/**
	 * Shared by every instance; each constructor overwrites it with HiActivity.webView, so the
	 * most recently built poller decides which view receives updates.
	 */
	static WebView webView=null;	
	/**
	 * Created without an explicit Looper, so it binds to the thread that builds the poller; that
	 * thread must have a Looper. Message 0 loads msg.obj as a URL (the javascript: calls below),
	 * message 1 goes back, and other codes are ignored.
	 */
	Handler webViewUpdater = new Handler() {
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch(msg.what){
			case 0:
				if(webView!=null){
					webView.loadUrl(""+msg.obj);
				}
			break;
			case 1:
			    if(webView!=null){
			    	webView.goBack();
			    }
			break;	
			}
		}
	};
	public ActivationPoller(Context ctx,String packageName, String advertiseId, int points,Timer timer,String trackId) {
		
		this.packageName = packageName;
		this.adId = advertiseId;
		this.points = points;
		this.stopped = false;
		this.timer=timer;
		this.context=ctx;
		this.trackId=trackId;
		// Read once here, so a later change to OffersManager.hmNotifier is not seen by this
		// poller.
		this.notifier=OffersManager.hmNotifier;
		this.webView=HiActivity.webView;
	}
	
	@Override
	public void run() {

		// Nothing happens until the package resolves. Both handled install-report branches below
		// cancel the outer timer, so this block normally runs once.
		if (false==this.stopped && checkExists(packageName)){
			Timer checkTimer = new Timer();
			//安装完成后，看激活逻辑如何
			checkTimer.schedule(new TimerTask(){		
				public void run() {		
					boolean runflg=checkRun(packageName);
					if(runflg){
						PrefsStore	appactc=new	PrefsStore(context,"hmactan");
						//查看激活次数
						int actcount=appactc.getInt(adId+"actcount");
						long acttime=appactc.getLong(adId+"acttime");
						if(HiActivity.webView!=null){
							Message msg=new Message();
							msg.what=0;
							msg.obj="javascript:updateState("+adId+", 1)";
							webViewUpdater.sendMessage(msg);
						}
							PrefsStore	actparams=new PrefsStore(context,"hmads");
							// Activation is reported only if ApkDownloader marked this package
							// with "in" = 1 and at least 10 s passed since the last attempt. For
							// example, with acttime at T, a check at T+9000 ms skips and one at
							// T+10000 ms sends.
							if(actparams.getInt("in"+packageName)==1
									&&System.currentTimeMillis()-acttime>=1000*10){
								//记录激活时间
								PrefsStore	actState=new PrefsStore(context,"hmactan");
								// Stored before the request starts, so the 10-second gap counts
								// from the attempt, not from a successful reply.
								actState.putLong(adId+"acttime", System.currentTimeMillis());
								//开启向服务器发送请求
								announceact(Integer.valueOf(adId), packageName, points,actcount,trackId);
							}
							checkTimer.cancel();
					}
				}
			}, 3000, 10000);

			Message msg=new Message();
			msg.what=0;
			msg.obj="javascript:updateState("+adId+", 1)";
			webViewUpdater.sendMessage(msg);
			// A null value means no install report has succeeded yet: send it, then cancel. "1"
			// means it was already accepted, so only cancel. Any other value leaves the timer
			// running.
			PrefsStore	installState=new PrefsStore(context,"hminsan");
			String installAnnounced=installState.getValue(adId+"anins");
			if(installAnnounced==null){
				finalcheckannounce();
			}else if(installAnnounced.equalsIgnoreCase("1")){
				if(timer!=null)
				timer.cancel();
			}
		}
	}
	/*发送激活通知，并根据返回结果更新积分*/		
	protected void announceact(final int adIdActive,final String appNameActive,
			final int activePoints,final int actCount,final String trackIdActive) {
		// The reply is expected as {state, data}, where data is read as text and parsed again.
		new Thread(new Runnable() {//因为是网络请求，因此开一个子线程
			@Override
			public void run() {//该方法跑在子线程中
				final String connectURLParams =AppConnector.getURLParams() +"&"
				+ "ad_id=" + adIdActive +"&"
				+"active_count="+actCount+"&"
				+"track_id="+trackIdActive+"&"
				+"from=offer"+"&"+"";
				final String result = CookieUrlConnection.connectToURL("http://exp.adsdk.example/api/sdk/wallboard/stat/actived?",//服务器激活通知的网址
						connectURLParams);
				if(result!=null){
					try {
						final JSONObject ac = new JSONObject(result);
						final String status = ac.getString("state");
						// All of these fields are read before state is checked, so a reply missing
						// any of them ends in the JSONException log with no count update.
						final JSONObject data = new JSONObject(ac.getString("data"));
						final String returnPoint = data.getString("return_point");
						final int balancePoint=data.getInt("balance_point");
						if(status.equalsIgnoreCase("success")){
							//对于成功发送激活如何处理
							//增加激活次数
							
							PrefsStore	appactcd=new PrefsStore(context,"hmactan");
							// The request carried the count before this success; for example, 2 is
							// sent and 3 is stored.
							appactcd.putInt(adIdActive + "actcount", actCount+1);//记录激活次数

							if(returnPoint.equalsIgnoreCase("true")){
								//需要更新点数
								if(notifier!=null){
									//修改界面点数的显示 传入参数当前点数
									if(HiActivity.webView!=null){
										Message msg4=new Message();
										msg4.what=0;
										msg4.obj="javascript:updatePoint("+balancePoint+")";
										webViewUpdater.sendMessage(msg4);
									}
									//本次积分大于0则回调通知
									int tgpoint=data.getInt("point");
									// The notifier gets the new total and this award only when the
									// award is positive and a notifier was set.
									if(tgpoint>0){
										String verifycode=data.getString("verifycode");
										
										//回调更新点数，传入参数总点数，以及本次积分点数
										notifier.getUpdatePoints(balancePoint,tgpoint);
									}
								}
							}else {
								//无需更新点数
								Log.i("激活积分奖励", "无需奖励积分 ");	 
							}

						}else if(status.equalsIgnoreCase("error")){
							Log.i("hm激活通知", "激活通知 失败 ");
						}
					} catch (JSONException e) {
						Log.i("激活通知时", "json错误");
					}
				}
			}
		}).start();

	}

	/**
	 * 查看包名对应的应用是否运行
	 */
	protected boolean checkRun(String packageName) {
		// Scans up to 64 recent tasks, resolves each base intent to an activity and compares
		// package names case-insensitively. It returns false when none match or the task list is
		// refused.
		boolean running = false;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
		PackageManager pm = context.getPackageManager();
		try {
			List<ActivityManager.RecentTaskInfo> recentTasks = am.getRecentTasks(64, 0);
			for (ActivityManager.RecentTaskInfo ti : recentTasks) {
				Intent baseIntent = ti.baseIntent;
		    	ResolveInfo resolveInfo = pm.resolveActivity(baseIntent, 0);
		    	if(resolveInfo != null){
		    		String taskPackage = resolveInfo.activityInfo.packageName;
		    		if(taskPackage.equalsIgnoreCase(packageName)){
		    			running = true;
		    			break;
		    		}
		    	}
			}
		} catch (SecurityException e) {
			// checkRun runs on a timer thread: the toast is shown from the main thread
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(context, "权限缺失，请在AndroidManifest.xml中添加", Toast.LENGTH_LONG).show();
				}
			});
			Log.e("hm", "权限缺失，请在AndroidManifest.xml中添加：android.permission.GET_TASKS");
		}
		return running;
	}
	
	
	
	private boolean checkExists(String packageName) {
        PackageInfo packageInfo = null;
        try {
            // Installed exactly when the package manager finds the name; NameNotFoundException
            // means absent.
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }
	/**
	 * 轮询结果的最终处理
	 * 推送安装通知及时关闭计时器
	 */
	private void finalcheckannounce() {
		// Runs synchronously on the timer thread and swallows every exception. The timer is
		// cancelled whatever the outcome, so this poller does not retry a failed install report.
		try{
			final String connectURLParams = AppConnector.getURLParams() +"&"
			+ "ad_id=" + adId +"&"
			+"&track_id="+trackId+"&"+"";
			final String result = CookieUrlConnection.connectToURL("http://exp.adsdk.example/api/sdk/wallboard/stat/installed?",//服务器安装通知的网址
					connectURLParams);
			if(result==null){
				Log.i("安装通知", "通知失败或者无返回");
			}
			else{
				ParseStandAnnounce(result);	
			}
		}catch(Exception e){
			
		}
		if(timer!=null){
		   timer.cancel();
		}
	}	

	/**
	 * 解析服务器返回的 json 字符串
	 */
	private void ParseStandAnnounce(final String jsonString) {
		try {
			// Marks the install as reported only when state is success. return_point and point
			// must still be present, or the JSONException leaves nothing stored.
			final JSONObject objAnnounceInstalled = new JSONObject(jsonString);
			final String status = objAnnounceInstalled.getString("state");
			final JSONObject jdatab = new JSONObject(objAnnounceInstalled.getString("data"));
			final String returnPoint = jdatab.getString("return_point");
			final int point=jdatab.getInt("point");
			if(status.equalsIgnoreCase("success")){
				//记录安装
				PrefsStore	appinsd=new	PrefsStore(context,"hminsan");
				appinsd.putValue(adId+"anins", "1");
			}else if(status.equalsIgnoreCase("error")){
				Log.i("发送安装通知", "安装通知 失败 ");
			}
		} catch (JSONException e) {
		}
	}
}
