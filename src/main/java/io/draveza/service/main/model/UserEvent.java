package io.draveza.service.main.model;

import io.draveza.service.main.AppConfig;
import io.draveza.service.main.EventDispatcher;
import io.draveza.service.main.data.RawEvent;
import io.draveza.service.main.helper.ActivityTracker;

/**
 * One line of the event log. It takes the session id and page key current when it is made. An
 * event made while tracking is not running (EventDispatcher disabled) is excluded, so nothing is
 * written after the stop event has closed the log.
 */
public class UserEvent {

	public static final int TYPE_START = 4096;
	public static final int TYPE_STOP = 4097;
	public static final int TYPE_ERROR = 16384;

	private int type;
	private long time;
	private String sessionId;
	private String pageKey;
	private RawEvent rawEvent;
	private ViewObject viewObject;
	private EventData data;
	private boolean excluded;

	public UserEvent(RawEvent rawEvent) {
		this(null, rawEvent);
	}

	public UserEvent(ViewObject viewObject, RawEvent rawEvent) {
		this(rawEvent.getType(), rawEvent.getTime(), rawEvent, viewObject, null);
	}

	/**
	 * An event without a touch: start and stop of an activity, error reports. data may be null.
	 */
	public UserEvent(int type, EventData data) {
		this(type, AppConfig.getInstance().getTimestamp(), null, null, data);
	}

	private UserEvent(int type, long time, RawEvent rawEvent, ViewObject viewObject, EventData data) {
		this.type = type;
		this.time = time;
		this.rawEvent = rawEvent;
		this.viewObject = viewObject;
		this.data = data;
		this.sessionId = ActivityTracker.getInstance().getSessionId();
		this.pageKey = ActivityTracker.getInstance().getCurrentPageKey();
		this.excluded = !EventDispatcher.isEnabled();
	}

	public int getType() {
		return type;
	}

	public long getTime() {
		return time;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getPageKey() {
		return pageKey;
	}

	public RawEvent getRawEvent() {
		return rawEvent;
	}

	public ViewObject getViewObject() {
		return viewObject;
	}

	public EventData getData() {
		return data;
	}

	public boolean isExcluded() {
		return excluded;
	}
}
