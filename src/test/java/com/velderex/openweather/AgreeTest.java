package com.velderex.openweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.view.View;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The first run: no KEY_AGREE extra and no bookmarks yet, so the agree dialog comes first. */
@RunWith(RobolectricTestRunner.class)
public class AgreeTest {
	@Test
	public void agreeGoesOnOnlyWithAllItemsChecked() {
		AppHarness.startServers();
		// The phone's last fix, which the search's 10 s fallback reads on a slow machine.
		shadowOf(AppHarness.locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, AppHarness.location(AppHarness.SEOUL_LAT, AppHarness.SEOUL_LNG));
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		DialogFragment agree = BookmarkTest.dialog(a.getSupportFragmentManager(), "Agree");
		View v = agree.getView();
		v.findViewById(R.id.UseLayout).performClick();
		v.findViewById(R.id.PersonalLayout).performClick();
		v.findViewById(R.id.OkButton).performClick();
		assertEquals(a.getString(R.string.agree_check_message), ShadowToast.getTextOfLatestToast());
		assertTrue(agree.getDialog().isShowing());
		assertEquals(R.drawable.form_unchecked, SetupTest.image(v, R.id.AllImageView));
		v.findViewById(R.id.LocationLayout).performClick();
		assertEquals(R.drawable.form_checked, SetupTest.image(v, R.id.AllImageView));
		v.findViewById(R.id.OkButton).performClick();
		BookmarkTest.idle();
		assertFalse(agree.isAdded());

		ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
		AppHarness.grantLocation();
		int granted = PackageManager.PERMISSION_GRANTED;
		a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { granted, granted });
		AppHarness.giveFix(a, AppHarness.SEOUL_LAT, AppHarness.SEOUL_LNG);
		assertEquals("서울특별시 종로구 청운효자동", AppHarness.text(a.getWindow().getDecorView(), R.id.TitleTextView));
		assertEquals(Set.of(SetupTest.NEWS, SetupTest.WEATHER), SetupTest.topics());
	}

	@Test
	public void refusingTheAgreementClosesTheApp() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		BookmarkTest.dialog(a.getSupportFragmentManager(), "Agree").getDialog().onBackPressed();
		BookmarkTest.idle();
		assertTrue(a.isFinishing());
	}
}
