/*
 * Downloads an APK with an HTTP GET into the app's files folder and shows progress in one
 * status-bar notification keyed by the ad id. When the download ends it reports it, records
 * timestamps, opens the system installer, and then either reports the install at once or hands
 * polling to AdActivationTracker on a new timer. The read loop writes the volatile percent;
 * progressTimer reads it every second and posts to progressHandler, which updates the notification
 * on the thread that built the downloader. That thread needs a Looper, because both Handlers bind
 * to it, and the download begins with start().
 */
package com.bralaria.ads;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 下载Apk 类，在通知栏显示下载进度，下载完成后打开安装界面
 * Timer installTimer:安装轮询计时器
 */
public class ApkDownloader extends Thread{
	private String apkUrl; //apk文件的地址
	private String adId;  //广告id
	private String urlParams;
	/**
	 * Volatile because the download thread writes it while the timer thread and the handler read
	 * it.
	 */
	private volatile int percent;	
	private Context context;
	private PromoHelper promoHelper;
	private String saveDir = "";    //保存的目录
	private String downFilePath;
	private String appName;
	private String packageName;
	private String trackId;
	private Timer installTimer;//安装回调的计时器
	/**
	 * A java.util.Timer starts its background thread when constructed, so this thread exists from
	 * the moment the downloader is built.
	 */
	private Timer progressTimer =	new Timer();

	private NotificationManager notificationManager;
	private Notification notification;
	private Notification downloadNotification;
	private PendingIntent pendingIntent;
	private PendingIntent donePendingIntent;

	/**
	 * Alternates the suffix between two and three dots on each tick so the progress text visibly
	 * changes.
	 */
	boolean twoDots=true;
	Handler mainHandler = new Handler();
	final Runnable startToast = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(context, "应用已经开始下载", Toast.LENGTH_LONG).show();
		}
	};
	
	/**
	 * 构造函数 初始化并显示准备下载的通知
	 * @param _context 上下文
	 * @param _apkUrl 地址
	 * @param _adId 广告Id
	 * @param _appName 应用的名字
	 */
	public ApkDownloader(Context _context,String _apkUrl,int _adId,String _appName,
			String _packageName,String _trackId,Notification _downloadNotification,
			PendingIntent _donePendingIntent) {
		this.apkUrl = _apkUrl;
		// Kept as text and parsed back with Integer.valueOf for the notification id, so the
		// preparing, progress, done and failed states all replace one entry.
		this.adId = _adId+"";
		this.urlParams = AppConnector.getURLParams();
		this.percent = 0;
		promoHelper=new PromoHelper();		
		this.appName = _appName;
		this.packageName = _packageName;
		this.context = _context;
		this.trackId = _trackId;
		this.downloadNotification = _downloadNotification;
		this.donePendingIntent = _donePendingIntent;
		
		// The package stays in the app's own folder (world-readable for the installer, writable by
		// this app alone), not on shared storage where another app could replace it before install.
		String path = context.getFilesDir().getPath();
		saveDir = path;
		//Notification初始化
		this.notification = new Notification();
		this.notification.icon = android.R.drawable.stat_sys_download_done;
		this.notification.tickerText = "下载";
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Uses an empty intent with request code 0 and flags 0; tapping the preparing notification
		// carries no download data.
		pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		this.notificationManager =
			(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		this.notification.setLatestEventInfo(context, 
				"准备下载", 
				"接收数据中,即将下载" + appName,
				pendingIntent);
		this.notificationManager.notify(Integer.valueOf(adId).intValue(), this.notification);
	}
	
/**
 * 下载apk文件并更新下载进度
 */
	public void run(){		
		//写主界面弹出TOAST效果
		mainHandler.post(startToast);		
		// 设置计时器
		progressTimer.schedule(new TimerTask(){		
			public void run() {
				Message msg = new Message();
				msg.what = 0;
				if(twoDots){
					twoDots=false;
					msg.obj=""+percent+"..";
				}else{
					twoDots=true;
					msg.obj=""+percent+"...";
				}
				progressHandler.sendMessage(msg);

				// The tick that reads 100 sends both a progress update and the completion message
				// 1, then stops the timer.
				if(percent==100){
					progressTimer.cancel();
					msg.what=1;
					progressHandler.sendEmptyMessage(1);
				}
			}
		}, 0,1000);

		PrefsStore	appstats=new PrefsStore(context, "hmAppStats");
		// Marks the download as begun under the app name, with its start time stored next.
		appstats.putInt(appName+"",1);
		//应用下载开始
		appstats.putLong(appName+"dStart", System.currentTimeMillis());
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(this.apkUrl);
		try {
			HttpResponse response = client.execute(get);
			// A non-200 status is turned into an IOException so that it takes the same failure
			// path as network errors.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new IOException(response.getStatusLine().toString());
			}
			HttpEntity entity = response.getEntity();
			// getContentLength returns -1 when the length is unknown; percent then stays 0 until
			// it is forced to 100 below.
			long length = entity.getContentLength();
			InputStream is = entity.getContent();
			FileOutputStream fileOutputStream = null;
			if (is != null) {
				File file = new File(saveDir+File.separator+appName+".apk");
				if(!file.exists()){
					File filea=new File(context.getFilesDir().getPath());
					filea.mkdirs();
				}
				// Creates the file through openFileOutput so it gets the requested mode, then
				// closes it at once. The FileOutputStream opened next truncates and rewrites the
				// same path.
				context.openFileOutput(appName+".apk",  Context.MODE_APPEND | Context.MODE_WORLD_READABLE).close();
				fileOutputStream = new FileOutputStream(file);
				byte[] buf = new byte[1024];
				int ch = 0;
				int count=0;

				while ((ch = is.read(buf)) != -1) {
					fileOutputStream.write(buf, 0, ch);
					count+=ch;
					if (length > 0) {
						//where I set the percent for the TimerTask
						percent=(int)((count*100.0f)/length);
						if (percent < 0) {
						}
					}
				}
				is.close();
			}
			fileOutputStream.flush();
			if (fileOutputStream != null) {
				fileOutputStream.close();
			}
			// Forced to 100 so the progress timer finishes even when the length was unknown.
			percent=100;
			// The download report comes first; down() then opens the installer and sets the "in"
			// flag that ActivationPoller requires before it reports an activation.
			onDownSucc();
			down();

		} catch (ClientProtocolException e) {
			downFailed();
		} catch (IOException e) {
			Log.i("IOException", "IOExceptiona upgrading");
			downFailed();
		}
	}

	/*下载失败: 停止计时器, 通知栏显示下载失败
	 */
	private void downFailed() {
		// The timer is cancelled first so no later tick overwrites the failure notification with a
		// progress one.
		progressTimer.cancel();
		progressHandler.post(new Runnable() {
			public void run() {
				downloadNotification.setLatestEventInfo(context,
						"下载失败 "+appName + ".apk",
						"下载已经完成:"+percent+"%",
						donePendingIntent);
				notificationManager.notify(Integer.valueOf(adId).intValue(), downloadNotification);
			}
		});
	}
	
	/*下载成功之后的处理
	 */
	private void onDownSucc(){
		PrefsStore	appNotice=new PrefsStore(context,"hmpopid");
		// Records which ad led to this package under "pop" plus the package name.
		appNotice.putValue("pop"+packageName, adId);
		try{
			// Synchronous on the download thread; the reply is ignored and any exception is
			// dropped.
			CookieUrlConnection.connectToURL("http://cut.adsdk.example/api/sdk/intercut/stat/downloaded?",this.urlParams+"&ad_id="+this.adId+
					"&track_id="+trackId+"&"+"from=intercut");
		}
		catch(Exception e){

		}
	}
	
	/**
	 * 下载完成后记录完成时间并打开安装的apk
	 */
	private void down() {
		//记录应用下载完成		
		PrefsStore	appstats=new PrefsStore(context, "hmAppStats");
		// The finish time is stored twice, keyed by app name and by package name.
		appstats.putLong("po"+appName+"dFinishTime", System.currentTimeMillis());
		appstats.putLong("po"+packageName+"dFinishTime", System.currentTimeMillis());
		openApk();
		PrefsStore hsdir=new PrefsStore(context,"hmads");
		hsdir.putInt("in"+packageName, 1);
	}		
	
	private void openApk(){
		Intent i = new Intent();
		// NEW_TASK is required because the context may not be an Activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		i.setAction(Intent.ACTION_VIEW);
		String type="application/vnd.android.package-archive";
		i.setDataAndType(Uri.fromFile(new File(saveDir+File.separator+appName+".apk")),type);

		context.startActivity(i);
		//判断是否安装完成
		if(PromoHelper.checkWhetherExists(context,packageName)){
			PromoHelper.announceInstalledpop(this.adId, trackId);}
		else{
			//未安装完成，则处于安装状态，放入installTimer中循环进行安装轮询
			installTimer=new Timer();
			//创建新的循环，10秒后开始，每20秒循环一次
			installTimer.schedule(new AdActivationTracker(context,appName,this.adId,trackId,installTimer,packageName), 1000*10, 1000*20);
		}
	}
		
	/*
    	 * 更新下载进度及下载完成时的通知
    	 */
	private Handler progressHandler = new Handler(){
		public void handleMessage(Message  msg) { 
			super.handleMessage(msg);
			switch(msg.what){
			case 0:
				downloadNotification.setLatestEventInfo(context, 
						"正在下载 "+appName + ".apk", 
						"下载已经完成:"+percent+"%",
						donePendingIntent);
				notificationManager.notify(Integer.valueOf(adId).intValue(), downloadNotification);
				break;
			case 1:
				Intent i = new Intent();
				i = new Intent();
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				i.setAction(Intent.ACTION_VIEW);
		        String type="application/vnd.android.package-archive";
		        i.setDataAndType(Uri.fromFile(new File(saveDir+File.separator+appName+".apk")),type);
		        // setFlags replaces the two flags added above, leaving only REORDER_TO_FRONT on
		        // this intent.
		        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// Replaces the caller's PendingIntent, so tapping the completed notification opens
				// the installer for the saved file.
				donePendingIntent = PendingIntent.getActivity(context, 0,  
		        i, 0);

				downloadNotification.setLatestEventInfo(context, 
						"下载完成 "+appName + ".apk", 
						"下载已经完成:"+percent+"%",
						donePendingIntent);
				notificationManager.notify(Integer.valueOf(adId).intValue(), downloadNotification);
				
				break;
			}; 
		}
	};


}
