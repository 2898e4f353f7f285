/*
 * Holds one ad's attributes as a string-to-string map that round-trips through PrefUtil's
 * map/string conversion. Typed getters cover the known keys, and loose counters and a DownloadTask
 * reference are kept alongside the map.
 */
package com.talletra;

import java.util.HashMap;

final class AdInfo {
	
	int failedReports;
	DownloadTask task;
	
	private HashMap<String, String> infoMap = new HashMap<String, String>();
	@Override
	public String toString(){
		return PrefUtil.mapToString(infoMap);
	}
	static AdInfo parse(String str){
		AdInfo adInfo = new AdInfo();
		adInfo.infoMap = PrefUtil.stringToMap(str);
		return adInfo;
	}
	void put(String key, String value){
		// Null values are stored as empty strings, so a getter returns null only when the key was
		// never put.
		if(value==null)value="";
    	infoMap.put(key, value);
    }
	String getAdId(){return infoMap.get("ad_id");}
	String getPackName(){return infoMap.get("pack_name");}
	String getAdName(){return infoMap.get("ad_name");}
	String getAdUrl(){return infoMap.get("ad_url");}
	String getAdCurrentUrl(){return infoMap.get("ad_current_url");}
	String getAdDown(){return infoMap.get("ad_down");}
	String getAdInstallNotice(){return infoMap.get("ad_install_notice");}
	String getAdEfficacyUseType(){return infoMap.get("ad_efficacy_use_type");}
	String getAdShortcut(){return infoMap.get("ad_shortcut");}
	String getAdOpenTime(){return infoMap.get("ad_opentime");}
	int getAdActiveTime(){
		int num = 0;
		String numstr = infoMap.get("ad_active_time");
		if(numstr!=null)
	    	try{
	    		num = Integer.parseInt(numstr);
	    	}catch(NumberFormatException e){}
	    return num;
	}
	int getAdStartTime(){
		int num = 0;
		try{
			// A missing key passes null to parseInt, which throws NumberFormatException, so an
			// absent value and a malformed value both yield 0.
			num = Integer.parseInt(infoMap.get("ad_starttime"));
		}catch(NumberFormatException e){}
		return num;
	}
	
	int status = 0;
	long lastTime = 0;
	int count = 0;
}
