package com.velderex.openweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** The home-screen widgets, run as a phone's widget host runs them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	/** min/max dp a launcher reports for 1 to 5 cells */
	private static final int[][] DP = { {}, { 100, 140 }, { 180, 240 }, { 250, 350 }, { 320, 450 }, { 400, 520 } };

	private final Context app = RuntimeEnvironment.getApplication();
	private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
	private int lastId;

	@Test
	public void widgetAddedBeforeTheAppShowsTheWeatherOfTheDefaultPlace() {
		int id = addWithWeather(BlackAppWidgetProvider.class, 4, 2);

		// No place table yet (the app never ran): the fix finds no code, so 1111055000 is loaded.
		String data = current();
		assertEquals("1111055000", NationalTest.leaf(data, "A_code"));
		assertEquals(app.getString(R.string.location_error_message), ShadowToast.getTextOfLatestToast());
		assertEquals(NationalTest.leaf(now(data), "n_t"), AppHarness.text(view(id), R.id.TempTextView));
		assertEquals(NationalTest.leaf(now(data), "wea"), AppHarness.text(view(id), R.id.WeatherTextView));
	}

	@Test
	public void updateButtonLoadsTheWeatherOfThePlaceOfTheNewFix() {
		AppHarness.startMain(AppHarness.SEOUL_LAT, AppHarness.SEOUL_LNG);
		onlyReceiver(SimpleAppWidgetProvider.class);
		int id = add(SimpleAppWidgetProvider.class, 4, 2);
		// The app's weather is less than an hour old: shown at once, no search.
		assertEquals("서울특별시 종로구 청운효자동", AppHarness.text(view(id), R.id.LocationTextView));
		assertEquals(View.INVISIBLE, progress(id));

		view(id).findViewById(R.id.UpdateImageView).performClick();
		assertTrue(AppHarness.idleUntil(() -> progress(id) == View.VISIBLE, 5000));
		fix(35.1598, 129.1603);
		assertTrue(AppHarness.idleUntil(() -> AppHarness.text(view(id), R.id.LocationTextView).endsWith(" 우제1동"), 20000));
		assertEquals("2635051000", NationalTest.leaf(current(), "A_code"));
		assertEquals(NationalTest.leaf(now(current()), "n_t"), AppHarness.text(view(id), R.id.TempTextView));
		assertEquals(View.INVISIBLE, progress(id));
	}

	@Test
	public void setupTapOpensTheSetupWhoseCloseRedrawsTheWidgetWithTheChosenIcons() {
		int id = addWithWeather(CircleAppWidgetProvider.class, 4, 2);
		int before = icon(id);

		view(id).findViewById(R.id.WeatherLayout).performClick();
		Intent content = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), content.getComponent().getClassName());
		assertNull(content.getData());

		view(id).findViewById(R.id.SetupImageView).performClick();
		Intent setup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), setup.getComponent().getClassName());
		assertEquals("Dialog&2", setup.getDataString());

		MainActivity activity = Robolectric.buildActivity(MainActivity.class, setup).setup().get();
		View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Setup")).getView();
		dialog.findViewById(R.id.IconDImageView).performClick();
		dialog.findViewById(R.id.CloseButton).performClick();

		// The SETTING broadcast makes the widget read the setup again: weather icons of set D.
		WeatherDatas expected = new WeatherDatas(app, db(), new Handler());
		expected.setIconType(WeatherDatas.ICON_D);
		expected.createMain(expected.getCurrentData(0), 0);
		int icon = expected.getImageId(0, "Now", "code", 2, expected.getHour(0, "Info", "Time"));
		assertTrue(icon != before);
		assertTrue(AppHarness.idleUntil(() -> icon(id) == icon, 5000));
		assertEquals(1, broadcasts(BaseAppWidgetProvider.ACTION_SETTING).size());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tabButtonsSwitchTheTabAndLinkButtonsOpenTheirPages() {
		AppHarness.startServers();
		AppHarness.grantLocation();
		onlyReceiver(MetroAppWidgetProvider.class);
		int id = add(MetroAppWidgetProvider.class, 5, 2);
		assertEquals(View.VISIBLE, view(id).findViewById(R.id.TodayTabLayout).getVisibility());
		assertEquals(View.GONE, view(id).findViewById(R.id.WeeklyTabLayout).getVisibility());

		view(id).findViewById(R.id.TodayTapImageButton).performClick();
		assertTrue(AppHarness.idleUntil(() -> view(id).findViewById(R.id.WeeklyTabLayout).getVisibility() == View.VISIBLE, 5000));
		assertEquals(View.GONE, view(id).findViewById(R.id.TodayTabLayout).getVisibility());
		view(id).findViewById(R.id.WeeklyTapImageButton).performClick();
		assertTrue(AppHarness.idleUntil(() -> view(id).findViewById(R.id.TodayTabLayout).getVisibility() == View.VISIBLE, 5000));

		view(id).findViewById(R.id.FacebookImageView).performClick();
		Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://www.facebook.com/examplepage?ref=hl", link.getDataString());
	}

	@Test
	public void deletingTheLastWidgetStopsItsAlarmAndTimeTick() {
		onlyReceiver(WinterAppWidgetProvider.class);
		int id = add(WinterAppWidgetProvider.class, 4, 2);
		List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms(WinterAppWidgetProvider.class);
		assertEquals(1, alarms.size());
		long inAMinute = System.currentTimeMillis() + 60000;
		assertTrue(Math.abs(alarms.get(0).getTriggerAtMs() - inAMinute) < 5000);

		// A time tick updates every widget of the provider.
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		AppHarness.idleUntil(() -> false, 200);
		assertTrue(broadcasts(AppWidgetManager.ACTION_APPWIDGET_UPDATE).stream().anyMatch(
				i -> i.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0] == id));

		host(WinterAppWidgetProvider.class, AppWidgetManager.ACTION_APPWIDGET_DELETED, id);
		host(WinterAppWidgetProvider.class, AppWidgetManager.ACTION_APPWIDGET_DISABLED);
		assertTrue(alarms(WinterAppWidgetProvider.class).isEmpty());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_TIME_TICK)).isEmpty());
	}

	@Test
	public void layoutFollowsTheCellsTheLauncherGives() {
		Object[][] cases = {
				{ FhdLuxuryAppWidgetProvider.class, cells(2, 1), R.layout.widget_fhd_luxruy_2x1 },
				{ FhdLuxuryAppWidgetProvider.class, cells(3, 3), R.layout.widget_fhd_luxruy_2x2 },
				{ FhdLuxuryAppWidgetProvider.class, cells(4, 1), R.layout.widget_fhd_luxruy_5x1 },
				{ FhdLuxuryAppWidgetProvider.class, cells(4, 2), R.layout.widget_fhd_luxruy_4x2 },
				{ LuxuryAppWidgetProvider.class, cells(4, 1), R.layout.widget_luxury_4x1 },
				{ LuxuryAppWidgetProvider.class, cells(5, 1), R.layout.widget_luxury_5x1 },
				{ LuxuryAppWidgetProvider.class, cells(4, 2), R.layout.widget_luxury_5x2 },
				{ MetroAppWidgetProvider.class, cells(4, 2), R.layout.widget_metro_4x2 },
				{ MetroAppWidgetProvider.class, cells(5, 2), R.layout.widget_metro_5x2 },
				{ SimpleAppWidgetProvider.class, cells(2, 2), R.layout.widget_simple_2x1 },
				{ SimpleAppWidgetProvider.class, cells(4, 1), R.layout.widget_simple_4x1 },
				// Both min and max width must stay under a size's limits: max 382 dp is four cells.
				{ SimpleAppWidgetProvider.class, size(293, 381, 180, 240), R.layout.widget_simple_3x2 },
				{ SimpleAppWidgetProvider.class, size(250, 382, 180, 240), R.layout.widget_simple_4x2 } };
		for (Object[] c : cases) {
			@SuppressWarnings("unchecked")
			int id = shadowOf(manager).createWidget((Class<? extends AppWidgetProvider>) c[0], R.layout.widget_simple_2x1);
			// A launcher's resize: the provider rebuilds the widget for the new size.
			manager.updateAppWidgetOptions(id, (Bundle) c[1]);
			assertEquals(c[0] + " " + c[1], app.getResources().getResourceEntryName((Integer) c[2]),
					app.getResources().getResourceEntryName(view(id).getSourceLayoutResId()));
		}
	}

	@Test
	public void todaysLowAndHighComeFromTodaysDailyEntries() {
		int id = addWithWeather(FhdLuxuryAppWidgetProvider.class, 5, 1);

		String today = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
		int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;
		Matcher daily = Pattern.compile("<Daily_\\d+>(.*?)</Daily_").matcher(current());
		while (daily.find()) {
			if (NationalTest.leaf(daily.group(1), "date").startsWith(today + " ")) {
				low = Math.min(low, Integer.parseInt(NationalTest.leaf(daily.group(1), "t_low")));
				high = Math.max(high, Integer.parseInt(NationalTest.leaf(daily.group(1), "t_high")));
			}
		}
		assertTrue(low <= high);
		assertEquals(low + "°", AppHarness.text(view(id), R.id.MinTextView));
		assertEquals(high + "°", AppHarness.text(view(id), R.id.MaxTextView));
	}

	// ---- the widget host

	private static Bundle cells(int w, int h) {
		return size(DP[w][0], DP[w][1], DP[h][0], DP[h][1]);
	}

	private static Bundle size(int minWidth, int maxWidth, int minHeight, int maxHeight) {
		Bundle options = new Bundle();
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, maxWidth);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeight);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeight);
		return options;
	}

	/**
	 * Robolectric hands a broadcast named to one class to every registered receiver whose filter
	 * takes its action (all ten providers take APPWIDGET_UPDATE); a phone hands it to that class
	 * only. So only the provider under test stays registered.
	 */
	private void onlyReceiver(Class<?> provider) {
		for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (wrapper.broadcastReceiver instanceof BaseAppWidgetProvider && wrapper.broadcastReceiver.getClass() != provider) {
				app.unregisterReceiver(wrapper.broadcastReceiver);
			}
		}
	}

	/** Binds a widget of w x h cells, then ENABLED (first one) and UPDATE, as the host sends them. */
	private int add(Class<? extends AppWidgetProvider> provider, int w, int h) {
		int id = ++lastId;
		manager.bindAppWidgetId(id, new ComponentName(app, provider), cells(w, h));
		if (id == 1) host(provider, AppWidgetManager.ACTION_APPWIDGET_ENABLED);
		host(provider, AppWidgetManager.ACTION_APPWIDGET_UPDATE, id);
		return id;
	}

	/** A widget added before the app ran, then a GPS fix, until its weather is shown. */
	private int addWithWeather(Class<? extends AppWidgetProvider> provider, int w, int h) {
		AppHarness.startServers();
		AppHarness.grantLocation();
		onlyReceiver(provider);
		int id = add(provider, w, h);
		assertEquals(View.VISIBLE, progress(id));
		fix(AppHarness.SEOUL_LAT, AppHarness.SEOUL_LNG);
		assertTrue(AppHarness.idleUntil(() -> progress(id) == View.INVISIBLE, 20000));
		return id;
	}

	/** A phone hands each broadcast to a manifest receiver to a new instance of it. */
	private void host(Class<? extends AppWidgetProvider> provider, String action, int... ids) {
		Intent intent = new Intent(action).setComponent(new ComponentName(app, provider));
		if (ids.length > 0) intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		try {
			provider.newInstance().onReceive(app, intent);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private View view(int id) {
		return shadowOf(manager).getViewFor(id);
	}

	private int icon(int id) {
		return shadowOf(((ImageView) view(id).findViewById(R.id.IconImageView)).getDrawable()).getCreatedFromResId();
	}

	private int progress(int id) {
		return view(id).findViewById(R.id.ProgressBar).getVisibility();
	}

	private static void fix(double lat, double lng) {
		shadowOf(AppHarness.locationManager()).simulateLocation(AppHarness.location(lat, lng));
	}

	private List<ShadowAlarmManager.ScheduledAlarm> alarms(Class<?> provider) {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
				.filter(a -> shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(provider.getName()))
				.collect(Collectors.toList());
	}

	private List<Intent> broadcasts(String action) {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
	}

	private DbAdapter db() {
		DbAdapter db = new DbAdapter(app);
		db.open();
		return db;
	}

	/** The saved weather document of the current place */
	private String current() {
		Cursor cursor = db().fetchWeatherMap("Current", 0);
		return cursor.getString(cursor.getColumnIndexOrThrow("_Data"));
	}

	private static String now(String data) {
		return data.substring(data.indexOf("<Now>"), data.indexOf("</Now>"));
	}
}
