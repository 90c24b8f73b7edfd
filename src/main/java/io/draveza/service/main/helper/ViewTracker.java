package io.draveza.service.main.helper;

import android.content.Context;
import android.view.View;

import io.draveza.service.main.model.CaptureCallback;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The list registered for scroll capture, the callbacks keyed by the identity of their view, and
 * the directory the captured pages go to.
 */
public class ViewTracker {

	private View scrollView = null;
	private Map<Integer, CaptureCallback> callbacks = new ConcurrentHashMap<Integer, CaptureCallback>();

	private static class InstanceHolder {
		private static final ViewTracker INSTANCE = new ViewTracker();
	}

	public static ViewTracker getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * Registers a ListView or RecyclerView for ScreenCapture.startScrollCapture.
	 */
	public void setScrollView(View view, CaptureCallback callback) {
		scrollView = view;
		callbacks.put(System.identityHashCode(view), callback);
	}

	public View getScrollView() {
		return scrollView;
	}

	public CaptureCallback getCallback(int id) {
		return callbacks.get(id);
	}

	/**
	 * draveza/capture in the app's files directory, made if missing.
	 */
	public File getCaptureDirectory() {
		Context context = ActivityTracker.getInstance().getCurrentContext();
		File dir = new File(context.getFilesDir(), "draveza/capture");
		if (!dir.exists()) dir.mkdirs();
		return dir;
	}
}
