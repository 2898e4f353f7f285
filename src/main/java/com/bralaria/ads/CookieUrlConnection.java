/*
 * Sends an HTTP GET to a URL plus a query string and returns the body as text, or null when any
 * exception occurs. Cookies kept through HiConnect under "hmcook" are attached to each request.
 * Set-Cookie values from the response are merged into them and saved back, so cookie state carries
 * over between calls from every caller. All members are static.
 */
package com.bralaria.ads;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class CookieUrlConnection {

	private static final String HM_URL_CONNECTION = "HMURLConnection";

	public static String connectToURL(String pubUrl) {
		// Sends the URL with no extra parameters.
		return connectToURL(pubUrl, "");
	}

	public static String connectToURL(String pubUrl, String params) {
		String httpResponse = null;
		try {
			String requestURL = pubUrl + params;
			// Only spaces are encoded. For example, "a b" becomes "a%20b", while other characters
			// pass through unchanged.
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
			// getResponseMessage already sends the request, so the Cookie header must be set
			// before this line. The value it returns is replaced by the body below.
			httpResponse = connection.getResponseMessage();

			connection.connect();

			BufferedReader rd = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));

			String line;
			StringBuilder sb = new StringBuilder();
			while ((line = rd.readLine()) != null) {
				// readLine strips line endings, so "\n" is appended to each line and the returned
				// text ends with a newline.
				sb.append(line + '\n');
			}
			httpResponse = sb.toString();

			// Collect "name=value" of every Set-Cookie header
			StringBuilder builder = new StringBuilder();
			String key;
			// HttpURLConnection reports the status line at index 0 with a null key, so the loop
			// starts at 1 and stops at the first null key.
			for (int i = 1; (key = connection.getHeaderFieldKey(i)) != null; i++) {
				if (key.equalsIgnoreCase("set-cookie")) {
					String cookieVal = connection.getHeaderField(i);
					// Keeps only the name=value part. For example, "sid=abc; Path=/" is stored as
					// "sid=abc;".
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
				String mergedCookies = mergeCookies(savedCookies, builder.toString());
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
	private static String mergeCookies(String savedCookies,String receivedCookies) {
		String result="";
		StringBuffer merged=new StringBuffer();
		if(savedCookies!=null){
		String saved[]=savedCookies.split(";");
		
		String received[]=receivedCookies.split(";");
		
			// Example: saved "a=1;b=2;" and received "b=3;c=deleted;". a=1 is kept and b=2 is
			// dropped because its name matches, ignoring case. Then b=3 is appended and c is
			// skipped, giving "a=1;b=3;".
			for(int i=0;i<saved.length;i++){
				String savedPair[]=saved[i].split("=");
				boolean replaced=false;
				for(int j=0;j<received.length;j++){
					String receivedPair[]=received[j].split("=");
					if(savedPair[0].equalsIgnoreCase(receivedPair[0])){
						replaced=true;
					}
				}
				if(!replaced){
					merged.append(saved[i]);
					merged.append(";");
				}
				
			}
			for(int j=0;j<received.length;j++){
				// The limit of -1 keeps an empty value, so "x=" splits into ["x", ""].
				String receivedPair[]=received[j].split("=", -1);
				if(!(receivedPair[1].equalsIgnoreCase("deleted")))	{
					merged.append(received[j]);
					merged.append(";");
				}
			}

			result=merged.toString();
		}
		else{
			// With nothing saved, the received cookies are taken verbatim, including any "deleted"
			// entries.
			result=receivedCookies;
		}
		return result;
	}

}
