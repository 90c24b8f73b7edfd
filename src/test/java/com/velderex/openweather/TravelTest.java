package com.velderex.openweather;

import static com.velderex.openweather.AppHarness.text;
import static com.velderex.openweather.NationalTest.settle;
import static com.velderex.openweather.NationalTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The Travel tab: the form with its three dialogs, the result page and its share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TravelTest {
	private static final int[] START = { R.id.StartYearMonthTextView, R.id.StartDayTextView, R.id.StartWeekTextView, R.id.StartTimeTextView };
	private static final int[] END = { R.id.EndYearMonthTextView, R.id.EndDayTextView, R.id.EndWeekTextView, R.id.EndTimeTextView };

	private static TravelFragment openTravel(MainActivity activity) {
		activity.findViewById(R.id.TravelButton).performClick();
		settle();
		assertEquals(MenuTab.TRAVEL, activity.getMenuTab().getCurrentPosition());
		return (TravelFragment) activity.getMenuTab().getAdapter().getFragment(MenuTab.TRAVEL);
	}

	private static Dialog open(TravelFragment travel, int layout, String tag) {
		travel.getView().findViewById(layout).performClick();
		settle();
		return ((DialogFragment) travel.getChildFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	private static void setTime(TravelFragment travel, int layout, int hour, int minute) {
		TimePickerDialog dialog = (TimePickerDialog) open(travel, layout, "Time");
		dialog.updateTime(hour, minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** Moves the calendar on to the day's month and taps the day's cell. */
	private static void pickDay(Dialog dialog, LocalDate day) {
		CalendarView calendar = (CalendarView) dialog.findViewById(R.id.CalendarView);
		for (long m = LocalDate.now().withDayOfMonth(1).until(day.withDayOfMonth(1)).toTotalMonths(); m > 0; m--) {
			calendar.findViewById(R.id.NextButton).performClick();
		}
		String tag = day.getYear() + "," + (day.getMonthValue() - 1) + "," + (day.getDayOfWeek().getValue() % 7 + 1);
		for (int i = 7; i < 49; i++) {
			TextView cell = (TextView) ((ViewGroup) calendar.getChildAt(i / 7)).getChildAt(i % 7);
			if (tag.equals(cell.getTag()) && cell.getText().toString().equals("" + day.getDayOfMonth())) cell.performClick();
		}
		settle();
	}

	/** the row's texts as the form shows them for the date and time */
	private static String row(MainActivity activity, LocalDate day, String time) {
		return String.format("%d.%02d %02d %s %s", day.getYear(), day.getMonthValue(), day.getDayOfMonth(), week(activity, day, R.array.day_of_week_full), time);
	}

	private static String row(View form, int[] ids) {
		return text(form, ids[0]) + " " + text(form, ids[1]) + " " + text(form, ids[2]) + " " + text(form, ids[3]);
	}

	/** the result page's date and time */
	private static String dateTime(MainActivity activity, LocalDate day, String time) {
		return String.format("%d.%02d.%02d(%s) %s", day.getYear(), day.getMonthValue(), day.getDayOfMonth(), week(activity, day, R.array.day_of_week), time);
	}

	private static String week(MainActivity activity, LocalDate day, int array) {
		return activity.getResources().getStringArray(array)[day.getDayOfWeek().getValue() % 7];
	}

	@Test
	public void tripThroughSearchCalendarAndTimeShowsBothEndsSharesAndOpensTheDetail() throws Exception {
		MainActivity activity = NationalTest.start();
		WeatherDatas wd = activity.getWeatherDatas();
		TravelFragment travel = openTravel(activity);
		View form = travel.getView();
		Dialog search = open(travel, R.id.StartLayout, "Location");
		((EditText) search.findViewById(R.id.SearchEditText)).setText("청운");
		ListView found = (ListView) search.findViewById(R.id.LocationListView);
		assertEquals(1, found.getAdapter().getCount());
		found.performItemClick(null, 0, 0);
		settle();
		assertEquals("서울특별시 종로구 청운효자동", text(form, R.id.StartTextView));
		LocalDate day = LocalDate.now().plusDays(2);
		pickDay(open(travel, R.id.StartCalendarLayout, "Calendar"), day);
		setTime(travel, R.id.StartTimeLayout, 14, 0);
		assertEquals(row(activity, day, "14:00"), row(form, START));

		form.findViewById(R.id.WeatherButton).performClick();
		waitFor(activity, () -> wd.checkData(WeatherDatas.MAP_TYPE_TRAVEL_END));
		View result = travel.getSubFragment(0).getView();
		assertEquals("청운효자동", text(result, R.id.StartTextView));
		assertEquals(dateTime(activity, day, "14:00"), text(result, R.id.StartDateTimeTextView));
		// 14:00 takes the hourly entry of 15:00 (within an hour) of that day
		String key = "Time_1";
		for (int i = 2; !(wd.getData(4, key, "date").startsWith(day.toString().replace('-', '/')) && wd.getData(4, key, "date2").equals("15")); i++) key = "Time_" + i;
		assertEquals(wd.getData(4, key, "wea"), text(result, R.id.StartWeatherTextView));
		assertEquals(wd.getData(4, key, "t") + "℃", text(result, R.id.StartTempTextView));
		assertEquals(wd.getData(4, key, "p_rain") + "%", text(result, R.id.StartRainTextView));
		assertEquals("부산광역시", text(result, R.id.EndTextView));
		assertEquals(dateTime(activity, LocalDate.now(), "18:00"), text(result, R.id.EndDateTimeTextView));
		assertTrue(text(result, R.id.EndTempTextView).endsWith("℃"));
		// a view made again on the same arguments (as on a return from the back stack) keeps the date
		BaseFragment shown = travel.getSubFragment(0);
		travel.getChildFragmentManager().beginTransaction().detach(shown).attach(shown).commitNow();
		waitFor(activity, () -> text(shown.getView(), R.id.StartDateTimeTextView).length() > 0);
		assertEquals(dateTime(activity, day, "14:00"), text(shown.getView(), R.id.StartDateTimeTextView));
		result = shown.getView();

		result.findViewById(R.id.ShareButton).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_SEND + " image/png", chooser.getAction() + " " + send.getAction() + " " + send.getType());
		byte[] png = Files.readAllBytes(Paths.get(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
		assertEquals(result.findViewById(R.id.ShotLayout).getHeight(), BitmapFactory.decodeByteArray(png, 0, png.length).getHeight());

		result.findViewById(R.id.EndDetailButton).performClick();
		waitFor(activity, () -> wd.checkData(WeatherDatas.MAP_TYPE_DETAIL));
		assertEquals(MenuTab.NATIONAL, activity.getMenuTab().getCurrentPosition());
		assertEquals("2600000000", wd.getData(3, "Info", "A_code"));
		assertTrue(NationalTest.national(activity).getSubFragment(NationalFragment.FRAGMENT_DETAIL).isVisible());
	}

	@Test
	public void dialogsHandTheirValuesToTheRowThatOpenedThemAndAFarDateIsRefused() {
		MainActivity activity = NationalTest.start();
		WeatherDatas wd = activity.getWeatherDatas();
		TravelFragment travel = openTravel(activity);
		View form = travel.getView();
		LocalDate today = LocalDate.now();
		assertEquals(row(activity, today, "12:00"), row(form, START));
		setTime(travel, R.id.EndTimeLayout, 9, 5);
		assertEquals(row(activity, today, "09:05"), row(form, END));

		// closed with back: nothing changes, and the dialogs open again
		for (String tag : new String[] { "Time", "Calendar" }) {
			Dialog closed = open(travel, tag.equals("Time") ? R.id.EndTimeLayout : R.id.EndCalendarLayout, tag);
			closed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			closed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			settle();
		}
		assertEquals(row(activity, today, "09:05"), row(form, END));
		// closed by a touch outside: its fragment goes too
		open(travel, R.id.EndCalendarLayout, "Calendar").cancel();
		settle();
		assertNull(travel.getChildFragmentManager().findFragmentByTag("Calendar"));
		LocalDate far = today.plusDays(40);
		pickDay(open(travel, R.id.EndCalendarLayout, "Calendar"), far);
		assertEquals(row(activity, far, "09:05"), row(form, END));
		assertEquals(row(activity, today, "12:00"), row(form, START));

		// a search closed without a pick leaves the row
		open(travel, R.id.EndLayout, "Location").findViewById(R.id.CloseButton).performClick();
		settle();
		assertEquals("부산광역시", text(form, R.id.EndTextView));

		form.findViewById(R.id.WeatherButton).performClick();
		waitFor(activity, () -> wd.checkData(WeatherDatas.MAP_TYPE_TRAVEL_END));
		assertEquals(activity.getString(R.string.travel_not_range_message), ShadowToast.getTextOfLatestToast());
		assertNull(travel.getSubFragment(0));
	}
}
