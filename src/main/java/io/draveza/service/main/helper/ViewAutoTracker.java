/*
 * Walks a root view tree at most once per context: addTracker runs the walker and then sets
 * attached, and setContext clears attached whenever the context string changes, so the next
 * addTracker call walks the tree again. Failures are reported through ErrorLogger and never
 * rethrown.
 */
package io.draveza.service.main.helper;

import android.view.View;
import android.view.ViewGroup;

import io.draveza.service.main.util.ErrorLogger;
import io.draveza.service.main.util.ViewTreeWalker;

public class ViewAutoTracker {

	private boolean attached = false;

	private boolean clicked;
	private boolean inputFlag;

	private String context;

	/**
	 * Mask 3 tests the two lowest bits, so action 1 or 2 sets inputFlag while action 4 leaves it
	 * unchanged; the flag is never cleared here.
	 */
	public void markFlags(int action) {
		if ((action & 3) != 0) inputFlag = true;
	}

	public void addTracker(ViewGroup rootView) {

		ViewTreeWalker walker = ViewTreeWalker.create(new ViewTreeWalker.Callback(){
			@Override
			public void onView(View v, int top) {

				try {
					if (clicked) {
					}
				} catch (Exception e) {
					ErrorLogger.reportError("addViewAutoTracker1", e);
				}
			}
		});

		try {
			if (rootView != null) {

				if (!attached) {
					walker.walk(rootView, 0);
					attached = true;
				}

			} else {
				ErrorLogger.reportError("addViewAutoTracker3", new Exception("view is null"));
			}
		} catch (Exception e) {
			ErrorLogger.reportError("addViewAutoTracker2", e);
		}
	}

	public void setContext(String currentContext) {
		try {
			if (context == null || !context.equals(currentContext)) {
				context = currentContext;
				attached = false;
			}
		} catch (Exception e) {
			ErrorLogger.reportError("changeContext", e);
		}
	}
}
