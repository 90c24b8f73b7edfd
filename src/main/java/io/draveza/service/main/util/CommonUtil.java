/*
 * Static helpers for a UI event tracking layer. They turn a touch's down and up points into a
 * swipe code, map the active network to an integer code, and build string keys for pages and
 * views. They also hash device data into a hex identifier and do small Bitmap, list, file and
 * string jobs. getIdForView names a tapped view and falls back to getNoIdViewKey, whose text-based
 * key is prefixed with the current page key's hashCode. getDeviceIdentifier and getDeviceInfoHash
 * both end in sha1Hex. Many methods catch every exception and return a default instead of
 * throwing.
 */
package io.draveza.service.main.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import io.draveza.service.main.AppConfig;
import io.draveza.service.main.data.RawEvent;
import io.draveza.service.main.helper.ActivityTracker;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;

public class CommonUtil {

    private static final String logTag = CommonUtil.class.getSimpleName();
    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Multiplies by the density held in AppConfig, using 1 when that density is -1, and truncates
     * toward zero. With density 2.5, scale(10) gives 25 and scale(0.3f) gives 0.
     */
    public static int scale(final float value) {
        float scale = AppConfig.getInstance().density;
        if(scale == -1) {
            scale = 1;
        }
        return (int) (value * scale);
    }

    /**
     * Returns 3 when there is no active network or the service lookup fails, 2 for wifi, 4 for
     * ethernet, and 20 for any other type name. Mobile or cellular gives 1, refined by subtype to
     * 5, 6 or 7. For example, mobile with subtype "LTE" is lowered to "lte" and gives 7.
     */
    public static int getNetworkType(Context context) {
        int networkType = 3;
        try {
            ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = conMan.getActiveNetworkInfo();
            if(activeNetwork != null) {
                String activeNetworkTypeName = activeNetwork.getTypeName().toLowerCase(Locale.US);
                if (activeNetworkTypeName.equals("wifi")) {
                    networkType = 2;
                } else if (activeNetworkTypeName.toLowerCase().equals("ethernet")) {
                    networkType = 4;
                } else if(activeNetworkTypeName.equals("mobile") || activeNetworkTypeName.equals("cellular")) {
                    networkType = 1;
                    // If reading or lowering the subtype throws, the catch below keeps the 1
                    // already set.
                    String activeNetworkSubtypeName = activeNetwork.getSubtypeName().toLowerCase(Locale.US);
                    if(activeNetworkSubtypeName.equals("gsm") || activeNetworkSubtypeName.equals("gprs") || activeNetworkSubtypeName.equals("edge")) {
                        networkType = 5;
                    } else if(activeNetworkSubtypeName.startsWith("cdma") || activeNetworkSubtypeName.equals("umts") || activeNetworkSubtypeName.equals("1xrtt") || activeNetworkSubtypeName.equals("ehrpd") || activeNetworkSubtypeName.equals("hsupa") || activeNetworkSubtypeName.equals("hsdpa") || activeNetworkSubtypeName.equals("hspa")) {
                        networkType = 6;
                    } else if(activeNetworkSubtypeName.equals("lte") || activeNetworkSubtypeName.equals("umb") || activeNetworkSubtypeName.equals("hspa+")) {
                        networkType = 7;
                    }
                } else {
                    networkType = 20;
                }
            } else {
                networkType = 3;
            }
        } catch (Exception e) {
            android.util.Log.e(logTag, "Please insert <uses-permission android:name=\"android.permission.ACCESS_NETWORK_STATE\" /> into your AndroidManifest.xml.");
            // networkType keeps whatever value was set before the failure, so the caller still
            // gets a code.
            ErrorLogger.reportError("getNetworkStat", e);
        }
        return networkType;
    }

    // 0: touch, 1: up, 2: down, 3: left, 4: right
    public static int  getSwipeDirection(RawEvent e) {
        // Distance under scale(10) counts as a touch. With density 2, down (0,0) and up (15,12)
        // give a distance of about 19.2, truncated to 19, which is below 20, so the result is 0.
        int mode = 0;
        try {
            float diffX = Math.abs(e.getDownX() - e.getUpX());
            float diffY = Math.abs(e.getDownY() - e.getUpY());
            float minimumXY = scale(10);
            int diffV = (int) Math.sqrt(diffX * diffX + diffY * diffY);
            if(diffV < minimumXY) {
                return 0;
            }
            // When diffX equals diffY, the vertical branch is taken.
            if (diffX > diffY) {
                if (e.getDownX() > e.getUpX()) {
                    mode = 3;
                } else {
                    mode = 4;
                }
            } else {
                // Screen y grows downward, so a down point below the up point means the finger
                // moved up (1).
                if (e.getDownY() > e.getUpY()) {
                    mode = 1;
                } else {
                    mode = 2;
                }
            }
        } catch (Exception e1) {}
        // Any exception from the event getters leaves mode at 0, so the result is a touch.
        return mode;
    }

    /**
     * Fits the longer side to sizeTo and never enlarges the image. A 400x200 bitmap with sizeTo
     * 100 becomes 100x50. A square bitmap takes the portrait branch. If anything throws, the input
     * bitmap is returned unchanged.
     */
    public static Bitmap scaleBitmap(Bitmap bm, int sizeTo) {
        try {
            int width = bm.getWidth();
            int height = bm.getHeight();
            int newWidth = 0;
            int newHeight = 0;
            if (width > height) {
                // landscape
                if(sizeTo < width) {
                    newWidth = sizeTo;
                    float ratio = (float) newWidth / width;
                    newHeight = (int) (height * ratio);
                } else {
                    newWidth = width;
                    newHeight = height;
                }
            } else {
                // portrait
                if(sizeTo < height) {
                    newHeight = sizeTo;
                    float ratio = (float) newHeight / height;
                    newWidth = (int) (width * ratio);
                } else {
                    newWidth = width;
                    newHeight = height;
                }
            }
            bm = Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
        } catch (Exception e) {
        }
        return bm;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static Point getDisplaySize(final Display display) {
        final Point point = new Point();
        // Below this API level the Point stays at (0,0).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(point);
        }
        return point;
    }

    /**
     * Rows that are visible are returned as the list's attached child. Other rows are built by the
     * adapter with no convertView, so they are not attached to the list. Returns null if anything
     * throws.
     */
    public static View getViewByPosition(int pos, AbsListView listView) {
        View view = null;
        try {
            final int firstListItemPosition = listView.getFirstVisiblePosition();
            final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
            if (pos < firstListItemPosition || pos > lastListItemPosition) {
                view = listView.getAdapter().getView(pos, null, listView);
            } else {
                // With first visible position 10 and 5 children, positions 10 to 14 are on screen,
                // and pos 12 maps to child index 2.
                final int childIndex = pos - firstListItemPosition;
                view = listView.getChildAt(childIndex);
            }
        } catch (Exception e) {
            ErrorLogger.reportError("getViewByPosition", e);
        }
        return view;
    }

    public static String getDeviceInfoHash () {
        // The three parts are joined with no separator before hashing.
        return sha1Hex(SessionInfo.getInstance().getDeviceId() + Build.MODEL + Build.VERSION.RELEASE);
    }

    /**
     * Takes an offset in milliseconds, and integer division drops any leftover seconds. -19800000
     * becomes -330 minutes, which gives 5 hours and 30 minutes and so "-05:30".
     */
    public static String formatTimezoneOffset(int timezoneOffset) {
        int offset = timezoneOffset / 60000;
        char s;
        if (offset < 0) {
            offset = -offset;
            s = '-';
        } else {
            s = '+';
        }
        int hours = offset / 60;
        int minutes = offset % 60;
        return String.format(Locale.US, "%c%02d:%02d", s, hours, minutes);
    }

    /**
     * A tap on a ListView or GridView row is attributed to the list itself. A resource name is
     * used when the id is usable. Otherwise, and only when AppConfig enables it, a key from
     * getNoIdViewKey is used. Returns "" when no key applies or anything throws.
     */
    public static String getIdForView(View clickedView) {
        String eventViewUniqueName = "";
        try {
            View eventView = clickedView;
            // ListView, GridView inside, use the list itself
            if (clickedView.getParent() instanceof ListView) {
                eventView = (View) clickedView.getParent();
            } else if(clickedView.getParent() instanceof GridView) {
                eventView = (View) clickedView.getParent();
            }

            int id = eventView.getId();
            if(id == View.NO_ID || id == 0 || id == 1 || id == 2 || id == 5 || id == 7 || eventView.getResources() == null) {
                if(AppConfig.getInstance().isNoIdViewEnabled()) {
                    eventViewUniqueName = CommonUtil.getNoIdViewKey(eventView);
                }
            } else {
                // getResourceName gives "package:type/entry". If it throws for an unknown id, the
                // catch returns "".
                eventViewUniqueName = eventView.getResources().getResourceName(eventView.getId());
            }
            // ListView, GridView inside
            if (eventView instanceof ListView) {
                // "::ITEM" is added only to a non-empty name, so a nameless list still yields "".
                if (!TextUtils.isEmpty(eventViewUniqueName)) {
                    eventViewUniqueName += "::ITEM";
                }
            } else if(eventView instanceof GridView) {
                if (!TextUtils.isEmpty(eventViewUniqueName)) {
                    eventViewUniqueName += "::ITEM";
                }
            } else if(clickedView.getClass().getSimpleName().contains("NavigationMenuItemView") && TextUtils.isEmpty(eventViewUniqueName)) {
                // The menu title is tried only when no name was found so far, and it is matched by
                // class simple name.
                eventViewUniqueName = ReflectionUtil.getMenuItemTitle(clickedView);
            }
        } catch (Exception e) {ErrorLogger.reportError("getIdForView", e);}
        return eventViewUniqueName;
    }

    /**
     * The standard "SHA" digest name gives SHA-1. BigInteger drops leading zero nibbles, so the
     * lowercase hex can be shorter than 40 characters. The two checked exceptions are rethrown
     * unchecked, and a null val throws NullPointerException.
     */
    public static String sha1Hex(String val) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA");
            byte[] messageDigest = md.digest(val.getBytes("UTF-8"));
            BigInteger number = new BigInteger(1, messageDigest);
            return number.toString(16);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException ue) {
            throw new RuntimeException(ue);
        }
    }

    /**
     * Any orientation other than portrait, including undefined, gets the LANDSCAPE suffix. A
     * dialog key omits the package, as in "Act::$PORTRAIT$". An empty activity name gives
     * "pkg::$LANDSCAPE$". Otherwise the key is "pkg::Act::$PORTRAIT$".
     */
    public static String buildPageKey(String packageName, String simpleActivityName, int orientation, boolean isDialog) {

        if(isDialog) {
            //dialog
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
                simpleActivityName += "::$PORTRAIT$";
            else
                simpleActivityName += "::$LANDSCAPE$";
            return simpleActivityName;
        }
        if (TextUtils.isEmpty(simpleActivityName)) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
                packageName += "::$PORTRAIT$";
            else
                packageName += "::$LANDSCAPE$";
            return packageName;
        } else {
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
                packageName += "::" + simpleActivityName + "::$PORTRAIT$";
            else
                packageName += "::" + simpleActivityName + "::$LANDSCAPE$";
            return packageName;
        }
    }

    public static String arrayToString(final ArrayList<String> list) {
        // Integer.MAX_VALUE means no limit is reached.
        return arrayToStringLimited(list, Integer.MAX_VALUE);
    }

    public static String arrayToStringLimited(final ArrayList<String> list, final int limit) {
        // Copying through a HashSet removes duplicates but leaves the output order unspecified. A
        // null list throws here, outside the try.
        final HashSet<String> hSet = new HashSet<String>(list);
        final ArrayList<String> uniqueList = new ArrayList<String>(hSet);

        final StringBuilder buf = new StringBuilder();
        try {
            buf.append("[");
            if (uniqueList.size() > 0) {
                int j = 0;
                // Elements are unique, so only the final element equals lastString and skips the
                // trailing comma.
                final String lastString = uniqueList.get(uniqueList.size() - 1);
                for (final String s : uniqueList) {
                    // Items are wrapped in single quotes without escaping. ["a","b","a"] gives
                    // "['a','b']" or "['b','a']".
                    buf.append("'" + s + "'");
                    // The check comes after the append, so a limit of 0 or 1 still writes one
                    // item. Breaking before the comma keeps the output ending in "]".
                    if (++j >= limit) {
                        break;
                    }
                    if (!lastString.equals(s)) {
                        buf.append(",");
                    }
                }
            }
            buf.append("]");
        } catch (Exception e) {ErrorLogger.reportError("arrayToStr", e);}
        return buf.toString();
    }

    /**
     * Children are deleted depth-first before their directory, because File.delete cannot remove a
     * non-empty directory. If listFiles returns null, the directory is left in place, and delete
     * results are ignored.
     */
    public static void deleteDir(File dir) {
        try {
            if (dir.isDirectory()) {
                if (dir.listFiles() != null) {
                    File[] files = dir.listFiles();
                    for (File file : files) {
                        deleteDir(file);
                    }
                    dir.delete();
                }
            } else dir.delete();
        } catch (Exception e) {ErrorLogger.reportError("deleteDir", e);}
    }

    /**
     * Compares screen coordinates with strict bounds, so edges are outside. A view at (100,200)
     * sized 50x40 matches only x strictly between 100 and 150 and y strictly between 200 and 240.
     * Any exception gives false.
     */
    public static boolean isPointInView(float x, float y, View v) {
        try {
            int location[] = new int[2];
            v.getLocationOnScreen(location);
            int viewX = location[0];
            int viewY = location[1];
            boolean isInView = (x > viewX && x < viewX + v.getWidth()) && (y > viewY && y < viewY + v.getHeight());
            if(isInView) {
                Rect clickViewRect = new Rect();
                v.getDrawingRect(clickViewRect);
                return true;
            } else  {
                return false;
            }
        } catch (Exception e) {}
        return false;
    }

    public static Point getDisplayDimensions(Display display) {
        Point outSize = new Point();
        outSize.x = display.getWidth();
        outSize.y = display.getHeight();
        return outSize;
    }

    /**
     * Joins milliseconds since boot with a random int that may be negative, so a '-' can appear
     * mid-string.
     */
    public static String generateRandomId() {
        Random r = new Random();
        return String.valueOf(android.os.SystemClock.elapsedRealtime()) + String.valueOf(r.nextInt());
    }

    /**
     * Uses ANDROID_ID unless it is null, equals the listed value, or is shorter than 15
     * characters. In those cases a value derived from build properties replaces it. The result is
     * always passed through sha1Hex with model and release, even after an exception, and then
     * androidId may still be "".
     */
    public static String getDeviceIdentifier(Context context) {
        String androidId = "";
        try {
            androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            if(androidId == null || androidId.toLowerCase().equals("9774d56d682e549c") || androidId.length() < 15) {
                // "35" plus thirteen single digits makes a 15-digit number, which fits in a long,
                // so parseLong succeeds.
                String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) + (Build.ID.length() % 10) + (
                        Build.MANUFACTURER.length() % 10
                ) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) + (Build.USER.length() % 10);
                // The seed is built only from build-property lengths mod 10, so the same device
                // always gives the same 64 bits. They are written as hex without leading zeros.
                Random generator = new Random(Long.parseLong(m_szDevIDShort));
                androidId = new BigInteger(64, generator).toString(16);
            }
        } catch (Exception e) {}
        // get device unique ID
        return sha1Hex(androidId + Build.MODEL + Build.VERSION.RELEASE);
    }

    /**
     * EditText extends TextView, so the EditText check must come first. An EditText without a hint
     * falls through and is keyed by its text. An ImageView gets no key, and a view whose class
     * name contains TabView is keyed by its index in its parent.
     */
    private static String getNoIdViewKey(View actionView) {
        String noIdKey = "";
        try {
            if(actionView instanceof EditText && ((EditText)actionView).getHint() != null && ((EditText)(actionView)).getHint().length() > 0) {
                // 아이디가 없는 경우에..
                noIdKey = "EditText_" + ((EditText)(actionView)).getHint().toString();
            } else if(actionView instanceof TextView) {
                noIdKey = "TextView_" + ((TextView)(actionView)).getText().toString();
            } else if(actionView instanceof ImageView) {
                noIdKey = "";
            } else if(actionView.getClass().getSimpleName().contains("TabView")) {
                ViewGroup parent = (ViewGroup) actionView.getParent();
                int childCount = parent.getChildCount();
                for(int i = 0; i < childCount; i++) {
                    if(parent.getChildAt(i) == actionView) {
                        noIdKey = "TabView_" + i;
                    }
                }
            }
            // PageKey Added
            if(noIdKey.length() > 0) {
                // The current page key's hashCode scopes the text key, so equal labels on
                // different pages stay distinct.
                noIdKey = ActivityTracker.getInstance().getCurrentPageKey().hashCode() + "::" + noIdKey;
            }
        } catch (Exception e) {ErrorLogger.reportError("getNoIdViewRandom", e);}
        return noIdKey;
    }

    /**
     * Backslashes are doubled first so that the escapes added later are not doubled again. "\r\n"
     * is replaced before "\n" so a Windows line end becomes a single \n, while a lone \r is left
     * as is. Example: it's becomes it\'s.
     */
    public static String escapeJs(final String original) {
        String replacement = original;
        replacement = replacement.replace("\\", "\\\\");
        replacement = replacement.replace("'", "\\'");
        replacement = replacement.replace("\"", "\\\"");
        replacement = replacement.replace("\r\n", "\\n"); // windows
        return replacement.replace("\n", "\\n");
    }
}
