package com.velderex.openweather;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.AdServer;
import standin.WeatherServer;

/** Runs the app as a user's phone would: stand-in servers up, permissions given, a GPS fix. */
public final class AppHarness {
	/** Near 종로구 청운효자동. */
	public static final double SEOUL_LAT = 37.5841, SEOUL_LNG = 126.9707;

	private AppHarness() {
	}

	static void startServers() {
		WeatherServer.start(Integer.getInteger("http.proxyPort", WeatherServer.DEFAULT_PORT));
		AdServer.start();
	}

	static void grantLocation() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** Idles the main looper until the condition holds; false after the timeout. */
	public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return false;
	}

	/**
	 * Starts MainActivity as after the agreement (the KEY_AGREE extra), waits until the location
	 * tables are filled, gives a GPS fix at lat/lng and waits until the first weather is shown.
	 */
	public static ActivityController<MainActivity> startMain(double lat, double lng) {
		startServers();
		grantLocation();
		// The phone's last fix, which SearchLocation's 10 s fallback reads on a slow machine.
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(lat, lng));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		intent.putExtra(MainActivity.KEY_AGREE, true);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		giveFix(controller.get(), lat, lng);
		return controller;
	}

	static void giveFix(final MainActivity activity, double lat, double lng) {
		final DbAdapter db = new DbAdapter(activity);
		db.open();
		idleUntil(() -> db.checkTableRow("Aws"), 20000);
		db.close();
		shadowOf(locationManager()).simulateLocation(location(lat, lng));
		idleUntil(() -> activity.getWeatherDatas().checkData(0) && activity.getSupportFragmentManager().findFragmentByTag("intro") == null, 20000);
		// the first weather starts the news, tukbo and map requests, one after another
		waitForLoading(activity);
	}

	/** Waits until no request runs and its result has been handled: the app sends one at a time. */
	static void waitForLoading(MainActivity activity) {
		assertTrue(idleUntil(() -> !activity.getWeatherDatas().checkNetworkConnecting() && shadowOf(Looper.getMainLooper()).isIdle(), 20000));
	}

	static Location location(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/**
	 * Runs count frames of frameMs each and draws the window after each, as a screen would: the
	 * drawer and the pager move only as their window is drawn.
	 */
	public static void drawFrames(Activity activity, int count, long frameMs) {
		View decor = activity.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < count; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(frameMs));
			decor.draw(canvas);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(View root, int id) {
		return root == null ? "" : ((TextView) root.findViewById(id)).getText().toString();
	}
}
