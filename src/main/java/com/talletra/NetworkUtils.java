/*
 * Reports the active network as strings for the rest of the code and wraps PrefUtil string
 * storage.
 */
package com.talletra;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.URLEncoder;

final class NetworkUtils {
    static String getNetworkType(Context context) {
        // Returns an empty string when the permission is missing, there is no connectivity
        // service, or no network is active; otherwise it returns the type name, such as "WIFI" or
        // "MOBILE".
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED){
            return "";
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return "";
        } else {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info == null) {
                return "";
            } else {
                return info.getTypeName();
            }
        }
    }
    public static String getNetworkDescription(Context context ) {
        // An empty type means there is no usable network, so the description is empty too.
        if (getNetworkType(context).length() == 0) {
            return "";
        }
        ConnectivityManager conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();
        String net ="";
        if(netInfo==null){
            net = getNetworkType(context);
        }else{
            if(netInfo.getType()==ConnectivityManager.TYPE_WIFI)
                net = getNetworkType(context);
            else{
                // For non-Wi-Fi networks, joins the type, extra info, subtype name and subtype
                // code with commas, then URL-encodes the result, e.g. "MOBILE,internet,LTE,13"
                // becomes "MOBILE%2Cinternet%2CLTE%2C13".
                net =getNetworkType(context)+","+
                        netInfo.getExtraInfo()+","
                        +netInfo.getSubtypeName()+","
                        +netInfo.getSubtype();
                net = URLEncoder.encode(net);
            }
        }
        return net;
    }
    
    static String getStoredValue(Context context,String key,String defaultValue) {
    	String value = PrefUtil.getString(context, key, defaultValue);
    	// When the stored value equals the default, the default is written back so the key holds
    	// it from then on; a null value is returned without any write.
    	if(value != null && value.equals(defaultValue)){
    		PrefUtil.putString(context, key, defaultValue);
    	}
    	return value;
    }    
    static void putStoredValue(Context context,String key,String value) {
    	PrefUtil.putString(context, key, value);  	
    }
}
