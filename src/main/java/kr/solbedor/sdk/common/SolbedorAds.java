/*
 * Process-wide entry point that gets the Google advertising ID, loads the initialize data once and
 * tracks how many uses each ad channel has left. init runs an AsyncTask: the background step
 * fetches the ad ID if it is not yet known, then the main-thread step reports success at once when
 * data is already stored, or asks AsyncHttpRequest for it. Result code 200 stores the data and
 * reports 1; any other code or an error reports 2. initilize and getUsableChannel both read the
 * stored data, so they depend on init having succeeded first.
 */
package kr.solbedor.sdk.common;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import kr.solbedor.common.data.AdsChannelData;
import kr.solbedor.common.data.SolbedorAdsData;
import kr.solbedor.common.network.AsyncHttpRequest;
import kr.solbedor.common.network.RequestListener;
import kr.solbedor.sdk.Const.SolbedorConst;
import kr.solbedor.sdk.Util.SolbedorUtil;

/**
 * Holds the initialize response and the advertising ID for the process. getInstance keeps the
 * application context of the first context it receives.
 */
public class SolbedorAds {

	public static boolean isDebug = false;
	
	private static SolbedorAds ads = null;
	
	
	private Context mContext = null;
	private SolbedorAdsData adsData = null;

	private String googleAdId;
	
	/**
	 * init checks ads.adsData, the singleton's field, but stores into this instance's field, so it
	 * must be called on the instance from getInstance.
	 */
	public SolbedorAds(Context mCtx) {
		this.mContext = mCtx;	
	}

	public static SolbedorAds getInstance(Context mCtx) {
		if(ads == null) {
			ads = new SolbedorAds(mCtx.getApplicationContext());
		}
		return ads;
	}

	/**
	 * 모든 광고 채널의 count를 limit 값으로 초기화
	 */
	public void initilize() {
		// Does nothing before data is stored, so counts can only be reset after init succeeds.
		if(adsData != null) {

			for(AdsChannelData acd: adsData.getAdChannelArr()) {
				acd.setCount(acd.getLimit());
			}
		}
	}

	public interface SolbedorAdsDataListener {
		void onSolbedorDataInitialized(int resultCode, String msg);
	}

	public void init(final SolbedorAdsDataListener listener) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>(){

			@Override
			protected String doInBackground(Void... params) {
				// A known ID is reused, so repeated init calls skip the Play services lookup.
				if (googleAdId == null) {
					AdvertisingIdClient.Info idInfo = null;
					try {

						idInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
					} catch (GooglePlayServicesNotAvailableException e) {
						e.printStackTrace();
					} catch (GooglePlayServicesRepairableException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// idInfo stays null when the lookup threw; the caught NullPointerException
					// leaves googleAdId null, and init still goes on to the server request.
					try {
						googleAdId = idInfo.getId();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
				return googleAdId;
			}

			@Override
			protected void onPostExecute(String advertId) {
				googleAdId = advertId;
				SolbedorUtil.Log("googleAdId : "+googleAdId);
				// Stored data is never requested again; a failed attempt leaves it null, so the
				// next init retries.
				if(ads.adsData == null) {
					// 초기화 데이터가 없을 때만 서버에 요청
					AsyncHttpRequest.getInstance(mContext).setDefaultData(new RequestListener() {
						@Override
						public void onStringRequestCompleted(String url, SolbedorAdsData data) {
							// 200 is the only accepted code; certification was already checked
							// before this callback.
							if (data.getResultCode() == 200) {
								adsData = data;
								if (listener != null) {
									listener.onSolbedorDataInitialized(1, null);
								}
							} else {
								SolbedorUtil.Log("SolbedorAdsView init request code : " + data.getResultCode());
								if (listener != null) {
									// 1 means success with no message, 2 means failure with a
									// reason.
									listener.onSolbedorDataInitialized(2, "SolbedorAdsView init request code : " + data.getResultCode());
								}
							}
						}

						@Override
						public void onDownloadRequestCompleted(String key, String url) {

						}

						@Override
						public void onRequestError(String url, String e) {
							SolbedorUtil.Log(e);
							if (SolbedorConst.DEBUG) {
								// The toast is shown only when the SolbedorConst.DEBUG constant is
								// set.
								Toast.makeText(mContext, e, Toast.LENGTH_SHORT).show();
							}
							if (listener != null) {
								listener.onSolbedorDataInitialized(2, e);
							}
						}
					});
				} else {
					if(listener != null) {
						listener.onSolbedorDataInitialized(1, null);
					}
				}
			}
		};
		task.execute();
	}

	public SolbedorAdsData getData() {
		return adsData;
	}

	public String getGoogleAdId() {
		return googleAdId;
	}

	/**
	 * 채널 아이디가 0이 아니고 count가 남은 채널들을 "0"에 이어 쉼표로 연결해 반환
	 */
	public String getUsableChannel() {
		// Starting with "0" keeps the result non-empty; channels 3 (count 2), 0 (count 5) and 7
		// (count 0) give "0,3". Needs stored data, or the loop dereferences null.
		String chStr = "0";
		for(int i=0; i<adsData.getAdChannelArr().size(); i++) {
			AdsChannelData acd = adsData.getAdChannelArr().get(i);
			if(acd.getChannel() != 0 && acd.getCount() > 0) {
				chStr +=","+acd.getChannel();
			}
		}

		return chStr;
	}
	
	public interface SolbedorAdsListener {
		void onLoadComplete();
		void onLoadFailed(Error errorCode);
		void onDismiss();
	}
}
