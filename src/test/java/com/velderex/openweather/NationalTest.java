package com.velderex.openweather;

import static com.velderex.openweather.AppHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import java.time.Duration;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The National tab: map, region list, detail pages, slideshows; WeatherDatas' tag chains; °F. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NationalTest {
	/** in the order of national_item_code */
	private static final String[] PLACES = { "Incheon", "Seoul", "Chuncheon", "Gangneung", "Ulleung", "Daejeon", "Cheongju", "Daegu", "Gwangju", "Jeonju", "Busan", "Jeju" };
	private static final String[] SEOUL = { "11B00000", "1111058000" };
	private static final Pattern LEAF = Pattern.compile("<(\\w+)>([^<]*)</\\1>");

	/** Starts the app and waits until the start's chain (main, news, tukbo, map) has ended. */
	static MainActivity start() {
		MainActivity activity = AppHarness.startMain(AppHarness.SEOUL_LAT, AppHarness.SEOUL_LNG).get();
		waitFor(activity, () -> activity.getWeatherDatas().checkData(WeatherDatas.MAP_TYPE_MAP));
		return activity;
	}

	/** Idles until the condition holds and no request runs (one runs at a time). */
	static void waitFor(MainActivity activity, BooleanSupplier condition) {
		assertTrue(AppHarness.idleUntil(() -> condition.getAsBoolean() && !activity.getWeatherDatas().checkNetworkConnecting(), 10000));
		settle();
	}

	static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static NationalFragment national(MainActivity activity) {
		return (NationalFragment) activity.getMenuTab().getAdapter().getFragment(MenuTab.NATIONAL);
	}

	private static NationalFragment openNational(MainActivity activity) {
		activity.findViewById(R.id.NationalButton).performClick();
		settle();
		return national(activity);
	}

	private static View page(NationalDetailFragment detail, int position) {
		ViewPager pager = (ViewPager) detail.getView().findViewById(R.id.TabViewPager);
		return ((NationalDetailFragment.TabFragmentPagerAdapter) pager.getAdapter()).getFragment(position).getView();
	}

	private static int id(MainActivity activity, String name, String type) {
		return activity.getResources().getIdentifier(name, type, activity.getPackageName());
	}

	private static String unit(MainActivity activity, int fahr) {
		return activity.getResources().getStringArray(R.array.temp_unit)[fahr];
	}

	/** ta of the map's Daily entry for the day after the map's own day and the half (0 AM, 1 PM) */
	private static String daily(MainActivity activity, String[] keys, int days, int half) {
		WeatherDatas wd = activity.getWeatherDatas();
		String date = LocalDate.parse(wd.getData(2, keys, "Info", "Time").substring(0, 10)).plusDays(days).toString().replace('-', '/');
		String ampm = activity.getResources().getStringArray(R.array.am_pm_kor)[half];
		for (int i = 1; i < 5; i++) {
			String data = wd.getData(2, keys, "Daily" + i, "date");
			if (data != null && data.startsWith(date) && data.endsWith(ampm)) return wd.getData(2, keys, "Daily" + i, "ta");
		}
		return null;
	}

	@Test
	public void mapShowsTwelvePlacesForEachTimeTabAndOpensTheirRegions() {
		MainActivity activity = start();
		WeatherDatas wd = activity.getWeatherDatas();
		NationalFragment national = openNational(activity);
		View map = national.getView();
		String[] codes = activity.getResources().getStringArray(R.array.national_item_code);
		int[] tabs = { R.id.NowButton, R.id.TodayAmButton, R.id.TodayPmButton, R.id.TomorrowAmButton, R.id.TomorrowPmButton };
		for (int t = 0; t < tabs.length; t++) {
			map.findViewById(tabs[t]).performClick();
			for (int i = 0; i < PLACES.length; i++) {
				String[] keys = codes[i].split(",");
				String temp = (t == 0) ? wd.getData(2, keys, "Now", "n_t") : daily(activity, keys, (t - 1) / 2, (t - 1) % 2);
				assertEquals(t + " " + PLACES[i], temp + unit(activity, 0), text(map, id(activity, PLACES[i] + "TextView", "id")));
			}
		}
		for (int i = 0; i < PLACES.length; i++) {
			map.findViewById(id(activity, PLACES[i] + "Button", "id")).performClick();
			settle();
			View list = national.getSubFragment(NationalFragment.FRAGMENT_LIST).getView();
			assertEquals(activity.getString(id(activity, "national_" + PLACES[i].toLowerCase(), "string")), text(list, R.id.TitleTextView));
			assertEquals(wd.getData(2, codes[i].split(","), "Info", "Area"), text(list, R.id.SubTitleTextView));
			list.findViewById(R.id.BackButton).performClick();
			settle();
			assertNull(national.getSubFragment(NationalFragment.FRAGMENT_LIST));
		}
	}

	@Test
	public void regionListOpensTheDetailPagesMainTukboNewsAndTyphoon() {
		MainActivity activity = start();
		WeatherDatas wd = activity.getWeatherDatas();
		String unit = unit(activity, 0);
		NationalFragment national = openNational(activity);
		national.getView().findViewById(R.id.SeoulButton).performClick();
		settle();
		View list = national.getSubFragment(NationalFragment.FRAGMENT_LIST).getView();
		assertEquals(daily(activity, SEOUL, 0, 0) + unit, text(list, R.id.AmTempTextView));
		assertEquals(daily(activity, SEOUL, 0, 1) + unit, text(list, R.id.PmTempTextView));
		ListView rows = (ListView) list.findViewById(R.id.ListView);
		assertEquals(((HashMap) wd.getMap(2).get(SEOUL[0])).size(), rows.getAdapter().getCount());
		assertEquals(rowData(rows, 1, "Info", "Area") + " " + rowData(rows, 1, "Now", "n_t") + unit, text(rowView(rows, 1), R.id.TitleTextView) + " " + text(rowView(rows, 1), R.id.TempTextView));

		list.findViewById(R.id.DetailButton).performClick();
		waitFor(activity, () -> wd.checkData(3) && wd.getImageData(0, 0) != null);
		NationalDetailFragment detail = (NationalDetailFragment) national.getSubFragment(NationalFragment.FRAGMENT_DETAIL);
		View detailView = detail.getView();
		assertEquals(View.INVISIBLE, national.getView().findViewById(R.id.ContentsLayout).getVisibility());
		assertEquals(SEOUL[1] + " " + wd.getData(3, "Info", "Area"), wd.getData(3, "Info", "A_code") + " " + text(detailView, R.id.TitleTextView));
		View main = page(detail, NationalDetailFragment.POSITION_MAIN);
		assertEquals(wd.getData(3, "Now", "n_t") + unit, text(main, R.id.TempTextView));
		View hour = ((GraphLayerScrollView) main.findViewById(R.id.ListScrollView)).getSecondLayerItem(0, 0);
		assertEquals(wd.getData(3, "Time_1", "date2") + "시", text(hour, R.id.TimeTextView));

		detailView.findViewById(R.id.TukboButton).performClick();
		View tukbo = page(detail, NationalDetailFragment.POSITION_TUKBO);
		assertEquals(wd.getData(1, "Tukbo", "t_n"), text(tukbo, R.id.TitleTextView));
		assertTrue(text(tukbo, R.id.MessageTextView).startsWith(wd.getData(1, "Tukbo", "t_t") + "\n\n"));
		assertTrue(((ImageView) tukbo.findViewById(R.id.MapImageView)).getDrawable() instanceof BitmapDrawable);
		waitFor(activity, () -> wd.checkData(WeatherDatas.MAP_TYPE_NEWSLIST));

		detailView.findViewById(R.id.NewsButton).performClick();
		settle();
		ExpandableListView news = (ExpandableListView) page(detail, NationalDetailFragment.POSITION_NEWS).findViewById(R.id.ListView);
		assertEquals(5, news.getExpandableListAdapter().getGroupCount());
		assertEquals(wd.getData(7, "News", "title_1"), text(news.getExpandableListAdapter().getGroupView(1, false, null, news), R.id.TitleTextView));
		news.performItemClick(news.getChildAt(1), 1, 1);
		assertTrue(news.isGroupExpanded(1));
		assertEquals(wd.getData(7, "News", "contents_1"), text(news.getExpandableListAdapter().getChildView(1, 0, true, null, news), R.id.ContentsTextView));
		waitFor(activity, () -> wd.getImageData(1, 0) != null);

		detailView.findViewById(R.id.TyphoonButton).performClick();
		View typhoon = page(detail, NationalDetailFragment.POSITION_TYPHOON);
		assertEquals(wd.getData(1, "Typhoon", "name"), text(typhoon, R.id.TitleTextView));
		assertTrue(((ImageView) typhoon.findViewById(R.id.MapImageView)).getDrawable() instanceof BitmapDrawable);

		// back closes the detail, and the list shows again
		activity.onBackPressed();
		settle();
		assertTrue(national.getSubFragment(NationalFragment.FRAGMENT_DETAIL) == null && national.getSubFragment(NationalFragment.FRAGMENT_LIST).isVisible());
	}

	@Test
	public void selectNationalTabOpensTheDetailAndTheSlideshowsPlayWithTheSeekBarFollowing() {
		MainActivity activity = start();
		WeatherDatas wd = activity.getWeatherDatas();
		activity.selectNationalTab(NationalDetailFragment.POSITION_MAIN);
		waitFor(activity, () -> wd.checkData(3) && wd.getImageData(0, 0) != null);
		assertEquals(MenuTab.NATIONAL, activity.getMenuTab().getCurrentPosition());
		NationalDetailFragment detail = (NationalDetailFragment) national(activity).getSubFragment(NationalFragment.FRAGMENT_DETAIL);
		assertEquals("1111051500", wd.getData(3, "Info", "A_code"));

		// page after page, each once its request is done
		View detailView = detail.getView();
		detailView.findViewById(R.id.TukboButton).performClick();
		waitFor(activity, () -> wd.checkData(WeatherDatas.MAP_TYPE_NEWSLIST));
		detailView.findViewById(R.id.NewsButton).performClick();
		waitFor(activity, () -> wd.getImageData(1, 0) != null);
		detailView.findViewById(R.id.TyphoonButton).performClick();
		waitFor(activity, () -> wd.getDownloadFinishCount(2) == 4);
		activity.selectNationalTab(NationalDetailFragment.POSITION_SATELLITE);
		assertEquals(NationalDetailFragment.POSITION_SATELLITE, detail.getCurrentPosition());
		waitFor(activity, () -> wd.getDownloadFinishCount(3) == 4);

		View satellite = page(detail, NationalDetailFragment.POSITION_SATELLITE);
		SeekBar satelliteBar = (SeekBar) satellite.findViewById(R.id.PlaySeekbar);
		seekByUser(satelliteBar, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(0, satelliteBar.getProgress());
		satellite.findViewById(R.id.PlayButton).performClick();
		activity.selectNationalTab(NationalDetailFragment.POSITION_RADAR);
		assertEquals(NationalDetailFragment.POSITION_RADAR, detail.getCurrentPosition());
		View radar = page(detail, NationalDetailFragment.POSITION_RADAR);
		SeekBar radarBar = (SeekBar) radar.findViewById(R.id.PlaySeekbar);
		radar.findViewById(R.id.PlayButton).performClick();

		assertTrue(AppHarness.idleUntil(() -> satelliteBar.getProgress() == 4 && radarBar.getProgress() == 4, 8000));
		assertTrue(shows(satellite, wd.getImageData(2, 4)));
		assertTrue(shows(radar, wd.getImageData(3, 4)));
		seekByUser(radarBar, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(4, radarBar.getProgress());
	}

	/** A page that finds a request running keeps trying from its own thread, and loads once the network is free. */
	@Test
	public void aPageThatFindsTheNetworkBusyLoadsWhenItIsFree() throws InterruptedException {
		MainActivity activity = start();
		WeatherDatas wd = activity.getWeatherDatas();
		Network network = ReflectionHelpers.getField(wd, "mNetwork");
		ReflectionHelpers.setField(network, "mConnecting", true);
		activity.selectNationalTab(NationalDetailFragment.POSITION_MAIN);
		settle();
		Thread.sleep(1000);
		assertNull(wd.getImageData(0, 0));
		ReflectionHelpers.setField(network, "mConnecting", false);
		waitFor(activity, () -> wd.getImageData(0, 0) != null);
	}

	private static String rowData(ListView rows, int position, String key, String subkey) {
		return ((HashMap<String, HashMap<String, String>>) rows.getAdapter().getItem(position)).get(key).get(subkey);
	}

	private static View rowView(ListView rows, int position) {
		return rows.getAdapter().getView(position, null, rows);
	}

	private static void seekByUser(SeekBar bar, int keyCode) {
		bar.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	private static boolean shows(View page, byte[] frame) {
		BitmapDrawable drawable = (BitmapDrawable) ((ImageView) page.findViewById(R.id.MapImageView)).getDrawable();
		return drawable.getBitmap().sameAs(BitmapFactory.decodeByteArray(frame, 0, frame.length));
	}

	/** Every <tag>value</tag> of the documents, as the app stored them, is found under its section. */
	@Test
	public void tagChainsFindEveryValueOfTheDocuments() {
		MainActivity activity = start();
		WeatherDatas wd = activity.getWeatherDatas();

		String doc = wd.getCurrentData(WeatherDatas.MAP_TYPE_MAIN);
		assertEquals(time(doc), wd.getData(0, "Info", "Time"));
		assertLeaves(doc.substring(0, doc.indexOf("</Info>")), wd, 0, null, "Info");
		assertTrue(assertSections(doc, wd, 0, null) > 30);
		assertLeaves(doc.substring(doc.indexOf("</Week_GC>")), wd, 0, null, "Life");

		Matcher info = Pattern.compile("<Info time=\"([^\"]*)\">(.*?)</Info>", Pattern.DOTALL).matcher(wd.getCurrentData(WeatherDatas.MAP_TYPE_MAP));
		int places = 0;
		for (; info.find(); places++) {
			String text = info.group(2);
			String[] keys = { leaf(text, "Area_W"), leaf(text, "Code") };
			assertEquals(info.group(1), wd.getData(2, keys, "Info", "Time"));
			assertEquals(keys[1], wd.getData(2, keys, "Info", "A_code"));
			assertEquals(leaf(text, "Area"), wd.getData(2, keys, "Info", "Area"));
			assertEquals(5, assertSections(text, wd, 2, keys));
		}
		assertTrue(places >= 12);

		doc = wd.getCurrentData(WeatherDatas.MAP_TYPE_NEWS);
		assertEquals(time(doc), wd.getData(1, "Tukbo", "Time"));
		assertLeaves(doc, wd, 1, null, "Tukbo");

		wd.startParsing(WeatherDatas.SERVER_FILE_TYPHOON, WeatherDatas.RESULT_TYPE_TYPHOON, false);
		waitFor(activity, () -> wd.getImageData(WeatherDatas.IMAGEDATA_TYPE_TYPHOON, 0) != null);
		doc = wd.getCurrentData(WeatherDatas.MAP_TYPE_NEWS);
		assertEquals(time(doc), wd.getData(1, "Typhoon", "Time"));
		assertLeaves(doc, wd, 1, null, "Typhoon");

		wd.startParsing(WeatherDatas.SERVER_DOMAIN_OLD_VELDEREX, WeatherDatas.SERVER_FOLDER_OLD, WeatherDatas.SERVER_FILE_NEWSLIST, WeatherDatas.RESULT_TYPE_NEWSLIST, false);
		waitFor(activity, () -> wd.checkData(WeatherDatas.MAP_TYPE_NEWSLIST));
		Matcher line = Pattern.compile("\\$(\\w+) = '(.*)';").matcher(wd.getCurrentData(WeatherDatas.MAP_TYPE_NEWSLIST));
		int values = 0;
		for (; line.find(); values++) assertEquals(line.group(2), wd.getData(7, "News", line.group(1)));
		assertEquals(15, values);
	}

	private static String time(String doc) {
		Matcher matcher = Pattern.compile("time=\"([^\"]*)\"").matcher(doc);
		assertTrue(matcher.find());
		return matcher.group(1);
	}

	static String leaf(String text, String tag) {
		Matcher matcher = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(text);
		assertTrue(tag, matcher.find());
		return matcher.group(1);
	}

	/** Checks the leaves of every section and returns how many sections there were. */
	private static int assertSections(String doc, WeatherDatas wd, int type, String[] keys) {
		Matcher section = Pattern.compile("<(Now|Daily_?\\d+|Time_\\d+|Week_\\d+|Week_GC)>(.*?)</\\1>", Pattern.DOTALL).matcher(doc);
		int count = 0;
		for (; section.find(); count++) assertLeaves(section.group(2), wd, type, keys, section.group(1));
		return count;
	}

	private static void assertLeaves(String text, WeatherDatas wd, int type, String[] keys, String key) {
		Matcher leaf = LEAF.matcher(text);
		assertTrue(key, leaf.find());
		do {
			String data = (keys == null) ? wd.getData(type, key, leaf.group(1)) : wd.getData(type, keys, key, leaf.group(1));
			assertEquals(key + "/" + leaf.group(1), leaf.group(2), data);
		} while (leaf.find());
	}

	@Test
	public void fahrenheitFromSetupConvertsTheMapAndTheRegionList() {
		assertEquals("30 99 -40 71", Utils.getFahr("-1") + " " + Utils.getFahr("37") + " " + Utils.getFahr("-40") + " " + Utils.getFahr("21.5"));

		MainActivity activity = start();
		WeatherDatas wd = activity.getWeatherDatas();
		NationalFragment national = openNational(activity);
		activity.findViewById(R.id.SettingButton).performClick();
		settle();
		View setup = ((SetupDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Setup")).getView();
		((ViewGroup) setup.findViewById(R.id.TempSwitchView)).getChildAt(1).performClick();
		setup.findViewById(R.id.CloseButton).performClick();
		settle();

		String unit = unit(activity, 1);
		assertTrue(wd.checkFahr() && !wd.setFahr(true));
		assertEquals(unit, wd.getTempUnit());
		assertEquals(Utils.getFahr(wd.getData(2, SEOUL, "Now", "n_t")) + unit, text(national.getView(), R.id.SeoulTextView));

		national.getView().findViewById(R.id.SeoulButton).performClick();
		settle();
		View list = national.getSubFragment(NationalFragment.FRAGMENT_LIST).getView();
		assertEquals(Utils.getFahr(daily(activity, SEOUL, 0, 1)) + unit, text(list, R.id.PmTempTextView));
		ListView rows = (ListView) list.findViewById(R.id.ListView);
		assertEquals(Utils.getFahr(rowData(rows, 0, "Now", "n_t")) + unit, text(rowView(rows, 0), R.id.TempTextView));
	}
}
