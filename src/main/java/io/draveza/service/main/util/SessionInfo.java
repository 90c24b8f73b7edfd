package io.draveza.service.main.util;

import android.content.Context;

import io.draveza.service.main.helper.EventFileWriter;

import java.io.File;

/**
 * The device id and the event log of the current session. Each session writes its own file,
 * draveza/<session id>.log in the app's files directory.
 */
public class SessionInfo {

	private String deviceId = null;
	private EventFileWriter eventFileWriter = null;

	private static class InstanceHolder {
		private static final SessionInfo INSTANCE = new SessionInfo();
	}

	public static SessionInfo getInstance() {
		return InstanceHolder.INSTANCE;
	}

	public void start(Context context, String sessionId) {
		if (deviceId == null) deviceId = CommonUtil.getDeviceIdentifier(context);
		File dir = new File(context.getFilesDir(), "draveza");
		if (!dir.exists()) dir.mkdirs();
		eventFileWriter = new EventFileWriter(new File(dir, sessionId + ".log"));
	}

	public String getDeviceId() {
		return deviceId;
	}

	public EventFileWriter getEventFileWriter() {
		return eventFileWriter;
	}
}
