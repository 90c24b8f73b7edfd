package kr.solbedor.sdk.Util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import kr.solbedor.sdk.Const.SolbedorConst;

/**
 * Helpers shared by the SDK's views and requests.
 */
public class SolbedorUtil {

	private static final String TAG = "Solbedor";

	/**
	 * Writes msg to the debug log when SolbedorConst.DEBUG is set. msg may be null.
	 */
	public static void Log(String msg) {
		if (SolbedorConst.DEBUG) {
			android.util.Log.d(TAG, String.valueOf(msg));
		}
	}

	/**
	 * Converts dp to pixels for the screen density, rounded to the nearest pixel.
	 */
	public static int dpToPx(Context context, int dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return Math.round(dp * density);
	}

	/**
	 * Reads the string meta-data named key from the application's manifest. Returns null when
	 * there is none.
	 */
	public static String getMetadata(Context context, String key) {
		String value = null;
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				value = info.metaData.getString(key);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * The current orientation, Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2).
	 */
	public static int getOrientation(Context context) {
		return context.getResources().getConfiguration().orientation;
	}

	/**
	 * The size of the default display in pixels, width in x and height in y.
	 */
	public static Point getScreenSize(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size;
	}
}
