/*
 * A RelativeLayout that holds a banner ad. The constructors store the screen size with the shorter
 * side as width, take the URL parameters, and pass the "advertiseidFrom" value from "hmAdsInstall"
 * to announcetoserver, which does nothing. Gaining window focus turns on BannerAd.autoRefresh and
 * asks HiConnect for an ad, with this view as the callback; losing focus turns autoRefresh off.
 * The callback resizes the ad and posts mUpdateResults to a static Handler, and that replaces the
 * shown ad.
 */
package com.bralaria.ads;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

public class HiAdview extends RelativeLayout implements DisplayAdNotifier {

    /**
     * Static, so it is bound to the Looper of the thread that first loads this class.
     */
    static final Handler mHandler = new Handler();

    private int screenHeight;

    private int screenWidth;

    public String displayAdURLParams;

    private View adView;

    /**
     * Set by the success callback and cleared on the UI thread once the new view has been added.
     */
    boolean update_display_ad = false;

    final Runnable mUpdateResults = new Runnable() {
        @Override
        public void run() {
            updateResultsInUi();
        }
    };

    /**
     * Static, so each new instance overwrites the context stored by earlier ones.
     */
    static Context ctx;

    public HiAdview(Context context) {
        super(context);
        ctx = context;

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // Makes width the shorter side in any orientation; a 1280x720 landscape screen is stored
        // as width 720, height 1280.
        if (screenWidth > screenHeight) {
            int tempsize = screenWidth;
            screenWidth = screenHeight;
            screenHeight = tempsize;
        }

        displayAdURLParams = AppConnector.getURLParams();
        PrefsStore advertiseinfo = new PrefsStore(
                ctx, "hmAdsInstall");
        String advertiseid = advertiseinfo.getValue("advertiseidFrom");
        announcetoserver(advertiseid);
    }

    public HiAdview(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        if (screenWidth > screenHeight) {
            int tempsize = screenWidth;
            screenWidth = screenHeight;
            screenHeight = tempsize;
        }

        displayAdURLParams = AppConnector.getURLParams();
        PrefsStore advertiseinfo = new PrefsStore(
                ctx, "hmAdsInstall");
        String advertiseid = advertiseinfo.getValue("advertiseidFrom");
        announcetoserver(advertiseid);
    }

    private void announcetoserver(String advertiseid) {
        // Nothing is announced here.
    }

    /**
     * Monitor the visibility of this view window.
     */
    @Override
    public void onWindowFocusChanged(boolean windowFocused) {
        super.onWindowFocusChanged(windowFocused);
        if (!windowFocused) {
            // A static flag, so focus changes on any instance affect all of them.
            BannerAd.autoRefresh = false;
        } else {
            BannerAd.autoRefresh = true;

            // Every time focus comes back, a new ad request goes out.
            HiConnect.getHmConnectInstance().getDisplayAd(
                    this);

        }
    }

    @Override
    public void getDisplayAdResponse(View view) {

        adView = view;

        // 自适应比例，简单方法
        int ad_width = adView.getLayoutParams().width;
        int ad_height = adView.getLayoutParams().height;
        // This is 0 until the view has been through a layout pass.
        int desired_width = getMeasuredWidth();
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
                desired_width, (desired_width * ad_height) / ad_width);
        adView.setLayoutParams(layout);

        update_display_ad = true;

        HiAdview.mHandler.post(mUpdateResults);
    }

    @Override
    public void getDisplayAdResponseFailed(String exceptionContent) {
        // Failure runs the same runnable, but the flag stays false unless a success is still
        // waiting, so the current ad remains.
        HiAdview.mHandler.post(mUpdateResults);
    }

    private void updateResultsInUi() {

        if (update_display_ad) {

            // Removes the previous ad before the new one is added.
            this.removeAllViews();

            RelativeLayout.LayoutParams layparams;
            // The constructors already ensure this; the swap keeps width as the shorter side
            // regardless.
            if (screenWidth > screenHeight) {
                int tempsize = screenWidth;
                screenWidth = screenHeight;
                screenHeight = tempsize;
            }

            // Every branch below reassigns these params, and addView applies them over the ones
            // set in the callback. A 400-wide screen gets 320x50 and a 720-wide one gets 720x112.
            layparams = new RelativeLayout.LayoutParams(480, 75);
            if (screenWidth < 480) {

                // 320X50 - Standard Smartphone Leader Board
                layparams = new RelativeLayout.LayoutParams(320, 50);
            } else if (screenWidth < 640) {

                layparams = new RelativeLayout.LayoutParams(screenWidth,
                        (screenWidth * 50) / 320);
            } else if (screenWidth < 980) {

                layparams = new RelativeLayout.LayoutParams(screenWidth,
                        (screenWidth * 50) / 320);
            } else {

                layparams = new RelativeLayout.LayoutParams(screenWidth,
                        (screenWidth * 50) / 320);
            }

            addView(adView, layparams);
            // Cleared so a later failure callback does not add the same view again.
            update_display_ad = false;
        }
    }

}
