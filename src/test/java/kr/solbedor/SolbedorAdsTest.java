package kr.solbedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.velderex.openweather.AppHarness.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

import kr.solbedor.common.data.SolbedorAdsData;
import kr.solbedor.common.network.AsyncHttpRequest;
import kr.solbedor.common.network.RequestListener;
import kr.solbedor.sdk.common.SolbedorAds;
import kr.solbedor.sdk.views.SolbedorAdsView;
import kr.solbedor.sdk.views.SolbedorFullScreenAds;
import kr.solbedor.sdk.views.SolbedorHalfScreenAds;
import kr.solbedor.sdk.views.SolbedorListAds;
import kr.solbedor.sdk.views.TButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.AdServer;
import standin.WeatherServer;

/** Job 12: the Solbedor ad dialogs as a caller shows them, channel counting, the image cache. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SolbedorAdsTest {
	private static final String KEY = "solbedor_app_key";
	private static final Pattern CHANNEL = Pattern.compile("property=\"tp:channel\" content=\"(\\d+)\"");

	private Activity caller;

	@Before
	public void setUp() throws Exception {
		AdServer.start();
		WeatherServer.start(Integer.getInteger("http.proxyPort", WeatherServer.DEFAULT_PORT));
		resetSdk();
		caller = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void fullAndListAdsLoadTheirPageCountTheChannelShownAndClose() throws Exception {
		SolbedorAds ads = SolbedorAds.getInstance(caller);
		// The SDK's settings outlive the screen that first asked for them: they keep no screen.
		Field context = SolbedorAds.class.getDeclaredField("mContext");
		context.setAccessible(true);
		assertSame(caller.getApplicationContext(), context.get(ads));
		Listener listener = new Listener();
		SolbedorFullScreenAds full = new SolbedorFullScreenAds(caller, listener);
		// Channels 3 (limit 2) and 5 (limit 1): each page shows the first usable one.
		full.show();
		assertTrue(playPage(full).contains("/fullsize.html?Package_Name=com.velderex.openweather&"));
		assertEquals("0,3,5", ads.getUsableChannel());
		// A press that the scrolling page takes over (cancel) shows the normal background again.
		TButton close = find(full, TButton.class);
		Drawable normal = close.getBackground();
		close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertNotSame(normal, close.getBackground());
		close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
		assertSame(normal, close.getBackground());
		close.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(full.isShowing());
		assertEquals(1, listener.dismissed);

		full.show();
		assertTrue(playPage(full).contains("usable_channel=0,3,5&"));
		assertEquals("0,5", ads.getUsableChannel());
		find(full, TButton.class).performClick();

		SolbedorListAds list = new SolbedorListAds(caller, 0, listener);
		list.show();
		String url = playPage(list);
		assertTrue(url, url.contains("/list.html?") && url.contains("usable_channel=0,5&"));
		assertEquals("0", ads.getUsableChannel());
		// A link that leaves the ad page opens outside and closes the ad.
		WebView web = find(list, WebView.class);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://sdk.adnet.example/ads/landing.html?channel=5"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(list.isShowing());
		assertEquals(3, listener.dismissed);
		Intent opened = shadowOf(caller).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());

		ads.initilize();
		assertEquals("0,3,5", ads.getUsableChannel());
	}

	@Test
	public void refusedCertificationClosesTheAdWithoutAPageAndAGoodKeyLoadsItLater() throws Exception {
		Bundle meta = shadowOf(caller.getPackageManager()).getInternalMutablePackageInfo(caller.getPackageName()).applicationInfo.metaData;
		String good = meta.getString(KEY);
		Listener listener = new Listener();
		SolbedorHalfScreenAds half = new SolbedorHalfScreenAds(caller, listener);

		meta.putString(KEY, "wrong-key");
		half.show();
		assertTrue(idleUntil(() -> !half.isShowing(), 10000));
		assertEquals(1, listener.dismissed);
		assertNull(SolbedorAds.getInstance(caller).getData());
		SolbedorListAds list = new SolbedorListAds(caller, 0, listener);
		list.show();
		assertTrue(idleUntil(() -> !list.isShowing(), 10000));
		assertEquals(2, listener.dismissed);

		meta.remove(KEY);
		half.show();
		assertTrue(idleUntil(() -> !half.isShowing(), 10000));
		assertEquals(3, listener.dismissed);

		meta.putString(KEY, good);
		half.show();
		assertTrue(playPage(half).contains("/halffullsize.html?"));
		assertTrue(half.isShowing());
	}

	@Test
	public void adViewFromALayoutWithoutViewTypeLoadsTheFullSizePage() {
		SolbedorAdsView view = new SolbedorAdsView(caller, Robolectric.buildAttributeSet().build());
		assertTrue(idleUntil(() -> view.getmWebview() != null && shadowOf(view.getmWebview()).getLastLoadedUrl() != null, 10000));
		assertTrue(shadowOf(view.getmWebview()).getLastLoadedUrl().contains("/fullsize.html?"));
	}

	@Test
	public void downloadShowsTheImageAndTakesItFromTheCacheForAnHour() throws Exception {
		AsyncHttpRequest http = AsyncHttpRequest.getInstance(caller);
		String url = "http://data.forecast.example/w_Data/Radar_1.png";
		Listener listener = new Listener();
		ImageView first = new ImageView(caller);
		http.download("radar_1", url, first, listener);
		assertEquals(0, listener.downloaded);
		assertTrue(idleUntil(() -> listener.downloaded == 1, 10000));
		Bitmap bitmap = ((BitmapDrawable) first.getDrawable()).getBitmap();
		assertEquals(320, bitmap.getWidth());
		File cache = new File(caller.getCacheDir(), "radar_1");
		assertTrue(cache.exists());

		// Within the hour the answer comes at once, from the file.
		ImageView second = new ImageView(caller);
		http.download("radar_1", url, second, listener);
		assertEquals(2, listener.downloaded);
		assertEquals(320, ((BitmapDrawable) second.getDrawable()).getBitmap().getWidth());

		// An older file is fetched again and rewritten.
		assertTrue(cache.setLastModified(System.currentTimeMillis() - 61 * 60 * 1000));
		ImageView third = new ImageView(caller);
		http.download("radar_1", url, third, listener);
		assertEquals(2, listener.downloaded);
		assertTrue(idleUntil(() -> listener.downloaded == 3, 10000));
		assertTrue(System.currentTimeMillis() - cache.lastModified() < 60 * 60 * 1000);
		assertEquals(320, ((BitmapDrawable) third.getDrawable()).getBitmap().getWidth());

		// An image server that names no length (a chunked answer) is read all the same.
		byte[] png = Files.readAllBytes(Paths.get("stubs/data/weather/images/satellite_1.png"));
		HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		chunked.createContext("/", ex -> { ex.sendResponseHeaders(200, 0); ex.getResponseBody().write(png); ex.close(); });
		chunked.start();
		ImageView fourth = new ImageView(caller);
		http.download("chunked", "http://127.0.0.1:" + chunked.getAddress().getPort() + "/a.png", fourth, listener);
		boolean shown = idleUntil(() -> listener.downloaded == 4, 10000);
		chunked.stop(0);
		assertTrue(shown);
		assertEquals(320, ((BitmapDrawable) fourth.getDrawable()).getBitmap().getWidth());
	}

	/**
	 * Plays the ad page as the device's web view would (Robolectric's runs no script): waits for
	 * the page to be asked for, fetches it and hands its tp:channel to window.solbedor.showHTML.
	 * Returns the page's address.
	 */
	private static String playPage(Dialog dialog) throws Exception {
		assertTrue(idleUntil(() -> find(dialog, WebView.class) != null && shadowOf(find(dialog, WebView.class)).getLastLoadedUrl() != null, 10000));
		WebView web = find(dialog, WebView.class);
		String url = shadowOf(web).getLastLoadedUrl();
		String page;
		try (InputStream in = new URL(url).openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Matcher m = CHANNEL.matcher(page);
		assertTrue(page, m.find());
		((SolbedorAdsView.WebViewInterface) shadowOf(web).getJavascriptInterface("solbedor")).showHTML("tp:channel", m.group(1));
		return url;
	}

	/** A new process: the SDK keeps its settings and request queue in statics. */
	public static void resetSdk() throws Exception {
		Field ads = SolbedorAds.class.getDeclaredField("ads");
		ads.setAccessible(true);
		ads.set(null, null);
		AsyncHttpRequest.instance = null;
	}

	private static <T extends View> T find(Dialog dialog, Class<T> type) {
		return find(dialog.getWindow().getDecorView(), type);
	}

	/** The first view of type in v's tree, or null; ExitTest looks up the ad dialog's views with it. */
	public static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	private static class Listener implements SolbedorAds.SolbedorAdsListener, RequestListener {
		int dismissed;
		int downloaded;

		@Override
		public void onLoadComplete() {
		}

		@Override
		public void onLoadFailed(Error errorCode) {
		}

		@Override
		public void onDismiss() {
			dismissed++;
		}

		@Override
		public void onStringRequestCompleted(String url, SolbedorAdsData data) {
		}

		@Override
		public void onDownloadRequestCompleted(String key, String url) {
			downloaded++;
		}

		@Override
		public void onRequestError(String url, String e) {
		}
	}
}
