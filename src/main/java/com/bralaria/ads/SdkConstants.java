/*
 * Shared string keys, server paths and preference names used to build requests and store data.
 */
package com.bralaria.ads;

public class SdkConstants {

	/**
	 * Base for plain HTTP calls. SDK_API_URL below is the HTTPS form of the same host.
	 */
	public static final String QM_SERVICE_URL = "http://exp.adsdk.example/api/sdk/";
	
	public static final CharSequence SERVICE_HOST = "exp.adsdk.example";

	public static final String SDK_API_URL = "https://exp.adsdk.example/api/sdk/";
	
	
	public final static String PACKAGE_NAME_PARAM = "package_name";

	public final static String POINT_USER_ID_PARAM = "point_user_id";

	public final static String APP_CODE_PARAM = "app_code";

	public final static String UDID_PARAM = "udid";

	public final static String IMSI_PARAM = "imsi";

	public final static String IMSI_HASH_PARAM = "imsied";

	public final static String TIMESTAMP_PARAM = "timestamp";
	
	
	

	public final static String VERIFIER_PARAM = "verifier";

	public final static String LANGUAGE_CODE_PARAM = "language_code";

	public final static String SCREEN_WIDTH_PARAM = "screen_width";

	public final static String SCREEN_HEIGHT_PARAM = "screen_height";

	public final static String DEVICE_MANUFACTURER_PARAM = "device_manufacturer";

	public final static String DEVICE_NAME_PARAM = "device_name";

	public final static String OS_VERSION_PARAM = "os_version";

	public final static String DEVICE_TYPE_PARAM = "device_type";

	public final static String APP_VERSION_CODE_PARAM = "app_version_code";

	public final static String LIBRARY_VERSION_PARAM = "library_version";
	
	public final static String SCREEN_DENSITY_PARAM = "screen_density";

	public final static String SCREEN_LAYOUT_SIZE_PARAM = "screen_layout_size";

	/**
	 * Each path ends in "?" so a parameter string can be appended directly, as
	 * CookieUrlConnection.connectToURL concatenates URL and parameters.
	 */
	public static final String POINT_SPEND_PATH = "wallboard/point/spend?";

	public static final String PLATFORM_PARAM = "platform";

	public static final String PLATFORM_TYPE_CODE = "1";

	public static final String LIBRARY_VERSION_NUMBER = "5.5.5.1.18";

	/**
	 * Preference file names. Reading and writing under different names would keep values apart.
	 */
	public static final String PREFS_NAME = "hmPrefrences";

	public static final String URL_PARAMS_KEY = "URL_PARAMS";

	public static final String INSTALL_REFERRAL_KEY = "InstallReferral";
	

	public static final String POINTS_PREFS_NAME = "hmPointsPrefrences";

	public static final String POINT_GET_PATH = "wallboard/point/get?";

	public static final String POINT_AWARD_PATH = "wallboard/point/award?";


	public static final String APP_SECRET_KEY_PARAM = "app_secretkey";
	
	
	public final static String MOBILE_COUNTRY_CODE_PARAM = "mobile_country_code";

	public final static String CONNECTION_TYPE_PARAM = "connection_type";

	public final static String CARRIER_NAME_PARAM = "carrier_name";

	public static final String CARRIER_COUNTRY_CODE_PARAM = "carrier_country_code";

	public static final String DISPLAY_MULTIPLIER_PARAM = "display_multiplier";

	public static final String CONNECT_PATH = "connect?";
	
	/**
	 * Intent extra that BannerAd uses to pass the click target URL to HiActivity.
	 */
	public static final String INCLUDE_URL_KEY = "includeUrl";

	public static final String WALLBOARD_PATH = "wallboard?";
	
	public static final String DEVICE_ID_PARAM="imei";
	
	public static final String CHANNEL_ID_PARAM="channel_id";
	 /**
	  * A boxed Boolean, so comparing it with == against another Boolean compares references.
	  */
	 public static final Boolean CONNECTED=true;
	 
	 public static final String EMULATOR_DEVICE_ID="emulator";
	 
		public static final String COUNTRY_CODE_PARAM="country_code";
	
	 
	 /**
	  * Statistics path, built like the other paths above with a trailing "?".
	  */
	 public static final String STAT_DOWNLOADED_PATH = "wallboard/stat/downloaded?";
	
	public static final String GET_POINTS_PATH = "getpoints?";
	
	public static final String STAT_ACTIVED_PATH = "wallboard/stat/actived?";
	
	public static final String STAT_INSTALLED_PATH = "wallboard/stat/installed?";
	
	public static final String OFFER_POINTS_PREFS_NAME = "hmOfferPoints";
	
	/**
	 * Preference key name, stored in the offer points preferences named just above.
	 */
	public static final String OFFER_ANNOUNCE_FLAG_KEY= "hmOfPNeedtoann";

}
