package io.draveza.service.main;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import io.draveza.service.main.util.CommonUtil;

import java.io.File;

/**
 * Settings and screen facts of the running session, taken from the activity by setup.
 */
public class AppConfig {

	public static final int LOG_DEBUG = Log.DEBUG;
	public static final int LOG_INFO = Log.INFO;

	/**
	 * notifyStatus type whose message is shown to the user.
	 */
	public static final String PROGRESS_TYPE = "PROGRESS";

	private static final String LOG_TAG = "DravezaLog";

	/**
	 * -1 until setup has run; CommonUtil.scale then treats it as 1.
	 */
	public float density = -1;
	public int screenWidth = 0;
	public int statusBarHeight = 0;

	private long startTime = 0L;
	private long startRealtime = 0L;
	private int logLevel = LOG_INFO;

	/**
	 * A JavaScript file injected into tracked WebViews before the built-in scripts; none is set.
	 */
	private File scriptFile = null;
	private boolean noIdViewEnabled = false;

	private Context appContext = null;
	private Handler handler = null;

	private static class InstanceHolder {
		private static final AppConfig INSTANCE = new AppConfig();
	}

	public static AppConfig getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * Reads the screen from the activity and starts the session clock. Debuggable apps log from
	 * LOG_DEBUG up, others from LOG_INFO.
	 */
	public void setup(Activity activity) {
		density = activity.getResources().getDisplayMetrics().density;
		screenWidth = CommonUtil.getDisplaySize(activity.getWindowManager().getDefaultDisplay()).x;

		int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		statusBarHeight = resourceId > 0 ? activity.getResources().getDimensionPixelSize(resourceId) : 0;

		startTime = System.currentTimeMillis();
		startRealtime = SystemClock.elapsedRealtime();

		if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) logLevel = LOG_DEBUG;
		else logLevel = LOG_INFO;

		appContext = activity.getApplicationContext();
		handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Wall-clock time (ms) at which the session started.
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * Milliseconds since the session started.
	 */
	public long getTimestamp() {
		return SystemClock.elapsedRealtime() - startRealtime;
	}

	public void log(int level, String message) {
		if (level >= logLevel) Log.println(level, LOG_TAG, message);
	}

	/**
	 * Logs the status; a PROGRESS_TYPE message is also shown to the user as a toast.
	 */
	public void notifyStatus(String type, final String message) {
		log(LOG_INFO, type + " : " + message);
		if (PROGRESS_TYPE.equals(type) && appContext != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	public File getScriptFile() {
		return scriptFile;
	}

	public boolean isScriptFileEnabled() {
		return scriptFile != null;
	}

	public boolean isNoIdViewEnabled() {
		return noIdViewEnabled;
	}
}
