package com.velderex.openweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static kr.solbedor.SolbedorAdsTest.find;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;


import kr.solbedor.SolbedorAdsTest;
import kr.solbedor.sdk.views.SolbedorHalfScreenAds;
import kr.solbedor.sdk.views.TButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 9: back closes the drawer or a sub-page first; twice within 2.5 s runs the exit ad flow. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExitTest {
	@Test
	public void backTwiceShowsTheExitAdWhoseCloseButtonFinishesTheApp() throws Exception {
		SolbedorAdsTest.resetSdk();
		MainActivity activity = AppHarness.startMain(AppHarness.SEOUL_LAT, AppHarness.SEOUL_LNG).get();
		back(activity);
		back(activity);

		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup instanceof SolbedorHalfScreenAds);
		assertTrue(popup.isShowing());
		View decor = popup.getWindow().getDecorView();
		assertTrue(AppHarness.idleUntil(() -> adUrl(decor) != null, 10000));
		String url = adUrl(decor);
		assertTrue(url, url.startsWith("https://sdk.adnet.example/ads/sdk/showsdkbox/halffullsize.html?Package_Name=com.velderex.openweather&"));

		find(decor, TButton.class).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(popup.isShowing());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backClosesDrawerThenSubPageThenOnlyWarnsUnlessPressedAgainIn2500ms() throws Exception {
		MainActivity activity = AppHarness.startMain(AppHarness.SEOUL_LAT, AppHarness.SEOUL_LNG).get();
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.DrawerLayout);
		View drawerLayout = activity.findViewById(R.id.ListLayout);
		String exitMessage = activity.getString(R.string.exit_message);
		int toasts = ShadowToast.shownToastCount();

		activity.findViewById(R.id.ListButton).performClick();
		settle(activity);
		assertTrue(drawer.isDrawerOpen(drawerLayout));
		back(activity);
		settle(activity);
		assertFalse(drawer.isDrawerOpen(drawerLayout));

		// The drawer's first fixed entry opens the Life page on the Location tab.
		activity.findViewById(R.id.ListButton).performClick();
		settle(activity);
		ListView list = (ListView) activity.findViewById(R.id.HotMenuListView);
		int life = list.getAdapter().getCount() - 9;
		list.performItemClick(list.getAdapter().getView(life, null, list), life, life);
		settle(activity);
		BaseFragment location = activity.getMenuTab().getAdapter().getFragment(MenuTab.LOCATION);
		assertEquals(0, location.checkSubFragment());
		back(activity);
		settle(activity);
		assertEquals(-1, location.checkSubFragment());
		assertEquals(toasts, ShadowToast.shownToastCount());

		back(activity);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(exitMessage, ShadowToast.getTextOfLatestToast());
		// The 2.5 s window is in the phone's wall-clock time.
		Thread.sleep(2600);
		back(activity);
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
		assertFalse(ShadowDialog.getLatestDialog() instanceof SolbedorHalfScreenAds);
		assertFalse(activity.isFinishing());
	}

	private static void back(MainActivity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs a second of frames, each drawn as the screen would be, so the drawer's slide ends. */
	private static void settle(MainActivity activity) {
		AppHarness.drawFrames(activity, 60, 16);
	}

	private static String adUrl(View decor) {
		WebView web = find(decor, WebView.class);
		return web == null ? null : shadowOf(web).getLastLoadedUrl();
	}
}
