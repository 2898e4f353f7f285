/*
 * Holds the string constants the ad code shares: three service base URLs, relative request paths
 * for fetching ads and reporting events (displayed, clicked, activated, installed, downloaded) in
 * a banner and an intercut form, query parameter names for app and device details, and preference
 * file and key names. In the shown code, AppActivationTask and AppDownloader append
 * QM_BANNER_ACT_ANNOUNCE_PATH, QM_INSTALLED_ANNOUNCE_PATH and QM_DOWNSUCCESS_ANNOUNCE_PATH to a
 * banner host they write out themselves.
 */
package com.bralaria.ads;

public class AdConstants {

    // Service urls
    public static final String QM_SERVICE_URL = "http://cfg.ads.example/api/sdk/";
    /**
     * No trailing slash, so the paths added to it begin with "/". AppActivationTask and
     * AppDownloader repeat this literal instead of reading the field, so editing it here alone
     * does not move their requests.
     */
    public static final String QM_BANNER_SERVICE_URL = "http://apt.ads.example/api/sdk";
    public static final String QM_POP_SERVICE_URL = "http://cut.ads.example/api/sdk";

    /**
     * Each path ends in "?" so a query string can follow it directly.
     */
    public static final String QM_GET_AD_URL_PATH = "/ad/get?";
    public static final String QM_DISP_AD_ANNOUNCE_PATH = "/stat/displayed?";
    /**
     * Protected rather than public, so only this package and subclasses can read it.
     */
    protected static final String QM_CLICK_AD_ANNOUNCE_PATH = "/stat/clicked?";
    public static final String QM_BANNER_ACT_ANNOUNCE_PATH = "/stat/actived?";
    /**
     * Not final, so package code can reassign it; AppActivationTask reads it at the moment each
     * install report is built.
     */
    protected static String QM_INSTALLED_ANNOUNCE_PATH = "/stat/installed?";

    /**
     * The intercut paths mirror the banner stat paths under an "/intercut" prefix.
     */
    public static final String QM_CLICK_INT_PATH = "/intercut/stat/clicked?";
    public static final String QM_DIS_INT_PATH = "/intercut/stat/displayed?";
    public static final String QM_INT_ANNOUNCE_PATH = "/intercut/stat/actived?";
    public static final String QM_INSTALLED_INT_PATH = "/intercut/stat/installed?";
    public static final String QM_GET_INT_PATH = "/intercut/get?";

    public static final String QM_DOWNSUCCESS_ANNOUNCE_PATH = "/stat/downloaded?";

    /**
     * Declared as a CharSequence, not a String, and holds a bare host with no scheme or path.
     */
    public static final CharSequence TJC_BASE_REDIRECT_DOMAIN = "192.168.188.72";
    /**
     * These two paths lack the leading "/" that the paths above have.
     */
    public static final String QM_DOWN_ANNOUNCE_PATH = "downed?";
    public static final String QM_DS_PATH = "stat/downstarted?";

    public static final String QM_DOWNSUCCESS_INT_PATH = "/intercut/stat/downloaded?";

    // URL parameter names
    public static final String QM_PLATFORM = "platform";
    /**
     * This holds the version value itself, while QM_CONNECT_LIBRARY_VERSION_NAME below is the
     * parameter name it would be sent under.
     */
    public static final String QM_LIBRARY_VERSION_NUMBER = "5.5.5.1.18";
    public static final String QM_CONNECT_LIBRARY_VERSION_NAME = "library_version";

    /**
     * The strings sent on the wire differ from the constant names, as with QM_ANDROID_ID mapping
     * to "udid".
     */
    public static final String QM_DEVICE_ID_NAME = "imei";
    public static final String QM_IMSI = "imsi";
    public static final String QM_ANDROID_ID = "udid";

    public static final String QM_BANNERAPP_PACKAGE_NAME = "package_name";

    public static final String QM_CONNECT_URL_PATH = "connect?";

    public static final String QM_USER_ID = "publisher_user_id";
    public static final String QM_APP_ID_NAME = "app_code";
    public static final String QM_APP_SEC_NAME = "app_secretkey";
    public static final String QM_APP_VERSION_NAME = "app_version_code";
    public static final String QM_VERIFIER = "verifier";
    public static final String QM_TIMESTAMP = "timestamp";
    public static final String QM_SHOW_OFFERS_URL_PATH = "wallboard?";
    public static final String QM_GET_POINT_PATH = "getpoints";

    public static final String QM_CURRENCY_ID = "currency";
    public static final String QM_CURRENCY_MULTIPLIER = "display_multiplier";

    public static final String QM_DEVICE_NAME = "device_name";
    public static final String QM_DEVICE_LANGUAGE = "language_code";
    /**
     * A parameter value, not a parameter name like its neighbours.
     */
    public static final String QM_DEVICE_PLATFORM_TYPE = "android";
    public static final String QM_DEVICE_COUNTRY_CODE = "country_code";
    public static final String QM_DEVICE_OS_VERSION_NAME = "os_version";
    public static final String QM_DEVICE_SCREEN_LAYOUT_SIZE = "screen_layout_size";
    public static final String QM_DEVICE_TYPE_NAME = "device_type";
    public static final String QM_DEVICE_MANUFACTURER = "device_manufacturer";
    public static final String QM_DEVICE_SCREEN_DENSITY = "screen_density";

    public static final String QM_CARRIER_NAME = "carrier_name";
    public static final String QM_MOBILE_COUNTRY_CODE = "mobile_country_code";

    public static final String QM_CARRIER_COUNTRY_CODE = "carrier_country_code";
    public static final String QM_CONNECTION_TYPE = "connection_type";

    /**
     * These two keys differ only by a final "e", so they are easy to swap by mistake.
     */
    public static final String QM_ACT_I_T = "lastdisptim";
    public static final String QM_DIS_I_T = "lastdisptime";

    /**
     * Intent extra keys, not URL parameters.
     */
    public static final String EXTRA_URL_PARAMS = "URL_PARAMS";
    public static final String EXTRA_DISPLAY_AD_URL = "DISPLAY_AD_URL";

    /**
     * Preferences constants.
     */
    public static final String QM_PREFERENCE = "hmPreferences";

    /**
     * Constant for device emulation.
     */
    public static final String PREF_EMULATOR_DEVICE_ID = "emulator";

    /**
     * Preference key, stored alongside the QM_PREFERENCE file name above.
     */
    public static final String PREF_REFERRAL_URL = "InstallReferral";
}
