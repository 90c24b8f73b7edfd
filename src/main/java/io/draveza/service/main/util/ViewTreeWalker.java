package io.draveza.service.main.util;

import android.view.View;
import android.view.ViewGroup;

/**
 * Visits a view and everything below it, depth first, parents before children. Each view is
 * handed over with its top edge measured from the top of the view the walk started at, scrolling
 * included.
 */
public class ViewTreeWalker {

	public interface Callback {
		void onView(View v, int top);
	}

	private Callback callback;

	private ViewTreeWalker(Callback callback) {
		this.callback = callback;
	}

	public static ViewTreeWalker create(Callback callback) {
		return new ViewTreeWalker(callback);
	}

	public void walk(View view, int top) {
		callback.onView(view, top);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View child = group.getChildAt(i);
				walk(child, top + child.getTop() - group.getScrollY());
			}
		}
	}
}
