/*
 * Downloads advertised apps, installs them, opens them and tracks how long each stays in the
 * foreground before reporting a reward. Broadcasts over the local broadcast manager queue a
 * download, stop one, add an app to watch, or show pending reward toasts. A package receiver opens
 * a downloaded app once the system reports it added. Apps move from downloadQueue to downedAppList
 * when their APK validates, then to openAppTaskList after launch, and the two instance lists are
 * saved through PrefUtil after changes. A one-second timer installs downloads not yet opened and
 * counts foreground seconds for watched apps.
 */
package com.talletra;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DianleOfferHelpService extends Service {
	private static IntentFilter packageFilter;
	private BroadcastReceiver actionReceiver;
	private static ExecutorService downloadExecutor;
	private final Timer monitorTimer = new Timer();
	/**
	 * Apps whose APK downloaded and validated but are not yet opened; saved under the key
	 * downedAppList, and onCreate replaces this empty list with the stored one.
	 */
	private List<AdInfo> downedAppList = new CopyOnWriteArrayList<AdInfo>();
	/**
	 * Apps to watch in the foreground until their active time is reached; saved under
	 * openAppTaskList.
	 */
	private List<AdInfo> openAppTaskList = new CopyOnWriteArrayList<AdInfo>();
	/**
	 * Static, so it outlives one service instance; an entry stays from queueing until its download
	 * worker finishes, and containsApp on it blocks duplicate downloads.
	 */
	private static List<AdInfo> downloadQueue = new CopyOnWriteArrayList<AdInfo>();
	/**
	 * Apps whose reward report succeeded; showRewardToasts drains them one per toast.
	 */
	public static List<AdInfo> pendingRewardApps = new CopyOnWriteArrayList<AdInfo>();
	/**
	 * Set while an install or a foreground session is in progress, so the timer does not launch
	 * another installer meanwhile.
	 */
	private static boolean taskRunning = false;
	/**
	 * Kept so onDestroy can start the service again with the same intent.
	 */
	Intent lastIntent;
	
	public final IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public final void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (AppConstants.traceStep == 1) {
			AppConstants.traceLog += "onStart";
			AppConstants.traceStep++;
		}
		lastIntent = intent;
	}
	
	@Override
	public final void onDestroy() {
		super.onDestroy();
		
		// Undoes what onCreate set up: both receivers, the timer and the pool, then restarts the
		// service with the last start intent if one arrived.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
		unregisterReceiver(packageReceiver);
		monitorTimer.cancel();
		downloadExecutor.shutdown();
		if (lastIntent != null) {
			startService(lastIntent);
			
		}
	}

	@Override
	public final void onCreate() {
		super.onCreate();
		// traceStep goes 0 to 1 here, 1 to 2 in onStart and 2 to 3 in addPoint, so each tag is
		// appended once and only in that order.
		if (AppConstants.traceStep == 0) {
			AppConstants.traceLog += "onCreate";
			AppConstants.traceStep++;
		}
		
		// Lists must be loaded before the timer starts, since its first run has no delay and reads
		// them at once.
		loadAppLists();
		// Three workers, so at most three downloads run at the same time; the rest wait in the
		// executor.
		downloadExecutor = Executors.newFixedThreadPool(3);
		startMonitorTimer();

		actionReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				// Each action is the package name with a fixed suffix appended; the same four
				// strings are added to the filter below, so both must change together.
				if (action.equals(getPackageName()
						+ "android.intent.action.add_downloading_app")) {
					String appStr = intent.getStringExtra("app");
					if (appStr != null) {
						downloadApp(AdInfo.parse(appStr));
					}
				} else if (action.equals(getPackageName()
						+ "android.intent.action.stop_downloading_app")) {
					String title = intent.getStringExtra("title");
					// -1 means no notification id, and stopDownload then cancels nothing.
					int mId = intent.getIntExtra("mId", -1);
					stopDownload(title, mId);
				} else if (action.equals(getPackageName()
						+ "android.intent.action.add_open_app")) {
					String appStr = intent.getStringExtra("app");
					if (appStr != null) {
						addOpenApp(AdInfo.parse(appStr));
					}
				} else if (action.equals(getPackageName()
						+ "android.intent.action.downedapp.tip")) {
					showRewardToasts();
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction(getPackageName()
				+ "android.intent.action.add_downloading_app");
		intentFilter.addAction(getPackageName()
				+ "android.intent.action.stop_downloading_app");
		intentFilter.addAction(getPackageName() + "android.intent.action.add_open_app");
		intentFilter.addAction(getPackageName()
				+ "android.intent.action.downedapp.tip");

		// The local manager delivers only broadcasts sent inside this process.
		LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, intentFilter);

		registerPackageReceiver();
	}

	private void registerPackageReceiver() {
		// The package data scheme is needed because the system PACKAGE_* broadcasts carry package:
		// URIs, and a filter with a scheme matches only intents that have one.
		packageFilter = new IntentFilter("com.downapp_receive");
		packageFilter.addDataScheme("package");

		packageFilter.addAction("android.intent.action.PACKAGE_ADDED");
		packageFilter.addAction("android.intent.action.PACKAGE_REMOVED");
		packageFilter.addAction("android.intent.action.PACKAGE_REPLACED");

		registerReceiver(packageReceiver, packageFilter);
	}

	private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if ("android.intent.action.PACKAGE_ADDED".equals(intent.getAction())) {
				if (downedAppList.isEmpty()) {
					return;
				}
				// Removing from a CopyOnWriteArrayList while iterating is allowed; the early
				// return moves only the first matching, openable entry to openAppTaskList.
				for (AdInfo downedApp : downedAppList) {
					// The data string looks like package:com.example.app, so index 1 after
					// splitting on the colon is the package name.
					if (downedApp.getPackName().equals(
							intent.getDataString().split(":")[1])) {
						if (openAppAndNotify(downedApp)) {
							openAppTaskList.add(downedApp);
							downedAppList.remove(downedApp);
							saveAppLists();
							return;
						}
					}
				}
			}
		}
	};

	/**
	 * Runs on the download pool; on success records the ad id and, if the file validates, adds the
	 * app to downedAppList for the timer to install. The finally block removes the app from
	 * downloadQueue by package name whether or not the download succeeded, so it can be queued
	 * again.
	 */
	private void startDownload(final AdInfo app) {
		downloadExecutor.execute(new Runnable() {
			public void run() {
				try {
					String path = StoragePath.getStoragePath();
					DownloadTask task = app.task;
					task.lastReadTime = System.currentTimeMillis();
					boolean isDownSuccess = task.download(
							app.getPackName() + ".apk", app.getAdName());
					if(isDownSuccess) {
						AdRecorder.getInstance(DianleOfferHelpService.this).recordAdId(app.getAdId());
						File file = new File(path + "/download", app.getPackName() + ".apk");
						if (file.exists() && PrefUtil.isValidApk(DianleOfferHelpService.this, file.getPath())) {
							downedAppList.add(app);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					for (int i = 0; i < downloadQueue.size(); i++) {
						AdInfo queuedApp = downloadQueue.get(i);
						if (queuedApp.getPackName().equals(app.getPackName())) {
							downloadQueue.remove(i);
							saveAppLists();
							break;
						}
					}
				}
			}
		});
	}

	/**
	 * Stores both instance lists as serialized strings; downloadQueue is not stored.
	 */
	void saveAppLists() {
		String jsonStr = PrefUtil.serializeAppList(openAppTaskList);
		PrefUtil.putString(this, "openAppTaskList",
				jsonStr);
		PrefUtil.putString(
				this,
				"downedAppList",
				PrefUtil.serializeAppList(downedAppList));
	}

	/**
	 * Replaces both lists with whatever PrefUtil returns for each key.
	 */
	void loadAppLists() {
		openAppTaskList = PrefUtil.loadAppList(this, "openAppTaskList");
		downedAppList = PrefUtil.loadAppList(this, "downedAppList");
	}

	/**
	 * Compares package names only, so two ads for one package count as the same app.
	 */
	boolean containsApp(List<AdInfo> queue, AdInfo app) {
		for (AdInfo adInfo : queue) {
			if (adInfo.getPackName().equals(app.getPackName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reports a start only the first time a package is added.
	 */
	void addOpenApp(AdInfo app) {
		if (!containsApp(openAppTaskList, app)) {
			openAppTaskList.add(app);
			saveAppLists();
			HttpRequester.reportDownloadStart(app.getPackName());
		}
	}

	/**
	 * Matches by ad name, not package, resets the task of the first match only and leaves the
	 * entry queued.
	 */
	void stopDownload(String title, int mId) {
		for (int i = 0; i < downloadQueue.size(); i++) {
			AdInfo app = downloadQueue.get(i);
			if (app.getAdName().equals(title)) {
				app.task.reset();
				if (mId >= 0) {
					NotificationManager mNtfMan = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					mNtfMan.cancel(mId);
				}
				break;
			}
		}
	}

	/**
	 * Synchronized, so two calls cannot both pass the containsApp check and queue one package
	 * twice. A valid APK already on disk is installed at once and marked ad_opentime 1 so the
	 * timer will not install it again; otherwise a new DownloadTask is queued and started.
	 */
	synchronized void downloadApp(final AdInfo app) {
		String path = StoragePath.getStoragePath();
		File downloadDir = new File(path + "/download");
		if (downloadDir.exists() || downloadDir.mkdirs()) {
			File file = new File(path + "/download", app.getPackName() + ".apk");
			if (file.exists() && PrefUtil.isValidApk(DianleOfferHelpService.this, file.getPath())) {
				installApk(file, app);
				app.put("ad_opentime", "1");
				downedAppList.add(app);
				saveAppLists();
			} 
			else {
				try {
					if (containsApp(downloadQueue, app)) {
						Toast.makeText(
								DianleOfferHelpService.this,
								app.getAdName() + " 已加入下载任务中或已下载完成！",
								3000).show();
					} else {
						Toast.makeText(DianleOfferHelpService.this,
								app.getAdName() + "已加入下载队列...请稍候...",
								3000).show();
						
						HttpRequester.reportDownloadStart(app.getPackName());
						
						app.task = new DownloadTask(this,app.getAdUrl(),app.getAdName());
						app.task.setCurrentPageUrl(app.getAdCurrentUrl());
						
						downloadQueue.add(app);
						saveAppLists();
						startDownload(app);
					}
				} catch (Exception e) {}
			}
		}
	}
	
	/**
	 * Runs every second from the start. First pass: with no session active, it installs the first
	 * downloaded app whose ad_opentime is 0, marking it 1 before the install so later ticks skip
	 * it. Second pass: if the package in front is in openAppTaskList, it counts one more second
	 * for that app.
	 */
	private void startMonitorTimer() {
		monitorTimer.schedule(new TimerTask() {
			long lastCheckTime;

			public void run() {
				// lastCheckTime is set only when an install is launched; 60000 ms after it,
				// taskRunning is cleared so a dismissed installer does not block later installs.
				if (taskRunning && System.currentTimeMillis() - lastCheckTime > 60000) {
					taskRunning = false;
				}
				if (!downedAppList.isEmpty() && !taskRunning) {
					for (int i = 0; i < downedAppList.size(); i++) {
						if (downedAppList.get(i).getAdOpenTime().equals("0")) {
							lastCheckTime = System.currentTimeMillis();
							String path = StoragePath.getStoragePath();
							File file = new File(path + "/download",
                                                 downedAppList.get(i).getPackName() + ".apk");
							taskRunning = true;
							downedAppList.get(i).put("ad_opentime", "1");
                            saveAppLists();
                            installApk(file, downedAppList.get(i));
                            break;
                        }
					}
                }
					
				ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				// getRunningTasks(1) gives the top task; the package of its top activity is the
				// app in front.
				ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
				String name = cn.getPackageName();
				
				if (!openAppTaskList.isEmpty()) {
					for (int i = 0; i < openAppTaskList.size(); i ++) {
						AdInfo downedApp = openAppTaskList.get(i);
						
						if (downedApp.getPackName().equals(name)) {
							// The first time the app is seen in front, the helper timer sets count
							// to 2 and watches for the app leaving.
							if(downedApp.getAdStartTime()==0){
							startOpenTimer(downedApp);
							}
							openAppTaskList.get(i).put("ad_starttime", "1");
							taskRunning = true;
							saveAppLists();
							// count is compared and then incremented; with active time 30 the
							// compares see 2, 3 … 30, so the branch first runs on the 29th tick
							// the app is in front.
							if(downedApp.count++ >= downedApp.getAdActiveTime()) {
								// If addPoint sets status 1 or 3, the entry is removed in the same
								// tick. If status stays 0, the entry remains and the report is
								// tried again on the next tick.
								if (downedApp.status == 0) {
									addPoint(downedApp,DianleOfferHelpService.this);
								} else if (downedApp.status == 1) {
									HttpRequester.reportOpenComplete(downedApp.getPackName());
								}
								taskRunning = false;
								if (downedApp.status != 0) {
									openAppTaskList.remove(i);
									saveAppLists();
								}
							}
							break;
						}
					}
				}
			}
		}, 0, 1000);
	}
	
	/**
	 * Returns false only when the package has neither a launch intent nor an entry among installed
	 * apps. Otherwise it launches the app if it can and shows the trial instruction; 400 ms later
	 * it may add a shortcut and cancels the package's download notification.
	 */
	private boolean openAppAndNotify(final AdInfo downedApp) {
		PackageManager pm = getPackageManager();
		Intent launchIntent = pm.getLaunchIntentForPackage(downedApp.getPackName());
		if (launchIntent == null) {
			boolean isInstalled = false;
			List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
			for (ApplicationInfo app : apps) {
				if (app.packageName.equalsIgnoreCase(downedApp.getPackName())) {
					isInstalled = true;
					break;
				}
			}
			if (!isInstalled) {
				return false;
			}
		} else {
			startActivity(launchIntent);
		}

		String instruction = downedApp.getAdInstallNotice();
		// With no install notice, a default instruction is built, with the registration wording
		// when the efficacy type is 注册.
		if (instruction == null || instruction.trim().equals("")) {
			String efficacyUseType = downedApp.getAdEfficacyUseType();
			if (efficacyUseType != null && efficacyUseType.equals("注册")) {
				instruction = "温馨提示：请试用" + downedApp.getAdName() + "，然后注册以获得积分 ！";
			}
			else {
				instruction = "温馨提示：请试用" + downedApp.getAdName() + "，然后体验30秒以获得积分！ ";
			}
		}
		
		showToast(instruction);

		new Timer().schedule(new TimerTask(){
			public void run(){

				try{
				// A shortcut is tried only when this app holds the launcher shortcut permission
				// and the ad flag is the string true; any exception here is ignored.
				if(getPackageManager().checkPermission("com.android.launcher.permission.INSTALL_SHORTCUT", getPackageName())==PackageManager.PERMISSION_GRANTED)
				{
					if(downedApp.getAdShortcut().equals("true"))
					{
						createShortcut(DianleOfferHelpService.this, downedApp.getPackName());
					}
				}
				}catch(Exception ex){
					
				}
				// DownloadTask keeps notification ids by package, so the download notification
				// goes away once the app opens.
				Integer nid = DownloadTask.getPendingIds().get(downedApp.getPackName());
				  if (nid != null) {
				   NotificationManager mNtfMan = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				   mNtfMan.cancel(nid);
				  }
				 

			}
		},400);
		

		return true;
	}

	/**
	 * Finds the package's launcher activity, label and icon, then broadcasts the launcher's
	 * install-shortcut intent. Returns false without sending anything when the package has no
	 * launcher activity.
	 */
	static final boolean createShortcut(Context context, String pkg) {
		String title = "unknown";
		String mainAct = null;
		int iconIdentifier = 0;
		PackageManager pkgMag = context.getPackageManager();
		Intent queryIntent = new Intent(Intent.ACTION_MAIN, null);
		queryIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> list = pkgMag.queryIntentActivities(queryIntent,
				PackageManager.GET_ACTIVITIES);
		for (int i = 0; i < list.size(); i++) {
			ResolveInfo info = list.get(i);
			if (info.activityInfo.packageName.equals(pkg)) {
				title = info.loadLabel(pkgMag).toString();
				mainAct = info.activityInfo.name;
				iconIdentifier = info.activityInfo.applicationInfo.icon;
				break;
			}
		}
		if (mainAct == null) {
			return false;
		}

		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

		// 快捷方式名称
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);

		shortcut.putExtra("duplicate", false); // 不允许重复创建

		ComponentName comp = new ComponentName(pkg, mainAct);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN).setComponent(comp));

		Context pkgContext = null;
		// The icon id belongs to the target package, so a context for that package is needed to
		// resolve it; without one the shortcut is sent with no icon.
		if (context.getPackageName().equals(pkg)) {
			pkgContext = context;
		} else {
			try {
				pkgContext = context.createPackageContext(pkg,
						Context.CONTEXT_INCLUDE_CODE
								| Context.CONTEXT_IGNORE_SECURITY);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		if (pkgContext != null) {
			Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource
					.fromContext(pkgContext, iconIdentifier);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
		}

		context.sendBroadcast(shortcut);
		return true;
	}

	/**
	 * On success the app is queued for a reward toast, gets status 1 and a preference flag is set.
	 * Each failure bumps failedReports, so the first failure leaves status 0 for a retry and the
	 * second sets status 3.
	 */
	private void addPoint(final AdInfo downedApp,Context context) {
		if (AppConstants.traceStep == 2) {
			AppConstants.traceLog += "ap";
			AppConstants.traceStep++;
		}
		
		String path = StoragePath.getStoragePath();
		// With no storage path nothing changes, and the timer tries again next tick.
		if (path != null) {
			StatsReportBuilder reportBuilder = StatsReportBuilder.getInstance(this);
			boolean success = reportBuilder.sendDownloadReport(downedApp);
			if (success) {
				pendingRewardApps.add(downedApp);
				downedApp.status = 1;
				PrefUtil.putString(context,"is_add_point_just_now", "true");
			} else {
				downedApp.failedReports++;
				if (downedApp.failedReports>1) {
					downedApp.status = 3;
				}
			}
		}
	}

	/**
	 * Goes through toastHandler so toasts asked for from timer and pool threads are shown on the
	 * main thread, where the handler was created.
	 */
	private void showToast(String textString) {
		Bundle bundle = new Bundle();
		bundle.putString("toast", textString);
		Message msg = new Message();
		msg.setData(bundle);
		toastHandler.sendMessageDelayed(msg, 0);
	}

	private Handler toastHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			Toast.makeText(DianleOfferHelpService.this, data.getString("toast"),Toast.LENGTH_LONG).show();
		}
	};
	
	/**
	 * Shows an error toast and stops if the APK fails validation; otherwise opens the system
	 * installer on the file. If unknown sources are off, a reminder follows 3.5 s later.
	 */
	private final void installApk(File file, AdInfo app) {
		if (!PrefUtil.isValidApk(this, file.getPath())) {
			showToast(app.getAdName()+"下载出现错误");
			return;
		}
		
		app.getAdInstallNotice();
		// The success toast is skipped when ad_down is 1.
		if(!app.getAdDown().equals("1")) {
			showToast(app.getAdName()+"已下载成功，官方已验证，请放心安装试用");
		}
		
		if(android.provider.Settings.Secure.getInt(getContentResolver(),  
				android.provider.Settings.Secure.INSTALL_NON_MARKET_APPS, 0)==0) {
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					showToast("请在设置里选择允许安装\"未知来源\"的应用程序");
				}
			}, 3500);		
		}
		
		Intent i = new Intent();
		i.setAction(Intent.ACTION_VIEW);
		// A service context needs NEW_TASK to start an activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
		startActivity(i);
	}
	
	/**
	 * Sets count to 2, then checks every second from 2 s on. If the app leaves the front it clears
	 * ad_starttime, so the next visit starts counting from 2 again, shows a reminder and stops. It
	 * also stops once count reaches the active time.
	 */
	private void startOpenTimer(final AdInfo downedApp) {
		downedApp.count = 2;
		new Timer().schedule(new TimerTask(){
			public void run() {
				ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
				String name = cn.getPackageName();
				if(!downedApp.getPackName().equals(name)) {
					for (int i = 0; i < openAppTaskList.size(); i++) {
						if (openAppTaskList.get(i).getPackName().equals(downedApp.getPackName())) {
							openAppTaskList.get(i).put("ad_starttime", "0");
							saveAppLists();
			    			break;
						}
					}
					showToast(downedApp.getAdName()+"还差一点点就得到奖励啦好可惜，回去多用一会吧~");
					cancel();
				} else if(downedApp.count >= downedApp.getAdActiveTime()) {
					cancel();
				}
			}
		}, 2000, 1000);
	}
	
	/**
	 * Shows one reward toast every 3.5 s, taking apps from the front of pendingRewardApps, and
	 * cancels its timer once the list is empty.
	 */
	private void showRewardToasts() {
		if (pendingRewardApps.size() == 0) {
			return;
		}
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				if (pendingRewardApps.size() != 0) {
					AdInfo app = pendingRewardApps.remove(0);
					showToast("感谢试用"+app.getAdName()+",您已获得相应的奖励");
				} else {
					timer.cancel();
				}
			}
		}, 0, 3500);
	}
}
