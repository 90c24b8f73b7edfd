package io.draveza.service.main;

import android.os.Handler;
import android.os.Looper;

import io.draveza.service.main.helper.ActivityTracker;
import io.draveza.service.main.model.CaptureCallback;
import io.draveza.service.main.model.EventData;
import io.draveza.service.main.model.UserEvent;
import io.draveza.service.main.model.ViewObject;
import io.draveza.service.main.service.queue.EventQueueService;
import io.draveza.service.main.util.ErrorLogger;

/**
 * Routes SDK messages. Enabled from Draveza.activityStart until activityStop.
 * 13: an EventData error report, written to the event log.
 * 127: a ViewObject found on the page, stored on the current page.
 * 129: a finished CaptureCallback, handed its capture.
 */
public class EventDispatcher {

	private static volatile boolean enabled = false;

	private static class InstanceHolder {
		private static final EventDispatcher INSTANCE = new EventDispatcher();
	}

	public static EventDispatcher getInstance() {
		return InstanceHolder.INSTANCE;
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		EventDispatcher.enabled = enabled;
	}

	/**
	 * Handles the message on the main thread: at once when called there, otherwise posted to it.
	 */
	public void sendMessage(final int what, final Object obj) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			handleMessage(what, obj);
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					handleMessage(what, obj);
				}
			});
		}
	}

	/**
	 * Handles the message at once on the caller's thread.
	 */
	public void dispatch(int what, ViewObject viewObject) {
		handleMessage(what, viewObject);
	}

	private void handleMessage(int what, Object obj) {
		try {
			switch (what) {
				case 13:
					EventQueueService.getInstance().addEvent(new UserEvent(UserEvent.TYPE_ERROR, (EventData) obj));
					break;
				case 127:
					ViewObject viewObject = (ViewObject) obj;
					ActivityTracker.getInstance().getCurrentPage().getViewObjects().put(viewObject.getId(), viewObject);
					break;
				case 129:
					CaptureCallback callback = (CaptureCallback) obj;
					callback.onCaptured(callback.getScreenInfo(), callback.getCapturedPaths());
					break;
			}
		} catch (Exception e) {
			// An error report that fails is not reported again.
			if (what != 13) ErrorLogger.reportError("handleMessage " + what, e);
		}
	}
}
