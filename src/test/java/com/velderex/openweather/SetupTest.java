package com.velderex.openweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
	static final String NEWS = "openweather_news", WEATHER = "openweather_weather";

	@Test
	public void setupIsAppliedOnCloseAndPushTopicsFollowIt() {
		MainActivity a = AppHarness.startMain(AppHarness.SEOUL_LAT, AppHarness.SEOUL_LNG).get();
		AppHarness.waitForLoading(a);
		int iconA = image(page(a), R.id.WeatherImageView);
		DialogFragment setup = openSetup(a);
		View v = setup.getView();
		((ViewGroup) v.findViewById(R.id.TempSwitchView)).getChildAt(1).performClick();
		v.findViewById(R.id.UiCTextView).performClick();
		v.findViewById(R.id.IconBButton).performClick();
		BookmarkTest.idle();
		DialogFragment icon = BookmarkTest.dialog(setup.getChildFragmentManager(), "Icon");
		assertEquals("날씨 아이콘 스타일 B", AppHarness.text(icon.getView(), R.id.TitleTextView));
		assertEquals(R.drawable.img_weather_list_b, image(icon.getView(), R.id.IconImageView));
		icon.getView().findViewById(R.id.BackButton).performClick();
		BookmarkTest.idle();
		assertFalse(icon.isAdded());
		// closed by a touch outside: gone too
		v.findViewById(R.id.IconBButton).performClick();
		BookmarkTest.idle();
		icon = BookmarkTest.dialog(setup.getChildFragmentManager(), "Icon");
		icon.getDialog().cancel();
		BookmarkTest.idle();
		assertFalse(icon.isAdded());
		v.findViewById(R.id.IconBImageView).performClick();
		v.findViewById(R.id.NewsImageButton).performClick();
		v.findViewById(R.id.WeatherImageButton).performClick();
		v.findViewById(R.id.AppLayoutButton).performClick();
		assertEquals("market://details?id=com.velderex.openweather", shadowOf(a).getNextStartedActivity().getDataString());
		// with no app-store client on the device the tap does nothing
		shadowOf(a.getApplication()).checkActivities(true);
		v.findViewById(R.id.AppLayoutButton).performClick();
		shadowOf(a.getApplication()).checkActivities(false);
		assertFalse(a.getWeatherDatas().checkFahr());

		v.findViewById(R.id.CloseButton).performClick();
		AppHarness.waitForLoading(a);
		assertTrue(a.getWeatherDatas().checkFahr());
		assertTrue(a.getMenuTab().getAdapter().getFragment(MenuTab.LOCATION) instanceof LocationCFragment);
		assertNotEquals(iconA, image(page(a), R.id.WeatherImageView));
		assertEquals(Set.of(NEWS, WEATHER), topics());

		setup = openSetup(a);
		setup.getView().findViewById(R.id.NewsImageButton).performClick();
		setup.getView().findViewById(R.id.CloseButton).performClick();
		AppHarness.waitForLoading(a);
		assertEquals(Set.of(WEATHER), topics());

		// A token refresh reaches the app's service through the action it is declared for.
		ResolveInfo service = a.getPackageManager().resolveService(new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(a.getPackageName()), 0);
		assertEquals(BaseFirebaseInstanceIdService.class.getName(), service.serviceInfo.name);
		Robolectric.buildService(BaseFirebaseInstanceIdService.class).create().get().onTokenRefresh();
	}

	@Test
	public void setupIsKeptAndReadAgainAfterARestart() {
		ActivityController<MainActivity> first = AppHarness.startMain(AppHarness.SEOUL_LAT, AppHarness.SEOUL_LNG);
		AppHarness.waitForLoading(first.get());
		View v = openSetup(first.get()).getView();
		ViewGroup temp = v.findViewById(R.id.TempSwitchView);
		temp.getChildAt(1).performClick();
		temp.getChildAt(0).performClick();
		temp.getChildAt(1).performClick();
		v.findViewById(R.id.UiBTextView).performClick();
		v.findViewById(R.id.IconDImageView).performClick();
		v.findViewById(R.id.CloseButton).performClick();
		AppHarness.waitForLoading(first.get());
		first.pause().stop().destroy();

		MainActivity a = AppHarness.startMain(AppHarness.SEOUL_LAT, AppHarness.SEOUL_LNG).get();
		assertTrue(a.getWeatherDatas().checkFahr());
		assertTrue(a.getMenuTab().getAdapter().getFragment(MenuTab.LOCATION) instanceof LocationBFragment);
		AppHarness.waitForLoading(a);
		v = openSetup(a).getView();
		assertEquals(R.drawable.form_unchecked, image(v, R.id.UiAImageView));
		assertEquals(R.drawable.form_checked, image(v, R.id.UiBImageView));
		assertEquals(R.drawable.form_unchecked, image(v, R.id.IconAImageView));
		assertEquals(R.drawable.form_checked, image(v, R.id.IconDImageView));
	}

	static DialogFragment openSetup(MainActivity a) {
		a.findViewById(R.id.SettingButton).performClick();
		BookmarkTest.idle();
		return BookmarkTest.dialog(a.getSupportFragmentManager(), "Setup");
	}

	/** The push server's record of this app's topics (the stand-in's own set). */
	static Set<String> topics() {
		return ReflectionHelpers.getField(FirebaseMessaging.getInstance(), "topics");
	}

	static View page(MainActivity a) {
		return a.getMenuTab().getAdapter().getFragment(MenuTab.LOCATION).getView();
	}

	static int image(View root, int id) {
		return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
