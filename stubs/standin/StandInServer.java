/*
 * Stand-in for the ad server (HM: connect, banner, pop-up list, stats, wallboard points) and the
 * offer-wall server (money, online parameters, reports, offer page): ad services that are not
 * rebuilt. One small HTTP server on loopback. The code's hosts are hard-coded, so start() sets
 * the JVM's http.proxyHost/http.proxyPort to it; links it hands out (pictures, APK files) point
 * at loopback directly, which DefaultHttpClient needs. Points answer 0 unless a test sets them.
 * The ad hosts the code calls over https are served too: start() also sets https.proxyHost/
 * https.proxyPort, the tunnel ends here in TLS with a certificate made by the JDK's keytool for
 * those hosts, and the JVM's default https socket factory is set to trust that certificate.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import java.security.KeyStore;
import java.awt.Color;
import java.awt.image.BufferedImage;

public class StandInServer {

	private static StandInServer instance;

	private final ServerSocket socket;

	/** The hosts the code calls over https, each named in the stand-in's certificate. */
	private static final String TLS_HOSTS = "dns:api.offerwall.example,dns:apt.adsdk.example,"
			+ "dns:cut.adserver.example,dns:exp.adsdk.example";

	private final SSLContext tls;

	private final List<String> requests = new ArrayList<String>();

	private final List<String> cookies = new ArrayList<String>();

	private final Map<String, byte[]> apks = new HashMap<String, byte[]>();

	private boolean offline;

	private volatile boolean ignoreRange;

	private int hmPoints;

	private int hmAward;

	private int offerWallPoints;

	private String reviewVersion;

	private int bannerClickEvent;

	private String updateAppName;

	private String updateUrl;

	private String failingPath;

	/** Starts the server once per JVM and points the JVM's HTTP proxy at it. */
	public static synchronized StandInServer start() throws IOException {
		if (instance == null) {
			instance = new StandInServer();
		}
		instance.reset();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(instance.socket.getLocalPort()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(instance.socket.getLocalPort()));
		HttpsURLConnection.setDefaultSSLSocketFactory(instance.tls.getSocketFactory());
		return instance;
	}

	private StandInServer() throws IOException {
		tls = tlsContext();
		socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						final Socket client = socket.accept();
						new Thread(new Runnable() {
							public void run() {
								serve(client, false);
							}
						}).start();
					} catch (IOException e) {
						return;
					}
				}
			}
		}, "stand-in server");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public synchronized void reset() {
		requests.clear();
		cookies.clear();
		offline = false;
		ignoreRange = false;
		hmPoints = 0;
		hmAward = 0;
		offerWallPoints = 0;
		reviewVersion = "100";
		bannerClickEvent = 2;
		updateAppName = null;
		updateUrl = null;
		failingPath = null;
	}

	/** Requests whose path starts with this answer 500 Internal Server Error (null: none do). */
	public synchronized void setFailingPath(String pathStart) {
		failingPath = pathStart;
	}

	/** A key pair and self-signed certificate for TLS_HOSTS, made once by keytool, trusted by itself. */
	private static SSLContext tlsContext() throws IOException {
		File store = new File(Files.createTempDirectory("standin-tls").toFile(), "standin.p12");
		try {
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "standin", "-keyalg", "RSA", "-dname", "CN=standin", "-ext", "SAN=" + TLS_HOSTS,
					"-validity", "3650", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "standin")
					.inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(store.toPath())) {
				keys.load(in, "standin".toCharArray());
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, "standin".toCharArray());
			TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagers.init(keys);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
			return context;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/** Offline, the server takes each request and closes the connection without an answer. */
	public synchronized void setOffline(boolean offline) {
		this.offline = offline;
	}

	/** Answers every APK file whole, as a server that ignores Range requests does. */
	public synchronized void setIgnoreRange(boolean ignoreRange) {
		this.ignoreRange = ignoreRange;
	}

	/** A loopback URL of this server, for links the code fetches without a proxy. */
	public String url(String path) {
		return "http://127.0.0.1:" + socket.getLocalPort() + path;
	}

	public synchronized void setHmPoints(int points) {
		hmPoints = points;
	}

	/** Points each wallboard install or activation report awards (0: it awards nothing). */
	public synchronized void setHmAward(int points) {
		hmAward = points;
	}

	public synchronized void setOfferWallPoints(int points) {
		offerWallPoints = points;
	}

	public synchronized int getOfferWallPoints() {
		return offerWallPoints;
	}

	/** The online review parameter: versions above it are in review. */
	public synchronized void setReviewVersion(String version) {
		reviewVersion = version;
	}

	public synchronized void setBannerClickEvent(int clickEvent) {
		bannerClickEvent = clickEvent;
	}

	public synchronized void offerUpdate(String appName, String url) {
		updateAppName = appName;
		updateUrl = url;
	}

	/** A Set-Cookie value added to every answer. */
	public synchronized void addCookie(String setCookie) {
		cookies.add(setCookie);
	}

	/** The requests so far: "METHOD path?query" ("TLS METHOD ..." inside a tunnel), then " | body" for a POST, " | Range: ..." and " | Cookie: ..." if sent. */
	public synchronized List<String> requests() {
		return new ArrayList<String>(requests);
	}

	/** The first request whose line contains the text, waiting for it up to timeoutMillis. */
	public String awaitRequest(String text, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		do {
			for (String request : requests()) {
				if (request.contains(text)) {
					return request;
				}
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/** Serves one request; a CONNECT tunnel is answered, then served again inside TLS. */
	private void serve(Socket client, boolean secure) {
		try {
			InputStream in = client.getInputStream();
			String requestLine = readLine(in);
			Map<String, String> headers = new HashMap<String, String>();
			for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
				int colon = line.indexOf(':');
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
			String[] parts = requestLine.split(" ");
			if (parts[0].equals("CONNECT")) {
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.UTF_8));
				SSLSocket tunnel = (SSLSocket) tls.getSocketFactory().createSocket(client, null, client.getPort(), true);
				tunnel.setUseClientMode(false);
				serve(tunnel, true);
				return;
			}
			URI uri = new URI(parts[1]);
			String body = "";
			if (headers.containsKey("content-length")) {
				byte[] data = new byte[Integer.parseInt(headers.get("content-length"))];
				for (int n = 0; n < data.length;) {
					n += in.read(data, n, data.length - n);
				}
				body = new String(data, StandardCharsets.UTF_8);
			}
			String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
			boolean failing;
			synchronized (this) {
				if (offline) {
					return;
				}
				requests.add((secure ? "TLS " : "") + parts[0] + " " + uri.getPath() + "?" + query + (body.length() > 0 ? " | " + body : "")
						+ (headers.containsKey("range") ? " | Range: " + headers.get("range") : "")
						+ (headers.containsKey("cookie") ? " | Cookie: " + headers.get("cookie") : ""));
				failing = failingPath != null && uri.getPath().startsWith(failingPath);
			}
			if (failing) {
				send(client.getOutputStream(), "500 Internal Server Error", "text/plain",
						"Internal Server Error".getBytes(StandardCharsets.UTF_8), null);
				return;
			}
			answer(client.getOutputStream(), uri.getPath(), params(query), headers.get("range"));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				client.close();
			} catch (IOException e) {
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}

	private static Map<String, String> params(String query) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return params;
	}

	private void answer(OutputStream out, String path, Map<String, String> params, String range)
			throws IOException {
		if (path.startsWith("/pic/")) {
			send(out, "200 OK", "image/png", picture(path), null);
		} else if (path.startsWith("/files/") && path.endsWith(".apk")) {
			byte[] apk = apk(path.substring(7, path.length() - 4));
			if (ignoreRange) {
				range = null;
			}
			// Only N of "bytes=N-" is read, and the answer runs from N to the end without a
			// Content-Range header, which HTTP servers send with a 206.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
			byte[] rest = new byte[apk.length - from];
			System.arraycopy(apk, from, rest, 0, rest.length);
			send(out, range == null ? "200 OK" : "206 Partial Content",
					"application/vnd.android.package-archive", rest, null);
		} else if (path.startsWith("/api/sdk/")) {
			send(out, "200 OK", "application/json", hm(path, params).getBytes(StandardCharsets.UTF_8), cookies());
		} else if (path.startsWith("/api/")) {
			String answer = offerWall(path, params);
			if (answer == null) {
				send(out, "404 Not Found", "text/plain", new byte[0], null);
			} else {
				send(out, "200 OK", path.endsWith("/offers") ? "text/html; charset=utf-8" : "application/json",
						answer.getBytes(StandardCharsets.UTF_8), null);
			}
		} else {
			send(out, "404 Not Found", "text/plain", new byte[0], null);
		}
	}

	private synchronized List<String> cookies() {
		List<String> all = new ArrayList<String>(cookies);
		all.add("hmsid=standin; Path=/");
		return all;
	}

	private static void send(OutputStream out, String status, String type, byte[] body, List<String> cookies)
			throws IOException {
		StringBuilder head = new StringBuilder("HTTP/1.1 " + status + "\r\n");
		head.append("Content-Type: ").append(type).append("\r\n");
		head.append("Content-Length: ").append(body.length).append("\r\n");
		if (cookies != null) {
			for (String cookie : cookies) {
				head.append("Set-Cookie: ").append(cookie).append("\r\n");
			}
		}
		// One request is served per connection, where HTTP/1.1 keeps connections open by default.
		head.append("Connection: close\r\n\r\n");
		out.write(head.toString().getBytes(StandardCharsets.UTF_8));
		out.write(body);
		out.flush();
	}

	/** The HM ad server's answers. */
	private synchronized String hm(String path, Map<String, String> params) {
		if (path.endsWith("/connect")) {
			String update = updateUrl == null ? ""
					: ",\"update_app_name\":\"" + updateAppName + "\",\"update_url\":\"" + updateUrl + "\"";
			return "{\"state\":\"success\",\"data\":{\"app_key\":\"key-" + params.get("app_code") + "\"" + update + "}}";
		} else if (path.endsWith("/ad/get")) {
			return "{\"state\":\"success\",\"data\":" + ad(101, "banner", bannerClickEvent) + "}";
		} else if (path.endsWith("/intercut/get")) {
			return "{\"state\":\"success\",\"data\":[" + ad(201, "popone", 2) + "," + ad(202, "poptwo", 2) + "]}";
		} else if (path.endsWith("/wallboard")) {
			return "<html><body><button onclick='wallboard.dispatch(\"download\", JSON.stringify("
					+ wallboardOffer() + "))'>下载</button></body></html>";
		} else if (path.contains("/wallboard/point/")) {
			int point = params.containsKey("point") ? Integer.parseInt(params.get("point")) : 0;
			if (path.endsWith("/spend") && point > hmPoints) {
				return "{\"state\":\"error\",\"data\":{\"point\":" + hmPoints + "}}";
			}
			hmPoints += path.endsWith("/award") ? point : path.endsWith("/spend") ? -point : 0;
			return "{\"state\":\"success\",\"data\":{\"point\":" + hmPoints + "}}";
		} else if (path.contains("/stat/")) {
			boolean award = hmAward > 0 && path.contains("/wallboard/stat/") && !path.endsWith("/downloaded");
			hmPoints += award ? hmAward : 0;
			return "{\"state\":\"success\",\"data\":{\"return_point\":\"" + award + "\",\"point\":"
					+ (award ? hmAward : 0) + ",\"balance_point\":" + hmPoints + ",\"verifycode\":\"ok\"}}";
		}
		return "{\"state\":\"error\",\"data\":{}}";
	}

	private String ad(int adId, String name, int clickEvent) {
		return "{\"ad_id\":\"" + adId + "\",\"app_name\":\"" + name + "\",\"package_name\":\"com.example." + name
				+ "\",\"track_id\":\"t" + adId + "\",\"picture_url\":\"" + url("/pic/" + name + ".png")
				+ "\",\"target_url\":\"" + (clickEvent == 1 ? url("/page/" + name) : url("/files/com.example." + name + ".apk"))
				+ "\",\"layout_format\":1,\"click_event\":" + clickEvent + "}";
	}

	/** The offer the wallboard page hands to the app's "wallboard" interface. */
	public String wallboardOffer() {
		return "{\"ad_id\":\"301\",\"app_name\":\"wallapp\",\"package_name\":\"com.example.wallapp\",\"track_id\":\"t301\","
				+ "\"download_url\":\"" + url("/files/com.example.wallapp.apk") + "\",\"point\":10,"
				+ "\"steps_point\":{\"install\":10,\"active\":[5]},\"tips_text\":\"试用即得积分\"}";
	}

	/** The offer-wall server's answers; null for a path it does not serve. */
	private synchronized String offerWall(String path, Map<String, String> params) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (name.equals("total_money")) {
			return "{\"status\":\"1\",\"user_account\":\"" + offerWallPoints + "\",\"currency_name\":\"积分\",\"display\":\"1\"}";
		} else if (name.equals("spend_money")) {
			int spend = Integer.parseInt(params.get("spend_point"));
			if (spend > offerWallPoints) {
				return "{\"status\":\"0\",\"message\":\"not enough\"}";
			}
			offerWallPoints -= spend;
			return "{\"status\":\"1\",\"user_account\":\"" + offerWallPoints + "\"}";
		} else if (name.equals("online_params")) {
			return "{\"status\":\"1\",\"p_value\":\"" + (params.get("p_key").equals("eoe") ? reviewVersion : "") + "\"}";
		} else if (name.equals("report") || name.equals("report_meta")) {
			return "{\"status\":\"1\"}";
		} else if (name.equals("offers")) {
			return "<html><body><button onclick='dianle.download(JSON.stringify(" + offer() + "))'>下载</button></body></html>";
		}
		return null;
	}

	/** The offer the offer-wall page hands to the app's "dianle" interface. */
	public String offer() {
		return "{\"ad_id\":\"401\",\"pack_name\":\"com.example.offerapp\",\"ad_name\":\"offerapp\",\"ad_url\":\""
				+ url("/files/com.example.offerapp.apk") + "\",\"ad_down\":\"0\",\"ad_install_notice\":\"\","
				+ "\"ad_efficacy_use_type\":\"体验\",\"ad_shortcut\":\"false\",\"ad_active_time\":\"3\"}";
	}

	private static byte[] picture(String path) throws IOException {
		BufferedImage image = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 320; x++) {
			for (int y = 0; y < 50; y++) {
				image.setRGB(x, y, path.contains("banner") ? Color.ORANGE.getRGB() : Color.CYAN.getRGB());
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	/** A minimal installable package with one launcher activity, built by Debian's aapt. */
	private synchronized byte[] apk(String packageName) throws IOException {
		if (!apks.containsKey(packageName)) {
			File dir = Files.createTempDirectory("standin-apk").toFile();
			File manifest = new File(dir, "AndroidManifest.xml");
			Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
					+ " package=\"" + packageName + "\" android:versionCode=\"1\"><application><activity android:name=\".Main\">"
					+ "<intent-filter><action android:name=\"android.intent.action.MAIN\"/>"
					+ "<category android:name=\"android.intent.category.LAUNCHER\"/></intent-filter></activity>"
					+ "</application></manifest>").getBytes(StandardCharsets.UTF_8));
			File apk = new File(dir, "app.apk");
			try {
				Process aapt = new ProcessBuilder("aapt", "package", "-M", manifest.getPath(), "-I",
						"/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
				if (aapt.waitFor() != 0) {
					throw new IOException("aapt failed");
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			apks.put(packageName, Files.readAllBytes(apk.toPath()));
		}
		return apks.get(packageName);
	}
}
