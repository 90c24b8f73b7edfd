package com.velderex.openweather;

import static com.velderex.openweather.AppHarness.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Time, Week and Location tabs, the Life and Sea pages, refresh, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
	private MainActivity mActivity;

	@Test
	public void timeTabByButtonShowsHourlyRowsGraphAndTickingClock() {
		start();
		click(R.id.TimeButton);
		assertEquals(MenuTab.TIME, mActivity.getMenuTab().getCurrentPosition());
		assertEquals("시간별 날씨", text(decor(), R.id.TitleTextView));

		View page = page(MenuTab.TIME);
		GraphLayerScrollView list = (GraphLayerScrollView) page.findViewById(R.id.ListScrollView);
		int keys = 0;
		while (datas().getData(0, "Time_" + (keys + 1), "date") != null) keys++;
		assertTrue(keys > 0);
		assertEquals(keys, secondLayerCount(list));
		assertTrue(text(list.getFirstLayerItem(0), R.id.DateTextView).startsWith("오늘"));
		assertEquals(datas().getData(0, "Time_1", "date2") + "시", text(list.getSecondLayerItem(0, 0), R.id.TimeTextView));
		assertGraphDrawn(list.getGraphView(0), keys);

		assertClockTicks(page);
	}

	@Test
	public void weekTabBySwipeShowsADayPerRowWithAmPmAndGraph() {
		start();
		swipe(true);
		assertEquals(MenuTab.WEEK, mActivity.getMenuTab().getCurrentPosition());
		assertEquals("주간 날씨", text(decor(), R.id.TitleTextView));
		TabButton week = (TabButton) mActivity.findViewById(R.id.WeekButton);
		TabButton location = (TabButton) mActivity.findViewById(R.id.LocationButton);
		assertNotEquals(week.getTextView().getCurrentTextColor(), location.getTextView().getCurrentTextColor());

		GraphLayerScrollView list = (GraphLayerScrollView) page(MenuTab.WEEK).findViewById(R.id.ListScrollView);
		int days = 0;
		while (datas().getData(0, "Week_" + days, "date") != null) days++;
		assertEquals(days, list.getFirstLayerItemCount());
		assertEquals(datas().getDate(0, "Week_1", "date", false, false, true), text(list.getFirstLayerItem(1), R.id.DateTextView));
		for (int day = 0; day < days; day++) {
			assertEquals("오전", text(list.getSecondLayerItem(day, 0), R.id.AmPmTextView));
			assertEquals("오후", text(list.getSecondLayerItem(day, 1), R.id.AmPmTextView));
		}
		assertGraphDrawn(list.getGraphView(0), days * 2);

		swipe(true);
		assertEquals(MenuTab.TIME, mActivity.getMenuTab().getCurrentPosition());
		swipe(false);
		assertEquals(MenuTab.WEEK, mActivity.getMenuTab().getCurrentPosition());
	}

	@Test
	public void locationTabFollowsTheVariantChosenInSetup() {
		start();
		View decor = decor();
		assertTrue(location() instanceof LocationAFragment);
		assertEquals(datas().getData(0, "Now", "wea"), text(page(MenuTab.LOCATION), R.id.WeatherTextView));
		int textA = ((TextView) decor.findViewById(R.id.TitleTextView)).getCurrentTextColor();

		chooseVariant(R.id.UiBTextView);
		assertTrue(location() instanceof LocationBFragment);
		assertEquals(datas().getData(0, "Week_0", "s_s"), text(page(MenuTab.LOCATION), R.id.SunRisingTextView));
		assertEquals(mActivity.getResources().getColor(R.color.titlebar_text_1), ((TextView) decor.findViewById(R.id.TitleTextView)).getCurrentTextColor());
		assertEquals(R.drawable.bg_top, shadowOf(decor.findViewById(R.id.TitleLayout).getBackground()).getCreatedFromResId());

		chooseVariant(R.id.UiCTextView);
		assertTrue(location() instanceof LocationCFragment);
		GraphLayerScrollView list = (GraphLayerScrollView) page(MenuTab.LOCATION).findViewById(R.id.ListScrollView);
		assertEquals(mActivity.getString(R.string.locaton_c_now), text(list.getSecondLayerItem(0, 0), R.id.TimeTextView));
		assertEquals(textA, ((TextView) decor.findViewById(R.id.TitleTextView)).getCurrentTextColor());
	}

	@Test
	public void lifePageFromTheDrawerShowsFiveIndicesWithLevelBars() throws Exception {
		start();
		openFromDrawer(0);
		BaseFragment life = location().getSubFragment(LocationFragment.FRAGMENT_LIFE);
		assertTrue(life instanceof LifeFragment);
		int[] values = { R.id.UltraTextView, R.id.OutingTextView, R.id.CarwashTextView, R.id.UmbrellaTextView, R.id.WashTextView };
		int[] sticks = { R.id.UltraStickView, R.id.OutingStickView, R.id.CarwashStickView, R.id.UmbrellaStickView, R.id.WashStickView };
		int[] keys = { 4, 3, 2, 1, 5 };
		Field level = LevelStickView.class.getDeclaredField("mLevel");
		level.setAccessible(true);
		for (int i = 0; i < keys.length; i++) {
			String value = datas().getData(0, "Life", "j_j_" + keys[i]);
			assertEquals(value, text(life.getView(), values[i]));
			assertEquals(Integer.parseInt(value) / 10, level.getInt(life.getView().findViewById(sticks[i])));
		}
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.BookmarkView).getVisibility());

		// its own refresh button reloads it and shows the new data
		final TextView uv = (TextView) life.getView().findViewById(R.id.UltraTextView);
		uv.setText("");
		AppHarness.waitForLoading(mActivity);
		life.getView().findViewById(R.id.RefreshButton).performClick();
		assertTrue(AppHarness.idleUntil(() -> uv.getText().toString().equals(datas().getData(0, "Life", "j_j_4")), 10000));

		life.getView().findViewById(R.id.BackButton).performClick();
		settle();
		assertNull(location().getSubFragment(LocationFragment.FRAGMENT_LIFE));
	}

	@Test
	public void seaPageAndItsDetailOpenFromTheDrawerInVariantC() {
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication());
		db.open();
		db.createSetup(SetupDialogFragment.KEY_TYPE_UI, MenuTab.LOCATION_C);
		db.close();
		start();
		assertTrue(location() instanceof LocationCFragment);

		openFromDrawer(4);
		final View sea = location().getSubFragment(LocationFragment.FRAGMENT_SEA).getView();
		assertTrue(AppHarness.idleUntil(() -> text(sea, R.id.JejuTextView).length() > 0, 10000));
		String[] jeju = { datas().getSeaCode(12) };
		assertEquals(datas().getData(6, jeju, "Daily0", "wh") + "m", text(sea, R.id.JejuTextView));
		assertEquals(View.GONE, mActivity.findViewById(R.id.BookmarkView).getVisibility());

		sea.findViewById(R.id.JejuOffButton).performClick();
		final String[] far = { datas().getSeaCode(13) };
		assertTrue(AppHarness.idleUntil(() -> datas().getData(6, far, "Info", "Area") != null
				&& text(detail(), R.id.TitleTextView).equals(datas().getData(6, far, "Info", "Area")), 10000));
		assertEquals(datas().getDate(6, far, "Daily0", "date", false, false, true), text(detail(), R.id.Date1TextView));

		// the life page takes the place of both; a new sea page opens its detail again
		openFromDrawer(0);
		openFromDrawer(4);
		location().getSubFragment(LocationFragment.FRAGMENT_SEA).getView().findViewById(R.id.JejuOffButton).performClick();
		settle();
		assertNotNull(detail());
	}

	@Test
	public void refreshReloadsTheShownPage() {
		start();
		click(R.id.TimeButton);
		info(0).put("Time", "2000-01-01 00:00");
		View page = page(MenuTab.TIME);
		AppHarness.waitForLoading(mActivity);
		click(R.id.RefreshButton);
		assertTrue(AppHarness.idleUntil(() -> !datas().getData(0, "Info", "Time").startsWith("2000"), 10000));
		settle();
		assertEquals(datas().getDateTime(0, "Info", "Time"), text(page(MenuTab.TIME), R.id.RefreshDateTimeTextView));
		assertNotEquals(page, page(MenuTab.TIME));
		assertClockTicks(page(MenuTab.TIME));
	}

	@Test
	public void refreshReloadsTheOpenSubPageAndBackStillClosesIt() {
		start();
		openFromDrawer(4);
		View sea = location().getSubFragment(LocationFragment.FRAGMENT_SEA).getView();
		assertTrue(AppHarness.idleUntil(() -> text(sea, R.id.WestCenterTextView).length() > 0, 10000));
		sea.findViewById(R.id.WestCenterFrontButton).performClick();
		final String[] code = { datas().getSeaCode(0) };
		assertTrue(AppHarness.idleUntil(() -> text(detail(), R.id.TitleTextView).length() > 0, 10000));
		String area = datas().getData(6, code, "Info", "Area");
		HashMap<String, String> info = (HashMap<String, String>) datas().getData(6, code).get("Info");
		info.put("Area", "?");

		// the sea page is still loading the other areas one by one; a refresh while busy sends nothing
		AppHarness.waitForLoading(mActivity);
		click(R.id.RefreshButton);
		assertTrue(AppHarness.idleUntil(() -> area.equals(text(detail(), R.id.TitleTextView)), 10000));

		mActivity.onBackPressed();
		settle();
		assertNull(location().getSubFragment(LocationFragment.FRAGMENT_SEA_DETAIL));
		assertTrue(location().getSubFragment(LocationFragment.FRAGMENT_SEA).isVisible());
		mActivity.onBackPressed();
		settle();
		assertEquals(-1, location().checkSubFragment());
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.BookmarkView).getVisibility());
	}

	@Test
	public void dateAndTimeLabels() {
		WeatherDatas datas = newDatas();
		HashMap<String, String> info = (HashMap<String, String>) datas.getMap(0).get("Info");
		info.put("Am", "2026-12-18 00:05");
		info.put("Noon", "2026-12-18 12:30");
		info.put("Pm", "2026-12-20 13:05");
		assertEquals("2026.12.18(금) AM 00:05", datas.getDateTime(0, "Info", "Am"));
		assertEquals("2026.12.18(금) PM 12:30", datas.getDateTime(0, "Info", "Noon"));
		assertEquals("2026.12.20(일) PM 01:05", datas.getDateTime(0, "Info", "Pm"));
		assertEquals("2026.12.18 00:05", datas.getDateTimeForPurePoint(0, "Info", "Am"));

		Calendar day = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"));
		SimpleDateFormat form = new SimpleDateFormat("yyyy/MM/dd", Locale.ROOT);
		form.setTimeZone(day.getTimeZone());
		String[] week = { "일", "월", "화", "수", "목", "금", "토" };
		String[] names = { "오늘", "내일", "모레", "글피", "그글피" };
		HashMap<String, HashMap> sea = new HashMap<String, HashMap>();
		sea.put("Daily0", info);
		datas.getMap(0).put("Sea", sea);
		for (int i = 0; i <= names.length; i++) {
			String weekday = week[day.get(Calendar.DAY_OF_WEEK) - 1];
			String date = form.format(day.getTime());
			info.put("D", date + " " + weekday + " " + (i % 2 == 0 ? "오전" : "오후"));
			String plain = date.substring(5).replace('/', '.') + "(" + weekday + ")";
			assertEquals(i < names.length ? names[i] + " " + plain : null, datas.getDate(0, "Info", "D", true, false, true));
			assertEquals(date.substring(0, 4) + "." + plain, datas.getDate(0, "Info", "D", false, true, true));
			assertEquals((day.get(Calendar.MONTH) + 1) + "월 " + day.get(Calendar.DATE) + "일(" + weekday + ")", datas.getDate(0, "Info", "D", false, false, false));
			assertArrayEquals(new int[] { i, i % 2 }, datas.getDateState(0, new String[] { "Sea" }, "Daily0", "D"));
			day.add(Calendar.DATE, 1);
		}

		info.put("S", "x 09:40");
		assertEquals("오전 09:40", datas.getTime(0, "Info", "S", true));
		info.put("S", "x 12:10");
		assertEquals("PM 12:10", datas.getTime(0, "Info", "S", false));
		info.put("S", "x 15:30");
		assertEquals("오후 3:30", datas.getTime(0, "Info", "S", true));
	}

	@Test
	public void fineDustLevelBounds() {
		WeatherDatas datas = newDatas();
		HashMap<String, String> now = (HashMap<String, String>) datas.getMap(0).get("Info");
		String[] values = { "0", "30", "31", "80", "81", "150", "151", "999" };
		String[] texts = { "좋음", "좋음", "보통", "보통", "나쁨", "나쁨", "매우나쁨", "매우나쁨" };
		int[] bgs = { R.drawable.dust_condition_bg01, R.drawable.dust_condition_bg01, R.drawable.dust_condition_bg02, R.drawable.dust_condition_bg02,
				R.drawable.dust_condition_bg03, R.drawable.dust_condition_bg03, R.drawable.dust_condition_bg04, R.drawable.dust_condition_bg04 };
		int[] colors = { R.color.finedust_good, R.color.finedust_good, R.color.finedust_normal, R.color.finedust_normal,
				R.color.finedust_bad, R.color.finedust_bad, R.color.finedust_verybad, R.color.finedust_verybad };
		for (int i = 0; i < values.length; i++) {
			now.put("n_pm", values[i]);
			WeatherDatas.FineDust dust = datas.getFinedust(0, "Info", "n_pm");
			assertEquals(values[i], dust.mNum);
			assertEquals(values[i], texts[i], dust.mText);
			assertEquals(values[i], bgs[i], dust.mBgId);
			assertEquals(values[i], RuntimeEnvironment.getApplication().getResources().getColor(colors[i]), dust.mTextColor);
		}
		now.put("n_pm", "-");
		assertNull(datas.getFinedust(0, "Info", "n_pm"));
	}

	@Test
	public void graphScaling() throws Exception {
		// {origin, divide}: the lowest value and the span, widened to the minimum around the
		// rounded-up mean
		assertArrayEquals(new int[] { -5, 25 }, Utils.getOriginDivideForGraph(new int[] { 3, -5, 20 }, 10));
		assertArrayEquals(new int[] { 7, 10 }, Utils.getOriginDivideForGraph(new int[] { 10, 12, 14 }, 10));
		assertArrayEquals(new int[] { 8, 10 }, Utils.getOriginDivideForGraph(new int[] { 12, 13, 12 }, 10));
		assertArrayEquals(new int[] { -7, 10 }, Utils.getOriginDivideForGraph(new int[] { -3, -2 }, 10));

		// The lowest point sits on the bottom edge and the highest under the label room at the top.
		GraphView graph = new GraphView(RuntimeEnvironment.getApplication());
		graph.layout(0, 0, 400, 110);
		graph.setPointType(R.drawable.point_blue, 10);
		int[] points = { 3, -5, 20, 0 };
		int[] od = Utils.getOriginDivideForGraph(points, 10);
		graph.setPoints(points, null, 1, od[0], od[1]);
		graph.draw();
		Field field = GraphView.class.getDeclaredField("mPointRect");
		field.setAccessible(true);
		Rect[] rects = (Rect[]) field.get(graph);
		// 25 steps of (110 - 10) / 25 = 4 px above the bottom point (centre 105)
		assertEquals(new Rect(45, 68, 55, 78), rects[0]);
		assertEquals(new Rect(145, 100, 155, 110), rects[1]);
		assertEquals(new Rect(245, 0, 255, 10), rects[2]);
		assertEquals(new Rect(345, 80, 355, 90), rects[3]);
	}

	@Test
	public void viewsMadeInCodeOrFromBareAttributes() {
		Context app = RuntimeEnvironment.getApplication();
		// A row made in code has no dividers: items stand one after the other.
		GraphLayerScrollView row = new GraphLayerScrollView(app);
		row.setSubLayoutIds(R.layout.week_day, R.id.ItemsLayout, R.layout.week_item);
		row.addFirstLayerItem();
		View second = row.addFirstLayerItem();
		assertEquals(2, row.getFirstLayerItemCount());
		assertEquals(second, row.getFirstLayerItem(1));
		// With a divider layout an empty row counts no item.
		row = new GraphLayerScrollView(app, Robolectric.buildAttributeSet().addAttribute(R.attr.graphLayerFirstDivider, "@layout/week_item").build());
		row.setSubLayoutIds(R.layout.week_day, R.id.ItemsLayout, R.layout.week_item);
		assertEquals(0, row.getFirstLayerItemCount());
		row.addFirstLayerItem();
		row.addFirstLayerItem();
		assertEquals(2, row.getFirstLayerItemCount());
		row.clear();
		assertEquals(0, row.getFirstLayerItemCount());

		SwitchView switchview = new SwitchView(app);
		switchview.getChildAt(1).performClick();
		assertEquals(android.R.drawable.checkbox_on_background, shadowOf(switchview.getChildAt(1).getBackground()).getCreatedFromResId());
		TabButton tab = new TabButton(app);
		tab.select(TabButton.SELECT_TRUE);
		tab.select(TabButton.SELECT_FALSE);
		assertEquals(1f, tab.getImageView().getAlpha(), 0f);

		// A bar whose level never came draws its background only; a layout click handler is kept.
		LevelStickView stick = new LevelStickView(app, Robolectric.buildAttributeSet().build());
		stick.draw(new Canvas(Bitmap.createBitmap(60, 10, Bitmap.Config.ARGB_8888)));
		AttributeSet onTap = Robolectric.buildAttributeSet().addAttribute(android.R.attr.onClick, "onTap").build();
		assertTrue(new RelativeLayoutButton(app, onTap).hasOnClickListeners());
		assertTrue(new LinearLayoutButton(app, onTap).hasOnClickListeners());
	}

	// ---------------------------------------------------------------- helpers

	private void start() {
		mActivity = AppHarness.startMain(AppHarness.SEOUL_LAT, AppHarness.SEOUL_LNG).get();
		settle();
	}

	private WeatherDatas datas() {
		return mActivity.getWeatherDatas();
	}

	private static WeatherDatas newDatas() {
		WeatherDatas datas = new WeatherDatas(RuntimeEnvironment.getApplication(), null, new Handler(Looper.getMainLooper()));
		datas.createMain("<Info time=\"2026-12-18 07:00\"><Area>a</Area><A_code>1</A_code></Info><Now></Now><Week_GC></Week_GC>", 0);
		return datas;
	}

	private HashMap<String, String> info(int type) {
		return (HashMap<String, String>) datas().getMap(type).get("Info");
	}

	private View decor() {
		return mActivity.getWindow().getDecorView();
	}

	private View page(int type) {
		return mActivity.getMenuTab().getAdapter().getFragment(type).getView();
	}

	private LocationFragment location() {
		return (LocationFragment) mActivity.getMenuTab().getAdapter().getFragment(MenuTab.LOCATION);
	}

	private View detail() {
		BaseFragment detail = location().getSubFragment(LocationFragment.FRAGMENT_SEA_DETAIL);
		return detail == null ? null : detail.getView();
	}

	private void click(int id) {
		mActivity.findViewById(id).performClick();
		settle();
	}

	/** Runs the main looper frame by frame and draws the window, as the screen would. */
	private void settle() {
		AppHarness.drawFrames(mActivity, 15, 50);
	}

	/** A finger drag across the top of the pager (above the lists): to the right shows the tab before. */
	private void swipe(boolean right) {
		ViewPager pager = (ViewPager) mActivity.findViewById(R.id.TabViewPager);
		int width = pager.getWidth(), y = pager.getHeight() / 12;
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i <= 10; i++) {
			float x = width * (right ? 0.1f + 0.08f * i : 0.9f - 0.08f * i);
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent event = MotionEvent.obtain(down, down + 10 * i, action, x, y, 0);
			pager.dispatchTouchEvent(event);
			event.recycle();
		}
		settle();
	}

	private void chooseVariant(int textId) {
		click(R.id.SettingButton);
		View setup = ((DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("Setup")).getView();
		setup.findViewById(textId).performClick();
		setup.findViewById(R.id.CloseButton).performClick();
		settle();
		AppHarness.waitForLoading(mActivity);
		settle();
	}

	/** Opens the drawer by its button and picks the nth fixed entry (hotmenu_title). */
	private void openFromDrawer(int entry) {
		click(R.id.ListButton);
		ListView list = (ListView) mActivity.findViewById(R.id.HotMenuListView);
		String title = mActivity.getResources().getStringArray(R.array.hotmenu_title)[entry];
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (text(row, R.id.TitleTextView).equals(title)) {
				list.performItemClick(row, i, i);
				settle();
				assertFalse(((DrawerLayout) mActivity.findViewById(R.id.DrawerLayout)).isDrawerOpen(mActivity.findViewById(R.id.ListLayout)));
				return;
			}
		}
		throw new AssertionError("no drawer entry " + title);
	}

	private static int secondLayerCount(GraphLayerScrollView list) {
		int count = 0;
		for (int i = 0; i < list.getFirstLayerItemCount(); i++) {
			count += ((ViewGroup) list.getFirstLayerItem(i).findViewById(R.id.ItemsLayout)).getChildCount();
		}
		return count;
	}

	private static void assertGraphDrawn(GraphView graph, int points) {
		assertNotNull(graph);
		try {
			Field field = GraphView.class.getDeclaredField("mPointRect");
			field.setAccessible(true);
			Rect[] rects = (Rect[]) field.get(graph);
			assertEquals(points, rects.length);
			for (Rect rect : rects) {
				assertTrue(rect.toString(), rect.top >= 0 && rect.bottom <= graph.getHeight() && rect.right <= graph.getWidth());
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private void assertClockTicks(View page) {
		final TextView clock = (TextView) page.findViewById(R.id.DateTimeTextView);
		assertTrue(AppHarness.idleUntil(() -> clock.getText().length() > 0, 3000));
		String first = clock.getText().toString();
		assertTrue(first, first.matches("\\d{4}\\.\\d\\d\\.\\d\\d\\([일월화수목금토]\\) \\d\\d:\\d\\d:\\d\\d"));
		assertTrue(AppHarness.idleUntil(() -> !clock.getText().toString().equals(first), 3000));
	}
}
