/*
 * Shows an offer wall in a WebView and carries out the download, install and activation steps its
 * page asks for. onCreate picks the page URL from the intent extras, builds the WebView with a
 * JavaScript bridge named "wallboard", and registers a receiver for newly added packages. The page
 * calls dispatch, which either starts a DownLoadThread, opens an already downloaded APK, or
 * launches an installed app. After a download or a package-added broadcast, timers poll whether
 * the package is installed or appears in recent tasks, then report installed and activated stats
 * over HTTP and record the outcome in PrefsStore files such as "hmAppStats", "hmads", "hminsan"
 * and "hmactan". Worker and timer threads reach the WebView by sending script URLs and toast text
 * to the myupdatewebviewstate handler.
 */
package com.bralaria.ads;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RecentTaskInfo;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * Activity whose fields are shared by every inner class below: the static webView, the
 * notification manager, the base stat query in oconnectURLParams, and the activation timers that
 * onDestroy cancels.
 */
public class HiActivity extends Activity {

	/**
	 * Copied from OffersManager only in wallboard mode, so in includeUrl mode it stays null and
	 * every point callback below is skipped.
	 */
	private HiNotifier hmNotifier;

	/**
	 * Fetched at the end of onCreate in both branches, so any later download notification can use
	 * it.
	 */
	private NotificationManager notificationManager;

	/**
	 * Registered in onCreate and unregistered in onDestroy, which keeps the two calls paired for
	 * each instance.
	 */
	private PackageReceiver packageReceiver;

	/**
	 * Page loaded into the WebView; onCreate replaces every space with %20 before loading it.
	 */
	private String wallUrl = null;

	private ProgressBar progressBar;

	/**
	 * Static, so it points at the WebView of the most recently created instance; every handler
	 * message loads into that view after a null check.
	 */
	static WebView webView = null;

	/**
	 * Drives the back key: 1 means the next back press finishes the activity, 2 is set when a page
	 * finishes loading, and 0 is the initial state.
	 */
	private int pageState = 0;

	/**
	 * Latest timer started by PackageReceiver; each activation report cancels it once its request
	 * returns.
	 */
	Timer activeTimer;

	// every activity check timer started here, cancelled when the wallboard closes
	private final List<Timer> activeTimers = new ArrayList<Timer>();

	/**
	 * Created by DownLoadThread.down for each finished download; it is cancelled at once when the
	 * package is already installed, and otherwise runs InstallApkCheck.
	 */
	Timer installTimer;

	private String clientPackage = "";

	/**
	 * Base query string that each stat request starts with; onCreate sets it to urlParams in both
	 * branches.
	 */
	private String oconnectURLParams;

	/**
	 * Query string from the URL_PARAMS extra; it stays empty when the activity is opened with
	 * includeUrl.
	 */
	private String urlParams = "";
	
	final String TAPJOY_OFFERS = "hmOffers";

	/**
	 * True in includeUrl mode, where following a link to another host also closes this activity.
	 */
	private boolean finishOnBack = false;
	
	final String webViewKey = "devhmofferswebview";

	/**
	 * Both handlers are created during construction on the main thread, so posted runnables such
	 * as toasts and dialogs run there.
	 */
	Handler mainHandler = new Handler();
	Handler handler = new Handler();
	
	/**
	 * External storage root when it is mounted, otherwise the app's files directory; used to find
	 * or delete an APK downloaded while external storage was unavailable.
	 */
	private String fspath = "";
	
	/**
	 * False when an includeUrl extra is given; only in wallboard mode does onCreate add the
	 * JavaScript bridge and the update check.
	 */
	private boolean wallboardMode = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();

		// An includeUrl extra loads that page as-is; otherwise the wallboard URL is built from the
		// URL_PARAMS query string.
		if (extras != null) {
			if (extras.getString("includeUrl") != null) {
				finishOnBack = true;
				wallUrl = extras.getString("includeUrl");
				wallboardMode = false;
			} else {
			
				finishOnBack = false;
				wallboardMode = true;
				urlParams = extras.getString("URL_PARAMS");
				wallUrl = "https://api.offerwall.example/api/sdk/wallboard?" + urlParams;
			}
		}

		wallUrl = wallUrl.replaceAll(" ", "%20");
		
		this.clientPackage = AppConnector.getClientPackage();
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.packageReceiver = new PackageReceiver();
		// PACKAGE_ADDED broadcasts carry a package: data URI, so the filter needs this scheme or
		// the receiver would never match.
		IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		packageFilter.addDataScheme("package");
		this.registerReceiver(this.packageReceiver, packageFilter);
		
		// Both branches end the same way: the stat query base becomes urlParams.
		if (OffersManager.oconnectURLParams != null) {
			long myparams_time = System.currentTimeMillis();
			long getparams_time = Long.parseLong("1377673103506");
			oconnectURLParams = urlParams;
		} else {
			long myparams_time = System.currentTimeMillis();
			long getparams_time = Long.parseLong("1377673103506");
			oconnectURLParams = urlParams;
		}
		// Picks where an APK lands when external storage is not mounted; DownLoadThread and
		// InstallApkCheck use this path to open or delete it.
		if(Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED)){
			fspath = Environment.getExternalStorageDirectory().getAbsolutePath();
		}else{
			fspath=this.getFilesDir().getPath();
		}
		
		// Without a connection a static message page replaces the WebView, and pageState 1 makes
		// the first back press finish.
		if (SdkConstants.CONNECTED) {
			RelativeLayout container = new RelativeLayout(this);

			webView = new WebView(this);
			webView.setWebViewClient(new hmWebViewClient());
			webView.setWebChromeClient(new WebChromeClient());
			webView.setVerticalScrollBarEnabled(false);
			
			WebSettings webSettings = webView.getSettings();
			// JavaScript must be on for the page to call the "wallboard" bridge and for handler
			// messages that load javascript: URLs to run.
			webSettings.setJavaScriptEnabled(true);
			webSettings.setCacheMode(WebSettings.LOAD_NORMAL);

			// Large spinner centred over the page; onPageStarted shows it and onPageFinished hides
			// it.
			progressBar = new ProgressBar(this, null,android.R.attr.progressBarStyleLarge);
			progressBar.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			progressBar.setLayoutParams(progressParams);


			// The WebView is added before the spinner so the spinner draws on top of it.
			container.addView(webView, LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);
			container.addView(progressBar);

			setContentView(container);
			if(wallboardMode) {
			hmNotifier = OffersManager.hmNotifier;
			// The page reaches WallBoardJavaScriptInterfaceNow.dispatch through the global name
			// "wallboard".
			webView.addJavascriptInterface(new WallBoardJavaScriptInterfaceNow(), "wallboard");
			// The update prompt is throttled by the time stored under the app name in "hmVerCheck"
			// when the user picks "remind later": with that time at 10:00 and now 09:00 the next
			// day, 23 hours is below DAY_IN_MILLIS and no prompt is shown.
			if(AppConnector.versionUpdate){
				PrefsStore spversioncheck = new PrefsStore(this,"hmVerCheck");
				long updateAppCheckTime = spversioncheck.getLong(AppConnector.updateAppName+"");
				SharedPreferences sp=this.getSharedPreferences("hmVerCheck", Context.MODE_PRIVATE);
				sp.getLong(AppConnector.updateAppName+"",Integer.MAX_VALUE);
				long now = System.currentTimeMillis();
				if(now-updateAppCheckTime>DateUtils.DAY_IN_MILLIS){
					// Waits five seconds off the main thread, then posts mUpdateApp to mainHandler
					// because the dialog must be built on the main thread.
					new Thread(new Runnable() {
			            public void run() {
			    			try {
								Thread.sleep(5000);
								mainHandler.post(mUpdateApp);
							} catch (InterruptedException e) {
								Thread.currentThread().interrupt();
							}
			            }
			        }).start();
				}
			}
			}

		   webView.loadUrl(wallUrl);

		} else {
			pageState = 1;

			RelativeLayout layout = new RelativeLayout(this);
			TextView mTextView = new TextView(this);
			// Message reads "connection failed, check the network or go back and retry".
			mTextView.setText("连接失败,请检查网络或返回重试");
			RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			layout.addView(mTextView, textParams);
			layout.setBackgroundColor(Color.WHITE);

			setContentView(layout);
		}

		// Runs after either layout is set, so download notifications have a manager in both modes.
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.packageReceiver != null) {
			HiActivity.this.unregisterReceiver(this.packageReceiver);
		}
		// Only timers added to activeTimers by PackageReceiver are stopped here.
		for (Timer timer : activeTimers) {
			timer.cancel();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		if (this.pageState == 1) {
			finish();
		} else if (this.pageState == 2) {
			this.pageState = 1;
			webView.goBack();
		} else {
			webView.goBack();
		}

		return true;
	}

	/**
	 * Downloads one APK on its own thread, refreshes its notification once per second, and on
	 * success records stats, opens the installer and starts install tracking.
	 */
	private class DownLoadThread extends Thread {
		private Timer progressTimer = new Timer();
		private String apkUrl;
		private String appIdDown;
		/**
		 * Written by the download loop and read by the progress timer thread, hence volatile.
		 */
		private volatile int progress;
		private String mnappNamed;
		private String mPackagenamed;
		private int minstallpoint;
		private String mtrack;
		private Notification notification;
		private PendingIntent pendingIntent;
		private String downFilePath;
		boolean twoDots = true;

		/**
		 * what 0 redraws the progress text; what 1 switches the notification to "download
		 * finished" with a pending intent that opens the APK in the package installer.
		 */
		private Handler notificationHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					notification.setLatestEventInfo(HiActivity.this, "正在下载 "
							+ mnappNamed + ".apk", "下载已经完成:" + progress + "%",
							pendingIntent);
					// The ad id doubles as the notification id, so each offer keeps one
					// notification that later updates replace.
					notificationManager.notify(Integer.valueOf(appIdDown),
							notification);
					break;
				case 1:

					Intent intent = new Intent();
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						intent = new Intent(Intent.ACTION_VIEW);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setDataAndType(Uri.fromFile(new File("/sdcard/hm/"
								+ mnappNamed + ".apk")),
								"application/vnd.android.package-archive");
					} else {
						File file = new File(fspath+File.separator
								+  mnappNamed + ".apk");
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						intent.setAction(Intent.ACTION_VIEW);
						String type = "application/vnd.android.package-archive";
						intent.setDataAndType(Uri.fromFile(file), type);
					}
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					pendingIntent = PendingIntent.getActivity(HiActivity.this,
							0, intent, 0);
					notification.setLatestEventInfo(HiActivity.this, "下载完成 "
							+ mnappNamed + ".apk", "下载已经完成:" + progress + "%",
							pendingIntent);
					notificationManager.notify(Integer.valueOf(appIdDown),
							notification);

					break;
				}
			}
		};

		/**
		 * appIdDown is the ad id in decimal text; the notification calls parse it back with
		 * Integer.valueOf.
		 */
		public DownLoadThread(String url, int mAppId, String appnamed,
				String mPackage_name, int installPoint, String mtrack,
				Notification nft, PendingIntent pendingIntent) {
			this.apkUrl = url;
			this.appIdDown = mAppId + "";
			this.progress = 0;
			this.mnappNamed = appnamed;
			this.mPackagenamed = mPackage_name;
			this.minstallpoint = installPoint;
			this.mtrack = mtrack;
			this.notification = nft;
			this.pendingIntent = pendingIntent;
			try{
				// openFileOutput with MODE_APPEND creates the file in the app's files directory
				// without truncating it and marks it world readable, so the system installer can
				// read an APK saved there when external storage is not mounted.
				HiActivity.this.openFileOutput(mnappNamed+".apk", Context.MODE_APPEND+Context.MODE_WORLD_READABLE).close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
            // Posted to the main thread because a toast cannot be shown from this worker thread.
            mainHandler.post(mMakeNotice);
			// Ticks at 0 ms and then every 1000 ms; the first tick after progress reaches 100 also
			// sends the finished message and cancels the timer.
			progressTimer.schedule(new TimerTask() {
				public void run() {
					Message msg = new Message();
					msg.what = 0;
					if (twoDots) {
						twoDots = false;
						msg.obj = progress + "..";
					} else {
						twoDots = true;
						msg.obj = progress + "...";
					}

					notificationHandler.sendMessage(msg);
					if (progress == 100) {
						Message doneMsg = new Message();
						doneMsg.what = 1;
						doneMsg.obj = appIdDown;
						notificationHandler.sendMessage(doneMsg);
						progressTimer.cancel();
					}
				}
			}, 0, 1000);
			
			// State 1 under the app name means downloading, and dStart is the start time that
			// dispatch and checkstate compare with 50 seconds.
			PrefsStore appstats = new PrefsStore(HiActivity.this, "hmAppStats");
			appstats.putInt(mnappNamed + "", 1);
			appstats.putLong(mnappNamed + "dStart", System.currentTimeMillis());

			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(apkUrl);
			HttpResponse response;
			try {
				response = client.execute(get);
				// Any status other than 200 becomes an IOException and ends in downFailed.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					throw new IOException(response.getStatusLine().toString());
				}
				HttpEntity entity = response.getEntity();
				long length = entity.getContentLength();
				InputStream is = entity.getContent();
				FileOutputStream fileOutputStream = null;
				try{
					HiActivity.this.openFileOutput(mnappNamed+".apk", Context.MODE_APPEND+Context.MODE_WORLD_READABLE).close();
				}catch(FileNotFoundException e){
					e.printStackTrace();
				}
				if (is != null) {
					// External storage holds the APK at /hm/<name>.apk; otherwise it goes into the
					// files directory, the same file openFileOutput prepared.
					File file;
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						file = new File(
								Environment.getExternalStorageDirectory(),
								"/hm/" + mnappNamed + ".apk");
					} else {
						String filesPath = HiActivity.this.getFilesDir().getPath();
						file = new File(
								filesPath,
								File.separator + mnappNamed+ ".apk");
					}
					// Creates the parent directory only when the target file does not exist yet.
					if (!file.exists()) {
						File file1;
						if (Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED)) {
							file1 = new File(
									Environment.getExternalStorageDirectory(),
									"/hm");
						} else {
							String filesPath = HiActivity.this.getFilesDir().getPath();
							file1 = new File(filesPath,File.separator);
						}
						file1.mkdirs();
					}
					try{
						HiActivity.this.openFileOutput(mnappNamed+".apk", Context.MODE_APPEND+Context.MODE_WORLD_READABLE).close();
					}catch(FileNotFoundException e){
						e.printStackTrace();
					}					
					fileOutputStream = new FileOutputStream(file);
					byte[] buf = new byte[1024];
					int ch = -1;
					int count = 0;
					while ((ch = is.read(buf)) != -1) {
						fileOutputStream.write(buf, 0, ch);
						count += ch;
						// Content length is -1 when the server omits it, so progress then stays 0
						// until it is set to 100 at the end; with length 2,000,000 and count
						// 500,000 it is 25.
						if (length > 0) {
							progress = (int) (100.0F * count / length);
						}
					}

				}
				fileOutputStream.flush();
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
				// Setting 100 lets the next timer tick send the finished message, and down() moves
				// on to installation.
				progress = 100;
				down();

			} catch (ClientProtocolException e) {
				downFailed();
			} catch (IOException e) {
				Log.i("IOException", "IOExceptiona");
				downFailed();
			}
		}

		// A failed download stops the progress timer, and its notification says so.
		private void downFailed() {
			progressTimer.cancel();
			// Runs through notificationHandler so the failure update goes through the same handler
			// as the progress updates.
			notificationHandler.post(new Runnable() {
				public void run() {
					// Title reads "download failed" followed by the file name.
					notification.setLatestEventInfo(HiActivity.this, "下载失败 "
							+ mnappNamed + ".apk", "下载已经完成:" + progress + "%",
							pendingIntent);
					notificationManager.notify(Integer.valueOf(appIdDown),
							notification);
				}
			});
		}

		/**
		 * Order matters: the finish time and state 2 are written first, then the installer opens,
		 * and then "in"+package in "hmads" is set to 1, the flag PackageReceiver and
		 * InstallApkCheck require before reporting an activation.
		 */
		private void down() {

			PrefsStore appstats = new PrefsStore(HiActivity.this, "hmAppStats");
			appstats.putLong(mnappNamed + "dFinishTime",
					System.currentTimeMillis());
			onDownSucc();

			openApk();
			PrefsStore actparams = new PrefsStore(HiActivity.this, "hmads");
			actparams.putInt("in" + mPackagenamed, 1);
			
	
			// checkExists also tells the page the offer is installed when the package is present.
			boolean exists = checkExists(mPackagenamed, appIdDown);

			installTimer = new Timer();

			if (exists) {
				PrefsStore appinsc = new PrefsStore(HiActivity.this, "hminsan");
				
				String tempStrInsAn = appinsc.getValue(appIdDown + "anins");
				
				// Only an APK in the files directory is deleted once installed; the copy on
				// external storage stays.
				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					File  file = new File(fspath+File.separator + mnappNamed+".apk");
					file.delete();
				}
				
				if (webView != null) {
					Message msg = new Message();
					msg.what = 0;
					msg.obj = "javascript:updateState(" + appIdDown + ", 1)";
					myupdatewebviewstate.sendMessage(msg);

				}
				// A missing "anins" value means no installed report has succeeded for this ad yet;
				// "1" means one has, so nothing is sent again.
				if (tempStrInsAn == null) {
					announceInstalledT(minstallpoint, appIdDown, mnappNamed,mtrack);
				} else if (tempStrInsAn.equalsIgnoreCase("1")) {
				}
				if (installTimer != null) {
					installTimer.cancel();
				}
			} else {
				// First check after 5 seconds, then every 20 seconds until InstallApkCheck sees
				// the package and cancels this timer.
				installTimer.schedule(new InstallApkCheck(mnappNamed,
						mPackagenamed, appIdDown, minstallpoint, installTimer,
						mtrack), 5000, 20000);
			}

		}

		/**
		 * Opens the package installer on the downloaded APK, using the same external or
		 * files-directory path that the download used.
		 */
		private void openApk() {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				intent.setDataAndType(Uri.fromFile(new File("/sdcard/hm/"
						+ mnappNamed + ".apk")),
						"application/vnd.android.package-archive");
				HiActivity.this.startActivity(intent);
			} else {
				File file = new File(fspath+File.separator
						+  mnappNamed + ".apk");
				Intent intent1 = new Intent();
				intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent1.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent1.setAction(Intent.ACTION_VIEW);
				String type = "application/vnd.android.package-archive";
				intent1.setDataAndType(Uri.fromFile(file), type);
				HiActivity.this.startActivity(intent1);
			}
		}

		/**
		 * Marks the app as downloaded (state 2), sets the page's state to 2, and reports the
		 * downloaded stat on a new thread whose response is not read.
		 */
		private void onDownSucc() {
			PrefsStore appstats = new PrefsStore(HiActivity.this, "hmAppStats");

			appstats.putInt(mnappNamed + "", 2);

			if (webView != null) {
				Message msg = new Message();
				msg.what = 0;
				msg.obj = "javascript:updateState(" + appIdDown + ", 2)";
				myupdatewebviewstate.sendMessage(msg);

			}
			new Thread(new Runnable() {
				public void run() {
					String connectURLParams = oconnectURLParams;

					// Appends ad_id and track_id to the base query, so the request carries
					// urlParams plus these two keys.
					connectURLParams = connectURLParams + "&" + "ad_id="
							+ appIdDown + "&track_id=" + mtrack + "&";

					String result = CookieUrlConnection.connectToURL(
							"http://api.offerwall.example/api/sdk/wallboard/stat/downloaded?",
							connectURLParams);

				}
			}).start();

		}

	}


	/**
	 * Shows the spinner while pages load, replaces the screen with a message on load errors, and
	 * sends links to other hosts out to external apps.
	 */
	private class hmWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressBar.setVisibility(View.VISIBLE);
			// bringToFront keeps the spinner above the WebView, which fills the same container.
			progressBar.bringToFront();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Replaces the whole content view, including the WebView, with a white screen and a
			// centred message.
			RelativeLayout errorLayout = new RelativeLayout(HiActivity.this);

			TextView errorText = new TextView(HiActivity.this);
			errorText.setText("***连接失败,请检查网络或返回重试***");
			RelativeLayout.LayoutParams errorParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			errorParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			errorLayout.addView(errorText, errorParams);

			errorLayout.setBackgroundColor(Color.WHITE);
			setContentView(errorLayout);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Once any page finishes, the next back press steps back through WebView history.
			pageState = 2;
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only URLs whose host equals SdkConstants.SERVICE_HOST stay in the WebView; any other
			// URL, including one with no host, is opened by an external app through ACTION_VIEW.
			if (!SdkConstants.SERVICE_HOST.equals(Uri.parse(url).getHost())) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				HiActivity.this.startActivity(intent);
				if (finishOnBack) {
					finish();
				}
			} else {
				view.loadUrl(url);
			}
			// Returning true means the WebView does not load the URL itself, which is why
			// same-host URLs are loaded explicitly above.
			return true;
		}
	}

	/**
	 * JavaScript bridge for the wallboard page; its fields hold the values of the latest
	 * "download" call and are read by its helper methods.
	 */
	protected class WallBoardJavaScriptInterfaceNow {
		final String yiInterface = "WallBoardJavaScriptInterfaceNow";

		Timer timer4;

		ProgressDialog pBar = null;

		private String appName = "";

		private String mAppId = "";

		private int mPoint = 0;

		private String mPackage_name = "";

		private int installPoint = 0;

		private int activePoint = 0;

		private String mtrack_id;

		private String announcetext = "";

		protected WallBoardJavaScriptInterfaceNow() {

		}

		@JavascriptInterface
		public final String dispatch(String action, String params) {
			if (String.valueOf(action).equalsIgnoreCase("download")) {
				try {

					// params must hold steps_point (a JSON string with install and an active
					// array), download_url, app_name, package_name, track_id, ad_id, point and
					// tips_text; any missing key jumps to the JSONException log.
					JSONObject jb = new JSONObject(params);

					JSONObject jbpoint = new JSONObject(
							jb.getString("steps_point"));

					String downUrl = jb.getString("download_url");

					this.appName = jb.getString("app_name");
					this.mPackage_name = jb.getString("package_name");
					
					this.mtrack_id = jb.getString("track_id");
					this.mAppId = jb.getString("ad_id");

					this.mPoint = jb.getInt("point");
				
					this.installPoint = jbpoint.getInt("install");

					JSONArray jarr = jbpoint.getJSONArray("active");

					this.activePoint = jarr.getInt(0);
					this.announcetext = jb.getString("tips_text")+"";
					// Caches the full params under the package name so PackageReceiver can read
					// them back when that package is installed.
					PrefsStore adcache = new PrefsStore(HiActivity.this, "hmads");
					adcache.putValue(mPackage_name, params);

					int offerState = 0;
					// Installed packages get state 3 and are launched; otherwise state 1 decides
					// between downloading and reusing an existing APK.
					if (checkExists(mPackage_name, mAppId)) {
						offerState = 3;
					} else {
						offerState = 1;
					}

					if (offerState == 0) {
						downFile(downUrl, mAppId, appName, mPoint,
								mPackage_name, installPoint, activePoint,
								this.mtrack_id);
					} else if (offerState == 1) {
						// An APK already in /hm: when dFinishTime equals 1111111111 and dStart is
						// more than 50 seconds old the download restarts, and when it is more
						// recent a duplicate-download toast is shown; for example dStart 30,000 ms
						// ago gives the toast.
						if (fileexist(appName)) {

							PrefsStore apptime = new PrefsStore(HiActivity.this,
									"hmAppStats");
							long lastdfTime = apptime.getLong(appName
									+ "dFinishTime");
							long lastdsTime = apptime.getLong(appName
									+ "dStart");

							if (lastdfTime == 1111111111L) {
								if (System.currentTimeMillis() - lastdsTime > 50000) {
									downFile(downUrl, mAppId, appName, mPoint,
											mPackage_name, installPoint,
											activePoint, this.mtrack_id);
								} else {

									mainHandler.post(mDuplicateDownload);
								}
							} else {

								// When dFinishTime holds any other value the download is treated
								// as finished, so the installer opens again and the install is
								// either reported now or polled.
								Timer pollTimer = new Timer();

								openApk();

								if (checkExists(mPackage_name, mAppId)) {
									if (webView != null) {
										Message msg = new Message();
										msg.what = 0;
										msg.obj = "javascript:updateState("
												+ mAppId + ", 1)";
										myupdatewebviewstate.sendMessage(msg);
									}
									PrefsStore appinscb = new PrefsStore(HiActivity.this,
											"hminsan");
									String tempStrInsAn = appinscb
											.getValue(mAppId + "anins");
								
									if (tempStrInsAn == null) {
										announceInstalledT(installPoint,
												this.mtrack_id);
								
									} else if (tempStrInsAn
											.equalsIgnoreCase("1")) {
									} 
									if (pollTimer != null) {
										pollTimer.cancel();
									}
								} else {
									// ActivationPoller is first run after 5 seconds and then every
									// 20 seconds on pollTimer.
									pollTimer.schedule(new ActivationPoller(HiActivity.this, mPackage_name,
											mAppId, installPoint, pollTimer,
											this.mtrack_id), 5000, 20000);

								}
							}

						} else {
							// No APK in /hm yet, so a fresh download starts.
							downFile(downUrl, mAppId, appName, mPoint,
									mPackage_name, installPoint, activePoint,
									this.mtrack_id);
						}

					} else {
						// Installed: launches the app, shows tips_text as a long custom toast, and
						// marks the offer as installed on the page.
						runApp(this.mPackage_name);
						Message tipMsg = new Message();
						tipMsg.what = 3;
						tipMsg.obj = ""+this.announcetext;
						myupdatewebviewstate.sendMessage(tipMsg);
						
						PrefsStore appactc = new PrefsStore(HiActivity.this, "hmactan");
						int actcount = appactc.getInt(mAppId + "actcount");
						long acttime = appactc.getLong(mAppId + "acttime");

						if (webView != null) {
							Message msg = new Message();
							msg.what = 0;
							msg.obj = "javascript:updateState(" + mAppId + ", 1)";
							myupdatewebviewstate.sendMessage(msg);
						}

						// Activation reports are throttled to one per 20 seconds per ad: acttime
						// 15,000 ms ago skips the report, 25,000 ms ago stores the new time and
						// calls anAppAct.
						if (System.currentTimeMillis() - acttime >= 20000) {
							PrefsStore appactcd3 = new PrefsStore(HiActivity.this,
									"hmactan");
							appactcd3.putLong(mAppId + "acttime",
									System.currentTimeMillis());
							anAppAct(actcount, this.mtrack_id);
						}
					}

				} catch (JSONException e) {
					// Log text reads "download parse: JSON error".
					Log.i("download解析", "json错误");
				}

			} else if (String.valueOf(action).equalsIgnoreCase("backPage1")) {
				// Closes the activity without changing pageState.
				HiActivity.this.finish();
			} else if (String.valueOf(action).equalsIgnoreCase("checkstate")) {
				// params maps arbitrary keys to JSON strings of offers; the answer maps each ad_id
				// to its offer with state 1 installed, 0 no APK or a stale unfinished download, 3
				// download under way, or 2 download finished.
				JSONObject returnjsonObject = new JSONObject();

				try {
					JSONObject mjsonObject = new JSONObject(params);
					for (Iterator iter = mjsonObject.keys(); iter.hasNext();) {
						String key = (String) iter.next();
						JSONObject jsonTemp = new JSONObject(
								mjsonObject.getString(key));
						String checkPackageName = (String) jsonTemp
								.get("package_name");

						String adIdTemp = jsonTemp.get("ad_id") + "";
						String tempAppName = (String) jsonTemp.get("app_name");

						PackageInfo packageInfo = null;

						try {
							packageInfo = HiActivity.this.getPackageManager()
									.getPackageInfo(checkPackageName, 0);
						} catch (NameNotFoundException e) {
						}

						if (packageInfo != null) {
							jsonTemp.put("state", "1");
							returnjsonObject.put("" + adIdTemp, jsonTemp);
							continue;
						}
						if (!fileexist(tempAppName)) {

							jsonTemp.put("state", "0");
							returnjsonObject.put("" + adIdTemp, jsonTemp);
							continue;
						}

						PrefsStore apptime = new PrefsStore(HiActivity.this, "hmAppStats");
						long lastdfTime = apptime.getLong(tempAppName
								+ "dFinishTime");
						long lastdsTime = apptime.getLong(tempAppName
								+ "dStart");
						// With dFinishTime equal to 1111111111, a dStart 60,000 ms ago gives state
						// 0 (may download again) and 20,000 ms ago gives state 3.
						if (lastdfTime == 1111111111L) {
							if (System.currentTimeMillis() - lastdsTime > 50000) {

								jsonTemp.put("state", "0");
								returnjsonObject
										.put("" + adIdTemp, jsonTemp);
								continue;
							} else {

								jsonTemp.put("state", "3");
								returnjsonObject
										.put("" + adIdTemp, jsonTemp);
								continue;
							}
						} else {
							jsonTemp.put("state", "2");
							returnjsonObject.put("" + adIdTemp, jsonTemp);
							continue;
						}
				
					}
					// A JSONException anywhere in the loop skips this return, so the page then
					// gets null.
					return returnjsonObject.toString();
				} catch (JSONException e) {

				}

			} else if (String.valueOf(action).equalsIgnoreCase("backPage")) {
				// page_level "list" finishes the activity; any other level sets pageState 1 and
				// asks the handler to step the WebView back.
				try {
					JSONObject jb = new JSONObject(params);

					if (String.valueOf(jb.getString("page_level"))
							.equalsIgnoreCase("list")) {
						HiActivity.this.pageState = 0;
						finish();
					} else {
						HiActivity.this.pageState = 1;
						Message msg = new Message();
						msg.what = 1;
						msg.obj = "nothing";
						myupdatewebviewstate.sendMessage(msg);
					}
				} catch (JSONException e) {
				}

			}

			return null;
		}

		/**
		 * Always opens /sdcard/hm/<appName>.apk, using the appName from the latest download call.
		 */
		private void openApk() {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(new File("/sdcard/hm/"
					+ appName + ".apk")),
					"application/vnd.android.package-archive");
			HiActivity.this.startActivity(intent);
		}

		/**
		 * Reports whether the package is installed; when it is, it also sends updateState(id, 1)
		 * to the page.
		 */
		private boolean checkExists(String packageName, String mAppIddt) {

			PackageInfo packageInfo = null;
			try {
				packageInfo = HiActivity.this.getPackageManager()
						.getPackageInfo(packageName, 0);
			} catch (NameNotFoundException e) {
			}
			if (packageInfo == null) {
				return false;
			} else {
				if (webView != null) {
					Message msg = new Message();
					msg.what = 0;
					msg.obj = "javascript:updateState(" + mAppIddt + ", 1)";
					myupdatewebviewstate.sendMessage(msg);

				}
				return true;
			}

		}

		/**
		 * Checks only the external /hm directory, not the files-directory fallback.
		 */
		private boolean fileexist(String appName) {
			File file = new File(Environment.getExternalStorageDirectory(),
					"/hm/" + appName + ".apk");
			if (file.exists()) {
				return true;

			}
			return false;
		}

		/**
		 * Starts the app through the launch intent the package manager reports for it, in a new
		 * task.
		 */
		private void runApp(String packageName) {

			Intent launchIntent = HiActivity.this.getPackageManager()
					.getLaunchIntentForPackage(packageName);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			HiActivity.this.startActivity(launchIntent);
		}

		/**
		 * mAppId must be a decimal integer because it becomes the notification id; the first
		 * notification says it is preparing to download, and the same Notification object is then
		 * handed to the thread for progress updates.
		 */
		private void downFile(String urld, String mAppId, String appnamed,
				int mPoint, String packageName, int installPoint,
				int activePoint, String mtrack_id) {

			final String mAppIdd = mAppId;
			final String mappNamed = appnamed;
			Timer timerseThread = new Timer();
			Notification nf = new Notification();
			nf.icon = android.R.drawable.stat_sys_download_done;
			nf.tickerText = "下载";
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			PendingIntent pI = PendingIntent.getActivity(HiActivity.this, 0,
					intent, 0);
			nf.setLatestEventInfo(HiActivity.this, "准备下载",
					"接收数据中,即将下载" + mappNamed, pI);
			notificationManager.notify(Integer.valueOf(mAppIdd), nf);
			DownLoadThread downLoadThread = new DownLoadThread(urld,
					Integer.valueOf(mAppIdd), mappNamed, packageName,
					installPoint, mtrack_id, nf, pI);
			downLoadThread.start();

		}

		/**
		 * Sends the activated stat on a new thread. On "success" the stored activation count goes
		 * up by one; when return_point is "true" and a notifier exists, the page gets
		 * balance_point and, if point is positive, the notifier gets both values.
		 */
		private void anAppAct(int actcount, String trackId) {
			new Thread(new Runnable() {
				public void run() {
					String connectURLParams = oconnectURLParams;
					connectURLParams = connectURLParams + "&" + "ad_id="
							+ mAppId + "&" + "active_count=" + actcount + "&"
							+ "&track_id=" + trackId + "&";

					String result = CookieUrlConnection.connectToURL(
							"http://api.offerwall.example/api/sdk/wallboard/stat/actived?",
							connectURLParams);
        
					// A null result leaves the count unchanged, so the next report sends the same
					// count.
					if (result != null) {
						try {
							JSONObject objAnnounceactived = new JSONObject(
									result);

							String status = objAnnounceactived
									.getString("state");

							JSONObject jdata = new JSONObject(
									objAnnounceactived.getString("data"));

							String whethergive = jdata
									.getString("return_point");

							int mgivepoint = jdata.getInt("balance_point");

							if (status.equalsIgnoreCase("success")) {

								PrefsStore appactcd = new PrefsStore(HiActivity.this,
										"hmactan");
								appactcd.putInt(mAppId + "actcount",
										actcount + 1);

								if (whethergive.equalsIgnoreCase("true")) {
									
									if (hmNotifier != null) {
										if (webView != null) {
											Message msg = new Message();
											msg.what = 0;
											msg.obj = "javascript:updatePoint("
													+ mgivepoint + ")";
											myupdatewebviewstate
													.sendMessage(msg);
										}
										int tgpoint = jdata.getInt("point");
										if (tgpoint > 0) {
											String verifycodeS = jdata
													.getString("verifycode");
											hmNotifier
													.getUpdatePoints(
															mgivepoint,
															tgpoint);
										}
									}
								} else {
									Log.i("激积分奖励", "重复的奖励，无需奖励积分");
								}
							} else if (status.equalsIgnoreCase("error")) {
								Log.i("hm激活通知", "激活通知 失败 ");
							}
						} catch (JSONException e) {
							Log.i("hm激活通知", "json错误的");
						}
					}

				}
			}).start();
		}

		/**
		 * Runs the installed report on the calling thread and reads ad_id from the mAppId field,
		 * not from a parameter. On "success" it stores "1" under the ad id plus "anins" in
		 * "hminsan", which stops later installed reports for that ad.
		 */
		private void announceInstalledT(int installPoint, String trackId) {
			try {
					String connectURLParams = oconnectURLParams;
					connectURLParams = connectURLParams + "&" + "ad_id="
							+ mAppId + "&" + "&track_id=" + trackId + "&";
					String result = CookieUrlConnection.connectToURL(
							"http://api.offerwall.example/api/sdk/wallboard/stat/installed?",
							connectURLParams);

					if (result != null) {

						JSONObject objAnnounceInstalled = new JSONObject(result);

						String status = objAnnounceInstalled.getString("state");

						JSONObject jdata = new JSONObject(
								objAnnounceInstalled.getString("data"));
						String whethergiveins = jdata
								.getString("return_point");

						int givepoint = jdata.getInt("point");

						if (status.equalsIgnoreCase("success")) {
							PrefsStore appinsd = new PrefsStore(HiActivity.this, "hminsan");
							appinsd.putValue(mAppId + "anins", "1");
							PrefsStore appins  = new PrefsStore(HiActivity.this, "hminsan");
							appins.putValue(mAppId + "anins", "1");
							if (whethergiveins.equalsIgnoreCase("true")) {
								if (hmNotifier != null) {

									hmNotifier.getUpdatePoints(givepoint);
								}
							} else {

								Log.i("安装积分奖励", "无需奖励 ");
							}
						} else if (status.equalsIgnoreCase("error")) {
						}
					}
			
			} catch (Exception e) {
				// Any failure, including a network or JSON error, is only logged.
				Log.i("hm", "通知安装时出现错误");
			}
		}

	}

	/**
	 * On each package-added broadcast it launches the new app; for packages flagged in "hmads" by
	 * a finished download it reports activation once the app shows up in recent tasks, polling
	 * when it does not yet.
	 */
	public class PackageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
				// Strips the 8-character "package:" prefix from the data URI, so "package:com.x.y"
				// becomes "com.x.y".
				final String packageName = intent.getDataString().substring(8);
				Intent mIntent = context.getPackageManager()
						.getLaunchIntentForPackage(packageName);
				// A package without a launcher activity yields a null intent and is not started.
				if (mIntent != null) {
					mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(mIntent);

				}

				PrefsStore actparams = new PrefsStore(HiActivity.this, "hmads");
				final String paramsStr = actparams.getValue(packageName + "");
				final int downJudge = actparams.getInt("in" + packageName);

				int adidActive = 0;
				String adNameActive = null;
				int mactivePoint = 0;
				String trackId = "";
				// Only packages downloaded through this wall qualify, since down() sets
				// "in"+package to 1 and dispatch cached their params under the package name.
				if (downJudge == 1 && paramsStr != null) {
					JSONObject mParamsObject;
					try {
						mParamsObject = new JSONObject(paramsStr);
						adidActive = mParamsObject.getInt("ad_id");
						adNameActive = mParamsObject.getString("app_name");
						trackId = mParamsObject.getString("track_id");
						String mtext = mParamsObject.getString("tips_text");
						Message msg = new Message();
						msg.what = 3;
						msg.obj = ""+mtext;
						myupdatewebviewstate.sendMessage(msg);
						JSONObject jbpoint = new JSONObject(
								mParamsObject.getString("steps_point"));
						JSONArray jarra = jbpoint.getJSONArray("active");
						mactivePoint = jarra.getInt(0);

					} catch (JSONException e) {
						Log.i("hmofsactivity", "1002");
					}

					// If the app is already among the recent tasks, the activation is reported at
					// once under the 20-second throttle and any pending activation timer is
					// stopped.
					if (checkRun(packageName)) {
						PrefsStore appactc = new PrefsStore(HiActivity.this, "hmactan");

						int actcount = appactc.getInt(adidActive + "actcount");
						long acttime = appactc.getLong(adidActive + "acttime");
						if (webView != null) {
							Message msg = new Message();
							msg.what = 0;
							msg.obj = "javascript:updateState(" + adidActive + ", 1)";
							myupdatewebviewstate.sendMessage(msg);
						}

						if (System.currentTimeMillis() - acttime >= 20000) {

							PrefsStore appactcd3 = new PrefsStore(HiActivity.this,
									"hmactan");
							appactcd3.putLong(adidActive + "acttime",
									System.currentTimeMillis());
							announceact(adidActive, adNameActive, packageName,
									mactivePoint, actcount, trackId);
						}
						if (activeTimer != null) {
							activeTimer.cancel();
						}

					} else {
						// The new timer is kept in activeTimers so onDestroy can cancel it, and
						// activeTimer points to it so a report thread can stop it.
						activeTimer = new Timer();
						activeTimers.add(activeTimer);

						activeTimer.schedule(new ActiveCheckTask(packageName,
								adidActive + "", mactivePoint, adNameActive,
								trackId), 5000, 20000);
					}
				}
			}
		}

		/**
		 * Timer task that runs first after 5 seconds and then every 20 seconds, reporting
		 * activation each time the package is found in recent tasks, at most once per 20 seconds
		 * per ad.
		 */
		public class ActiveCheckTask extends TimerTask {

			private String packageName;
			private int actadpoint = 0;

			private String myadid;

			private String adNameActived;

			private boolean cancelled;

			private String trackId = "";

			public ActiveCheckTask(String packname, String advertiseId,
					int mactivePoint, String adNameActive, String mtrack_id) {
				packageName = packname;
				myadid = advertiseId;
				cancelled = false;
				actadpoint = mactivePoint;
				adNameActived = adNameActive;
				trackId = mtrack_id;
			}

			@Override
			public void run() {

				if (!this.cancelled) {

					if (checkRun(packageName)) {

						PrefsStore appactc = new PrefsStore(HiActivity.this, "hmactan");
						if (webView != null) {
							Message msg = new Message();
							msg.what = 0;
							msg.obj = "javascript:updateState(" + myadid + ", 1)";
							myupdatewebviewstate.sendMessage(msg);

						}

						int actcount = appactc.getInt(myadid + "actcount");
					
						long acttime = appactc.getLong(myadid + "acttime");
						// acttime is written before the request starts, so overlapping ticks
						// within 20 seconds do not send a second report.
						if (System.currentTimeMillis() - acttime >= 20000) {

							PrefsStore appactcd3 = new PrefsStore(HiActivity.this,
									"hmactan");
							appactcd3.putLong(myadid + "acttime",
									System.currentTimeMillis());
							announceactintimertask(actcount);
						}
					}
				}

			}

			/**
			 * Sends the activated stat on a new thread, bumps the stored count on "success",
			 * passes points to the page and notifier as anAppAct does, then cancels activeTimer
			 * whatever the outcome.
			 */
			private void announceactintimertask(int actcount) {

				new Thread(new Runnable() {
					public void run() {
						String connectURLParams = oconnectURLParams;
						connectURLParams = connectURLParams + "&" + "ad_id="
								+ myadid + "&" + "actived_count=" + actcount
								+ "&track_id=" + trackId + "&";
						String result = CookieUrlConnection.connectToURL(
								"http://api.offerwall.example/api/sdk/wallboard/stat/actived?",
								connectURLParams);
						if (result != null) {

							try {
								JSONObject objAnnounceactived = new JSONObject(
										result);

								String status = objAnnounceactived
										.getString("state");

								JSONObject jdata = new JSONObject(
										objAnnounceactived.getString("data"));
								String whethergiveins = jdata
										.getString("return_point");
								int givepoint = jdata.getInt("balance_point");
								if (status.equalsIgnoreCase("success")) {

									PrefsStore appactcd = new PrefsStore(HiActivity.this,
											"hmactan");
									appactcd.putInt(myadid + "actcount",
											actcount + 1);

									if (whethergiveins.equalsIgnoreCase("true")) {

										if (hmNotifier != null) {
											if (webView != null) {
												Message msg = new Message();
												msg.what = 0;
												msg.obj = "javascript:updatePoint("
														+ givepoint + ")";
												myupdatewebviewstate
														.sendMessage(msg);
											}
											int tgpoint = jdata.getInt("point");
											if (tgpoint > 0) {
												String verifycodeS = jdata
														.getString("verifycode");
												hmNotifier.getUpdatePoints(
														givepoint, tgpoint);
											}
										}else{
											// Log text asks the developer to contact technical
											// support.
											Log.i("Notify", "e请联系技术客服+");
										}
									} else {
										Log.i("激活积分奖励c", "无需奖励c ");

									}

								} else if (status.equalsIgnoreCase("error")) {
									Log.i("hm激活通知", "激活通知 失败 ");
								}
							} catch (JSONException e) {

							}

						}

						if (activeTimer != null) {
							activeTimer.cancel();
						}

					}
				}).start();

			}

		}

		/**
		 * Same activated report as the timer task, sent with the active_count key and no trailing
		 * separator; it cancels activeTimer after the response.
		 */
		private void announceact(int adId, String appName,
				String packageName, int activePoint, int actcount,
				String trackId) {
			new Thread(new Runnable() {
				public void run() {

					String connectURLParams = oconnectURLParams;
					connectURLParams = connectURLParams + "&" + "ad_id="
							+ adId + "&" + "active_count=" + actcount
							+ "&track_id=" + trackId + "";

					String result = CookieUrlConnection.connectToURL(
							"http://api.offerwall.example/api/sdk/wallboard/stat/actived?",
							connectURLParams);

					if (result != null) {
						try {
							JSONObject objAnnounceactived = new JSONObject(
									result);

							String status = objAnnounceactived
									.getString("state");

							JSONObject jdata = new JSONObject(
									objAnnounceactived.getString("data"));
							String whethergiveins = jdata
									.getString("return_point");
							int givepoint = jdata.getInt("balance_point");
							if (status.equalsIgnoreCase("success")) {
								PrefsStore appactcd = new PrefsStore(HiActivity.this,
										"hmactan");
								appactcd.putInt(adId + "actcount",
										actcount + 1);
								if (whethergiveins.equalsIgnoreCase("true")) {

									if (hmNotifier != null) {
										if (webView != null) {
											Message msg = new Message();
											msg.what = 0;
											msg.obj = "javascript:updatePoint("
													+ givepoint + ")";
											myupdatewebviewstate
													.sendMessage(msg);
										}

										int tgpoint = jdata.getInt("point");

										if (tgpoint > 0) {
											String verifycodeS = jdata
													.getString("verifycode");
											hmNotifier.getUpdatePoints(
													givepoint, tgpoint);
										}
									}
								} else {
									Log.i("激活积分奖励", "无需奖励积分 ");
								}

							} else if (status.equalsIgnoreCase("error")) {
								Log.i("hm激活通知", "激活通知 失败 ");
							}

						} catch (JSONException e) {
							Log.i("激活通知时", "json错误");
						}

					}


					if (activeTimer != null) {
						activeTimer.cancel();
					}

				}
			}).start();

		}

		/**
		 * True when any of up to 64 recent tasks resolves to an activity of the package, compared
		 * without case. Reading recent tasks needs the GET_TASKS permission; without it a toast
		 * and log ask for it and the result is false.
		 */
		private boolean checkRun(String packageName) {

			ActivityManager am = (ActivityManager) HiActivity.this
					.getSystemService(Context.ACTIVITY_SERVICE);

			PackageManager pm = HiActivity.this.getPackageManager();
			boolean running = false;
			try {
				List<RecentTaskInfo> recentTasks = am.getRecentTasks(64, 0);
				for (RecentTaskInfo ti : recentTasks) {
					Intent intent = ti.baseIntent;
					ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
					if (resolveInfo != null) {
						String taskPackage = resolveInfo.activityInfo.packageName;
						if (taskPackage.equalsIgnoreCase(packageName)) {
							running = true;
							break;
						}
					}

				}
			} catch (SecurityException e) {
				Toast.makeText(
						HiActivity.this.getApplicationContext(),
						"权限缺失，请在AndroidManifest.xml中添加",
						Toast.LENGTH_LONG).show();
				Log.e("hm",
						"权限缺失，请在AndroidManifest.xml中添加：android.permission.GET_TASKS");
			}
			return running;

		}

	}

	/**
	 * Same check as the bridge's checkExists, for callers outside the bridge: returns whether the
	 * package is installed and tells the page when it is.
	 */
	private boolean checkExists(String packageName, String adId) {

		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo(packageName, 0);
		} catch (NameNotFoundException e) {
		}
		if (packageInfo == null) {
			return false;
		} else {
			if (webView != null) {
				Message msg = new Message();
				msg.what = 0;
				msg.obj = "javascript:updateState(" + adId + ", 1)";
				myupdatewebviewstate.sendMessage(msg);

			}
			return true;
		}

	}

	/**
	 * Sends the installed report on the calling thread, which is the download thread when called
	 * from down(); on "success" it writes "1" under the ad id plus "anins" so later checks skip
	 * the report.
	 */
	private void announceInstalledT(int installPoint, String adId,
			String appName, String trackId) {
		try {
			String connectURLParams = oconnectURLParams;
			connectURLParams = connectURLParams + "&" + "ad_id="
					+ adId + "&" + "track_id=" + trackId + "&";
			String result = CookieUrlConnection.connectToURL(
					"http://api.offerwall.example/api/sdk/wallboard/stat/installed?",
					connectURLParams);

			if (result != null) {
				JSONObject objAnnounceInstalled = new JSONObject(result);

				String status = objAnnounceInstalled.getString("state");

				JSONObject jdata = new JSONObject(
						objAnnounceInstalled.getString("data"));
				String whethergiveins = jdata.getString("return_point");

				int givepoint = jdata.getInt("point");

				if (status.equalsIgnoreCase("success")) {
					PrefsStore appinsd = new PrefsStore(this, "hminsan");
					appinsd.putValue(adId + "anins", "1");
					PrefsStore appins = new PrefsStore(this, "hminsan");
					appins.putValue(adId + "anins", "1");
					if (whethergiveins.equalsIgnoreCase("true") && hmNotifier != null) {
						hmNotifier.getUpdatePoints(givepoint);
					}
				} else if (status.equalsIgnoreCase("error")) {
				}
			}
		} catch (Exception e) {
			Log.i("hm", "通知安装时出现错误");
		}
	}

	/**
	 * Runs on the timer down() creates, first after 5 seconds and then every 20. Once the package
	 * is installed it updates the page, deletes an APK in the files directory, starts polling for
	 * the app to run, and reports the install if that has not succeeded before.
	 */
	public class InstallApkCheck extends TimerTask {

		private boolean cancelled;

		private String myadid;

		private String packageName;

		private Timer checkTimer;

		private int point;

		private String mapname;

		private String trackId = "";

		public InstallApkCheck(String appName, String packname,
				String appIdDown, int minstallpoint, Timer timer,
				String mtrack) {
			packageName = packname;

			myadid = appIdDown;
			point = minstallpoint;
			cancelled = false;
			checkTimer = timer;
			trackId = mtrack;
			mapname = appName;
		}

		@Override
		public void run() {
			if (!this.cancelled) {
				// While the package is missing nothing happens and the timer keeps ticking.
				if (checkExists(packageName)) {

					Timer runCheckTimer = new Timer();
					// Second timer: first after 3 seconds, then every 10, until the app appears in
					// recent tasks; it then reports activation and cancels itself.
					runCheckTimer.schedule(new TimerTask() {

						public void run() {
							boolean runflg = checkRun(packageName);
							if (runflg) {
								PrefsStore appactc = new PrefsStore(HiActivity.this,
										"hmactan");

								int actcount = appactc.getInt(myadid
										+ "actcount");

								long acttime = appactc.getLong(myadid
										+ "acttime");
								if (webView != null) {
									Message msg = new Message();
									msg.what = 0;
									msg.obj = "javascript:updateState("
											+ myadid + ", 1)";
									myupdatewebviewstate.sendMessage(msg);

								}
								PrefsStore actparams = new PrefsStore(HiActivity.this, "hmads");
								// Activation is reported only for packages down() flagged in
								// "hmads", and at most once per 20 seconds per ad.
								if (actparams.getInt("in" + packageName) == 1) {
									if (System.currentTimeMillis() - acttime >= 20000) {

										PrefsStore appactcd3 = new PrefsStore(
												HiActivity.this, "hmactan");
										appactcd3.putLong(myadid + "acttime",
												System.currentTimeMillis());
										announceact(Integer.valueOf(myadid), mapname,
												packageName, point, actcount, trackId);
									}
								}
								if (activeTimer != null) {
									activeTimer.cancel();
								}
								runCheckTimer.cancel();

							}
						}
					}, 3000, 10000);

					if (webView != null) {
						Message msg = new Message();
						msg.what = 0;
						msg.obj = "javascript:updateState(" + myadid + ", 1)";
						myupdatewebviewstate.sendMessage(msg);

					}

					if (!Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						File file = new File(fspath+File.separator + mapname+".apk");
						file.delete();
					}

					PrefsStore appinscb = new PrefsStore(HiActivity.this, "hminsan");
					String tempStrInsAn = appinscb.getValue(myadid + "anins");
		
					// finalcheckannounce cancels the install timer whether or not the report
					// succeeds; with a stored "1" the timer is cancelled directly.
					if (tempStrInsAn == null) {
						finalcheckannounce();
					} else if (tempStrInsAn.equalsIgnoreCase("1")) {

						if (this.checkTimer != null) {
							this.checkTimer.cancel();
						}

					} 
				}

			}

		}

		/**
		 * Sends the activated report with from=offer added; on "success" it bumps the stored count
		 * and passes points on as the other report methods do, then cancels activeTimer.
		 */
		protected void announceact(int adId, String appName,
				String packageName, int activePoint, int actcount,
				String trackId) {
			new Thread(new Runnable() {
				public void run() {
					String connectURLParams = oconnectURLParams;
					connectURLParams = connectURLParams + "&" + "ad_id="
							+ adId + "&" + "active_count=" + actcount
							+ "&track_id=" + trackId + "&from=offer" + "&";

					String result = CookieUrlConnection.connectToURL(
							"http://api.offerwall.example/api/sdk/wallboard/stat/actived?",
							connectURLParams);

					if (result == null) {
						// Log text reads "activation notice failed or no response".
						Log.i("hm激活通知", "通知失败或者无返回");
					} else {
						try {
							JSONObject objAnnounceactived = new JSONObject(
									result);

							String status = objAnnounceactived
									.getString("state");

							JSONObject jdata = new JSONObject(
									objAnnounceactived.getString("data"));
							String whethergiveins = jdata
									.getString("return_point");
							int givepoint = jdata.getInt("balance_point");
							if (status.equalsIgnoreCase("success")) {

								PrefsStore appactcd = new PrefsStore(HiActivity.this,
										"hmactan");
								appactcd.putInt(adId + "actcount",
										actcount + 1);
								if (whethergiveins.equalsIgnoreCase("true")) {
									if (hmNotifier != null) {

										if (webView != null) {

											Message msg = new Message();
											msg.what = 0;
											msg.obj = "javascript:updatePoint("
													+ givepoint + ")";
											myupdatewebviewstate
													.sendMessage(msg);
										}

										int tgpoint = jdata.getInt("point");

										if (tgpoint > 0) {
											String verifycodeS = jdata
													.getString("verifycode");
											hmNotifier.getUpdatePoints(
													givepoint, tgpoint);
										}
									}

								} else {
									Log.i("激活积分奖励", "无需奖励积分 ");
								}
							} else if (status.equalsIgnoreCase("error")) {
								Log.i("hm激活通知", "激活通知 失败 ");
							}
						} catch (JSONException e) {
							Log.i("激活通知时", "json错误");
						}
					}

					if (activeTimer != null) {
						activeTimer.cancel();
					}

				}
			}).start();

		}

		/**
		 * Same recent-tasks scan as PackageReceiver.checkRun, up to 64 tasks and compared without
		 * case.
		 */
		protected boolean checkRun(String packageName) {

			ActivityManager am = (ActivityManager) HiActivity.this
					.getSystemService(Context.ACTIVITY_SERVICE);

			PackageManager pm = HiActivity.this.getPackageManager();
			boolean running = false;
			try {
				List<RecentTaskInfo> recentTasks = am.getRecentTasks(64, 0);
				for (RecentTaskInfo ti : recentTasks) {
					Intent intent = ti.baseIntent;
					ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
					if (resolveInfo != null) {
						String taskPackage = resolveInfo.activityInfo.packageName;
						if (taskPackage.equalsIgnoreCase(packageName)) {
							running = true;
							break;
						}
					}

				}
			} catch (SecurityException e) {
				Toast.makeText(
						HiActivity.this.getApplicationContext(),
						"权限缺失，请在AndroidManifest.xml中添加",
						Toast.LENGTH_LONG).show();
				Log.e("hm",
						"权限缺失，请在AndroidManifest.xml中添加：android.permission.GET_TASKS");
			}
			return running;

		}

		/**
		 * Unlike the other checkExists methods, this one only queries the package manager and
		 * sends nothing to the page.
		 */
		private boolean checkExists(String packageName) {
			PackageInfo packageInfo = null;
			try {
				packageInfo = HiActivity.this.getPackageManager()
						.getPackageInfo(packageName, 0);
			} catch (NameNotFoundException e) {
			}
			return packageInfo != null;
		}

		/**
		 * Sends the installed report on the timer thread, stores "1" under the ad id plus "anins"
		 * on "success", then cancels checkTimer in every case, so this install is checked only
		 * until its first report attempt.
		 */
		private void finalcheckannounce() {
			try {
					String connectURLParams = oconnectURLParams;

					connectURLParams = connectURLParams + "&" + "ad_id="
							+ myadid + "&" + "track_id=" + trackId + "&";
					String result = CookieUrlConnection.connectToURL(
							"http://api.offerwall.example/api/sdk/wallboard/stat/installed?",
							connectURLParams);

					if (result != null) {
						JSONObject objAnnounceInstalled = new JSONObject(result);

						String status = objAnnounceInstalled.getString("state");

						JSONObject jdataa = new JSONObject(
								objAnnounceInstalled.getString("data"));
						String whethergiveins = jdataa
								.getString("return_point");

						int givepoint = jdataa.getInt("point");

						if (status.equalsIgnoreCase("success")) {

							PrefsStore appins = new PrefsStore(HiActivity.this, "hminsan");
							appins.putValue(myadid + "anins", "1");
							if (whethergiveins.equalsIgnoreCase("true")) {

								if (hmNotifier != null) {

									hmNotifier.getUpdatePoints(givepoint);
								}
							}

						} else if (status.equalsIgnoreCase("error")) {
						}
					}
				
			} catch (Exception e) {

			}

			if (this.checkTimer != null) {
				this.checkTimer.cancel();
			}
		}

	}

	/**
	 * Posted five seconds after onCreate when an update is due; it shows a dialog only when
	 * AppConnector.updateUrl is set. Confirming downloads the APK to /hm/<name>.apk on external
	 * storage and opens the installer, and "remind later" stores the current time that onCreate
	 * compares.
	 */
	final Runnable mUpdateApp = new Runnable() {
		public void run() {
			downFrUrl(AppConnector.updateAppName,AppConnector.updateUrl);
		}

		private void downFrUrl(final String updateAppName,final String updateUrl) {
			if(updateUrl!=null){
				// Title reads "app <name> has a new version", the message "tap OK to update", and
				// the buttons are OK and remind later.
				AlertDialog dialog =	new AlertDialog.Builder(HiActivity.this).setTitle("应用"+updateAppName+"有新版本").setMessage("点确定更新:"+updateAppName+"!").setPositiveButton("确定", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						pBar = new ProgressDialog(HiActivity.this); 
					    pBar.setTitle("正在下载"); 
					    pBar.setMessage("请稍候..."); 
					    pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					    // A null Message means tapping this button only dismisses the spinner
					    // dialog; the download thread keeps running.
					    pBar.setButton("点击隐藏下载窗口", (Message) null);
					    downFile(updateUrl);

					}
					private ProgressDialog pBar;
					private void downFile(final String url) {
						pBar.show();
						new Thread() {
							public void run() {
								HttpClient client = new DefaultHttpClient();
								HttpGet get = new HttpGet(url);
								HttpResponse response;
								try {
									response = client.execute(get);
									if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
										throw new IOException(response.getStatusLine().toString());
									}
									HttpEntity entity = response
											.getEntity();
									InputStream is = entity.getContent();
									FileOutputStream fileOutputStream = null;
									// Writes to external storage only, creating the /hm directory
									// when the target file is not there yet.
									if (is != null) {
										File file = new File(
												Environment.getExternalStorageDirectory(),
												"/hm/" + updateAppName + ".apk");
										if (!file.exists()) {
											File file1 = new File(
													Environment.getExternalStorageDirectory(),
													"/hm");
											file1.mkdirs(); 
										}
										   fileOutputStream = new FileOutputStream(
												file);
										byte[] buf = new byte[1024];
										int ch = -1;
										int count = 0;
										while ((ch = is.read(buf)) != -1) {
											fileOutputStream.write(buf, 0, ch);
											count += ch;

										}
									}
									fileOutputStream.flush();
									if (fileOutputStream != null) {
										fileOutputStream.close();
									}
									pBar.cancel();
									
									installApk();
		
								} catch (ClientProtocolException e) {
									pBar.cancel();
								} catch (IOException e) {
									Log.e("下载出错", "下载出错");
									pBar.cancel();
								}
							}
						}.start();
					}
					private void installApk(){
						Intent intent =new Intent(Intent.ACTION_VIEW);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setDataAndType(Uri.fromFile(new File("/sdcard/hm/"+updateAppName+".apk")), "application/vnd.android.package-archive");
						HiActivity.this.startActivity(intent);
					}
				
				} ).setNegativeButton("稍后提醒", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	// Stores the current time under the app name in "hmVerCheck", so onCreate
		            	// skips the prompt for the next day.
		            	writeTimeCache(updateAppName);
		            }

					private void writeTimeCache(String updateAppName) {
						PrefsStore spversioncheck = new PrefsStore(HiActivity.this,"hmVerCheck");
						spversioncheck.putLong(updateAppName+"", System.currentTimeMillis());

					}
				}
).create();
				dialog.show();
			}

	 
		}
	};


	final Runnable mnewtoast = new Runnable() {
		public void run() {
			// Text says points are awarded after three minutes of use.
			Toast.makeText(getApplicationContext(), "使用三分钟即可获得积分",Toast.LENGTH_LONG).show();
		}
		
	};

	
	/**
	 * Posted by DownLoadThread.run to say the download has started.
	 */
	final Runnable mMakeNotice = new Runnable() {
		public void run() {
			Toast.makeText(getApplicationContext(), "应用已经开始下载", Toast.LENGTH_LONG).show();
		}
		
	};
	
	/**
	 * Posted by dispatch when the same app started downloading less than 50 seconds ago.
	 */
	final Runnable mDuplicateDownload = new Runnable() {
		public void run() {
			Toast.makeText(getApplicationContext(), "该应用已经在下载中，不需重复下载", Toast.LENGTH_LONG).show();
		}
		
	};

	final Runnable mInstalledApp = new Runnable() {
		public void run() {
			Toast.makeText(getApplicationContext(), "该应用已经安装过", Toast.LENGTH_SHORT).show();
		}
		
	};
	
	/**
	 * Created with the activity on the main thread, so worker and timer threads use it to touch
	 * the UI. what 0 loads msg.obj as a URL (javascript: calls run in the page), 1 steps the
	 * WebView back, and 3 shows msg.obj as a custom toast.
	 */
	Handler myupdatewebviewstate = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				if (webView != null) {
					webView.loadUrl(msg.obj + "");
				}
				break;
			case 1:
				if (webView != null) {
					webView.goBack();
				}
				break;

			case 3:
				String mynewstr =""+msg.obj;
				
				Toast toast = new Toast(getApplicationContext());
			    toast.setDuration(Toast.LENGTH_LONG);

				LinearLayout view = new LinearLayout(getApplicationContext());

				TextView mtext = new TextView(getApplicationContext());

				mtext.setText(mynewstr);

				mtext.setTextSize(20);

				mtext.setTextColor(Color.RED);
				// The amber colour is set last and so is the one shown.
				mtext.setTextColor(0xffffbf00);
				
				ViewGroup.LayoutParams mparams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);

				view.addView(mtext, mparams);

				view.setBackgroundColor(0xff1d1104);

				toast.setView(view);
				toast.show();
				final Toast toasta = toast;
				// Shows the same toast again at 3 and 6 seconds, so the text stays on screen for
				// about three long-toast durations.
				Timer timera = new Timer();
				timera.schedule(new TimerTask() {

					public void run() {
						toasta.show();
					}
				}, 3000);
				timera.schedule(new TimerTask() {
					public void run() {
						toasta.show();
					}

				}, 6000);

				break;

			}
		}
	};

}
