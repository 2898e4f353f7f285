/*
 * Sends blocking HTTP requests where params is appended to url with no separator, so callers pass
 * a URL ending in '?' and an already-encoded query. request and requestWithTimeout send a GET,
 * post sends a form body, and any exception, including the one getInputStream throws for an error
 * status, gives null. reportStep and getUrlSuffix build their requests from values saved through
 * PrefUtil.
 */
package com.talletra;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络请求器，url 与参数直接拼接后发出请求，失败时返回 null
 */
final class HttpRequester {

	String request(String url, String params) {
		// 15 s to connect and 30 s to read.
		return requestWithTimeout(url, params, 15000, 30000);
	}

	String requestWithTimeout(String url, String params, int connectTimeout, int readTimeout) {
		return send(url, params, connectTimeout, readTimeout, null);
	}

	String post(String url, String params, String body) {
		return send(url, params, 15000, 30000, body);
	}

	/** GET url+params, or POST the body as a form when there is one; the answer or null. */
	private static String send(String url, String params, int connectTimeout, int readTimeout, String body) {
		HttpURLConnection conn = null;
		try {
			// Nothing is encoded here; callers must encode their parameter values.
			conn = (HttpURLConnection) new URL(url + params).openConnection();
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			return readBody(conn);
		} catch (Exception e) {
			return null;
		} finally {
			// Runs after the body has been read or the request has failed.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String readBody(HttpURLConnection conn) throws IOException {
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// read gives -1 at the end of the stream, which ends the loop.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}

	/** 上报开始下载 */
	static void reportDownloadStart(String packName) {
		reportStep(packName, 0);
	}

	/** 上报打开完成 */
	static void reportOpenComplete(String packName) {
		reportStep(packName, 2);
	}

	private static void reportStep(final String packName, final int stepId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Needs Dianle.context set; if no common parameters were saved, this is "" and the
				// query starts with '&'. Step 0 marks the download start, 2 the open.
				String params = PrefUtil.getString(Dianle.context, PrefUtil.PARAMS_KEY);
				params += "&package_name=" + packName + "&step_id=" + stepId;
				// Runs on its own thread and ignores the answer, including a null.
				new HttpRequester().request(AppConstants.CONNECT_URL, params);
			}
		}).start();
	}

	/**
	 * 已下载广告的 id，附加在积分墙地址后
	 */
	static String getUrlSuffix(Context context) {
		// With nothing stored this gives "&downed_ad_ids=" with an empty value.
		return "&downed_ad_ids=" + PrefUtil.getString(context, "downed_ad_ids_key");
	}
}
