/*
 * Downloads a file over HTTP into a download folder on external storage and reports progress
 * through a status-bar notification. The constructor sets up the notification and the target
 * folder. download then runs on the caller's thread, resuming any partial file with a Range
 * request, while a Timer thread shows an estimated percentage until real byte counts arrive. The
 * isDownload flag is shared by the read loop, the timer and reset, which clears it to stop both.
 * On success the notification becomes a tap-to-install prompt, and the archive's package name is
 * mapped to the notification id in the static pendingIds table.
 */
package com.talletra;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

final class DownloadTask {

	/**
	 * Each instance takes the next value in init, so every task gets its own notification id,
	 * starting at 1.
	 */
	private static int notifyIdCounter = 1;
	private static HashMap<String,Integer> pendingIds = new HashMap<String,Integer>();

	private int notificationId;

	private Context context;

	private String downUrl;
	private String currentPageUrl;
	private double notifyProgress;

	private String storePath;	

	private NotificationManager notificationMng;
	private Notification notif;

	long lastReadTime = System.currentTimeMillis();
	private boolean isDownload = false;
	
	void reset(){
		isDownload = false;
		notifyProgress = 0;
	}

	DownloadTask(Context context, String downLoadUrl,String title){
		// Setup failures are swallowed, so construction never throws; fields that would have been
		// set after the failing step stay null.
		try{
			init(context,downLoadUrl,title);
		}catch(Exception e){
		}
	}

	private void init(Context context,final String downLoadUrl,String title){
		this.context = context;
		File sd = Environment.getExternalStorageDirectory();
		// Rebuilds the external storage root from its parent and name and appends "/download",
		// e.g. a root of /storage/emulated/0 gives /storage/emulated/0/download.
		storePath =  sd.getParent()+"/"+sd.getName()+"/download"; 
		downUrl = downLoadUrl;
		notificationMng = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notif = new Notification(android.R.drawable.stat_sys_download_done,
				title+",准备下载!",System.currentTimeMillis());
		notificationId= notifyIdCounter++;
		notif.setLatestEventInfo(context, title, "正在等待下载", null);

	}
	void updateNotification(String progressString,String title){
		// Overwrites the text view inside the notification's default layout, found by reflection
		// through getResourceId. The tap intent carries the title, the text and this task's
		// notification id.
		notif.contentView.setTextViewText(DownloadTask.getResourceId(context, "com.android.internal.R$id", "text"),progressString);
		Intent intent = new Intent(context, Dianle.notificationActivity);
		intent.putExtra("userStop", true);
		intent.putExtra("title", title);
		intent.putExtra("text", progressString);
		intent.putExtra("mId", notificationId);

		// A fresh requestCode on every call keeps the PendingIntents distinct, so an earlier
		// intent's extras are not reused for this notification.
		notif.contentIntent = PendingIntent.getActivity(context, requestCode++,intent, 0);
		notificationMng.notify(notificationId, notif);	 
	}
	@SuppressWarnings("deprecation")
	HttpURLConnection openConnection(long downloadLength) throws IOException {
		HttpURLConnection urlConn=null;
		try {
			URL url = new URL(downUrl);
			urlConn = (HttpURLConnection) url.openConnection();  
			urlConn.setRequestMethod("GET");
			urlConn.setConnectTimeout(5*1000);   
			urlConn.setRequestProperty("Accept-Encoding","identity");
			// The Range header asks for the bytes from downloadLength onward, e.g. "bytes=1000-"
			// after 1,000 bytes are on disk. Identity encoding keeps the body length equal to the
			// number of bytes written.
			urlConn.setRequestProperty("Range","bytes="+downloadLength+"-");
		}catch (IOException e) {
			throw e;
		}
		return urlConn;

	}

	boolean download(final String fileName,final String title){

		Timer timer = new Timer();
		int totalSize;
		try {
			isDownload = true;
			File file = new File(storePath,fileName);
			// Returns false without touching the network when fileName resolves outside storePath,
			// for example through "..".
			if(!isInStoreDir(file)){
				isDownload = false;
				timer.cancel();
				return false;
			}
			long downloadLength = 0 ;
			HttpURLConnection urlConn;
			int currBytesRead;
			int currSize; 
			InputStream ips;
			int beforeProgress;
			FileOutputStream ops;

			byte buf[] = new byte[1024*4];
			if(file.exists())
			{
				// An existing file counts as finished only if PrefUtil reports it complete;
				// otherwise its length becomes the resume offset.
				if(PrefUtil.isDownloadComplete(context, fileName)) {
					timer.cancel();
					return true;
				}
				else
					downloadLength = file.length(); //文件已下载的位数   
			}
			// Shows an estimated progress until real progress from the stream takes over
			TimerTask t = new TimerTask(){
				int i = 1;
				public void run() {
					// The estimate is floor(100*(1-e^(-0.01*i))) on each one-second tick: i=70
					// gives 50, and the value first reaches 99 at i=461, when the task cancels
					// itself.
					DownloadTask.this.notifyProgress = Math.floor(100*(1-Math.exp(i*(-0.010))));
					updateNotification("已经下载"+String.valueOf(Math.floor(100*(1-Math.exp(i*(-0.010))))).split("[.]")[0]+"%",title);
					if(Math.floor(100*(1-Math.exp(i*(-0.010))))>=99)
						this.cancel();
					i++;
					if(!isDownload){
						this.cancel();
						notifyProgress = 0;
						notificationMng.cancel(notificationId);
					}
				}

			};
			
			timer.schedule(t,1000,1000);

			currSize = (int) downloadLength; //记录已经下载文件的长度
			totalSize = 0;
			int contentLength = 0;
			try{
				// A failed connect is retried once, and a second IOException falls to the outer
				// catch. totalSize is the remaining content length plus the bytes already on disk.
				urlConn = openConnection(downloadLength);
				contentLength =  urlConn.getContentLength();
				totalSize = contentLength;
				totalSize += (int)downloadLength;
				ips = urlConn.getInputStream();
			}catch(IOException e){
				Log.e("network", "try again to connect");
				urlConn = openConnection(downloadLength);
				totalSize =  urlConn.getContentLength();
				totalSize += (int)downloadLength;
				ips = urlConn.getInputStream();
			}
			// A content length of -1 means the server sent none, so the stream is closed and
			// reopened once. Only the first connection's length is checked here; after the retry
			// in the catch block, contentLength is still 0.
			if(contentLength==-1){
				Log.e("network", "try again to connect");
				ips.close();
				urlConn = openConnection(downloadLength);
				totalSize =  urlConn.getContentLength();
				totalSize += (int)downloadLength;
				ips = urlConn.getInputStream();
			}
			if(!isDownload){
				ips.close();
				notifyProgress = 0;
				timer.cancel();
				notificationMng.cancel(notificationId);
				return false;
			}
				
			// Sets the starting percentage for a resumed file, e.g. 1,000 bytes on disk and 3,000
			// remaining give a totalSize of 4,000 and a start of 25.
			beforeProgress = (int) (currSize * 100.0F / totalSize);
			// Appends only on a 206 Partial Content reply; any other status truncates the file and
			// writes from its start.
			ops = new FileOutputStream(file, urlConn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL);

			int progress = beforeProgress;
			this.lastReadTime = System.currentTimeMillis();
			long updateNotifyLastTime = System.currentTimeMillis();
			try {
				while ( isDownload && ((currBytesRead = ips.read(buf)) > 0)) {
					this.lastReadTime = System.currentTimeMillis();
					ops.write(buf, 0, currBytesRead);  

					//增加当前文件的下载长度   
					currSize += currBytesRead;
					progress = (int) (currSize * 100.0F / totalSize);
					long currTime = this.lastReadTime;
					// Notification updates are throttled to one per 500 ms of reads. The first
					// real percentage above the timer's estimate cancels the timer and zeroes
					// notifyProgress, so later updates pass this check once progress is above
					// zero.
					if((currTime - updateNotifyLastTime) > 500){
						updateNotifyLastTime = currTime;
						if(progress>this.notifyProgress){
							this.notifyProgress = 0;
							timer.cancel();
							updateNotification(String.format("已经下载%d%%",progress),title);
						}
					}

				} 
				// The loop also ends when reset clears isDownload; that case cancels the
				// notification and reports failure instead of offering the install.
				if(!isDownload){
					notifyProgress = 0;
					timer.cancel();
					notificationMng.cancel(notificationId);
					return false;
				}

			} catch (IOException e) {   
				e.printStackTrace();   
				throw e;
			} finally{
				// Runs on every exit from the read loop, including the early return, so the
				// streams are closed and the timer stops.
				ips.close();
				ops.close();
				isDownload = false;
				notifyProgress = 0;
				timer.cancel();
			} 
			Thread.sleep(200);
			showInstallNotice(notif,file);
			recordPackage(file);
			return true;
		}
		catch (Exception e){
			notifyProgress = 0;
			timer.cancel();
			// Builds the error text from the exception type. Tapping the error notification opens
			// DianleOfferActivity with the saved currentPageUrl.
			String strErr = "下载中断";
			if (e instanceof MalformedURLException)
			{
				strErr += ":URL错误";
			}
			else if (e instanceof FileNotFoundException)
			{
				strErr += ":文件错误";
			}
			else if (e instanceof IOException)
			{
				strErr += ":打开连接错误";
			}
			else if(e instanceof InterruptedException)
			{
				strErr += ":中断错误";
			}
			else if(e instanceof ProtocolException){
				strErr += ":协议错误";
			}
			notif.contentView.setTextViewText(DownloadTask.getResourceId(context, "com.android.internal.R$id", "text"),strErr);
			Intent intent = new Intent(context,DianleOfferActivity.class);
			final Bundle bundle = new Bundle();
			bundle.putString("currentPageUrl", this.getCurrentPageUrl());
			intent.putExtras(bundle);
			notif.contentIntent = PendingIntent.getActivity(context, requestCode++, intent, 0);

			notificationMng.notify(notificationId, notif);
			return false;
		}
	}

	/**
	 * Reads a public static int field by reflection, such as the "text" id in the platform's
	 * internal R$id class, and returns 0 on any failure. The argument passed to field.get is
	 * ignored for static fields.
	 */
	static int getResourceId(Context context, String className, String fieldName) {
		int viewId = 0;
		try {
			Class<?> cls = Class.forName(className);
			Field field = cls.getField(fieldName);
			Object fieldValue = field.get(field.getName());
			String value = fieldValue.toString(); 
			viewId = Integer.parseInt(value);
		} catch (Exception e) {
		}
		return viewId;
	}
	private static int requestCode = 10000;
	/**
	 * Compares canonical paths with a trailing separator, so a sibling such as ".../download2/x"
	 * does not count as inside ".../download".
	 */
	private boolean isInStoreDir(File file) throws IOException {
		String base = new File(storePath).getCanonicalPath();
		String target = file.getCanonicalPath();
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
	private void recordPackage(File file){
		HashMap<String, String> apkInfo = getApkInfo(context, file.getAbsolutePath());
		String packageName = apkInfo.get("packageName");
		// The package name comes from the downloaded archive; getApkInfo returns null when the
		// package manager cannot parse it.
		getPendingIds().put(packageName, notificationId);
	}
	private void showInstallNotice(Notification notif,File file) {

		Intent installIntent=new Intent();
		installIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		installIntent.setAction(Intent.ACTION_VIEW);
		installIntent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
		// The install intent opens the downloaded file with the Android package archive MIME type.
		notif.contentIntent = PendingIntent.getActivity(context, 0, installIntent, 0);
		notif.contentView.setTextViewText(DownloadTask.
				getResourceId(context, "com.android.internal.R$id", "text"),"点击安装");
		notif.flags=Notification.FLAG_AUTO_CANCEL;//用户点击后自动消失 
		notif.icon = android.R.drawable.stat_sys_download_done;//设置图标
		notificationMng.notify(notificationId, notif);
	}


	static HashMap<String, String> getApkInfo(Context context,String filePath){
        HashMap<String, String> map= new HashMap<String, String> ();
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = pm.getPackageArchiveInfo(filePath,			
        		PackageManager.GET_ACTIVITIES);
        
        // Returns null, not an empty map, when the archive can't be parsed; versionCode is stored
        // as a decimal string.
        if(pi!=null){
            ApplicationInfo appInfo = pi.applicationInfo;
            String packageName = appInfo.packageName;
            map.put("packageName", packageName);
            String version = pi.versionName;
            map.put("versionName", version);
            int versionCode = pi.versionCode;   
            map.put("versionCode", versionCode+"");		
        }else{
        	map = null;
        }

        return map;
	}
	
    /**
     * Maps a package name to the notification id of the download that produced it; the map is
     * shared by all tasks.
     */
    public static synchronized HashMap<String,Integer> getPendingIds(){
    	return pendingIds;
    }
    public void setCurrentPageUrl(String currentPageUrl) {
		this.currentPageUrl = currentPageUrl;
	}
    public String getCurrentPageUrl() {
		return currentPageUrl;
	}
}
