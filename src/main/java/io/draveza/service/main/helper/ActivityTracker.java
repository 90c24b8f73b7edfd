package io.draveza.service.main.helper;

import android.app.Activity;
import android.content.Context;

import io.draveza.service.main.model.ViewObject;
import io.draveza.service.main.util.CommonUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the current context, screen, page and session id. Pages are kept per screen, so the view
 * objects found on a screen are there again when it comes back.
 */
public class ActivityTracker {

	/**
	 * The view objects found on one screen, keyed by object id.
	 */
	public static class Page {

		private Map<String, ViewObject> viewObjects = new ConcurrentHashMap<String, ViewObject>();

		public Map<String, ViewObject> getViewObjects() {
			return viewObjects;
		}
	}

	private Context currentContext;
	private String currentScreen;
	private String currentPageKey;
	private String sessionId;
	private Map<String, Page> pages = new ConcurrentHashMap<String, Page>();

	private static class InstanceHolder {
		private static final ActivityTracker INSTANCE = new ActivityTracker();
	}

	public static ActivityTracker getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * Makes the activity current and starts a new session id. The screen is the activity's class
	 * name; the page key also carries the package and the orientation.
	 */
	public void activityStart(Activity activity) {
		currentContext = activity;
		currentScreen = activity.getClass().getCanonicalName();
		currentPageKey = CommonUtil.buildPageKey(activity.getPackageName(), activity.getClass().getSimpleName(),
			activity.getResources().getConfiguration().orientation, false);
		if (!pages.containsKey(currentScreen)) pages.put(currentScreen, new Page());
		sessionId = CommonUtil.generateRandomId();
	}

	public Context getCurrentContext() {
		return currentContext;
	}

	public String getCurrentScreen() {
		return currentScreen;
	}

	public String getCurrentPageKey() {
		return currentPageKey;
	}

	/**
	 * What a capture records about the screen it was taken on: the page key.
	 */
	public String getCurrentScreenInfo() {
		return currentPageKey;
	}

	public Page getCurrentPage() {
		if (currentScreen == null) return null;
		return pages.get(currentScreen);
	}

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Ids of the view objects stored on the page of the screen; empty if it has none.
	 */
	public ArrayList<String> getObjectIds(String screen) {
		ArrayList<String> ids = new ArrayList<String>();
		Page page = screen == null ? null : pages.get(screen);
		if (page != null) ids.addAll(page.getViewObjects().keySet());
		return ids;
	}
}
