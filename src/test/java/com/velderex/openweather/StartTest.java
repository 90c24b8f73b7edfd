package com.velderex.openweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import io.draveza.service.main.util.CommonUtil;
import io.draveza.service.main.util.ErrorLogger;
import io.draveza.service.main.util.SessionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startShowsTheNearestPlaceAndItsWeather() {
		ActivityController<MainActivity> controller = AppHarness.startMain(AppHarness.SEOUL_LAT, AppHarness.SEOUL_LNG);
		MainActivity activity = controller.get();
		View decor = activity.getWindow().getDecorView();

		assertNull(activity.getSupportFragmentManager().findFragmentByTag("intro"));
		assertEquals(2, activity.getMenuTab().getCurrentPosition());
		assertEquals("서울특별시 종로구 청운효자동", AppHarness.text(decor, R.id.TitleTextView));
		String weather = activity.getWeatherDatas().getData(0, "Now", "wea");
		assertEquals(weather, AppHarness.text(decor, R.id.SubTextView));
		View location = activity.getMenuTab().getAdapter().getFragment(MenuTab.LOCATION).getView();
		assertEquals(weather, AppHarness.text(location, R.id.WeatherTextView));

		// A fix west of Greenwich or south of the equator still has a nearest place and station.
		DbAdapter db = new DbAdapter(activity);
		db.open();
		assertEquals(1, db.fetchLocation(-0.1276, 51.5072).getCount());
		assertEquals(1, db.fetchAws(151.2093, -33.8688).getCount());
		db.close();
	}

	@Test
	public void aNewSearchKeepsItsOwnFallbackAfterANetworkFix() throws InterruptedException {
		AppHarness.grantLocation();
		shadowOf(AppHarness.locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		SearchLocation search = new SearchLocation(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
		search.start(0, false);
		Location fix = AppHarness.location(AppHarness.SEOUL_LAT, AppHarness.SEOUL_LNG);
		fix.setProvider(LocationManager.NETWORK_PROVIDER);
		shadowOf(AppHarness.locationManager()).simulateLocation(fix);
		// The network fix leaves the first search's 10 s timer; a second search starts 5 s later.
		Thread.sleep(5000);
		search.start(0, false);
		Thread.sleep(6000);
		assertTrue(search.isTimerRunning());
		search.recycle();
	}

	@Test
	public void sessionLogRecordsStartErrorAndStop() throws Exception {
		ActivityController<MainActivity> controller = AppHarness.startMain(AppHarness.SEOUL_LAT, AppHarness.SEOUL_LNG);
		ErrorLogger.reportError("StartTest", new IllegalStateException("boom"));
		controller.pause().stop();

		File log = SessionInfo.getInstance().getEventFileWriter().getFile();
		List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
		assertTrue(lines.get(0), lines.get(0).startsWith("{\"type\":4096,"));
		assertTrue(lines.stream().anyMatch(l -> l.startsWith("{\"type\":16384,") && l.contains("\"name\":\"StartTest\"")));
		String last = lines.get(lines.size() - 1);
		assertTrue(last, last.startsWith("{\"type\":4097,") && last.contains("IllegalStateException"));
		// Without an Android id the device is still known by one id.
		assertEquals(CommonUtil.getDeviceIdentifier(controller.get()), CommonUtil.getDeviceIdentifier(controller.get()));
	}
}
