package io.draveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.velderex.openweather.AppHarness;
import com.velderex.openweather.MainActivity;
import com.velderex.openweather.R;

import io.draveza.service.main.data.WebViewRequest;
import io.draveza.service.main.helper.ViewTracker;
import io.draveza.service.main.helper.WebViewManager;
import io.draveza.service.main.listener.WebViewListenerWrapper;
import io.draveza.service.main.model.CaptureCallback;
import io.draveza.service.main.util.JsScripts;
import io.draveza.service.main.util.ScreenCapture;
import io.draveza.service.main.util.SessionInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 13: the analytics SDK's WebView tracking and scroll capture, inside MainActivity's session. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DravezaTest {
	@Test
	public void webViewGetsScriptsAndPageTouchesBecomeEvents() throws Exception {
		MainActivity activity = AppHarness.startMain(AppHarness.SEOUL_LAT, AppHarness.SEOUL_LNG).get();
		final List<String> loaded = new ArrayList<String>();
		WebView web = new WebView(activity) {
			@Override
			public void loadUrl(String url) {
				loaded.add(url);
				super.loadUrl(url);
			}
		};
		web.getSettings().setJavaScriptEnabled(true);
		final List<String> finished = new ArrayList<String>();
		WebViewClient client = new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				finished.add(url);
			}
		};
		web.setWebViewClient(client);
		final List<Integer> touches = new ArrayList<Integer>();
		web.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				touches.add(event.getAction());
				return false;
			}
		});
		// As a host does in onCreate: registered, then laid out in the activity (in a box, as
		// Robolectric gives a WebView no place of its own). One hand-over is one set-up.
		WebViewManager.getInstance().addWebView(new WebViewRequest(web, client));
		FrameLayout box = new FrameLayout(activity);
		box.addView(web);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200);
		params.setMargins(20, 120, 0, 0);
		activity.addContentView(box, params);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		WebViewClient wrapper = shadowOf(web).getWebViewClient();
		assertTrue(wrapper instanceof WebViewListenerWrapper);
		assertEquals(1, Collections.frequency(loaded, "javascript:" + JsScripts.CLICK_LISTENER_SCRIPT));
		String url = "https://page.example/";
		web.loadUrl(url);
		wrapper.onPageStarted(web, url, null);
		wrapper.onPageCommitVisible(web, url);
		wrapper.onPageFinished(web, url);
		assertEquals(Arrays.asList(url), finished);
		assertEquals(Arrays.asList("javascript:" + JsScripts.TOUCH_HANDLER_SCRIPT, "javascript:" + JsScripts.HASH_ID_SCRIPT,
			"javascript:" + JsScripts.GET_ID_SCRIPT, "javascript:" + JsScripts.OBJECT_INFO_SCRIPT), loaded.subList(loaded.indexOf(url) + 1, loaded.size()));

		// A tap on an element and a swipe, as the touch script reports them through the interface.
		assertTrue(JsScripts.TOUCH_HANDLER_SCRIPT.contains("window." + JsScripts.INTERFACE_NAME + ".clickObject("));
		WebViewManager page = (WebViewManager) shadowOf(web).getJavascriptInterface(JsScripts.INTERFACE_NAME);
		long down = SystemClock.uptimeMillis();
		web.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 30, 40, 0));
		web.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 30, 40, 0));
		// The app's own listener still gets the touches.
		assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), touches);
		page.clickObject("buy", 30, 40, 31, 41, 10, 20, 100, 30);
		page.clickNoObject(30, 40, 30, 140);

		int[] at = new int[2];
		web.getLocationOnScreen(at);
		float density = activity.getResources().getDisplayMetrics().density;
		List<JSONObject> events = logLines();
		JSONObject click = events.get(events.size() - 2), swipe = events.get(events.size() - 1);
		assertEquals(8192, click.getInt("type"));
		assertEquals(at[0] + (int) (30 * density), click.getInt("x"));
		assertEquals(at[1] + (int) (40 * density), click.getInt("y"));
		assertEquals(down, click.getLong("downTime"));
		assertEquals("buy", click.getJSONObject("object").getString("id"));
		assertEquals(events.get(0).getString("session"), click.getString("session"));
		assertEquals(8195, swipe.getInt("type"));
		assertEquals(at[1] + (int) (140 * density), swipe.getInt("uy"));
		assertFalse(swipe.has("downTime"));
	}

	@Test
	public void scrollCaptureHandsTheListPageByPageToItsCallback() throws Exception {
		MainActivity activity = AppHarness.startMain(AppHarness.SEOUL_LAT, AppHarness.SEOUL_LNG).get();
		// The drawer's menu list, opened by the user, is longer than the screen.
		activity.findViewById(R.id.ListButton).performClick();
		AppHarness.drawFrames(activity, 40, 16);
		ListView list = (ListView) activity.findViewById(R.id.HotMenuListView);
		int last = list.getLastVisiblePosition(), lastTop = list.getChildAt(list.getChildCount() - 1).getTop();
		assertTrue(last < list.getCount() - 1);

		List<String> got = capture(list);

		// The list moved to its end; the pages together hold its content once: a full page, then
		// only the rows the last scroll brought in.
		assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
		int moved = lastTop - list.getChildAt(last - list.getFirstVisiblePosition()).getTop();
		assertEquals(logLines().get(0).getString("page"), got.get(0));
		List<Integer> heights = new ArrayList<Integer>();
		for (String path : got.subList(1, got.size())) {
			assertTrue(path, path.endsWith(".JPG") && new File(path).getParent().endsWith("draveza/capture"));
			BufferedImage image = ImageIO.read(new File(path));
			assertEquals(list.getWidth(), image.getWidth());
			heights.add(image.getHeight());
		}
		assertEquals(Arrays.asList(list.getHeight(), moved), heights);
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}

	@Test
	public void scrollCaptureOfAListEndingOnAPageEdgeHoldsEachRowOnce() throws Exception {
		MainActivity activity = AppHarness.startMain(AppHarness.SEOUL_LAT, AppHarness.SEOUL_LNG).get();
		// Ten rows of 100 px, row i in red i*25, in a 400 px list: the rows end on its bottom edge.
		ListView list = new ListView(activity);
		list.setDivider(null);
		list.setAdapter(new ArrayAdapter<Integer>(activity, 0, Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9)) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = new View(getContext());
				row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
				row.setBackgroundColor(Color.rgb(position * 25, 0, 0));
				return row;
			}
		});
		activity.addContentView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
		AppHarness.drawFrames(activity, 10, 16);

		List<String> got = capture(list);
		List<Integer> rows = new ArrayList<Integer>();
		for (String path : got.subList(1, got.size())) {
			BufferedImage image = ImageIO.read(new File(path));
			for (int y = 50; y < image.getHeight(); y += 100) rows.add(Math.round(((image.getRGB(10, y) >> 16) & 0xff) / 25f));
		}
		assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), rows);
	}

	/** Registers the list, captures it and returns what its callback got: screen info, then paths. */
	private static List<String> capture(View list) throws Exception {
		final List<String> got = new ArrayList<String>();
		ViewTracker.getInstance().setScrollView(list, new CaptureCallback() {
			@Override
			public void onCaptured(String screenInfo, ArrayList<String> capturedPaths) {
				got.add(screenInfo);
				got.addAll(capturedPaths);
			}
		});
		ScreenCapture.getInstance().startScrollCapture();
		long end = System.currentTimeMillis() + 40000;
		while (got.isEmpty() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertFalse("no capture handed over", got.isEmpty());
		return got;
	}

	private static List<JSONObject> logLines() throws Exception {
		List<JSONObject> events = new ArrayList<JSONObject>();
		for (String line : Files.readAllLines(SessionInfo.getInstance().getEventFileWriter().getFile().toPath(), StandardCharsets.UTF_8)) {
			events.add(new JSONObject(line));
		}
		return events;
	}
}
