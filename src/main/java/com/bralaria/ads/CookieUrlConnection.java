package com.bralaria.ads;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class CookieUrlConnection {

	private static final String HM_URL_CONNECTION = "HMURLConnection";

	public static String connectToURL(String pubUrl) {
		return connectToURL(pubUrl, "");
	}

	public static String connectToURL(String pubUrl, String params) {
		String httpResponse = null;
		try {
			String requestURL = pubUrl + params;
			requestURL = requestURL.replaceAll(" ", "%20");
			URL url = new URL(requestURL);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();

			connection.setConnectTimeout(15000); // 设置超时时间
			connection.setReadTimeout(30000); // 设置读取超时时间

			// Get cookies from HiConnect module cookie Jar
			String savedCookies = HiConnect.getcookie("hmcook", "offhmcook");
			if (savedCookies != null) {
				connection.setRequestProperty("Cookie", savedCookies);
			}
			httpResponse = connection.getResponseMessage();

			connection.connect();

			BufferedReader rd = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));

			String line;
			StringBuilder sb = new StringBuilder();
			while ((line = rd.readLine()) != null) {
				sb.append(line + '\n');
			}
			httpResponse = sb.toString();

			// Collect "name=value" of every Set-Cookie header
			StringBuilder builder = new StringBuilder();
			String key;
			for (int i = 1; (key = connection.getHeaderFieldKey(i)) != null; i++) {
				if (key.equalsIgnoreCase("set-cookie")) {
					String cookieVal = connection.getHeaderField(i);
					int attributesStart = cookieVal.indexOf(";");
					if (attributesStart >= 0) {
						cookieVal = cookieVal.substring(0, attributesStart);
					}
					if (cookieVal != null) {
						builder.append(cookieVal).toString();
						builder.append(";");
					}
				}
			}
			// save cookies
			if (builder.toString().length() != 0) {
				String mergedCookies = judgestr(savedCookies, builder.toString());
				HiConnect.savecookie("hmcook", "offhmcook", mergedCookies);
			}

			rd.close();
			connection.disconnect();
		} catch (Exception e) {
			httpResponse = null;
			Log.e("hm连接", "exception: 连不上服务器or木有网络");
		}
		return httpResponse;
	}

	// Merges the stored cookies with the received ones: received values replace
	// stored ones of the same name, and cookies set to "deleted" are dropped.
	private static String judgestr(String savedCookies,String string2) {
		String strtoreturn="";
		StringBuffer methodthreestrtoreturn0=new StringBuffer();
		StringBuffer methodthreestrtoreturn1=new StringBuffer();
		if(savedCookies!=null){
		String str1[]=savedCookies.split(";");
		
		String str2[]=string2.split(";");
		
		String str3[]=new String[str1.length+str2.length];
		
			for(int i=0;i<str1.length;i++){
				String str4[]=str1[i].toString().split("=");
				boolean myflg=false;
				for(int j=0;j<str2.length;j++){
					String str5[]=str2[j].toString().split("=");
					if(str4[0].equalsIgnoreCase(str5[0])){
						myflg=true;
					}
				}
				if(!myflg){
					methodthreestrtoreturn1.append(str1[i].toString());
					methodthreestrtoreturn1.append(";");
				}
				
			}
			for(int j=0;j<str2.length;j++){
				String str4[]=str2[j].toString().split("=", -1);
				if(!(str4[1].equalsIgnoreCase("deleted")))	{
					methodthreestrtoreturn1.append(str2[j].toString());
					methodthreestrtoreturn1.append(";");
				}
			}

			strtoreturn=methodthreestrtoreturn1.toString();
		}
		else{
			strtoreturn=string2;
		}
		return strtoreturn;
	}

}
