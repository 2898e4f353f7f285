package com.bralaria.ads;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * it wraps OffersManager to provide a way to users to use points functionality.
 * Superseded by HiConnect.ConnectHM(Context context).
 * 
 */
public final class HiOfConnect {
    /**
     * This state is separate from HiConnect's. con is used only by the cookie helpers below.
     */
    private static Context con;
    private static HiOfConnect hmConnectInstance = null;
    private static OffersManager hmOffers = null;

    public static HiOfConnect getHmConnectInstance() {
        return hmConnectInstance;
    }

    
    private HiOfConnect(Context c, String appid, String appsec, String chnnelid) {
        con = c;
        AppConnector.requestHMConnect(c, appid, appsec, chnnelid);
    }

    public HiOfConnect(Context c, String appid, String appsec) {
        con = c;
        // A null channel is passed because this constructor takes none.
        AppConnector.requestHMConnect(c, appid, appsec, null);
        // Only this public constructor sets hmOffers. The static ConnectHM overloads never do, so
        // the instance methods need an object made with this constructor. hmOffers is static, so
        // the newest instance's manager serves all of them.
        hmOffers = new OffersManager(c);
    }

    private HiOfConnect(Context c, String appid, String appsec, String chnnelid, String usname) {
        con = c;
        AppConnector.requestHMConnect(c, appid, appsec, chnnelid, usname);
    }

    /**
     * Only stores the context; connecting is done by {@link HiConnect#ConnectHM(Context, String, String, String)}.
     * 
     * @param context the activity that uses this SDK
     * @param appid your appid
     * @param appsec your appsec
     * @param chnnelid the channelid
     * @return always false
     * 
     */
    public static boolean ConnectHM(Context context, String appid, String appsec, String chnnelid) {
        con = context;
        return false;
    }

    /**
     * Only stores the context; connecting is done by {@link HiConnect#ConnectHM(Context, String, String, String, String)}.
     * 
     * @param context the activity that uses this SDK
     * @param appid  your appid
     * @param appsec   your appsec
     * @param chnnelid the channelid
     * @param usname the user name
     * 
     */
    public static void ConnectHM(Context context, String appid, String appsec, String chnnelid, String usname) {
        con = context;
    }

    /**
     * Reads the app id, secret, channel and user account name from the application's
     * meta-data. Please call {@link HiConnect#ConnectHM(Context)} instead.
     * 
     * @param context the activity that uses this SDK
     * 
     */
    public static void ConnectHM(Context context) {
        // The meta-data is read as in HiConnect.ConnectHM(Context), but the call below reaches the
        // five-argument overload of this class. That overload only stores the context, so no
        // connection is made.
        con = context;
        Log.e("himi","从2.5版本开始，积分墙广告条初始化合并了，HMOfConnect方法已经废弃，请调用HMConnect.ConnectHM");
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
            // A missing HMChannel reads as 0 and is passed as "0".
            channel = info.metaData.getInt("HMChannel");
            accountName = info.metaData.getString("QMUserAccountName");
            if(accountName == null){
                accountName = "";
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        HiOfConnect.ConnectHM(context,appId,appSecret,channel+"",accountName);
    }

    /**
     * showOffers a way to show credits offer interface
     * 
     * @param notifier listener for credits offer page
     * 
     */
    public void showOffers(HiNotifier notifier) {
        hmOffers.showOffers(notifier);
    }

    /**
     * showoPoints display current user points
     * 
     * @param notifier listener for credits offer page
     * 
     */
    public void showpoints(HiNotifier notifier) {
        hmOffers.showpoints(notifier);
    }

    /**
     * return the points earned
     * @return the points from {@link OffersManager#showpoints()}
     */
    public int showpoints() {
        // OffersManager.showpoints() always returns 0.
        return OffersManager.showpoints();
    }

    /**
     * awardPoints a way to tell our system to award points. 
     * Please note the caller should implement the {@link HiNotifier}
     * interface to get callback message from the system.
     * @param notifier listener for credits offer page
     * @param amout the points amout for award
     * 
     */
    public void awardPoints(HiNotifier notifier, int amout) {

        hmOffers.awardhmPoints(notifier, amout);
    }


    /**
     * spendPoints a way to tell our system to spend points. The caller should implement the {@link HiNotifier}
     * interface to get callback message from the system.
     * @param notifier listener for credits offer page
     * @param amout the points amout to spend
     * 
     */
    public void spendPoints(HiNotifier notifier, int amout) {
        hmOffers.spendhmPoints(notifier, amout);
    }

    /**
     * Only stores the context; connecting is done by {@link HiConnect#ConnectHM(Context, String, String)}.
     * 
     * @param context
     *            the activity that uses this SDK
     * @param appid your appid
     * @param appsec your appsec
     * @return always false
     * 
     */
    public static boolean ConnectHM(Context context, String appid,
            String appsec) {
        con = context;
        return false;
    }
    
    public void setUserName(String username) {
    }

    
    public void checkUpdate() {
    }
    
    public static boolean queryflg(){
        return AppConnector.connected ;
    }

    /**
     * con is set by any constructor or ConnectHM overload. A call before any of them has no
     * context.
     */
    public static String getcookie(String prefName,String key){
		PrefsStore cookieStore= new PrefsStore(con, prefName);
		
		return cookieStore.getValue(key);
		
	}
	
	public static void savecookie(String prefName,String key,String value){
		PrefsStore cookieStore= new PrefsStore(con, prefName);
		cookieStore.putValue(key,value);
	}
    
}
