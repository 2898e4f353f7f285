/*
 * Fetches a banner ad from the ad server on a background thread and builds a View whose background
 * is the ad image. The image is downloaded and cached on storage. The View is handed to a
 * DisplayAdNotifier on the main thread, and display and click statistics are sent on their own
 * threads. A click either opens a download prompt that starts AppDownloader with a status-bar
 * notification, or opens HiActivity with the target URL. The instance fields timer,
 * displayAdNotifier, displayAdURLParams and adView are shared across these threads. getDisplayAd
 * must be called first, because RefreshTimer reuses the notifier it stored.
 */
package com.bralaria.ads;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerAd {

	/**
	 * Static, so it applies to every instance. When false, neither the failure path in
	 * getDisplayAd nor buildResponse schedules a RefreshTimer, and each getDisplayAd call loads a
	 * single ad.
	 */
	public static boolean autoRefresh = true;

	// Net work handler
	private CookieUrlConnection hmURLConnection = null;

	private String hmdisplayad = "hmdisplayad";

	/**
	 * Static directory prefix. getHttpBitmap joins it to the external storage root, or to the app
	 * files directory when no external storage is mounted.
	 */
	private static String TEMP_STORGE_PATH_DIR = "/hm/";

	/**
	 * Rewritten on every getHttpBitmap call as the directory plus the last path segment of the
	 * image URL. For example, ".../img/a.png" becomes "/hm/a.png", so two URLs ending in the same
	 * file name share one cache file.
	 */
	private String TEMP_STORGE_PATH_FILE = null;

	private Context ctx;

	/**
	 * Snapshot of AppConnector.getURLParams taken by each getDisplayAd call. The display and click
	 * statistics threads reuse it, so they send the same parameters as the fetch.
	 */
	private String displayAdURLParams;

	private DisplayAdNotifier displayAdNotifier;

	private PackageAddedReceiver packageAddedReceiver;

	/**
	 * Pending refresh timer. The code cancels the old Timer before replacing it after each fetch
	 * result, so an earlier scheduled refresh does not also fire.
	 */
	Timer timer;
	
	Timer timer1;
	

	private Timer timeThread = new Timer();

	private NotificationManager notificationManager;

	/**
	 * Bound to the main looper, so the finished View reaches the notifier on the UI thread
	 * whichever worker thread built it.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	private BannerAd hmDisplayAdInstance = null;
	
	/**
	 * Set by buildResponse and read by the ondispsucc thread. A newer fetch overwrites it.
	 */
	View adView;

	public BannerAd(Context context) {
		ctx = context;

		hmURLConnection = new CookieUrlConnection();

		packageAddedReceiver = new PackageAddedReceiver(ctx);

		// ACTION_PACKAGE_ADDED broadcasts carry a package: data URI, so the filter needs the
		// "package" scheme to match them.
		IntentFilter mFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		mFilter.addDataScheme("package");

		ctx.registerReceiver(packageAddedReceiver, mFilter);

		notificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);

	}


	/**
	 * Returns at once. A failure is reported to the notifier on the worker thread, while a
	 * successful View arrives later on the main thread through mainHandler.
	 */
	public void getDisplayAd(final DisplayAdNotifier notifier) {

		displayAdNotifier = notifier;

		// Cache sdk code parameters
		displayAdURLParams = AppConnector.getURLParams();

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				String response = null;
				// Both branches send the cached parameters plus from=banner and a trailing "&".
				// Only the mode value differs: test or deploy.
				if (AppConnector.testMode) {
					response = CookieUrlConnection
							.connectToURL(
									"https://apt.adsdk.example/api/sdk/ad/get?",
									(displayAdURLParams + "&mode=test" + "&from=banner")
											+ "&");

				} else {
					response = CookieUrlConnection
							.connectToURL(
									"https://apt.adsdk.example/api/sdk/ad/get?", (displayAdURLParams
											+ "&mode=deploy" + "&from=banner")
											+ "&");
				}
				if (response == null || response.length() == 0) {
					displayAdNotifier.getDisplayAdResponseFailed("Network error.");
					// buildResponse schedules the next refresh after an answer; without one it is
					// scheduled here, so a failed fetch is tried again
					if (timer != null) {
						timer.cancel();
					}
					if (autoRefresh) {
						timer = new Timer();
						// The interval is taken from HiConnect.myrtime when it is 8 or more,
						// otherwise 10. For example, myrtime 5 gives a 10000 ms delay and myrtime
						// 30 gives 30000 ms.
						timer.schedule(new RefreshTimer(), (HiConnect.myrtime >= 8 ? HiConnect.myrtime : 10) * 1000);
					}
				} else {
					// buildResponse returns false when state is not "success" or when the JSON
					// cannot be parsed.
					if (!buildResponse(response)) {
						displayAdNotifier
								.getDisplayAdResponseFailed("No ad to display.");
					}
				}
			}
		});

		thread.start();

		return;

	}

	/**
	 * Runs on the fetch thread, so the image download inside it also blocks only that thread. It
	 * always reschedules the refresh at the end, whatever the outcome, and returns true only after
	 * the View has been posted to the notifier.
	 */
	@SuppressWarnings("static-access")
	private boolean buildResponse(String response) {
		
		boolean retValue = false;
		
		try {
			JSONObject obj = new JSONObject(response);
			String status = obj.getString("state");

			if (status.equalsIgnoreCase("success")) {
				
				// Re-parsing the text of "data" works whether the server sends a nested object or
				// a JSON-encoded string, since getString returns the text of either.
				JSONObject data = new JSONObject(obj.getString("data")); 

				// Any missing key makes getString or getInt throw JSONException, which abandons
				// the whole ad and leaves retValue false.
				final String image_url = data.getString("picture_url");

				final String adClickURL = data.getString("target_url");

				final String appName = data.getString("app_name");

				final String advertiseId = data.getString("ad_id");

				int layoutformat = data.getInt("layout_format");

				final int adType = data.getInt("click_event");
				
				final String trackId = data.getString("track_id");

				final String mPackageName = data.getString("package_name");

				// Stores the ad id and track id per target package under the keys "ban"+package
				// and "bant"+package.
				PrefsStore banAdCache = new PrefsStore(ctx, "hmbannerid");
				banAdCache.putValue("ban" + mPackageName, advertiseId);
				banAdCache.putValue("bant" + mPackageName, trackId);

				Bitmap bitmapImage = getHttpBitmap(image_url);

					adView = new View(ctx);
				
					ViewGroup.LayoutParams layout;

					// Without a bitmap the View wraps its width at a fixed height of 50 px.
					// Otherwise it takes the bitmap's pixel width and height.
					if (bitmapImage == null) {

						layout = new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT, 50);

					} else {

						layout = new ViewGroup.LayoutParams(
								bitmapImage.getWidth(), bitmapImage.getHeight());

					}

					adView.setLayoutParams(layout);
					
					adView.setBackgroundDrawable(new BitmapDrawable(bitmapImage));

					ondispsucc(advertiseId,trackId);
					
					adView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							onAdClicked(advertiseId, trackId);
							// click_event 2 opens the download prompt and 1 opens the target page.
							// Any other value only sends the click statistic.
							if (adType == 2) {
								// 下载APP
								downFrUrl(adClickURL, appName, advertiseId, trackId,
										mPackageName);
							} else if (adType == 1) {
								//启动目标
								jumpToUrl(adClickURL, appName, advertiseId, trackId);
							}
						}

						// Sends the click statistic on its own thread so the UI thread does not
						// wait on the network. The response is ignored.
						private void onAdClicked(final String advertiseId,
								final String trackId) {
							Thread thread = new Thread(new Runnable() {

								@Override
								public void run() {

									CookieUrlConnection.connectToURL(

											"http://apt.adsdk.example/api/sdk/stat/clicked?",
											(displayAdURLParams + "&ad_id="
													+ advertiseId + "&track_id="
													+ trackId + "&from=banner") + "&");

								}

							});

							thread.start();
						}

						private void jumpToUrl(String adClickURL, String appName,
								String advertiseId, String trackId) {
							if (adClickURL != null) {
								Intent intent = new Intent(ctx, HiActivity.class);	
								// Needed because ctx may not be an Activity, and starting an
								// activity from a non-Activity context requires
								// FLAG_ACTIVITY_NEW_TASK.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								
								intent.putExtra(SdkConstants.INCLUDE_URL_KEY,adClickURL);
								
								ctx.startActivity(intent);

							}
						}

					});
					
					// the ad is handed over on the main thread, where the caller may add it to its layout
					final View loadedView = adView;
					mainHandler.post(new Runnable() {
						public void run() {
							displayAdNotifier.getDisplayAdResponse(loadedView);
						}
					});
 
					retValue = true;

			} else {

				retValue = false;

			}
		} catch (JSONException e) {

		}
		
		
		/**
		 * 
		 * 自加set on off
		 * 
		 */
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// Reached after success, a non-success state or a JSON error alike. For example, myrtime 0
		// falls back to 10000 ms.
		if (autoRefresh) {
			if (timer == null) {
				timer = new Timer();
				if (HiConnect.myrtime >= 8)
					timer.schedule(new RefreshTimer(), HiConnect.myrtime * 1000);
				else
					timer.schedule(new RefreshTimer(), 10 * 1000);
			}
		}
		
		return retValue;

	}

	private void downFrUrl(final String adClickURL, final String appName,
			final String advertiseId, final String trackId,
			final String mPackageName) {
		if (adClickURL != null) {

			// The dialog is built on HiAdview.ctx rather than this object's ctx. Only the positive
			// button calls downFile; the negative button does nothing beyond closing the dialog.
			final Dialog dialog = new AlertDialog.Builder(
					HiAdview.ctx)
					.setTitle("应用下载")
					.setMessage("免费体验应用:" + appName + "!")
					.setPositiveButton("下载",
							new DialogInterface.OnClickListener() {
								// 确定按钮事件
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									downFile(adClickURL, mPackageName, advertiseId,
											appName, trackId);

								}

							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								// 取消按钮事件
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			dialog.show();

		}
	}

	/***************************************************************************
	 * 下载软件
	 * 
	 **************************************************************************/
	private void downFile(String url, String packageName,
			String advertiseId, String appName, String trackId) {

		Handler mHandler = new Handler();

		Notification mNotification = new Notification();
		// 2.配置显示图标
		mNotification.icon = android.R.drawable.stat_sys_download_done;
		mNotification.tickerText = "下载";

		// 3.配置PandingIntent
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		PendingIntent pI = PendingIntent.getActivity(ctx, 0, intent, 0);

		// 4.配置Notification
		mNotification.setLatestEventInfo(ctx, "准备下载", "接收数据中,即将下载"
				+ appName, pI);

		// 5.将Notification显示出来
		notificationManager.notify(Integer.valueOf(advertiseId),
				mNotification);

		// 6.启动后台线程执行下载
		AppDownloader downloader = new AppDownloader(ctx, url, Integer.valueOf(advertiseId),
				appName, packageName, trackId, mNotification, pI);
		downloader.start();

	}

	@SuppressWarnings("unused")
	private void installApk(String appName, String packageName) {
	}

	/**
	 * Reports the View's on-screen position and visibility. It includes last_ad_id when an earlier
	 * successful report stored one under "hmbpreid", and after a "success" state it stores this ad
	 * id for the next report.
	 */
	private void ondispsucc(final String advertiseId, final String trackId) {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				
				int[] location = new int[2];

				// Fills location with x then y. For example, [0, 120] is sent as posi=0x120.
				adView.getLocationOnScreen(location);

				int x = 0;
				
				int y=0;
				
				x = location[0];
				y = location[1];
				
				
				// Sent as the raw View constant: 0 for VISIBLE, 4 for INVISIBLE, 8 for GONE.
				int visibility=adView.getVisibility();

				PrefsStore lastAdCache = new PrefsStore(ctx, "hmbpre");
				String lastAdId = lastAdCache.getValue("hmbpreid");

				String hmres = null;

				if (lastAdId == null) {

					hmres = CookieUrlConnection
							.connectToURL(

									"http://apt.adsdk.example/api/sdk/stat/displayed?",
									(displayAdURLParams + "&ad_id=" + advertiseId
											+ "&track_id=" + trackId + "&posi=" + x
											+ "x" + y + "&vis=" + visibility + "&") + "&from=banner" + "&");
				} else {

					hmres = CookieUrlConnection
							.connectToURL(

									"http://apt.adsdk.example/api/sdk/stat/displayed?",
									(displayAdURLParams + "&ad_id=" + advertiseId
											+ "&track_id=" + trackId + "&posi=" + x
											+ "x" + y + "&vis=" + visibility
											+ "&last_ad_id=" + lastAdId + "&") + "&from=banner" + "&");

				}

				// A network failure leaves the stored last ad id unchanged.
				if (hmres == null || hmres.length() == 0) {

					return;

				}

				try {

					JSONObject obj = new JSONObject(hmres);

					String statusVal = obj.getString("state");

					if (statusVal.equalsIgnoreCase("success")) {

						PrefsStore lastAdWrite = new PrefsStore(ctx, "hmbpre");
						lastAdWrite.putValue("hmbpreid", advertiseId);

					}
				} catch (JSONException e) {

				}

			}

		});

		thread.start();
		
	}

	/**
	 * Returns a bitmap decoded from the local cache file when one exists. Otherwise it downloads
	 * the image, re-encodes it as PNG into that file and decodes it back. Any exception is logged
	 * and yields null.
	 */
	private Bitmap getHttpBitmap(String url) {
		URL myFileUrl = null;
		Bitmap bitmap = null;
		try {

			myFileUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) myFileUrl
					.openConnection();
			// Allows 6 seconds to connect.
			conn.setConnectTimeout(6000);

			conn.setDoInput(true);
			conn.connect(); // 连接
			InputStream is = conn.getInputStream();

			// 获取图片名，存放在文件中的名称
			URL tmpURL = new URL(url);
			String[] urlArr = tmpURL.toString().split("/");

			// 读取SD卡

			String retPath = "";
			TEMP_STORGE_PATH_FILE = TEMP_STORGE_PATH_DIR
					+ urlArr[urlArr.length - 1];
			long size = conn.getContentLength();
			FileInputStream fips;
			File tmpFile = null;
			boolean needDownload = true;

			// For example, an image URL ending in "b.png" is cached as <external root>/hm/b.png,
			// or as <files dir>/hm/b.png when external storage is not mounted.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				retPath = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
				tmpFile = new File(retPath + TEMP_STORGE_PATH_FILE);
			} else {

				String path = ctx.getFilesDir().getPath();
				retPath = path;
				tmpFile = new File(retPath + TEMP_STORGE_PATH_FILE);
			}

			// 判断当前图片是否存在
			String tmpFilePath;
			if (tmpFile.exists()) {
				fips = new FileInputStream(tmpFile);
				long tmpSize = fips.available();
				fips.close();

				if (tmpSize == size) {
					needDownload = false;
				}

				needDownload = false;
			}
			// 文件夹不存在 则创建
			else {
				File filetocr;

				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					tmpFilePath = Environment.getExternalStorageDirectory()
							.getAbsolutePath();
					filetocr = new File(tmpFilePath + (TEMP_STORGE_PATH_DIR));
				} else {
					String path = ctx.getFilesDir().getPath();
					filetocr = new File(path, "/hm");
				}

				// Creates the hm directory when the file is absent, so createNewFile below has a
				// parent to write into.
				filetocr.mkdirs();
			}

			FileOutputStream fops;

			if (needDownload) {

				// 读取图片，写入文件
				bitmap = BitmapFactory.decodeStream(is);

				tmpFile.createNewFile(); // 创建文件

				fops = new FileOutputStream(tmpFile);

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The cache always holds PNG whatever the server format. The quality value 100 has
				// no effect for lossless PNG.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

				byte[] bitmapByte = baos.toByteArray();

				// 将 bitmapByte 写入文件
				ByteArrayInputStream bis = new ByteArrayInputStream(bitmapByte);

				// The buffer is sized to the whole array, so the loop writes everything in one
				// pass.
				byte[] b = new byte[bis.available()];
				int len;

				while (true) {
					len = bis.read(b);
					if (len == -1) {
						break;
					}
					fops.write(b, 0, len);
				}

				if (bis != null) {
					bis.close();
				}

				if (fops != null) {
					fops.close();
				}

			}

			// 赋值
			if (tmpFile.exists()) {
				FileInputStream cached = new FileInputStream(tmpFile);
				bitmap = BitmapFactory.decodeStream(cached);
				cached.close();
			} else {
				bitmap = BitmapFactory.decodeStream(is);
			}

			conn.disconnect();
			is.close();
		} catch (Exception e) {

			Log.i("hm", "无法写文件或者广告地址的图片为空");

		}

		return bitmap;
	}

	

	/***************************************************************************
	 * TimerTask for refresh ad
	 **************************************************************************/
	private class RefreshTimer extends TimerTask {

		/**
		 * Runs on the Timer's thread. Clearing timer before getDisplayAd lets the next fetch
		 * schedule a fresh Timer, and the last notifier is reused.
		 */
		public void run() {

			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			getDisplayAd(displayAdNotifier);

		}
		
		}
	
}
