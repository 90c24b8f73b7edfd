package io.draveza.service.main.service.queue;

import io.draveza.service.main.data.RawEvent;
import io.draveza.service.main.helper.EventFileWriter;
import io.draveza.service.main.model.UserEvent;
import io.draveza.service.main.util.ErrorLogger;
import io.draveza.service.main.util.SessionInfo;

/**
 * Writes events to the session's event log in the order they are added. Events come from the UI
 * thread and from WebView script threads; writing happens on the caller's thread, one at a time.
 */
public class EventQueueService {

	/**
	 * Down time of the last touch that ended without an event of its own, 0 when none is waiting.
	 */
	private long pendingDownTime = 0L;

	private static class InstanceHolder {
		private static final EventQueueService INSTANCE = new EventQueueService();
	}

	public static EventQueueService getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * A touch event that arrives without a down time (as page scripts report them) takes the down
	 * time of the touch that ended last. Nothing is written while there is no session.
	 */
	public synchronized void addEvent(UserEvent event) {
		try {
			RawEvent raw = event.getRawEvent();
			if (raw != null && raw.getDownTime() == 0L && pendingDownTime != 0L) {
				raw.setDownTime(pendingDownTime);
				pendingDownTime = 0L;
			}
			EventFileWriter writer = SessionInfo.getInstance().getEventFileWriter();
			if (writer != null) writer.writeEvent(event);
		} catch (Exception e) {
			ErrorLogger.reportError("addEvent", e);
		}
	}

	/**
	 * A touch that began at downTime has ended. handled is true when the touch already made its
	 * own event; otherwise its down time waits for the event the page reports for it.
	 */
	public synchronized void onTouchUp(long downTime, boolean handled) {
		pendingDownTime = handled ? 0L : downTime;
	}
}
