package com.velderex.openweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import io.draveza.service.main.util.ErrorLogger;
import io.draveza.service.main.util.SessionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
	}
}
