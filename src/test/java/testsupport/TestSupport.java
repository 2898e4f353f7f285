package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import android.support.v4.app.Fragment;

import com.bralaria.ads.BannerAd;
import com.bralaria.ads.HiConnect;
import com.bralaria.wifienhance.EnhanceService;
import com.bralaria.wifienhance.MainActivity;
import com.bralaria.wifienhance.otto.BusProvider;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.StandInServer;

/** Starts the stand-in servers, clears the app's singletons and waits for background work. */
public final class TestSupport {

	/** Takes what the last test registered off the app's static bus: its screen and its service. */
	private static final List<Runnable> teardowns = new ArrayList<Runnable>();

	private TestSupport() {
	}

	/**
	 * Robolectric keeps one class loader for all tests, so the singletons an earlier test built
	 * (with its activity) and its download queue are cleared, its banner stops refreshing, and its
	 * screen and service leave the bus; the device has external storage mounted.
	 */
	public static StandInServer freshApp() throws Exception {
		// The list is emptied before any teardown runs, so one that throws is not run again by the
		// next test's freshApp; the rest of that batch is then skipped.
		List<Runnable> last = new ArrayList<Runnable>(teardowns);
		teardowns.clear();
		for (Runnable teardown : last) {
			teardown.run();
		}
		field("com.bralaria.utils.ad.AdManagerImpl", "sInstance").set(null, null);
		Object banner = field("com.bralaria.ads.HiConnect", "hmDisplayAd").get(null);
		if (banner != null) {
			// autoRefresh is set on the class, not the banner, so it stays false after this banner
			// is gone; it is only turned off when a banner existed.
			BannerAd.autoRefresh = false;
			// The timer is cancelled while the banner can still be reached; once hmDisplayAd is
			// cleared below, nothing here could stop it.
			Timer refresh = (Timer) field("com.bralaria.ads.BannerAd", "timer").get(banner);
			if (refresh != null) {
				refresh.cancel();
			}
		}
		field("com.bralaria.ads.HiConnect", "hmDisplayAd").set(null, null);
		field("com.talletra.AdRecorder", "instance").set(null, null);
		field("com.talletra.StatsReportBuilder", "instance").set(null, null);
		((List<?>) field("com.talletra.DianleOfferHelpService", "downloadQueue").get(null)).clear();
		// Dropping this singleton drops every receiver an earlier test registered with it, since
		// the next getInstance builds an empty one.
		field("android.support.v4.content.LocalBroadcastManager", "mInstance").set(null, null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// start() builds the server once per JVM but clears its recorded requests and settings on
		// every call.
		return StandInServer.start();
	}

	private static Field field(String className, String fieldName) throws Exception {
		// getDeclaredField finds only fields declared by that class, not inherited ones; a renamed
		// field throws NoSuchFieldException. setAccessible opens private fields.
		Field field = Class.forName(className).getDeclaredField(fieldName);
		field.setAccessible(true);
		return field;
	}


	/** Runs the main looper until the condition holds, for at most twenty seconds. */
	public static <T> T await(Callable<T> condition) throws Exception {
		// 1000 rounds of 20 ms: the looper's clock moves 20 s in all, and the sleeps give other
		// threads about 20 s of real time.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			T value = condition.call();
			// Any non-null value except Boolean.FALSE ends the wait, so a Boolean condition ends
			// on true and any other ends on non-null.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			// The real sleep lets the server's threads and the app's background threads run
			// between rounds.
			Thread.sleep(20);
		}
		throw new AssertionError("condition not met in 20 s");
	}

	/** Starts the app as the host does, with window focus, once it has connected to the ad server. */
	public static ActivityController<MainActivity> startApp() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.windowFocusChanged(true);
		Fragment screen = controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
		teardowns.add(() -> {
			// This runs at the next freshApp, not when this test ends; a screen that is no longer
			// resumed by then stays registered.
			if (screen.isResumed()) {
				BusProvider.getDefaultInstance().unregister(screen);
			}
		});
		// myappkey must be non-null here, or the poll throws instead of waiting.
		await(() -> HiConnect.myappkey.length() > 0);
		return controller;
	}

	/** The device's part: the package is installed with a launcher activity. */
	public static ComponentName install(String packageName) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		// With the MAIN/LAUNCHER filter, a query for the package's launcher activity finds it.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
		return main;
	}

	/** The host's part: creates the service the app asked to start. */
	public static <T extends Service> T startService(Class<T> serviceClass) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = await(() -> {
			// This drains the started-service queue: intents for other services are consumed and
			// not put back.
			for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
				if (serviceClass.getName().equals(next.getComponent().getClassName())) {
					return next;
				}
			}
			return null;
		});
		// Flags 0 and start id 1, as for a first start.
		ServiceController<T> controller = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
		// Only an EnhanceService is taken off the bus at the next freshApp.
		if (controller.get() instanceof EnhanceService) {
			teardowns.add(() -> BusProvider.getDefaultInstance().unregister(controller.get()));
		}
		return controller.get();
	}

	/** The device's part: Wi-Fi connects with this signal, and the system says so. */
	public static void wifi(int rssi) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setRssi(rssi);
		shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The state is set before the broadcast, so receivers that query WifiManager or
		// ConnectivityManager see the new network.
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		// One looper round delivers the broadcast; true ends the wait after that round.
		await(() -> true);
	}

	/** The renderer's part, which Robolectric leaves out: draws the view for this many frames. */
	public static void drawFrames(View view, int frames) {
		// A bitmap needs a width and height of at least 1, and a view not yet laid out has 0.
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
				Bitmap.Config.ARGB_8888));
		for (int i = 0; i < frames; i++) {
			view.draw(canvas);
			// Idling after each draw runs what the draw posted before the next frame.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The device's part: the package's activity is the one in front. */
	public static void front(String packageName) {
		// This replaces the whole task list, so only this package is in front.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, packageName + ".Main");
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class))
				.setTasks(Collections.singletonList(task));
	}

	/** The device's part: the installed package runs, so it shows among the recent tasks. */
	public static void run(ComponentName main) {
		// This replaces the recent tasks, so a package from an earlier run() drops out.
		ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
		task.baseIntent = new Intent(Intent.ACTION_MAIN).setComponent(main);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class))
				.setRecentTasks(Collections.singletonList(task));
	}

	/** Waits until the app's notification with this id has this title. */
	public static void awaitNotificationTitle(int id, String title) throws Exception {
		NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		await(() -> {
			Notification shown = shadowOf(notifications).getNotification(id);
			// A notification not shown yet keeps the wait going rather than failing at once.
			return shown != null && title.equals(shadowOf(shown).getContentTitle().toString());
		});
	}

	/** The next activity started with this action, skipping others. */
	public static Intent nextStartedActivity(String action) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		return await(() -> {
			// Activities started with other actions are consumed and lost.
			for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null;
					intent = shadowOf(app).getNextStartedActivity()) {
				if (action.equals(intent.getAction())) {
					return intent;
				}
			}
			return null;
		});
	}
}
