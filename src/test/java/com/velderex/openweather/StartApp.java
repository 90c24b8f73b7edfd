package com.velderex.openweather;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README: mvn -B test -Dtest=StartApp): runs MainActivity with the stand-in servers
 * and a GPS fix until the first weather is shown, prints the title bar and writes a screenshot.
 * It asserts nothing and is left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		MainActivity activity = AppHarness.startMain(AppHarness.SEOUL_LAT, AppHarness.SEOUL_LNG).get();
		System.out.println("Title: " + AppHarness.text(activity.getWindow().getDecorView(), R.id.TitleTextView));
		System.out.println("Sub:   " + AppHarness.text(activity.getWindow().getDecorView(), R.id.SubTextView));
		File file = new File("target/start-screen.png");
		screenshot(activity.getWindow().getDecorView(), file);
		System.out.println("Screen: " + file.getAbsolutePath());
	}

	static void screenshot(View view, File file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
