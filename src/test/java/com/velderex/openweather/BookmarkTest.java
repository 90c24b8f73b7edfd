package com.velderex.openweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {
	@Test
	public void bookmarkIsAddedBySearchShownPickedAndDeleted() {
		MainActivity a = AppHarness.startMain(AppHarness.SEOUL_LAT, AppHarness.SEOUL_LNG).get();
		ViewGroup strip = (ViewGroup) ((ViewGroup) a.findViewById(R.id.BookmarkView)).getChildAt(0);
		String now = a.getString(R.string.bookmark_now), add = a.getString(R.string.bookmark_add);
		assertEquals(List.of(now, add), titles(strip));

		strip.getChildAt(1).performClick();
		idle();
		DialogFragment dialog = dialog(a.getSupportFragmentManager(), "BookmarkAdd");
		EditText search = dialog.getView().findViewById(R.id.SearchEditText);
		ListView rows = dialog.getView().findViewById(R.id.LocationListView);
		search.setText("없는곳");
		idle();
		assertEquals(0, rows.getChildCount());
		search.setText("효자");
		idle();
		assertEquals(4, rows.getChildCount());
		rows.getChildAt(1).findViewById(R.id.ActionButton).performClick();
		idle();
		DialogFragment popup = dialog(dialog.getChildFragmentManager(), "Popup");
		assertEquals("강원도 춘천시 효자2동을(를) 즐겨찾기에 추가하시겠습니까?", AppHarness.text(popup.getView(), R.id.MessageTextView));
		// cancelled (a touch outside): the popup's fragment goes too, and nothing is added
		popup.getDialog().cancel();
		idle();
		assertNull(dialog.getChildFragmentManager().findFragmentByTag("Popup"));
		rows.getChildAt(1).findViewById(R.id.ActionButton).performClick();
		idle();
		dialog(dialog.getChildFragmentManager(), "Popup").getView().findViewById(R.id.YesButton).performClick();
		idle();
		search.setText("일도");
		idle();
		rows.getChildAt(0).findViewById(R.id.ActionButton).performClick();
		idle();
		dialog(dialog.getChildFragmentManager(), "Popup").getView().findViewById(R.id.YesButton).performClick();
		dialog.getView().findViewById(R.id.CloseButton).performClick();
		idle();
		assertEquals(List.of(now, "효자2동", "일도1동", add), titles(strip));

		AppHarness.waitForLoading(a);
		strip.getChildAt(1).performClick();
		assertTrue(shows(a, "강원도 춘천시 효자2동", "춘천"));
		// "Now" searches again: a fix near Daejeon gives the nearest place there.
		AppHarness.waitForLoading(a);
		strip.getChildAt(0).performClick();
		idle();
		shadowOf(AppHarness.locationManager()).simulateLocation(AppHarness.location(36.3510, 127.3860));
		assertTrue(shows(a, "대전광역시 서구 둔산2동", "대전"));
		AppHarness.waitForLoading(a);
		tapMenu(a, "강원도 춘천시 효자2동");
		assertTrue(shows(a, "강원도 춘천시 효자2동", "춘천"));

		tapMenu(a, a.getString(R.string.hotmenu_bookmark_edit));
		DialogFragment edit = dialog(a.getSupportFragmentManager(), "BookmarkEdit");
		ListView listed = edit.getView().findViewById(R.id.LocationListView);
		assertEquals("강원도 춘천시 효자2동", AppHarness.text(listed.getChildAt(0), R.id.TitleTextView));
		listed.getChildAt(0).findViewById(R.id.ActionButton).performClick();
		idle();
		assertEquals(1, listed.getChildCount());
		edit.getView().findViewById(R.id.CloseButton).performClick();
		idle();
		assertEquals(List.of(now, "일도1동", add), titles(strip));
		assertFalse(titles(a.findViewById(R.id.HotMenuListView)).contains("강원도 춘천시 효자2동"));
		// The reloaded strip has no highlight: a tap on the place that took the deleted one's
		// index loads it and moves the highlight there.
		AppHarness.waitForLoading(a);
		strip.getChildAt(1).performClick();
		assertTrue(shows(a, "제주특별자치도 제주시 일도1동", "제주"));
		assertEquals(View.VISIBLE, strip.getChildAt(1).findViewById(R.id.SelectImageView).getVisibility());
	}

	@Test
	public void drawerEntriesOpenWhatTheyNameAndItsSearchLoadsAPlace() {
		MainActivity a = AppHarness.startMain(AppHarness.SEOUL_LAT, AppHarness.SEOUL_LNG).get();
		DrawerLayout drawer = a.findViewById(R.id.DrawerLayout);
		View panel = a.findViewById(R.id.ListLayout);
		MenuTab tab = a.getMenuTab();
		FragmentManager fm = a.getSupportFragmentManager();
		AppHarness.waitForLoading(a);

		tapMenu(a, "생활지수");
		slide(a);
		assertFalse(drawer.isDrawerOpen(panel));
		LocationFragment location = (LocationFragment) tab.getAdapter().getFragment(MenuTab.LOCATION);
		assertTrue(location.getSubFragment(LocationFragment.FRAGMENT_LIFE) instanceof LifeFragment);
		a.onBackPressed();
		AppHarness.waitForLoading(a);
		tapMenu(a, "바다 날씨");
		assertTrue(location.getSubFragment(LocationFragment.FRAGMENT_SEA) instanceof SeaFragment);
		a.onBackPressed();
		AppHarness.waitForLoading(a);
		tapMenu(a, "레이더 영상");
		assertEquals(MenuTab.NATIONAL, tab.getCurrentPosition());
		NationalFragment national = (NationalFragment) tab.getAdapter().getFragment(MenuTab.NATIONAL);
		NationalDetailFragment detail = (NationalDetailFragment) national.getSubFragment(NationalFragment.FRAGMENT_DETAIL);
		assertEquals(NationalDetailFragment.POSITION_RADAR, detail.getCurrentPosition());
		AppHarness.waitForLoading(a);
		tapMenu(a, "여행 날씨");
		assertEquals(MenuTab.TRAVEL, tab.getCurrentPosition());
		tapMenu(a, "설정");
		dialog(fm, "Setup").dismiss();
		tapMenu(a, a.getString(R.string.hotmenu_bookmark_edit));
		dialog(fm, "BookmarkEdit").dismiss();
		idle();

		a.findViewById(R.id.ListButton).performClick();
		slide(a);
		assertTrue(drawer.isDrawerOpen(panel));
		((EditText) a.findViewById(R.id.SearchEditText)).setText("둔산");
		idle();
		PopupWindow popup = shadowOf(a.getApplication()).getLatestPopupWindow();
		ListView rows = popup.getContentView().findViewById(R.id.LocationListView);
		assertTrue(popup.isShowing());
		assertEquals(List.of("대전광역시 서구 둔산1동", "대전광역시 서구 둔산2동", "대전광역시 서구 둔산3동"), titles(rows));
		AppHarness.waitForLoading(a);
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		assertTrue(shows(a, "대전광역시 서구 둔산2동", "대전"));
		assertEquals(MenuTab.LOCATION, tab.getCurrentPosition());
		slide(a);
		assertFalse(drawer.isDrawerOpen(panel));
	}

	@Test
	public void locationTableGivesTheNearestPlaceAndMatchesPrefixes() {
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication());
		db.open();
		db.createLocation("1111051500", "서울특별시", "종로구", "청운효자동", 126.9706519, 37.5841367);
		db.createLocation("3017063000", "대전광역시", "서구", "둔산1동", 127.3879417, 36.3495194);
		db.createLocation("3017064000", "대전광역시", "서구", "둔산2동", 127.3856528, 36.3508472);
		db.createLocation("4211062000", "강원도", "춘천시", "효자1동", 127.7298194, 37.8694361);
		db.createLocation("4511171100", "전라북도", "전주시 완산구", "효자1동", 127.1321222, 35.8028694);

		assertEquals(List.of("둔산2동"), towns(db.fetchLocation(127.3860, 36.3510)));
		assertEquals(List.of("둔산1동"), towns(db.fetchLocation(127.3876, 36.3497)));
		assertEquals(List.of("청운효자동"), towns(db.fetchLocation(127.0, 37.6)));
		assertEquals(List.of("효자1동", "효자1동"), towns(db.fetchLocationForSearch("효자")));
		assertEquals(List.of("둔산1동", "둔산2동"), towns(db.fetchLocationForSearch("대전")));
		assertEquals(List.of("효자1동"), towns(db.fetchLocationForSearch("전주")));
		assertEquals(List.of(), towns(db.fetchLocationForSearch("효자동")));
		db.close();
	}

	/** True once the title bar and the Location page's observer line show the place. */
	static boolean shows(MainActivity a, String title, String observer) {
		View decor = a.getWindow().getDecorView();
		return AppHarness.idleUntil(() -> {
			View page = a.getMenuTab().getAdapter().getFragment(MenuTab.LOCATION).getView();
			return title.equals(AppHarness.text(decor, R.id.TitleTextView)) && AppHarness.text(page, R.id.ObserverTextView).startsWith(observer + " ");
		}, 10000);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Lets the drawer slide to its end. It moves only as its window is drawn, which a screen does
	 * every frame and the host does not: a frame is drawn once the slide's time has passed.
	 */
	static void slide(Activity a) {
		AppHarness.drawFrames(a, 1, 600);
	}

	static DialogFragment dialog(FragmentManager fm, String tag) {
		DialogFragment dialog = (DialogFragment) fm.findFragmentByTag(tag);
		assertTrue(tag, dialog != null && dialog.getDialog().isShowing());
		return dialog;
	}

	/** Opens the drawer with its button and taps the entry with this title. */
	static void tapMenu(MainActivity a, String title) {
		a.findViewById(R.id.ListButton).performClick();
		slide(a);
		ListView menu = a.findViewById(R.id.HotMenuListView);
		for (int i = 0; i < menu.getCount(); i++) {
			View row = menu.getAdapter().getView(i, null, menu);
			if (title.equals(AppHarness.text(row, R.id.TitleTextView))) {
				menu.performItemClick(row, i, i);
				idle();
				return;
			}
		}
		fail(title);
	}

	/** The TitleTextView texts of a strip's children or a list's rows. */
	static List<String> titles(ViewGroup group) {
		List<String> titles = new ArrayList<>();
		if (group instanceof ListView) {
			ListView list = (ListView) group;
			for (int i = 0; i < list.getCount(); i++) {
				titles.add(AppHarness.text(list.getAdapter().getView(i, null, list), R.id.TitleTextView));
			}
		} else {
			for (int i = 0; i < group.getChildCount(); i++) {
				titles.add(AppHarness.text(group.getChildAt(i), R.id.TitleTextView));
			}
		}
		return titles;
	}

	private static List<String> towns(Cursor c) {
		List<String> towns = new ArrayList<>();
		for (boolean row = c.getCount() > 0; row; row = c.moveToNext()) {
			towns.add(c.getString(c.getColumnIndexOrThrow("_Town")));
		}
		c.close();
		return towns;
	}
}
