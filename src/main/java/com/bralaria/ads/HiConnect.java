/*
 * Holds the SDK's shared state in static fields and routes app calls through it. Each ConnectHM
 * overload stores the context, builds an instance whose constructor starts the connection through
 * AppConnector, creates the banner ad on the first connect only and replaces the offers manager.
 * initPopAd polls until myappkey is non-empty, then fetches the pop-up ad list, caches it in
 * preferences and downloads the pictures of the next three ads. showPopUpAd later opens the dialog
 * only if enough time has passed since the last show and a network is active. Points and offer
 * calls go straight to OffersManager, so a ConnectHM call must come first.
 */
package com.bralaria.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the SDK: connects the app, shows pop-up ads and gives access
 * to the offers wall and the user's points.
 */
public class HiConnect {
	/**
	 * Every connect, pop-up and cookie call overwrites this, so the cookie helpers always use the
	 * context stored last.
	 */
	private static Context ctx;
	
	/**
	 * Set only by the constructors' callers in ConnectHM; getHmConnectInstance returns null before
	 * the first connect.
	 */
	private static HiConnect hmConnectInstance = null;
	/**
	 * Replaced on every ConnectHM call; the offer and points methods dereference it, so they need
	 * a prior connect.
	 */
	private static OffersManager hmOffers = null;
	/**
	 * Kept across later connects, so a banner ad built with the first context stays in use.
	 */
	private static BannerAd hmDisplayAd;
	
	// PopUp AD related members
	private static Dialog mDia;
	/**
	 * Set by getbitmap to the cache folder plus the URL's last path segment, e.g. "/hm/a.png" for
	 * a URL ending in a.png.
	 */
	private String TEMP_STORGE_PATH_FILE = null;
	/**
	 * Appended to the external storage root when it is mounted, otherwise to the app's files
	 * directory.
	 */
	private static String TEMP_STORGE_PATH_DIR = "/hm/";
	
	public static int myirtime = 0 ; //请求插屏的最小时间间隔（秒），为0时使用10秒
	public static int myrtime = 0 ;
	public static String displayAdURLParams;
	public static boolean autoRefresh = true;
	
	/**
	 * Checked just before show; while false, a dialog is still built but neither shown nor
	 * recorded as shown.
	 */
	static boolean popReady = true;
	/**
	 * initPopAd waits for a non-empty value and stops waiting on "fail" in any letter case.
	 */
	public static String myappkey = "";
	View adView;
	Timer timer;
	Timer timer1;
	
	/**
	 * The three constructors differ only in which requestHMConnect overload receives the
	 * arguments.
	 */
	public HiConnect(Context c, String appid, String appsec) {
		ctx = c;
		Log.i("hm","appid:"+appid);
		AppConnector.requestHMConnect(c,appid,appsec);
	}
	public HiConnect(Context c, String appid, String appsec,String chhid) {
		ctx = c;
		Log.i("hm","appid:"+appid);
		AppConnector.requestHMConnect(c, appid, appsec,chhid);
	}
	public HiConnect(Context c, String appid, String appsec,String chhid,String accountName) {
		ctx = c;
		Log.i("hm","appid:"+appid);
		AppConnector.requestHMConnect(c, appid, appsec,chhid,accountName);
	}
	/**
	 * @return HiConnect an object of {@link HiConnect}
	 */
	public static HiConnect getHmConnectInstance() {
		return hmConnectInstance;
	}

	/**
	 * Returns the same instance as the no-argument form but also replaces the shared context.
	 */
	static public HiConnect getHmConnectInstance(Context context) {
		ctx = context;
		return hmConnectInstance;
	}

	/**
	 * connectHM this is the main entrance to start using the SDK. Application developers are
	 * assumed to offer a valid context in this method.
	 * 
	 * @param context the activity that uses this SDK
	 * 
	 */
	static public void ConnectHM(Context context, String appid, String appsec) {
		ctx = context;
		// Only this overload clears the key, so a later initPopAd waits for the new connection's
		// key instead of using an earlier one.
		myappkey = "";
		hmConnectInstance = new HiConnect(context, appid, appsec);
		
		HMLog.i("HMConnect", "2");
		// A banner ad from an earlier connect is kept, even though it was built with the older
		// context.
		if( hmDisplayAd == null ) {
			hmDisplayAd = new BannerAd(context);
		}
		hmOffers = new OffersManager(context);

	}
	/**
	 * display ad.
	 * @param notifier 
	 * 
	 */
	public void getDisplayAd(DisplayAdNotifier notifier) {
		// Needs a prior ConnectHM call, the only place hmDisplayAd is created.
		hmDisplayAd.getDisplayAd(notifier);
	}


	/**
	 * display pop-up ad if the last one is old enough and the network is available. 
	 * 
	 */
	public void showPopUpAd(Context context) {
		ctx = context;

		HMLog.e("showPopUpAd", "1");
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Reads the same preference name and key that a successful show writes below, so all calls
		// share one throttle.
		PrefsStore lastShowPrefs = new PrefsStore(ctx, "lastdisptim");
		long savetime = lastShowPrefs.getLong("lastdisptime");
		int minInterval;
		if(myirtime!=0){
			minInterval =myirtime;
		}else{
			minInterval = 10;
		}

		// Example: with myirtime 0 the limit is 10 000 ms, so a call 9 s after the last show is
		// refused and one 11 s after is allowed.
		if((System.currentTimeMillis() -savetime)>minInterval*1000){


			// getActiveNetworkInfo returns null when no network is active, which skips the show.
			if (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null) {
				// initPopAd clears this on a non-success server state, which turns pop-ups off for
				// this instance.
				if(popEnabled){
					// A new dialog is made on each allowed call and kept in mDia so canceldialog
					// can dismiss it.
					mDia = new PopupAdDialog(ctx, android.R.style.Theme_Translucent_NoTitleBar);

					if(popReady){
						mDia.show();
						// The time is stored only after an actual show, so a blocked show does not
						// restart the interval.
						PrefsStore showTimePrefs = new PrefsStore(ctx, "lastdisptim");
						showTimePrefs.putLong("lastdisptime", System.currentTimeMillis());
					}
				}
			} else {
				Log.i("hm插屏","网络不可用");
			}
		}else{
			Log.i( "hm", "插屏请求太频繁");
		}

	}

	private boolean popEnabled = true;
	Runnable showDialogTask = new Runnable() {
		public void run(){
			mDia = new PopupAdDialog(ctx,
					android.R.style.Theme_Translucent_NoTitleBar);
			mDia.show(); 
		}
	};
	/**
	 * Built without a Looper argument, so it handles messages on the thread that created this
	 * HiConnect.
	 */
	private Handler mPopHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// What 3 builds and shows a new dialog; what 0 waits five seconds on the handler's
			// thread, then shows the current dialog again.
			switch (msg.what) {
			case 3:
				mDia = new PopupAdDialog(ctx,
						android.R.style.Theme_Translucent_NoTitleBar);
				mDia.show();
				break;
			case 0:
				HMLog.e("HMConnect", "dismiss");
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mDia.show();
				break;
			}
		}
	};

	/**
	 * mDia is null until showPopUpAd or the handler has shown a dialog.
	 */
	public static void canceldialog(){
		mDia.dismiss();
	}
	
	public void initPopAd(Context context) {
		ctx = context;
		// polls until the app key is known, then fetches the pop-up ads and caches their images
		Timer keyWaitTimer = new Timer();
		// Runs on the timer's own thread every 50 ms after a 50 ms delay, until the key is usable
		// or equals "fail"; any other value keeps it polling.
		keyWaitTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				if(myappkey.length()>0&&!(myappkey.equalsIgnoreCase("fail"))){
					// Captured as a final local so the anonymous worker Runnable can read it.
					final String popUpAdURLParams = AppConnector.getURLParams();
					new Thread(new Runnable() {
						public void run() {
							String response = CookieUrlConnection.connectToURL("https://cut.adserver.example/api/sdk/intercut/get?", popUpAdURLParams+"&from="+"intercut");
							if (response != null) {
								try {
									JSONObject obj = new JSONObject(response);
									String status = obj.getString("state");
									// Expects a "state" string and a "data" string holding a JSON
									// array of ad objects with "picture_url"; a missing key throws
									// JSONException, which is only printed.
									if (status.equalsIgnoreCase("success")) {
										popEnabled = true;
										JSONArray ads = new JSONArray(obj.getString("data"));
										PrefsStore adcache = new PrefsStore(ctx, "qupoptu");
										adcache.getInt("previous");
										PrefsStore adListCache = new PrefsStore(ctx, "qupoptuarray");
										// Saves the whole fetched list as JSON text under
										// previousarr in the qupoptuarray preferences.
										adListCache.putValue("previousarr",ads.toString());
										
										PrefsStore previousCache = new PrefsStore(ctx, "qupoptu");
										int previous = previousCache.getInt("previous");		
										// The saved index goes to PromoHelper.getNextAdIndex,
										// whose result may reach ads.length().
										int toshownum = PromoHelper.getNextAdIndex(ctx, ads, previous);
										// Wraps a result past the end once, e.g. with 5 ads a
										// result of 6 becomes 1.
										if(toshownum>=ads.length()){
											toshownum =toshownum - ads.length();
										}
							
										// Each later pick starts one past the previous pick,
										// giving the second and third ads whose pictures are
										// fetched ahead.
										int nexttoshownum = PromoHelper.getNextAdIndex(ctx, ads, toshownum+1);	
										int thirdtoshownum = PromoHelper.getNextAdIndex(ctx, ads, nexttoshownum+1);	
										
										JSONObject nextAd = (JSONObject) ads.get(nexttoshownum);
										final String nextImageUrl = nextAd.getString("picture_url");
										
										JSONObject thirdAd = (JSONObject) ads.get(thirdtoshownum);
										final String thirdImageUrl = thirdAd.getString("picture_url");	
										
										JSONObject toShowAd = (JSONObject) ads.get(toshownum);
										final String imageUrl = toShowAd.getString("picture_url");
										
									
										// Downloads and caches the current ad's picture on this
										// worker thread; the returned bitmap is not kept.
										getbitmap(imageUrl);
										// The other two pictures are fetched 1 s and 2 s later;
										// each task cancels its own timer after its single run so
										// that timer thread ends.
										Timer nextImageTimer = new Timer();
										nextImageTimer.schedule(new TimerTask() {
											
											@Override
											public void run() {
												PromoHelper.downimg(ctx, nextImageUrl);			
												nextImageTimer.cancel();
												
											}
										}, 1000);
										Timer thirdImageTimer = new Timer();
										thirdImageTimer.schedule(new TimerTask() {
											
											@Override
											public void run() {
												PromoHelper.downimg(ctx, thirdImageUrl);
												thirdImageTimer.cancel();
												
											}
										}, 2000);
									}else{
										// Any state other than success turns pop-ups off for this
										// instance until a later successful fetch.
										popEnabled = false;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
						}
					}).start();
					// Cancelling from inside its own task right after starting the request stops
					// further 50 ms runs, so only one request is made.
					keyWaitTimer.cancel();
				}else{
					if(myappkey.equalsIgnoreCase("fail")){
						keyWaitTimer.cancel();
					}
				}
				
			}
		}, 50, 50);
	}
	
	
	/**
	 * Returns the picture as a Bitmap, read from the cache file named after the URL's last path
	 * segment; any exception is logged and the method returns null or the bitmap decoded so far.
	 */
	private Bitmap getbitmap(String image_url) {
		// 显示网络上的图片
		Bitmap bitmap = null;
		try {
			URL myFileUrl = new URL(image_url);
			HttpURLConnection conn = (HttpURLConnection) myFileUrl
					.openConnection();
			conn.setConnectTimeout(6000);
			conn.setDoInput(true);
			// The connection opens before the cache check because its content length is read for
			// the size comparison.
			conn.connect();
			InputStream is = conn.getInputStream();
			URL fileUrl = new URL(image_url);
    		String[] urlArr = fileUrl.toString().split("/");

    		TEMP_STORGE_PATH_FILE = TEMP_STORGE_PATH_DIR +urlArr[urlArr.length-1];
    		// getContentLength gives -1 when the server sends no length.
    		long size = conn.getContentLength();
    		boolean needDownload = true;
    		String mfilepath = "";
    		if (Environment.getExternalStorageState().equals(
    				Environment.MEDIA_MOUNTED)) {
    			mfilepath = Environment.getExternalStorageDirectory().getAbsolutePath() + TEMP_STORGE_PATH_FILE;
    		} else {
    			String path = ctx.getFilesDir()
    					.getPath();
    			mfilepath = path + TEMP_STORGE_PATH_FILE;
    		}
    		File tmpFile = new File(mfilepath);
    		// An existing file is used without downloading; available() is taken as its size.
    		if (tmpFile.exists()) {
    			FileInputStream fips = new FileInputStream(tmpFile);
    			long tmpSize = fips.available();
    			fips.close();
    			if (tmpSize == size) {
    				needDownload = false;
    			} else {
    				// a cached file of another size is reused as well
    				needDownload = false;
    			}
    		} else {
    			// needDownload stays true only on this path, and the folder is created first so
    			// createNewFile below has a parent directory.
    			File filetocr = null;
    			if (Environment.getExternalStorageState().equals(
    					Environment.MEDIA_MOUNTED)) {
    				filetocr = new File(Environment.getExternalStorageDirectory()
    						.getAbsolutePath() + TEMP_STORGE_PATH_DIR);
    			} else {
    				filetocr = new File(ctx.getFilesDir().getPath(),"/hm");
    			}
    			filetocr.mkdirs();
    		}

    		if (needDownload) {
    			// The image is decoded and re-encoded as PNG at quality 100, so the cache file
    			// holds PNG data even for a JPEG source.
    			bitmap = BitmapFactory.decodeStream(is);
                        tmpFile.createNewFile();
                        FileOutputStream fops = new FileOutputStream(tmpFile);
                        
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        
                        byte[] bitmapByte = baos.toByteArray();
                        ByteArrayInputStream bis = new ByteArrayInputStream(bitmapByte);
                        int len = 0;
                        // The buffer is the size of the whole PNG, so the loop writes it in one
                        // pass and then reads -1.
                        byte[] b = new byte[bis.available()];
                        while ((len = bis.read(b)) != -1) {
                                fops.write(b, 0, len);
                        }
                        if (bis != null)
                                bis.close();
                        if (fops != null)
                                fops.close();
                }

                // When the file exists, the returned bitmap is always decoded from it, so a fresh
                // download is read back from disk.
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
			Log.i("hm", "1001");
		}
		return bitmap;

	}
	/**
	 * Reads through PrefsStore with the context stored last, which is null before any connect or
	 * pop-up call.
	 */
	public static String getcookie(String prefName,String key){
		PrefsStore cookieStore= new PrefsStore(ctx, prefName);
		 
		return cookieStore.getValue(key);
		
	}
	/**
	 * Writes key and value into the named preferences with the context stored last.
	 */
	public static void savecookie(String prefName,String key,String value){
		PrefsStore cookieStore= new PrefsStore(ctx, prefName);
		cookieStore.putValue(key,value);
	}
	/**
	 * connectHM this is the main entrance to start using the SDK. Application developers are
	 * assumed to offer a valid context in this method.
	 * 
	 * @param context the activity that uses this SDK
	 * @param chhid the channel id
	 * 
	 */
	static public void ConnectHM(Context context, String appid, String appsec,String chhid) {
		// Unlike the three-argument overload, this one leaves myappkey unchanged.
		ctx = context;
		hmConnectInstance = new HiConnect(context, appid, appsec,chhid);
		
		HMLog.i("HMConnect", "2");
		if( hmDisplayAd == null ) {
			hmDisplayAd = new BannerAd(context);
		}
		hmOffers = new OffersManager(context);

	}
	

	/**
	 * @param context the activity that uses this SDK
	 * @param chhid the channel id
	 * @param username 
	 * 
	 */
	
	static public void ConnectHM(Context context, String appid, String appsec,String chhid,String username) {
		ctx = context;
		// The meta-data overload ends here too, so it also leaves myappkey unchanged.
		hmConnectInstance = new HiConnect(context, appid, appsec,chhid,username);
		HMLog.i("HMConnect", "2");
		if( hmDisplayAd == null ) {
			hmDisplayAd = new BannerAd(context);
		}
		hmOffers = new OffersManager(context);
	}
	public static boolean queryflg(){
		return AppConnector.connected ;
	}
	
	/**
	 * showOffers display points offers page
	 * 
	 * @param notifier 
	 * 
	 */
	public void showOffers(HiNotifier notifier) {
		hmOffers.showOffers(notifier);
	}
	/**
	 * showoPoints display current user points
	 * 
	 * @param notifier 
	 * 
	 */
	public void showpoints(HiNotifier notifier) {
		hmOffers.showpoints(notifier);
	}


	/**
	 * spendPoints spends the given amount of points
	 * @param notifier 
	 * @param amout the points amount to spend
	 * 
	 */
	public void spendPoints(HiNotifier notifier, int amout) {
		// OffersManager ignores amounts of 0 or less and sends no callback for them.
		hmOffers.spendhmPoints(notifier,amout);
	}


	/**
	 * awardPoints awards the given amount of points to the user
	 * @param notifier 
	 * @param amout the points amount to award
	 * 
	 */
	public void awardPoints(HiNotifier notifier, int amout) {
		hmOffers.awardhmPoints(notifier,amout);
	}
	/**
	 * connectHM this is the main entrance to start using the SDK. Application developers are
	 * assumed to offer a valid context in this method. The app id, secret, channel and
	 * user account name are read from the application's meta-data.
	 * 
	 * @param context the activity that uses this SDK
	 * 
	 */
	public static void ConnectHM(Context context) {
		ctx = context;
		String appId = "";
		String appSecret = "";
		int channel = 0;
		String accountName = "";  
		
		try {
			ApplicationInfo info = context
					.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			appId = info.metaData.getString("HMappid");
			appSecret = info.metaData.getString("HMappsec");
			// Bundle.getInt gives 0 for a missing channel, so "0" is sent then.
			channel = info.metaData.getInt("HMChannel");
			accountName = info.metaData.getString("QMUserAccountName");
			// Only the account name gets a null guard; the app id and secret pass on as read.
			if(accountName == null){
				accountName = "";
			}
			
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		// The channel goes as text, e.g. 12 becomes "12"; after a failed lookup the empty defaults
		// are passed.
		HiConnect.ConnectHM(context,appId,appSecret,channel+"",accountName);
	}

}
