package io.draveza.service.main.util;

import android.util.Log;
import android.view.View;
import android.widget.AbsListView;

import io.draveza.service.main.listener.NoOpListener;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reads private framework fields by name. Any lookup failure yields null or false and is reported
 * through ErrorLogger.
 */
public class ReflectionUtil {

	private static String[] listenerFieldNames = { "mOnClickListener", "mOnTouchListener", "mOnLongClickListener" };
	private static String touchListenerFieldName = "mOnTouchListener";
	private static String[] itemDataFieldNames = { "mItemData" };
	
	public static AbsListView.OnScrollListener getScrollListener( Object listInstance ){
		AbsListView.OnScrollListener listener = null;
		try {
			
			Class absListViewClass = Class.forName("android.widget.AbsListView");
			// The field is looked up on AbsListView itself, because getDeclaredField on a subclass
			// does not see fields its parent declared.
			Field field = absListViewClass.getDeclaredField("mOnScrollListener");
			field.setAccessible(true);
			listener = (AbsListView.OnScrollListener) field.get(listInstance);
			
		} catch (NoSuchFieldException e){
			ErrorLogger.reportError("getScrollChangeListener no such", e);
		} catch (Exception e) {
			ErrorLogger.reportError("getScrollChangeListener", e);
		}
		return listener;
	}
	
	private static Object getViewField(View view, String fieldName ) {
		Object value = null;
		try {
			Class viewClass = Class.forName("android.view.View");
			Field field = viewClass.getDeclaredField(fieldName);
			field.setAccessible(true);
			value = field.get(view);
		} catch (Exception e) {
			ErrorLogger.reportError("getViewFieldObject", e);
		}
		return value;
    }

	/**
	 * Uses the runtime class, so only fields declared directly on that class are found, not
	 * inherited ones.
	 */
	private static Object getObjectField(Object object, String fieldName ) {
		Object value = null;
		try {
			Class declareClass = object.getClass();
			Field field = declareClass.getDeclaredField(fieldName);
			field.setAccessible(true);
			value = field.get(object);
		} catch (Exception e) {
			ErrorLogger.reportError("getFieldObject", e);
		}
		return value;
    }

	public static boolean hasRecyclerViewSupport() {
		try {
			// Class.forName returns non-null or throws, so reaching the check means the class is
			// present. The log below runs only when it is missing.
			if( Class.forName("android.support.v7.widget.RecyclerView") != null){
				return true;
			}
		} catch (Exception e) {
			//NOOP
		}
		Log.e("DravezaLog", "You need v7 support library recyclerview or proGuard exception setting" );
		return false;
	}
	
	/**
	 * True as soon as any click, touch or long-click listener is set to something other than a
	 * NoOpListener. False when none is set.
	 */
	public static boolean hasCustomListener(View v) {
		boolean result = false;
		try {
			Object listenerObject = getViewField(v, "mListenerInfo");
			if ( listenerObject == null ) return result;
			for (int i = 0; i < listenerFieldNames.length; i++) {
				Object attr = getObjectField(listenerObject, listenerFieldNames[i]);
				if ( attr == null ) continue;
				if (attr instanceof NoOpListener)
					result = false;
				else
					return true;
			}
		} catch (Exception e) {
			ErrorLogger.reportError("checkListener", e);
		}
		return result;
	}
	
	/**
	 * The last matching field wins; returns an empty string when none is found.
	 */
	public static String getMenuItemTitle(Object item) {
		String title = ""; 
		try {
			for (int i = 0; i < itemDataFieldNames.length; i++) {
				Object itemDataObject = getObjectField(item, itemDataFieldNames[i]);
				if ( itemDataObject != null )
					title = itemDataObject.toString();
			}
		} catch (Exception e) {
			ErrorLogger.reportError("getMenuItemTitle", e);
		}
		return title;
	}

    /**
     * Same check as hasRecyclerViewSupport, without logging.
     */
    public static boolean hasRecyclerViewSupportQuiet() {
        try {
            if( Class.forName("android.support.v7.widget.RecyclerView") != null){
                return true;
            }
        } catch (Exception e) {
            //NOOP
        }
        return false;
    }
	
	public static boolean hasTouchListener(View v) {
		try {
			Object listenerObject = getViewField(v, "mListenerInfo");
			if ( listenerObject != null ) {
				Object listener = getObjectField(listenerObject, touchListenerFieldName);
				if ( listener != null ) {
					if (listener instanceof NoOpListener)
						return false;
					else
						return true;
				}
			}
		} catch (Exception e) {
			ErrorLogger.reportError("checkListener", e);
		}
		return false;
	}

    public static View.OnTouchListener getTouchListener(View v) {
        View.OnTouchListener touchListener = null;
        try {
            Object listenerObject = getViewField(v, "mListenerInfo");
            if ( listenerObject != null ) {
                Object listener = getObjectField(listenerObject, touchListenerFieldName);
                // instanceof is false for null, so a missing listener also yields null.
                if ( listener instanceof View.OnTouchListener ) {
                    if (listener instanceof NoOpListener)
                        touchListener = null;
                    else
                        touchListener = (View.OnTouchListener) listener;
                }
            }
        } catch (Exception e) {
            ErrorLogger.reportError("checkListener", e);
        }
        return touchListener;
    }

    public static boolean hasViewCompat() {
        try {
            if( Class.forName("android.support.v4.view.ViewCompat") != null){
                return true;
            }
        } catch (Exception e) {
            //NOOP
        }
        Log.e("DravezaLog", "You need v4 support library or proGuard exception setting in order to use Draveza's getManualScreenMode function");
        return false;
    }

    public static View.AccessibilityDelegate getDelegate(View view) {
        View.AccessibilityDelegate delegate = null;
        try{
            // Only these three reflection exceptions are caught; others propagate to the caller.
            Method getDelegateMethod = view.getClass().getMethod("getAccessibilityDelegate");
            delegate = (View.AccessibilityDelegate) getDelegateMethod.invoke(view);
        } catch (NoSuchMethodException |  IllegalAccessException | InvocationTargetException e){
            //NOOP
        }
        return delegate;
    }

    /**
     * A missing ViewPager class returns false quietly. The log runs only when the class loads but
     * lacks addOnPageChangeListener.
     */
    public static boolean hasViewPagerListener() {
        try {
            Method[] methods = Class.forName("android.support.v4.view.ViewPager").getMethods();
            for (int i = 0; i < methods.length; i++) {
                if( methods[i].getName().equals("addOnPageChangeListener"))
                    return true;
            }
        } catch (Exception e){
            return false;
        }
        Log.e("DravezaLog", "You need v4 support library or proGuard exception setting in order to use Draveza's ViewPager");
        return false;

    }
}
