/*
 * Tracks touches inside handed-over WebViews through a single shared instance. addWebView defers
 * initWebView until the view is attached or a posted task runs. initWebView records a
 * WebViewPosition under the view's identity hash, wraps its client so scripts are injected, and
 * registers this object as the page's JavaScript interface. checkInWebView makes one registered
 * view current and stores its screen location, which the JavaScript callbacks add to scaled page
 * coordinates to build click or drag events. getObjectForWebView, getObjectImageList, getObject
 * and requestObjectImageForWebView pass object ids between page and app, and request checks with a
 * capped retry count.
 */
package io.draveza.service.main.helper;

import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnAttachStateChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver.OnGlobalFocusChangeListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.draveza.service.main.AppConfig;
import io.draveza.service.main.EventDispatcher;
import io.draveza.service.main.listener.NoOpListener;
import io.draveza.service.main.listener.WebViewListenerWrapper;
import io.draveza.service.main.data.RawEvent;
import io.draveza.service.main.data.WebViewRequest;
import io.draveza.service.main.model.UserEvent;
import io.draveza.service.main.model.ViewObject;
import io.draveza.service.main.model.WebViewPosition;
import io.draveza.service.main.service.queue.EventQueueService;
import io.draveza.service.main.util.CommonUtil;
import io.draveza.service.main.util.ErrorLogger;
import io.draveza.service.main.util.JsScripts;
import io.draveza.service.main.util.ReflectionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebViewManager {

	private WebView webView;
	private WebViewPosition currentPosition;

	/**
	 * While true, the next initWebView moves the global focus listener onto that view's tree.
	 * activityChange sets it back to true so a new screen gets the listener again.
	 */
	private boolean focusListenerPending = true;
	private int[] webViewLocation = new int[2];
	/**
	 * Scratch buffer shared by the layout listener and getObjectForWebView; only its x value is
	 * compared with the screen width.
	 */
	private int[] screenLocation = new int[2];
	/**
	 * Counts objects reported through getObject since the last batch request. It is reset at five,
	 * or when the session does not match.
	 */
	private int objectCount = 0;
	/**
	 * Reset when the object list script runs. requestObjectImageForWebView posts only while the
	 * pre-increment value is below 7, so values 0 to 6 pass and at most seven requests follow each
	 * reset.
	 */
	private int retryCount = 0;

	private OnGlobalFocusChangeListener focusListener = new OnGlobalFocusChangeListener() {
		@Override
		public void onGlobalFocusChanged(View oldFocus, View newFocus) {
			if (newFocus != null && newFocus instanceof WebView) {
				checkInWebView((WebView) newFocus);
			}
		}
	};


	/**
	 * Keyed by System.identityHashCode of the WebView. It is read from JavaScript interface
	 * callbacks, which WebView runs off the UI thread.
	 */
	private Map<Integer, WebViewPosition> positions = new ConcurrentHashMap<Integer, WebViewPosition>();

	/**
	 * A press and release closer together than this distance count as a click rather than a drag.
	 */
	private int clickDistance = CommonUtil.scale(10);

	/**
	 * Ids the page reported that have not yet come back through getObject.
	 */
	private ArrayList<String> pendingObjects = new ArrayList<String>();

	/**
	 * The optional script file goes in first, then the four fixed scripts in this order. A failure
	 * is logged and the remaining scripts are skipped.
	 */
	private void injectScripts(WebView view) {
		try {
			if (AppConfig.getInstance().isScriptFileEnabled()) injectScriptFile(view, AppConfig.getInstance().getScriptFile());
			view.loadUrl("javascript:" + JsScripts.TOUCH_HANDLER_SCRIPT);
			view.loadUrl("javascript:" + JsScripts.HASH_ID_SCRIPT);
			view.loadUrl("javascript:" + JsScripts.GET_ID_SCRIPT);
			view.loadUrl("javascript:" + JsScripts.OBJECT_INFO_SCRIPT);
			AppConfig.getInstance().log(AppConfig.LOG_DEBUG, "injection " + view);
		} catch (Exception e) {
			ErrorLogger.reportError("injectWebView", e);
		}

	}

	/**
	 * Runs once per hand-over, from the attach listener or from the post in addWebView. The
	 * position entry is created only on the first hand-over of a view.
	 */
	private void initWebView(final WebView webView, final WebViewClient client, int id) {

		try {

			// JavaScript 를 지원 하지 않을 경우 에러 메세지 처리
			if (webView.getSettings().getJavaScriptEnabled() == false) {
				// Returning here registers no position, so checkInWebView and getObjectForWebView
				// ignore this view.
				Log.e("DravezaLog", "You need to set setJavaScriptEnabled(true);");
				return;
			}

			if (!positions.containsKey(id)) {
				WebViewPosition position = new WebViewPosition(id, webView.getContext().getClass().getCanonicalName());
				positions.put(id, position);
			}

			if (focusListenerPending) {
				// Removing before adding keeps the listener from being registered twice on the
				// same observer.
				webView.getViewTreeObserver().removeOnGlobalFocusChangeListener(focusListener);
				webView.getViewTreeObserver().addOnGlobalFocusChangeListener(focusListener);
				focusListenerPending = false;
			}

			// A client that is already a wrapper means this view was set up before. Skipping the
			// block avoids nesting wrappers and adding the interface and layout listener a second
			// time.
			if (client instanceof WebViewListenerWrapper == false) {

				webView.setWebViewClient(new WebViewListenerWrapper (client, new WebViewListenerWrapper.Callback() {

					@Override
					public void onPageVisible(WebView view) {
						injectScripts(view);
					}

					@Override
					public void onPageFinished(WebView view, String url) {
                        // Below API 23 scripts are also injected when the page finishes. Marking
                        // the position loaded is what lets getObjectForWebView send the object
                        // list.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) injectScripts(view);
						if (positions != null) {
							WebViewPosition position = positions.get(System.identityHashCode(view));
							if (position != null) position.setLoaded(true);
						}
					}
				}));

				// Exposes clickNoObject, clickObject, setMessage, getObject and getObjectImageList
				// to page script.
				webView.addJavascriptInterface(this, JsScripts.INTERFACE_NAME);
				webView.loadUrl("javascript:" + JsScripts.CLICK_LISTENER_SCRIPT);

				// 화면 안에 배치되면 WebView 를 체크인 하고 리스너를 제거한다.
				webView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						try {
							webView.getLocationOnScreen(screenLocation);
							// The view is checked in only if its left edge lies in [0,
							// screenWidth). With a width of 1080, a view at x = -1080 is skipped.
							// The listener is removed after its first call either way.
							if (screenLocation[0] >= 0 && screenLocation[0] < AppConfig.getInstance().screenWidth) checkInWebView(webView);
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
								webView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							} else {
								webView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							}
						} catch (Exception e) {
							ErrorLogger.reportError("addWebView addOnGlobalLayoutListener", e);
						}
					}
				});
			}

			final OnTouchListener listener = ReflectionUtil.getTouchListener(webView);

			if (listener == null || listener != null) {

				// The new listener replaces the current one. The previous listener, read by
				// reflection, still receives every event, and its result is returned; with no
				// previous listener the result is false.
				webView.setOnTouchListener(new NoOpListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {

						boolean result = false;

						// 터치가 끝나면 이벤트 큐에 알리고 기존 리스너로 전달한다.
						if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
							EventQueueService.getInstance().onTouchUp(event.getDownTime(), false);
						}

						if (listener != null) result = listener.onTouch(v, event);

						return result;
					}
				});
			}

		} catch (Exception e) {
			ErrorLogger.reportError("initWebView", e);
		}
	}

	private void injectScriptFile(WebView view, File file) {
		if (file != null) {
			try {
				InputStream is = new FileInputStream(file);
				// The whole file is read into a buffer sized by available(), then Base64-encoded
				// without line breaks so it fits inside the formatted script URL.
				byte[] buffer = new byte[is.available()];
				is.read(buffer);
				is.close();
				String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
				view.loadUrl("javascript:" + String.format(JsScripts.INJECT_SCRIPT, encoded));
			} catch (IOException e) {
				ErrorLogger.reportError("injectScriptFile", e);
			}
		}
	}

	/**
	 * Truncated Euclidean distance between the two points. With clickDistance 10, (0,0) to (3,4)
	 * gives 5 and is a click, while (0,0) to (6,8) gives 10 and is not.
	 */
	private boolean isOnlyClick(int startX, int startY, int stopX, int stopY) {
		try {

			// distance 가 일정 값보다 작으면 클릭으로 간주한다.
			float changedX = Math.abs(startX - stopX);
			float changedY = Math.abs(startY - stopY);
			int distance = (int) Math.sqrt(changedX * changedX + changedY * changedY);
			if (distance < clickDistance) return true;

		} catch (Exception e) {
			ErrorLogger.reportError("isOnlyClick", e);
		}

		return false;
	}

	/**
	 * The holder class is initialised on the first getInstance call, and the JVM runs class
	 * initialisation once.
	 */
	private static class InstanceHolder {
		private static final WebViewManager INSTANCE = new WebViewManager();
	} // End of InstanceHolder

	public static WebViewManager getInstance() {
		return InstanceHolder.INSTANCE;
	}

	public void activityChange() {

		focusListenerPending = true;
	}

	public void addWebView(final WebViewRequest request) {
		try {
			final WebView webView = request.getWebView();
			final WebViewClient client = request.getWebViewClient();

			// 등록된 WebView 에서 식별 가능한 키값을 반환하도록 한다.
			final int id = System.identityHashCode(webView);

			// addView 를 했다고 바로 ViewTreeObserver 를 붙일수는 없다. 그렇기 때문에 Attach 될 경우 등록하게 해준다.
			if (webView != null) {

				// The attach listener is used only above API 12. Otherwise the posted init below
				// sets the view up, so a hand-over inits it once.
				if (!ViewCompat.isAttachedToWindow(webView) && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
					// The listener fires init only for this view and removes itself after the
					// first attach, so each hand-over inits once.
					webView.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
						@Override
						public void onViewAttachedToWindow(View v) {
							if (v == webView) {
								initWebView(webView, client, id);
								webView.removeOnAttachStateChangeListener(this);
							}
						}

						@Override
						public void onViewDetachedFromWindow(View v) {
						}
					});
					return;
				}

				// 로직을 마무리 한 후에 실제 내용을 붙일수 있도록 post 로 직접 실행 시켜준다.
				webView.post(new Runnable() {
					@Override
					public void run() {
						initWebView(webView, client, id);
					}
				});
			}

		} catch (Exception e) {
			ErrorLogger.reportError("addWebView", e);
		}
	}

	public void checkInWebView(WebView newWebView) {
		try {
			// 컨트롤에 저장된 id 값을 이용해서 정보를 가져 오도록 하자.
			if (newWebView != null && (webView == null || (webView != null && webView != newWebView))) {
				// A WebView that was never handed over leaves the checked-in one as it is.
				WebViewPosition position = positions.get(System.identityHashCode(newWebView));
				if (position != null) {
					currentPosition = position;
					webView = newWebView;
					webView.getLocationOnScreen(webViewLocation);
					currentPosition.setLocation(webViewLocation);
					AppConfig.getInstance().log(AppConfig.LOG_DEBUG, "Check In WebView : " + newWebView);
				}
			}
		} catch (Exception e) {
			ErrorLogger.reportError("checkInWebView", e);
		}
	}

	@JavascriptInterface
	public void clickNoObject(int x1, int y1, int ux, int uy) {
		try {

			// 스케일을 처리 한다.
			x1 = CommonUtil.scale(x1) + currentPosition.getX();
			y1 = CommonUtil.scale(y1) + currentPosition.getY();
			ux = CommonUtil.scale(ux) + currentPosition.getX();
			uy = CommonUtil.scale(uy) + currentPosition.getY();

			if (currentPosition != null) {
				RawEvent rawEvent;

				// A click produces code 8192 with only the press point. A drag produces 8195 with
				// both the press and release points.
				if (isOnlyClick(x1, y1, ux, uy)) {
					rawEvent = new RawEvent(8192, AppConfig.getInstance().getTimestamp(), x1, y1, 0L);
					EventQueueService.getInstance().addEvent(new UserEvent(rawEvent));
				} else {
					rawEvent = new RawEvent(8195, AppConfig.getInstance().getTimestamp(), x1, y1, ux, uy, 0L);
					EventQueueService.getInstance().addEvent(new UserEvent(rawEvent));
				}
			}
		} catch (Exception e) {
			ErrorLogger.reportError("clickNoObject", e);
		}
	}

	@JavascriptInterface
	public void clickObject(String id, int x1, int y1, int ux, int uy, int left, int top, int right, int bottom) {
		try {

			// 스케일을 처리 한다.
			x1 = CommonUtil.scale(x1) + currentPosition.getX();
			y1 = CommonUtil.scale(y1) + currentPosition.getY();
			ux = CommonUtil.scale(ux) + currentPosition.getX();
			uy = CommonUtil.scale(uy) + currentPosition.getY();

			// Only a click is tied to an object. A drag is queued without one, just as in
			// clickNoObject.
			if (isOnlyClick(x1, y1, ux, uy)) {

				ViewObject viewObject;
				RawEvent rawEvent = new RawEvent(8192, AppConfig.getInstance().getTimestamp(), x1, y1, 0L);

				// An object already known on the current page is reused. Otherwise one is built
				// with scaled bounds and tagged "WebView".
				viewObject = ActivityTracker.getInstance().getCurrentPage().getViewObjects().get(id);
				if (viewObject == null) {
					viewObject = new ViewObject(ActivityTracker.getInstance().getSessionId(), id, "WebView",
						CommonUtil.scale(left), CommonUtil.scale(top),
						CommonUtil.scale(right), CommonUtil.scale(bottom)
					);
				}

				EventQueueService.getInstance().addEvent(new UserEvent(viewObject, rawEvent));

			} else {
				RawEvent rawEvent = new RawEvent(8195, AppConfig.getInstance().getTimestamp(), x1, y1, ux, uy, 0L);
				EventQueueService.getInstance().addEvent(new UserEvent(rawEvent));
			}
		} catch (Exception e) {
			ErrorLogger.reportError("clickObject", e);
		}
	}

	@JavascriptInterface
	public void setMessage(String msg) {
		AppConfig.getInstance().log(AppConfig.LOG_INFO, msg);
	}

	@JavascriptInterface
	public void getObject(String sessionId, String id, int left, int top, int right, int bottom, String color) {
		try {

			// Only callbacks for the current session are handled. A mismatch clears the pending
			// ids and the counter, which ends the request loop.
			if (TextUtils.isEmpty(sessionId) == false && ActivityTracker.getInstance().getSessionId().equals(sessionId)) {

				ViewObject viewObject;

				viewObject = ActivityTracker.getInstance().getCurrentPage().getViewObjects().get(id);
				if (viewObject == null) {
					viewObject = new ViewObject(ActivityTracker.getInstance().getSessionId(), id, "WebView",
						CommonUtil.scale(left), CommonUtil.scale(top),
						CommonUtil.scale(right), CommonUtil.scale(bottom)
					);
				}

				if (color != null) viewObject.setColor(color);
				EventDispatcher.getInstance().dispatch(127, viewObject);

				// Every fifth reported object triggers the next request. With 12 pending ids,
				// requests follow the 5th and 10th reports; after the 12th the list is empty and
				// completion is logged.
				pendingObjects.remove(id);
				objectCount++;
				if (objectCount >= 5) {
					objectCount = 0;
					requestObjectImageForWebView();
				} else if (pendingObjects.size() == 0) {
					AppConfig.getInstance().log(AppConfig.LOG_DEBUG, "Complete get webView object");
				}

			} else {
				pendingObjects.clear();
				objectCount = 0;
			}
		} catch (Exception e) {
			ErrorLogger.reportError("getObject", e);
		}
	}

	public void getObjectForWebView(final WebView view, boolean top) {
		try {

			final ArrayList<String> ids;

			// Only the checked-in view is handled, and only when it is on screen and its page has
			// finished loading.
			if (webView != null && webView == view) {

				view.getLocationOnScreen(screenLocation);

				if (screenLocation[0] >= 0 && screenLocation[0] < AppConfig.getInstance().screenWidth) {

					WebViewPosition position = positions.get(System.identityHashCode(view));

					if (position != null && position.isLoaded()) {
						// The ids are copied before posting, so the posted task sends the list as
						// it was at this call.
						ids = new ArrayList<String>();
						ids.addAll(ActivityTracker.getInstance().getObjectIds(ActivityTracker.getInstance().getCurrentScreen()));
						webView.post(new Runnable() {
							@Override
							public void run() {
								retryCount = 0;
								webView.loadUrl("javascript:" + String.format(JsScripts.OBJECT_LIST_SCRIPT, CommonUtil.arrayToString(ids)));
							}
						});
					}
				}
			}
		} catch (Exception e) {
			ErrorLogger.reportError("getObjectForWebView", e);
		}
	}

	@JavascriptInterface
	public void getObjectImageList(String[] ids) {
		try {
			if (ids != null) AppConfig.getInstance().log(AppConfig.LOG_INFO, "count : " + ids.length);
			// Replaces the pending list with the page's ids and starts the first check request.
			pendingObjects = new ArrayList<String>(Arrays.asList(ids));
			requestObjectImageForWebView();
		} catch (Exception e) {
			ErrorLogger.reportError("getObjectImageList", e);
		}
	}

	public void requestObjectImageForWebView() {
		try {
			if (webView != null && pendingObjects != null && pendingObjects.size() > 0) {
				if (retryCount++ < 7) {
					webView.post(new Runnable() {
						@Override
						public void run() {
							// Carries the pending ids and the current session id, which getObject
							// later compares before handling each object.
							webView.loadUrl("javascript:" + String.format(JsScripts.OBJECT_CHECK_SCRIPT,
								CommonUtil.arrayToStringLimited(pendingObjects, 5), ActivityTracker.getInstance().getSessionId()));
						}
					});
				}
			} else if (pendingObjects.size() == 0) {
				AppConfig.getInstance().log(AppConfig.LOG_DEBUG, "Complete get webView object");
			}
		} catch (Exception e) {
			ErrorLogger.reportError("requestObjectImageForWebView", e);
		}
	}
}
