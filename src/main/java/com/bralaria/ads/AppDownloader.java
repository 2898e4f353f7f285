/*
 * Downloads an APK on its own thread into the app's files folder, showing a notification whose
 * progress text a Timer refreshes each second through a Handler. run first posts a start toast,
 * starts that timer and writes a start record to "hmAppStats", then streams the file. On success
 * it sets progress to 100, reports the download, records the finish time, opens the installer and
 * sets the "in"+package flag. Then it either reports the install at once or schedules
 * AppActivationTask. Both Handlers bind to the Looper of the thread that builds this object, and
 * every notification uses the ad id as its id so each update replaces the last.
 */
package com.bralaria.ads;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

// 下载；安装
public class AppDownloader extends Thread {

    private String downFilePath;

    /**
     * Flips on every timer tick so the text alternates between ".." and "...".
     */
    boolean toggle = true;

    /**
     * Volatile because the download thread writes it while the timer thread and the handler read
     * it.
     */
    private volatile int progress; // 下载进度

    private String apkUrl;

    private PromoHelper promoHelper;

    private String displayAdURLParams;

    private String appName;

    private String packageName;

    private Context context;

    private String appIdDown;

    private Notification notification;

    private String trackId;

    private PendingIntent contentIntent;

    private NotificationManager initialNotificationManager;

    private PendingIntent initialIntent;

    private Notification initialNotification;

    private Timer installTimer;

    /**
     * Created with the object; cancelled when progress reaches 100 or the download fails.
     */
    private Timer progressTimer = new Timer();

    private String saveDirPath = "";

    /**
     * new Handler() binds to the constructing thread's Looper and throws if that thread has none.
     */
    Handler mainHandler = new Handler();

    public AppDownloader(Context context, String apkUrl, int appid,
            String appName, String packageName, String trackId,
            Notification notification, PendingIntent contentIntent) {
        this.apkUrl = apkUrl;
        // Kept as a decimal string; Integer.valueOf turns it back into the notification id.
        this.appIdDown = "" + appid;
        displayAdURLParams = AppConnector.getURLParams();
        progress = 0;
        promoHelper = new PromoHelper();
        this.appName = appName;
        this.packageName = packageName;
        this.context = context;
        this.trackId = trackId;
        this.notification = notification;
        this.contentIntent = contentIntent;

        // The package stays in the app's own folder (world-readable for the installer, writable by
        // this app alone), not on shared storage where another app could replace it before install.
        saveDirPath = context.getFilesDir().getPath();

        initialNotification = new Notification();
        // 定义图标
        initialNotification.icon = android.R.drawable.stat_sys_download_done;
        // 定义标题栏里的提示
        initialNotification.tickerText = "下载";
        // 初始化Intent，在下载完成前没有点击状态条的意义，所以这里只是创建一个新的Intent
        Intent i_noop = new Intent();
        // 创建PendingIntent对象
        i_noop.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Request code 0 with an empty intent, so tapping the notification does nothing useful
        // until the handler replaces it.
        initialIntent = PendingIntent.getActivity(context, 0, i_noop, 0);

        initialNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        initialNotification.setLatestEventInfo(context, "准备下载", "接收数据中,即将下载"
                + appName, initialIntent);

        // Shows the "preparing" notice under the ad id; later notify calls with the same id
        // replace it.
        initialNotificationManager.notify(Integer.valueOf(appIdDown),
                initialNotification);
    }

    @Override
    public void run() {
        // 提示下载已开始
        mainHandler.post(startToastRunnable);

        // 定时器 每1秒刷新通知
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                Message message = new Message();
                message.what = 0x0;

                if (toggle) {
                    toggle = false;
                    // With progress 42 the text alternates "42.." and "42..."; the handler reads
                    // progress directly and does not use obj.
                    message.obj = progress + "..";
                } else {
                    toggle = true;
                    message.obj = progress + "...";
                }
                progressHandler.sendMessage(message);

                // Checked after the update is queued, so the final tick sends a normal progress
                // update and then the completion message.
                if (progress == 100) {
                    message.what = 0x1;

                    // 终止定时器
                    progressTimer.cancel();
                    // Message 1 switches the notification to one that opens the installer.
                    progressHandler.sendEmptyMessage(0x1);
                }

            }

        }, 0, 1000);

        // 应用下载开始
        PrefsStore appstats = new PrefsStore(
                context, "hmAppStats");
        int startDownCount = 1;
        // The start count and start time are keyed by appName, while down later keys the finish
        // time by packageName.
        appstats.putInt(appName + "", startDownCount);
        appstats.putLong(appName + "dStart", System.currentTimeMillis());

        HttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(apkUrl);
        HttpResponse response;
        try {
            response = client.execute(get);
            // Any status other than 200 becomes an IOException and ends in downFailed.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new IOException(response.getStatusLine().toString());
            }
            HttpEntity entity = response.getEntity();

            // Negative when the server does not send a length; progress then stays 0 until it is
            // set to 100 below.
            long length = entity.getContentLength();
            InputStream is = entity.getContent();
            FileOutputStream fileOutputStream = null;
            if (is != null) {

                // The same path that openFileOutput below writes to, since both sit in
                // getFilesDir.
                File apkFile = new File(saveDirPath + File.separator + appName
                        + ".apk");
                if (!apkFile.exists()) {
                    // 唯一的参数就是目录
                    File dir = new File(context.getFilesDir().getPath());
                    // 如果目录不存在，创建这个目录
                    dir.mkdirs();
                }
                String fileName = "";
                fileName = appName + ".apk";
                // Creates the file through Context so it gets world-readable mode for the
                // installer. MODE_APPEND keeps any existing bytes, and the stream is closed at
                // once; the plain FileOutputStream that follows truncates the file and writes the
                // download.
                FileOutputStream fos = context.openFileOutput(fileName,
                        Context.MODE_WORLD_READABLE | Context.MODE_APPEND);
                fos.close();

                fileOutputStream = new FileOutputStream(apkFile);
                byte[] buf = new byte[1024];
                int ch = -1;
                int count = 0;
                while ((ch = is.read(buf)) != -1) {
                    fileOutputStream.write(buf, 0, ch);
                    count += ch;
                    if (length > 0) {
                        // Float math avoids int overflow on count*100; for 51200 of 102400 bytes
                        // this gives 50.
                        progress = (int) ((count * 100f) / length);
                        if (progress < 0) {

                        }
                    }
                }
                is.close();
            }
            fileOutputStream.flush();
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
            // Forced to 100 so the timer finishes even when the length was unknown.
            progress = 100;
            // The download report goes out before the installer is opened.
            onDownSucc();
            down();

        } catch (ClientProtocolException e) {
            downFailed();
        } catch (IOException e) {
            Log.i("IOException", "IOExceptiona upgrading");
            downFailed();
        }

    }

    // 下载失败: 停止定时器, 通知栏显示下载失败
    private void downFailed() {
        progressTimer.cancel();
        // The notification change runs on progressHandler's thread and shows the last progress
        // reached.
        progressHandler.post(new Runnable() {
            @Override
            public void run() {
                notification.setLatestEventInfo(context, "下载失败 "
                        + appName + ".apk", "下载已经完成:" + progress + "%",
                        contentIntent);
                initialNotificationManager.notify(
                        Integer.valueOf(appIdDown), notification);
            }
        });
    }

    // 下载成功后，调用此方法
    private void onDownSucc() {
        // 应用下载成功
        // 存入下载app的ID和包名的关系
        PrefsStore adIdCache = new PrefsStore(
                context, "hmbannerid");
        // Records which ad id the package came from in "hmbannerid", keyed by "ban"+package.
        adIdCache.putValue("ban" + packageName, appIdDown);
        String responseJSON;
        final String url = "http://apt.ads.example/api/sdk"
                + AdConstants.QM_DOWNSUCCESS_ANNOUNCE_PATH;
        try {
            // The response is not read; exceptions are printed and ignored.
            String params = displayAdURLParams + "&ad_id=" + appIdDown
                    + "&track_id=" + trackId + "&from=banner" + "&";
            responseJSON = CookieUrlConnection
                    .connectToURL(url, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void down() {
        // 记录下载完成时间
        PrefsStore appstats = new PrefsStore(
                context, "hmAppStats");
        appstats.putLong(packageName + "dFinishTime", System.currentTimeMillis());

        // Opens the installer before setting the flag below; AppActivationTask first reads that
        // flag no sooner than 10 s later.
        openApk();
        PrefsStore actparams = new PrefsStore(context,
                "hmads");
        actparams.putInt("in" + packageName, 1);
    }

    private void openApk() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.setAction(Intent.ACTION_VIEW);
        String type = "application/vnd.android.package-archive";
        intent.setDataAndType(Uri.fromFile(new File(saveDirPath + File.separator + appName
                + ".apk")), type);
        // startActivity returns right away, so the check below normally finds only a package that
        // was already installed.
        context.startActivity(intent);// 安装软件

        if (PromoHelper.checkWhetherExists(context, packageName)) {
            // 成功安装后运行接口
            promoHelper.announceInstalledT(appIdDown, trackId);
        } else {
            // install check
            installTimer = new Timer();
            // Set the schedule function and rate
            installTimer.schedule(
                    new AppActivationTask(context, appName, appIdDown,
                            trackId, installTimer, packageName),
                    10000,
                    20000);
        }
    }

    // 提示下载已开始
    final Runnable startToastRunnable = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(context, "应用已经开始下载", Toast.LENGTH_LONG).show();
        }
    };

    // 每1秒更新一次下载通知
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // 0 refreshes the progress text and 1 marks completion; any other value is ignored.
            switch (msg.what) {
                case 0:
                    notification.setLatestEventInfo(context, "正在下载 "
                            + appName + ".apk", "下载已经完成:" + progress + "%",
                            contentIntent);
                    initialNotificationManager.notify(
                            Integer.valueOf(appIdDown), notification);
                    break;
                // 下载完成
                case 1:

                    // Builds the same installer intent as openApk, for the notification tap.
                    Intent installIntent = new Intent();
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    installIntent.setAction(Intent.ACTION_VIEW);
                    String type = "application/vnd.android.package-archive";
                    installIntent.setDataAndType(
                            Uri.fromFile(new File(saveDirPath + File.separator
                                    + appName + ".apk")), type);
                    // setFlags replaces the two flags added above, leaving only REORDER_TO_FRONT.
                    installIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    contentIntent = PendingIntent.getActivity(context, 0,
                            installIntent, 0);

                    notification.setLatestEventInfo(context, "下载完成 "
                            + appName + ".apk", "下载已经完成:" + progress + "%",
                            contentIntent);
                    initialNotificationManager.notify(
                            Integer.valueOf(appIdDown), notification);
                    break;
            }

        }
    };
}
