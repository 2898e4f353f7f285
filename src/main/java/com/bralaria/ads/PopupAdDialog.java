/*
 * Picks the next cached pop-up ad when constructed and shows its picture only if the bitmap
 * decoded. The ad list is the "previousarr" string in preferences "qupoptuarray", and the position
 * to continue from is the "previous" int in "qupoptu", moved past each ad whose picture loads.
 * Showing reports a display; a tap reports a click, posts a download notification, starts an
 * ApkDownloader and closes the dialog.
 */
package com.bralaria.ads;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the pop-up ad that HiConnect.initPopAd cached; a click downloads the app.
 */
public class PopupAdDialog extends Dialog {

	/**
	 * Null means there is nothing to show, and show() then does nothing.
	 */
	private JSONObject ad;

	private Bitmap picture;

	public PopupAdDialog(Context context, int theme) {
		super(context, theme);
		try {
			// A missing or malformed list throws here and is caught, leaving ad null.
			JSONArray ads = new JSONArray(new PrefsStore(context, "qupoptuarray").getValue("previousarr"));
			PrefsStore adcache = new PrefsStore(context, "qupoptu");
			int toshownum = PromoHelper.getNextAdIndex(context, ads, adcache.getInt("previous"));
			// A negative index means no ad is to be shown.
			if (toshownum < 0) {
				return;
			}
			// The file name is the last path segment of picture_url: ".../img/a.png" gives
			// "a.png", looked up under <dir>/hm/.
			String[] urlArr = ads.getJSONObject(toshownum).getString("picture_url").split("/");
			String dir = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
					? Environment.getExternalStorageDirectory().getAbsolutePath()
					: context.getFilesDir().getPath();
			picture = BitmapFactory.decodeFile(dir + "/hm/" + urlArr[urlArr.length - 1]);
			if (picture != null) {
				ad = ads.getJSONObject(toshownum);
				// Advanced only after a successful decode, so an ad whose file is missing does not
				// move the position.
				adcache.putInt("previous", toshownum + 1);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void show() {
		if (ad == null) {
			return;
		}
		ImageView image = new ImageView(getContext());
		image.setImageBitmap(picture);
		image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				announce(AdConstants.QM_CLICK_INT_PATH);
				downFile();
				dismiss();
			}
		});
		setContentView(image);
		setCanceledOnTouchOutside(true);
		super.show();
		announce(AdConstants.QM_DIS_INT_PATH);
	}

	/**
	 * Adds the ad and track ids and from=intercut to the shared connect parameters; the request
	 * runs on its own thread and its answer is not read.
	 */
	private void announce(final String path) {
		final String params = AppConnector.getURLParams() + "&ad_id=" + ad.optString("ad_id")
				+ "&track_id=" + ad.optString("track_id") + "&from=intercut";
		new Thread(new Runnable() {
			public void run() {
				CookieUrlConnection.connectToURL(AdConstants.QM_POP_SERVICE_URL + path, params);
			}
		}).start();
	}

	private void downFile() {
		Context ctx = getContext();
		// ad_id must parse as an int or this throws; the same number is the notification id, so a
		// later notify with it replaces this notification.
		int adId = Integer.valueOf(ad.optString("ad_id"));
		String appName = ad.optString("app_name");
		Notification notification = new Notification();
		notification.icon = android.R.drawable.stat_sys_download_done;
		notification.tickerText = "下载";
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// The same PendingIntent goes to the downloader along with the notification.
		PendingIntent pI = PendingIntent.getActivity(ctx, 0, intent, 0);
		notification.setLatestEventInfo(ctx, "准备下载", "接收数据中,即将下载" + appName, pI);
		((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(adId, notification);
		new ApkDownloader(ctx, ad.optString("target_url"), adId, appName,
				ad.optString("package_name"), ad.optString("track_id"), notification, pI).start();
	}
}
