package com.velderex.openweather;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 위치 검색 Class. GPS, Network Provider 검색
 */
public class SearchLocation {

    /** Type: GPS **/
    public static final int TYPE_GPS = 0;
    /** Type: Network **/
    public static final int TYPE_NETWORK = 1;

    /** Result Key: type **/
    public static final String KEY_TYPE = "Type";
    /** Result Key: latitude **/
    public static final String KEY_LATITUDE = "Latitude";
    /** Result Key: longitude **/
    public static final String KEY_LONGITUDE = "Longitude";
    /** Result Key: success **/
    public static final String KEY_SUCCESS = "Success";
    /** Result Key: reusltype **/
    public static final String KEY_RESULT_TYPE = "ResultType";
    /** Result Key: loading **/
    public static final String KEY_LOADING = "Loading";

    /** Timer **/
    private Timer mTimer;
    /** Loading 중 now **/
    private boolean mLoading;
    /** Search 중 now **/
    private boolean mSearching;
    /** 메세지 taget Class **/
    private Handler mResultHandler;
    /** context **/
    private Context mContext;
    /** LocationManager **/
    private LocationManager mLocationManager;
    /** LocationListener: Gps **/
    private LocationListener mGpsLocationListener;
    /** LocationListener: Network **/
    private LocationListener mNetworkLocationListener;
    /** 로딩 dialog text **/
    private String mLoadingText;
    /** Loading progress dialog **/
    private ProgressDialog mLoadingDlg;
    /** 결과 type **/
    private int mResultType;
    /** GPS Finish **/
    private boolean mFinishGps;
    /** Network Finish **/
    private boolean mFinishNetwork;
    /** 최근 위치의 위도 **/
    private double mLastLatitude;
    /** 최근 위치의 경도 **/
    private double mLastLongitude;

    /**
     * 생성자
     * @param context context
     * @param handler 결과 taget class
     */
    public SearchLocation(Context context, Handler handler) {
        mContext = context;
        mLastLatitude = 0;
        mLastLongitude = 0;
        // Two separate instances are needed. onLocationChanged tells GPS from network by comparing
        // itself with mGpsLocationListener, and each can be removed on its own.
        mGpsLocationListener = createLocationListener();
        mNetworkLocationListener = createLocationListener();
        mLoadingText = context.getResources().getString(R.string.search_location_message);
        mResultHandler = handler;
    }

    /**
     * 초기화: Timer, LocationManager 종료 등 처리한다
     */
    public void recycle() {
        // timer 종료
        if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        // LocationManager 종료
        if(mLocationManager != null) {
            mLocationManager.removeUpdates(mGpsLocationListener);
            mLocationManager.removeUpdates(mNetworkLocationListener);
        }
    }

    /**
     * 위치 조회 시작
     * @param resulttype 결과 받을 class 에서 전송 잉요
     * @param loading loading 사용 유무 (중복 loading 방지)
     */
    public void start(int resulttype, boolean loading) {
        // mSearching stays true until sendResultMsg runs for this search.
        mSearching = true;
        mResultType = resulttype;
        mLoading = loading;
        if(loading) {
            showLoadingDlg();
        }
        // Location requests are registered before the fallback timer starts.
        mLocationManager = searchLocation();
        createTimer();
    }

    /**
     * 위치정보 조회 시작
     */
    private LocationManager searchLocation() {
        // GPS Fidnish 여부
        mFinishGps = false;
        // Network Finish 여부
        mFinishNetwork = false;
        // LocationManager 얻기
        LocationManager locationmanager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Gps 정보 요청
        locationmanager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 100, mGpsLocationListener);
        // Network 정보 요청
        if(locationmanager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // Network updates are requested only when that provider is enabled, while GPS above is
            // requested unconditionally. Both use a minimum of 10000 ms and 100 m between updates.
            locationmanager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 100, mNetworkLocationListener);
        }
        return locationmanager;
    }

    /**
     * LocationListener 을 설정한다
     */
    private LocationListener createLocationListener() {
        LocationListener locationlistener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                // 정보 전달
                int type = TYPE_GPS;
                // This uses default Object equality, so it is true only for the GPS listener
                // instance.
                if(equals(mGpsLocationListener)) {
                    mFinishGps = true;
                    // A GPS fix ends the search by stopping network updates and the fallback
                    // timer. A network fix leaves GPS and the timer running, so a later GPS fix
                    // sends a second result.
                    mLocationManager.removeUpdates(mNetworkLocationListener);
                    if(mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                } else {
                    type = TYPE_NETWORK;
                    mFinishNetwork = true;
                }
                // Each listener reports once and then unregisters itself.
                mLocationManager.removeUpdates(this);
                if(location == null)
                    sendResultMsg(false, type, 0, 0);
                else
                    sendResultMsg(true, type, location.getLatitude(), location.getLongitude());
            }

            @Override
            public void onProviderDisabled(String provider) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                switch(status) {
                case LocationProvider.OUT_OF_SERVICE:
                    break;
                }
            }
        };

        return locationlistener;
    }

    /**
     * Timer 를 생성한다
     */
    private void createTimer() {
        TimerTask myTask = new TimerTask() {

            @Override
            public void run() {
                // The task is scheduled with a 10000 ms period, but cancelling here means it runs
                // only once, 10 s after start.
                if(mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
                if(mLocationManager != null) {
                    // The fallback sends a result only when neither listener has delivered one.
                    // Otherwise it just removes both listeners.
                    if(!mFinishGps && !mFinishNetwork) {
                        int type = TYPE_GPS;
                        Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if(location == null) {
                            // The last known GPS position is preferred. If both providers give
                            // null, a failure is sent with type TYPE_NETWORK.
                            type = TYPE_NETWORK;
                            location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        }
                        if(location == null) {
                            sendResultMsg(false, type, 0, 0);
                        } else {
                            sendResultMsg(true, type, location.getLatitude(), location.getLongitude());
                        }
                    }
                    mLocationManager.removeUpdates(mGpsLocationListener);
                    mLocationManager.removeUpdates(mNetworkLocationListener);
                }
            }
        };
        Timer timer = new Timer();
        timer.schedule(myTask, 10000, 10000);
        // A timer still running from an earlier search (one ended by a network fix) stops here,
        // so only this search's fallback runs.
        if(mTimer != null) {
            mTimer.cancel();
        }
        mTimer = timer;
    }

    /**
     * 최신 위치 위도값 얻기
     */
    public double getLastLatitude() {
        return mLastLatitude;
    }

    /**
     * 최신 위치 경도값 얻기
     */
    public double getLastLongitude() {
        return mLastLongitude;
    }

    /**
     * Timer 가 동작중인지 체크한다
     */
    public boolean isTimerRunning() {
        return mTimer != null;
    }

    /**
     * 위치 정보 검색 중인지 체크한다
     */
    public boolean isSearching() {
        return mSearching;
    }

    /**
     * 마지막으로 호출된 결과타입 얻기
     */
    public int getResultType() {
        return mResultType;
    }

    /**
     * Loading 중인지 체크한다
     */
    public boolean getLoading() {
        return mLoading;
    }

    /**
     * Loading progress dialog 표시
     */
    private void showLoadingDlg() {
        if(mLoadingDlg == null) {
            // Only one dialog is shown. Calling start again while a dialog exists does not open
            // another.
            mLoadingDlg = ProgressDialog.show(mContext, "", mLoadingText, true);
        }
    }

    /**
     * Loading progress dialog 닫기
     */
    private void closeLoadingDlg() {
        if(mLoadingDlg != null) {
            mLoadingDlg.dismiss();
            mLoadingDlg = null;
        }
    }

    /**
     * 검색 완료 결과 전송
     * @param success 성공 존재
     * @param type 0: GPS, 1: NETWORK
     * @param latitude 위도
     * @param longitude 경도
     */
    private void sendResultMsg(boolean success, int type, double latitude, double longitude) {
        Message msg = mResultHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_SUCCESS, success);
        bundle.putInt(KEY_TYPE, type);
        bundle.putDouble(KEY_LATITUDE, latitude);
        bundle.putDouble(KEY_LONGITUDE, longitude);
        bundle.putInt(KEY_RESULT_TYPE, mResultType);
        bundle.putBoolean(KEY_LOADING, mLoading);

        // 최신위치 기억
        mLastLatitude = latitude;
        mLastLongitude = longitude;

        msg.setData(bundle);
        // This may run on the Timer thread. The Handler delivers the message on its own thread.
        mResultHandler.sendMessage(msg);

        // loding disoog 닫기
        closeLoadingDlg();
        // Every result, successful or not, closes the dialog and ends the searching state.
        mSearching = false;
    }
}
