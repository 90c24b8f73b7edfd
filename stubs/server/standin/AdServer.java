/*
 * Stand-in for the ad server of the kr.solbedor SDK (https://sdk.adnet.example and
 * https://sdk-test.adnet.example). Not the real service: it shows no ads. It answers
 * /app/initialize for the apps listed in stubs/data/ads/apps.properties and serves the plain ad
 * pages of stubs/data/ads. The JVM reaches it by settings alone: jdk.net.hosts.file=stubs/data/hosts
 * maps both hosts to 127.0.0.1, and javax.net.ssl.trustStore=stubs/data/adserver.p12 (password
 * "standin") trusts its certificate. Paths are relative to the project directory, which must be
 * the working directory. Binding port 443 needs root.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdServer {

	static final String DATA_DIR = "stubs/data";
	static final String KEYSTORE = DATA_DIR + "/adserver.p12";
	static final String PASSWORD = "standin";
	static final String ADS_DIR = DATA_DIR + "/ads";
	static final String APPS = ADS_DIR + "/apps.properties";
	static final int PORT = 443;

	/** Where the ad pages lie on the server: the SDK keeps links under this path in its web view. */
	static final String BOX_PATH = "/ads/sdk/showsdkbox/";
	static final String LANDING_PATH = "/ads/landing.html";

	private static HttpsServer server = null;

	/**
	 * Starts the server on 127.0.0.1:443 unless it runs already (here, or in another process that
	 * holds the port).
	 */
	public static synchronized void start() {
		if (server != null) {
			return;
		}
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(KEYSTORE);
			try {
				ks.load(in, PASSWORD.toCharArray());
			} finally {
				in.close();
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, PASSWORD.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);

			HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
			s.setHttpsConfigurator(new HttpsConfigurator(ssl));
			s.createContext("/app/initialize", new InitializeHandler());
			s.createContext("/ads/", new PageHandler());
			s.start();
			server = s;
		} catch (BindException e) {
			// The port is held: the server runs already.
		} catch (Exception e) {
			throw new IllegalStateException("AdServer: " + e, e);
		}
	}

	public static void main(String[] args) {
		start();
		System.out.println("AdServer on https://127.0.0.1:" + PORT);
	}

	/**
	 * GET /app/initialize?Package_Name=..&Certification_Code=.. : the settings of the app whose
	 * package and key these are, or a refusal (Certification_Status false) when the key is missing
	 * or does not belong to that package.
	 */
	static class InitializeHandler implements HttpHandler {
		@Override
		public void handle(HttpExchange ex) throws IOException {
			Map<String, String> q = query(ex);
			String pkg = q.get("Package_Name");
			String key = q.get("Certification_Code");
			String json;
			if (isEmpty(key)) {
				json = refusal(400);
			} else {
				App app = App.find(pkg, key);
				if (app == null) {
					json = refusal(401);
				} else {
					json = settings(app, host(ex));
				}
			}
			send(ex, 200, "application/json; charset=utf-8", json);
		}
	}

	/**
	 * The ad pages (BOX_PATH + the view type in lower case + ".html") for a known app, with the
	 * channel picked from usable_channel, and the landing page their link leads to.
	 */
	static class PageHandler implements HttpHandler {
		@Override
		public void handle(HttpExchange ex) throws IOException {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex);
			if (path.equals(LANDING_PATH)) {
				String channel = q.containsKey("channel") ? String.valueOf(toInt(q.get("channel"))) : "0";
				sendPage(ex, new File(ADS_DIR, "landing.html"), channel, "");
				return;
			}
			if (!path.startsWith(BOX_PATH)) {
				send(ex, 404, "text/plain; charset=utf-8", "not found\n");
				return;
			}
			String name = path.substring(BOX_PATH.length());
			App app = App.find(q.get("Package_Name"), q.get("Certification_Code"));
			if (app == null) {
				send(ex, 403, "text/plain; charset=utf-8", "unknown app\n");
				return;
			}
			String type = null;
			for (String t : app.views) {
				if (name.equals(t.toLowerCase() + ".html")) {
					type = t;
				}
			}
			if (type == null) {
				send(ex, 404, "text/plain; charset=utf-8", "not found\n");
				return;
			}
			sendPage(ex, new File(ADS_DIR, "page.html"), String.valueOf(pickChannel(app, q.get("usable_channel"))), type);
		}

		private void sendPage(HttpExchange ex, File file, String channel, String type) throws IOException {
			String page = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			page = page.replace("{{CHANNEL}}", channel).replace("{{HOST}}", host(ex)).replace("{{TYPE}}", type);
			send(ex, 200, "text/html; charset=utf-8", page);
		}
	}

	/**
	 * The first channel of usable_channel ("0,3,5": channels with counts left, 0 always first)
	 * that is one of the app's channels; 0 when there is none.
	 */
	static int pickChannel(App app, String usable) {
		if (usable == null) {
			return 0;
		}
		for (String part : usable.split(",")) {
			int ch = toInt(part.trim());
			if (ch != 0 && app.limits.containsKey(ch)) {
				return ch;
			}
		}
		return 0;
	}

	static String settings(App app, String host) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"ResultCode\":200,\"Certification_Status\":true,\"Seq\":").append(app.seq);
		sb.append(",\"AdUrl\":[");
		for (int i = 0; i < app.views.length; i++) {
			String t = app.views[i];
			if (i > 0) {
				sb.append(',');
			}
			sb.append("{\"Type\":").append(quote(t));
			sb.append(",\"Url\":").append(quote("https://" + host + BOX_PATH + t.toLowerCase() + ".html")).append('}');
		}
		sb.append("],\"AdChannel\":[");
		boolean first = true;
		for (Map.Entry<Integer, Integer> e : app.limits.entrySet()) {
			if (!first) {
				sb.append(',');
			}
			first = false;
			sb.append("{\"Channel\":").append(e.getKey()).append(",\"Limit\":").append(e.getValue()).append('}');
		}
		sb.append("]}");
		return sb.toString();
	}

	static String refusal(int code) {
		return "{\"ResultCode\":" + code + ",\"Certification_Status\":false,\"Seq\":0,\"AdUrl\":[],\"AdChannel\":[]}";
	}

	/** One app of apps.properties. */
	static class App {
		int seq;
		String[] views;
		Map<Integer, Integer> limits = new LinkedHashMap<Integer, Integer>();

		/** The app with this package whose key is this one, read afresh from apps.properties; or null. */
		static App find(String pkg, String key) throws IOException {
			if (isEmpty(pkg) || isEmpty(key)) {
				return null;
			}
			Properties p = new Properties();
			InputStream in = new FileInputStream(APPS);
			try {
				p.load(in);
			} finally {
				in.close();
			}
			if (!key.equals(p.getProperty(pkg + ".key"))) {
				return null;
			}
			App app = new App();
			app.seq = toInt(p.getProperty(pkg + ".seq", "0"));
			app.views = p.getProperty(pkg + ".views", "").split(",");
			for (String ch : p.getProperty(pkg + ".channels", "").split(",")) {
				String[] kv = ch.trim().split(":");
				if (kv.length == 2) {
					app.limits.put(toInt(kv[0]), toInt(kv[1]));
				}
			}
			return app;
		}
	}

	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> map = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw == null) {
			return map;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	/** The host asked (sdk.adnet.example or sdk-test.adnet.example), so page URLs stay on it. */
	static String host(HttpExchange ex) {
		String h = ex.getRequestHeaders().getFirst("Host");
		if (isEmpty(h)) {
			return "sdk.adnet.example";
		}
		int colon = h.indexOf(':');
		return colon < 0 ? h : h.substring(0, colon);
	}

	/**
	 * A key the SDK could not read from the manifest arrives as "null" (String.format of null).
	 */
	static boolean isEmpty(String s) {
		return s == null || s.isEmpty() || s.equals("null");
	}

	static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.append('"').toString();
	}

	static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
