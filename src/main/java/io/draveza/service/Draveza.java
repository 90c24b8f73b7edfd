package io.draveza.service;

import android.app.Activity;

import io.draveza.service.main.AppConfig;
import io.draveza.service.main.EventDispatcher;
import io.draveza.service.main.helper.ActivityTracker;
import io.draveza.service.main.helper.ViewAutoTracker;
import io.draveza.service.main.helper.WebViewManager;
import io.draveza.service.main.model.EventData;
import io.draveza.service.main.model.UserEvent;
import io.draveza.service.main.service.queue.EventQueueService;
import io.draveza.service.main.util.ErrorLogger;
import io.draveza.service.main.util.ScreenCapture;
import io.draveza.service.main.util.SessionInfo;

/**
 * Entry points called from the app's activities. Tracking runs from activityStart to
 * activityStop; each such run is a session with its own event log.
 */
public class Draveza {

	private static ViewAutoTracker viewAutoTracker = new ViewAutoTracker();

	/**
	 * The start line carries the wall-clock start time; the times of all lines are milliseconds
	 * since then.
	 */
	public static void activityStart(Activity activity) {
		try {
			AppConfig.getInstance().setup(activity);
			ActivityTracker.getInstance().activityStart(activity);
			SessionInfo.getInstance().start(activity, ActivityTracker.getInstance().getSessionId());
			ErrorLogger.clearErrorState();
			EventDispatcher.getInstance().setEnabled(true);

			EventQueueService.getInstance().addEvent(new UserEvent(UserEvent.TYPE_START,
				new EventData("START", String.valueOf(AppConfig.getInstance().getStartTime()))));

			WebViewManager.getInstance().activityChange();
			viewAutoTracker.setContext(ActivityTracker.getInstance().getCurrentScreen());
			viewAutoTracker.addTracker(ScreenCapture.getContextDecorView(activity));
		} catch (Exception e) {
			ErrorLogger.reportError("activityStart", e);
		}
	}

	/**
	 * The stop line carries the error table (exception per error code), if any error was
	 * reported, and closes the log.
	 */
	public static void activityStop(Activity activity) {
		try {
			EventQueueService.getInstance().addEvent(new UserEvent(UserEvent.TYPE_STOP, ErrorLogger.takeErrorTable()));
			EventDispatcher.getInstance().setEnabled(false);
		} catch (Exception e) {
			ErrorLogger.reportError("activityStop", e);
		}
	}
}
