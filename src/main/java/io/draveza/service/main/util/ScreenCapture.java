package io.draveza.service.main.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import io.draveza.service.main.AppConfig;
import io.draveza.service.main.EventDispatcher;
import io.draveza.service.main.model.CaptureCallback;
import io.draveza.service.main.helper.ActivityTracker;
import io.draveza.service.main.helper.ViewTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Singleton that holds at most one scroll-capture thread at a time.
 */
public class ScreenCapture {

    private ScrollCaptureThread scrollTask;
    
    private ScreenCapture(){
    }
    
    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialisation
     * makes that thread-safe.
     */
    private static class InstanceHolder {
        private static final ScreenCapture INSTANCE = new ScreenCapture();
    }

    public static ScreenCapture getInstance() {
        return InstanceHolder.INSTANCE;
    }
    
    public static ViewGroup getDialogDecorView(Dialog dialog){
        ViewGroup decorView = null;
        try {
            // Returns null, after reporting, when the dialog has no window or its decor is not a
            // ViewGroup.
            decorView = (ViewGroup) dialog.getWindow().getDecorView();
        } catch (Exception e) {
            ErrorLogger.reportError("setViewGroup", e);
        }
        return decorView;
    }

    public static ViewGroup getContextDecorView(Context target) {
        ViewGroup decorView = null;
        try {
            // Non-Activity contexts always yield null.
            if (target instanceof Activity) {
                final Activity activity = (Activity) target;
                // peekDecorView does not create the decor, unlike getDecorView. A window with no
                // decor yet is reported and skipped rather than forced to build one.
                if( activity.getWindow().peekDecorView() == null ){
                    ErrorLogger.reportError("decorView null case", new Exception("activity : " + activity.getClass().getSimpleName()));
                    return null;
                }
                decorView = (ViewGroup) activity.getWindow().getDecorView();
                if( decorView == null ) decorView = (ViewGroup) activity.findViewById(android.R.id.content).getRootView();
            }
        } catch (Exception e) {
            ErrorLogger.reportError("getViewGroup", e);
        }
        return decorView;
    }

    /**
     * Bitmap matches the view's size. Returns null, after reporting, if it cannot be created or
     * drawn.
     */
    private static Bitmap captureView(View captureTarget) {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(captureTarget.getWidth(), captureTarget.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The background or plain white is painted first, because the view's own draw may
            // leave areas transparent, and JPEG has no alpha.
            Drawable background = captureTarget.getBackground();
            if (background != null) {
                background.draw(canvas);
            } else {
                canvas.drawColor(Color.WHITE);
            }

            captureTarget.draw(canvas);
        } catch (Exception e) {
            ErrorLogger.reportError("getBitmapFromView", e);
        }
        return bitmap;
    }
    
    
    /**
     * The path is returned even when creating or writing the file failed, so the file may be empty
     * or missing.
     */
    private static String saveBitmap(Bitmap capturedImg, String filePath, String fileName) {
        File file = new File(filePath, fileName);
        OutputStream fout = null;
        try {
            file.createNewFile();
            fout = new FileOutputStream(file);
            capturedImg.compress(Bitmap.CompressFormat.JPEG, 100, fout);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fout != null)
                    fout.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file.getPath();
    }

    
    public void startScrollCapture() {
        // Only the old thread's own flag is cleared, so it stops after its current sleep while the
        // new thread starts at once.
        if( scrollTask != null ) scrollTask.running = false;
        scrollTask = new ScrollCaptureThread();
        scrollTask.start();
    }
    
    private static class ScrollCaptureThread extends Thread {
        private final int shortDelayMs = 1000;
        private final int longDelayMs = 3000;
        private final int scrollDelayMs = 3000;
        private final int maxPages = 10;
        private int pageIndex = 0;
        private boolean running = true;

        /**
         * Window flags may only change on the UI thread. While on, touches are blocked so the user
         * cannot scroll during capture, and the screen stays awake.
         */
        private void setTouchLock(final boolean on) {
            try {
                final Context context = ActivityTracker.getInstance().getCurrentContext();
                if ( (context == null) || !(context instanceof Activity)) return;
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (on) {
                            ((Activity) context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        } else {
                            ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    }
                });
            } catch (Exception e) {
                ErrorLogger.reportError("setUserTouchControl", e);
            }
        }

        /**
         * Each loop pass posts capture-then-scroll to the UI thread, and this worker sleeps
         * scrollDelayMs so the scroll settles before the next capture. Capped at maxPages passes.
         */
        public void captureRecyclerView(final CaptureCallback callback,
                                        final RecyclerView recyclerView) {
            try {
                final ArrayList<String> capturedPath = new ArrayList<>();
                final int paddingTop = recyclerView.getPaddingTop();
                final int topMargin = ((ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams()).topMargin;
                final int statusBarHeight = AppConfig.getInstance().statusBarHeight;
                final int[] parentLoc = new int[2];
                recyclerView.getLocationOnScreen(parentLoc);
                final int[] childLoc = new int[2];
                final int[] lastChildPos = new int[2];
                final File rootDir = ViewTracker.getInstance().getCaptureDirectory();
                callback.setScreenInfo(ActivityTracker.getInstance().getCurrentScreenInfo());
                pageIndex = 0;
                running = true;
                // Start from item 0 and wait, so the first page is the top of the list.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.scrollToPosition(0);
                    }
                });
                Thread.sleep(scrollDelayMs);
                while (running) {
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Bitmap bitmap = captureView(recyclerView);
                                // Scroll one visible height minus the top padding, so the next
                                // page starts where this page's content area ended.
                                recyclerView.smoothScrollBy(0, recyclerView.getHeight() - paddingTop);
                                // Last page: the page cap is reached or the adapter's final item
                                // is visible. Only the part not seen on the previous page is kept.
                                if (maxPages == pageIndex || (recyclerView.getAdapter().getItemCount() - 1) == ((LinearLayoutManager) (recyclerView.getLayoutManager())).findLastVisibleItemPosition()) {
                                    View last = recyclerView.getLayoutManager().findViewByPosition(lastChildPos[0]);
                                    // Example: height 1000, remembered child now at top 700, 100
                                    // of it shown on the previous page: 1000-700-100 = 200.
                                    // Rows 800 to 999 are kept.
                                    int cutHeight = recyclerView.getHeight() - last.getTop() - lastChildPos[1];
                                    if ((recyclerView.getHeight() - cutHeight) > 0) {
                                        bitmap = Bitmap.createBitmap(bitmap, 0, recyclerView.getHeight() - cutHeight, recyclerView.getWidth(), cutHeight);
                                        running = false;
                                    } else if (maxPages == pageIndex) {
                                        running = false;
                                    }
                                }
                                if( running ){
                                    View lastVisibleChild = recyclerView.getChildAt((recyclerView.getChildCount() - 1));
                                    lastVisibleChild.getLocationOnScreen(childLoc);
                                    // Pixels of the last visible child shown inside the list.
                                    // Example: list top 200, height 1000, child top at 1100 gives
                                    // 100. A fully shown child is stored as its height.
                                    lastChildPos[1] = parentLoc[1] + recyclerView.getHeight() - childLoc[1];
                                    // Adapter position of that child, used on the final page to
                                    // find how far it moved.
                                    lastChildPos[0] = recyclerView.getLayoutManager().getPosition(lastVisibleChild);
                                }
                                String path = saveBitmap(bitmap, rootDir.getPath(), CommonUtil.generateRandomId() + ".JPG");
                                capturedPath.add(path);
                                // pageIndex rises on the worker only after the sleep, so this
                                // counts the page just taken.
                                AppConfig.getInstance().notifyStatus(AppConfig.PROGRESS_TYPE, (pageIndex + 1) + "장 수집 완료!");
                            } catch (Exception e) {
                                e.printStackTrace();
                                ErrorLogger.reportError("getListViewScreenShot in", e);
                            }
                        }
                    });
                    Thread.sleep(scrollDelayMs);
                    pageIndex = pageIndex + 1;
                    if( pageIndex == maxPages ) running = false;
                    // The same list object is handed over on every pass, so the callback sees
                    // paths as they accumulate.
                    callback.setCapturedPaths(capturedPath);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ErrorLogger.reportError("getListViewScreenShot", e);
            }
        }

        public void captureListView(final CaptureCallback callback,
                                    final ListView listView) {
            try {
                // Announces the start before any page is taken.
                AppConfig.getInstance().notifyStatus("SCROLL_SCREEN", "START");
                final ArrayList<String> capturedPath = new ArrayList<>();
                final int paddingTop = listView.getPaddingTop();
                final int topMargin = ((ViewGroup.MarginLayoutParams)listView.getLayoutParams()).topMargin;
                final int statusBarHeight = AppConfig.getInstance().statusBarHeight;
                final int[] parentLoc = new int[2];
                listView.getLocationOnScreen(parentLoc);
                final int[] childLoc = new int[2];
                final int[] lastChildPos = new int[2];
                pageIndex = 0;
                running = true;
                callback.setScreenInfo(ActivityTracker.getInstance().getCurrentScreenInfo());
                final File rootDir = ViewTracker.getInstance().getCaptureDirectory();
                // smoothScrollToPositionFromTop exists from API 11. Older devices capture from the
                // current position without the initial wait.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
                    listView.smoothScrollToPositionFromTop(0,0);
                    Thread.sleep(scrollDelayMs);
                }
                while ( running ) {
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Bitmap bitmap = captureView(listView);
                                // The scroll runs for 1000 ms, well inside the 3000 ms sleep
                                // before the next capture.
                                listView.smoothScrollBy(listView.getHeight() - paddingTop, 1000);
                                if( maxPages == pageIndex || (listView.getAdapter().getCount() - 1 == listView.getLastVisiblePosition()) ) {
                                    // Same cut rule as the RecyclerView path, using the remembered
                                    // child's position.
                                    int cutHeight = listView.getHeight() - CommonUtil.getViewByPosition(lastChildPos[0], listView).getTop() - lastChildPos[1];
                                    if( (listView.getHeight() - cutHeight) > 0 ){
                                        bitmap = Bitmap.createBitmap(bitmap, 0, listView.getHeight() - cutHeight, listView.getWidth(), cutHeight);
                                        running = false;
                                    } else if( maxPages == pageIndex ) {
                                        running = false;
                                    }
                                }
                                if( running ){
                                    View lastVisibleChild = listView.getChildAt(listView.getChildCount() - 1);
                                    lastVisibleChild.getLocationOnScreen(childLoc);
                                    lastChildPos[1] = parentLoc[1] + listView.getHeight() - childLoc[1];
                                    // List position of the last visible child, used on the final
                                    // page.
                                    lastChildPos[0] = listView.getPositionForView(lastVisibleChild);
                                }
                                String path = saveBitmap(bitmap, rootDir.getPath(), CommonUtil.generateRandomId() + ".JPG");
                                capturedPath.add(path);
                                AppConfig.getInstance().notifyStatus(AppConfig.PROGRESS_TYPE, (pageIndex + 1) + "장 수집 완료!");
                            } catch (Exception e) {
                                e.printStackTrace();
                                ErrorLogger.reportError("getListViewScreenShot in", e);
                            }
                        }
                    });
                    Thread.sleep(scrollDelayMs);
                    pageIndex = pageIndex + 1;
                    if( pageIndex == maxPages ) running = false;
                    callback.setCapturedPaths(capturedPath);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ErrorLogger.reportError("getListViewScreenShot", e);
            }
        }

        @Override
        public void run() {
            super.run();
            try {
                // This check gates both paths, so even a ListView is captured only when the
                // RecyclerView class can be loaded.
                if (ReflectionUtil.hasRecyclerViewSupportQuiet()) {
                    View scrollView = ViewTracker.getInstance().getScrollView();
                    // Callbacks are keyed by the view's identity hash, so only the exact
                    // registered view instance matches.
                    CaptureCallback callback = ViewTracker.getInstance().getCallback(System.identityHashCode(scrollView));
                    if( callback == null || scrollView == null ) return;
                    // The lock is released on both the normal path and the exception path.
                    setTouchLock(true);
                    if (scrollView instanceof ListView) {
                        captureListView(callback, (ListView) scrollView);
                    } else if (scrollView instanceof RecyclerView) {
                        captureRecyclerView(callback, (RecyclerView) scrollView);
                    }
                    setTouchLock(false);
                    EventDispatcher.getInstance().sendMessage(129, callback);
                }
            } catch (Exception e) {
                ErrorLogger.reportError("getScrollScreenShot", e);
                setTouchLock(false);
            }
        }
    }
}
