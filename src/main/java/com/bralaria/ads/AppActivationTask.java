/*
 * Polls, as a TimerTask, until a downloaded package shows up as installed; then it reports the
 * install once, cancels its own timer and starts a second timer that checks every 10 s, after a 3
 * s delay, whether the package appears among recent tasks. When it does, and the "in"+package flag
 * in "hmads" (written by AppDownloader) is 1 and the last activation stamp in "hmbanneractan" is
 * at least 10 s old, an activation report goes out on a new thread. That stamp is only rewritten
 * after the server answers.
 */
package com.bralaria.ads;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

// 应用是否安装
class AppActivationTask extends TimerTask {

    private String displayAdURLParams;

    private String packageName;

    private Context ctx;

    private String appName;

    Timer timer;

    private String advertiseId;

    private String trackId;

    public AppActivationTask(Context context, String appName, String advertiseid,
            String trackid, Timer timer, String packagename) {
        ctx = context;
        this.appName = appName;
        advertiseId = advertiseid;
        trackId = trackid;
        this.timer = timer;
        // Read once here, so every request this task sends uses the parameters as they stood at
        // construction.
        displayAdURLParams = AppConnector.getURLParams();
        packageName = packagename;
    }

    /**
     * While the package is missing this does nothing and the outer timer simply fires again.
     */
    @Override
    public void run() {
        // 验证包名存在
        if (checkWhetherExists(packageName)) {
            // The install report runs synchronously on the timer thread, before the outer timer is
            // cancelled.
            finalcheckannounce();
            // Stops further runs of this task; the rest of the current run still executes.
            timer.cancel();
            // 验证是否在运行
            final Timer checkTimer = new Timer();
            // This timer cancels itself only once the package is seen running, so until then it
            // keeps polling.
            checkTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    boolean isRun = checkRun(packageName);
                    if (isRun) {
                        // 应用运行中
                        PrefsStore actpf = new PrefsStore(ctx, "hmbanneractan");
                        long lastacttime = actpf.getLong("acts" + packageName
                                + "acttime");
                        PrefsStore adp = new PrefsStore(ctx, "hmads");
                        // The flag is set to 1 by AppDownloader.down once the download is
                        // finished.
                        if (adp.getInt("in" + packageName) == 1) {
                            // If the stamp is 8000 ms old the report is skipped, and because the
                            // cancel below still runs, checking ends with no report.
                            if ((System.currentTimeMillis() - lastacttime) >= 10000) {
                                // This stamp goes to "hmactan" under the ad id, a different file
                                // and key from the one the gate above reads.
                                PrefsStore ap = new PrefsStore(ctx, "hmactan");
                                ap.putLong(advertiseId + "acttime",
                                        System.currentTimeMillis());
                                // A non-numeric ad id throws NumberFormatException here, and an
                                // uncaught exception ends a java.util.Timer's thread.
                                announceact(Integer.valueOf(advertiseId),
                                        appName, packageName, trackId);
                            }
                        }
                        // Runs whether or not a report was sent, so a running package is acted on
                        // at most once.
                        checkTimer.cancel();
                    }
                }
            }, 3000, 10000);
        }
    }

    protected void announceact(final int advertiseId, final String appName,
            final String packageName, final String trackId) {
        final String url = "http://apt.ads.example/api/sdk"
                + AdConstants.QM_BANNER_ACT_ANNOUNCE_PATH;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The query ends in "&", the same form the install and download reports use.
                String actreq = displayAdURLParams + "&ad_id=" + advertiseId
                        + "&track_id=" + trackId + "&from=banner" + "&";
                String responseJSON = CookieUrlConnection.connectToURL(url, actreq);

                // The stamp moves only when a response arrives; a failed call leaves the old time,
                // so the 10 s gate still measures from the last success.
                if (responseJSON != null) {
                    PrefsStore actpf = new PrefsStore(ctx, "hmbanneractan");
                    actpf.putLong("acts" + packageName + "acttime",
                            System.currentTimeMillis());
                }
            }
        });
        thread.start();
    }

    // 验证是否在运行
    @SuppressWarnings("deprecation")
    protected boolean checkRun(String packageName) {
        ActivityManager activityManager = (ActivityManager) ctx
                .getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager packageManager = ctx.getPackageManager();
        boolean value = false;
        try {
            // Looks at up to 64 recent tasks; the log text below names
            // android.permission.GET_TASKS as the permission this needs.
            List<ActivityManager.RecentTaskInfo> taskList = activityManager.getRecentTasks(64,
                    0);
            for (ActivityManager.RecentTaskInfo task : taskList) {
                Intent baseIntent = task.baseIntent;

                // Each task's base intent is resolved to the activity it would start in order to
                // get that activity's package; intents that resolve to nothing are skipped.
                ResolveInfo resolveInfo = packageManager.resolveActivity(
                        baseIntent, 0);
                String topPackage = null;

                if (resolveInfo != null) {
                    topPackage = resolveInfo.activityInfo.packageName;

                    // 在task中寻找包名
                    if (topPackage.equalsIgnoreCase(packageName)) {
                        // 此时表示在运行
                        value = true;
                        break;
                    }
                }
            }
        } catch (SecurityException e) {
            final Context appContext = ctx.getApplicationContext();
            // checkRun runs on a timer thread: the toast is shown from the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(appContext, "权限缺失，请在AndroidManifest.xml中添加", Toast.LENGTH_LONG)
                            .show();
                }
            });
            Log.e("hm",
                    "权限缺失，请在AndroidManifest.xml中添加：android.permission.GET_TASKS");
        }

        return value;
    }

    /**
     * Sends the install report and parses "state" from the reply, but every branch is empty, so
     * the outcome never changes what run does next; JSON and network exceptions are printed and
     * swallowed.
     */
    private void finalcheckannounce() {
        String responseJSON;
        final String url = "http://apt.ads.example/api/sdk"
                + AdConstants.QM_INSTALLED_ANNOUNCE_PATH;
        try {
            String params = displayAdURLParams + "&ad_id="
                    + advertiseId + "&track_id=" + trackId + "&from=banner"
                    + "&";
            responseJSON = CookieUrlConnection
                    .connectToURL(url, params);
            if (responseJSON != null) {
                JSONObject jso = new JSONObject(responseJSON);
                String state = jso.getString("state");

                if (state.equalsIgnoreCase("success")) {
                    // means the response was sent
                } else if (state.equalsIgnoreCase("error")) {
                    // manage this error here
                } else {
                    // another type of error
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 验证包名是否存在
    private boolean checkWhetherExists(String packageName) {
        PackageInfo info = null;
        try {
            // NameNotFoundException leaves info null, so the method returns false.
            info = ctx.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ex) {

        }
        return info == null ? false : true;
    }
}
