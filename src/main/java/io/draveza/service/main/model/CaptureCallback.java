package io.draveza.service.main.model;

import java.util.ArrayList;

/**
 * Receives a finished scroll capture. The capture thread fills in the screen info and the JPG
 * paths as it goes; once it is done, EventDispatcher (message 129) calls onCaptured on the main
 * thread.
 */
public abstract class CaptureCallback {

	private String screenInfo;
	private ArrayList<String> capturedPaths = new ArrayList<String>();

	public void setScreenInfo(String screenInfo) {
		this.screenInfo = screenInfo;
	}

	public String getScreenInfo() {
		return screenInfo;
	}

	public void setCapturedPaths(ArrayList<String> capturedPaths) {
		this.capturedPaths = capturedPaths;
	}

	public ArrayList<String> getCapturedPaths() {
		return capturedPaths;
	}

	public abstract void onCaptured(String screenInfo, ArrayList<String> capturedPaths);
}
