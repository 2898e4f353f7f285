/*
 * Hosts the offer wall in a WebView and turns page actions into local broadcasts. Started with
 * userStop, it broadcasts a stop for the given title and mId and finishes; with currentPageUrl it
 * reopens that page; otherwise AdRecorder loads the wall. The page's JS object "dianle" hands over
 * an ad as JSON, which is copied into an AdInfo with the current page URL and default times and
 * broadcast as add_downloading_app.
 */
package com.talletra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 积分墙页面，页面通过 JS 接口 "dianle" 提交要下载的广告
 */
public class DianleOfferActivity extends Activity {

	private WebView webView;
	/** 当前显示页面的地址 */
	private String currentUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Updated on each finished load, so download attaches the last fully loaded page,
				// or an empty string before any.
				currentUrl = url;
			}
		});
		webView.addJavascriptInterface(new OfferJsInterface(), "dianle");
		setContentView(webView);

		Intent intent = getIntent();
		String pageUrl = intent.getStringExtra("currentPageUrl");
		if (intent.getBooleanExtra("userStop", false)) {
			// The action is the package name joined to the action text with no separator;
			// receivers must register that same string.
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(getPackageName() + "android.intent.action.stop_downloading_app")
					.putExtra("title", intent.getStringExtra("title"))
					.putExtra("mId", intent.getIntExtra("mId", -1)));
			finish();
		} else if (pageUrl != null) {
			webView.loadUrl(pageUrl);
		} else {
			AdRecorder.getInstance(this).loadWebUrl(webView, this);
		}
	}

	/**
	 * 刚获得奖励时回到积分墙，让服务显示奖励提示
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared before the broadcast, so one award gives one tip.
		if (PrefUtil.getString(this, "is_add_point_just_now").equals("true")) {
			PrefUtil.putString(this, "is_add_point_just_now", "false");
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(getPackageName() + "android.intent.action.downedapp.tip"));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first moves through the page history and leaves the activity only when there is
		// none.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private final class OfferJsInterface {

		/**
		 * Called by the WebView on a background thread, not the main thread.
		 */
		@JavascriptInterface
		public void download(String json) {
			try {
				JSONObject jo = new JSONObject(json);
				AdInfo adInfo = new AdInfo();
				Iterator<String> keys = jo.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					// Every value is read with getString, so numbers and nested objects become
					// their string forms.
					adInfo.put(key, jo.getString(key));
				}
				adInfo.put("ad_current_url", currentUrl);
				// The "0" defaults apply only when the page left these keys out.
				if (!jo.has("ad_opentime")) {
					adInfo.put("ad_opentime", "0");
				}
				if (!jo.has("ad_starttime")) {
					adInfo.put("ad_starttime", "0");
				}
				LocalBroadcastManager.getInstance(DianleOfferActivity.this).sendBroadcast(new Intent(getPackageName() + "android.intent.action.add_downloading_app")
						.putExtra("app", adInfo.toString()));
			} catch (JSONException e) {
			}
		}
	}
}
