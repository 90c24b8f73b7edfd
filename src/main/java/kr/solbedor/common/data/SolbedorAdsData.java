/*
 * Turns the SDK initialize response JSON into a result code, a certification flag, a sequence
 * number, a list of ad entries and a list of ad channel entries. The constructor reads the scalar
 * fields and the ad list in one try block, so the first missing or mistyped key stops the rest of
 * that block and leaves their defaults. The channel list is read in its own try, so it still fills
 * when the first block fails.
 */
package kr.solbedor.common.data;

import java.util.ArrayList;

import kr.solbedor.sdk.Util.SolbedorUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SolbedorAdsData {

	/**
	 * -1 stays when "ResultCode" is absent, and callers never see it as the accepted code 200.
	 */
	private int resultCode = -1;
	private boolean certified = false;
	private int seq = 0;
	private ArrayList<AdsData> adUrlArr = new ArrayList<>();
	private ArrayList<AdsChannelData> adChannelArr = new ArrayList<>();

	public SolbedorAdsData(JSONObject obj) {
		try {
			resultCode = obj.getInt("ResultCode");
			certified = obj.getBoolean("Certification_Status");
			seq = obj.getInt("Seq");
			// Reached only if the three keys above parsed; if an element fails partway, the
			// AdsData entries already added stay in the list.
			JSONArray arr = obj.getJSONArray("AdUrl");

			for(int i=0; i < arr.length(); i++) {
				JSONObject adsObj = (JSONObject) arr.get(i);
				adUrlArr.add(new AdsData(adsObj));
			}

		} catch (Exception e) {
			SolbedorUtil.Log("SolbedorAdsData..." + e.toString());
		}

		// Kept separate so a broken "AdUrl" part does not prevent the channel list from loading.
		try {
			JSONArray channelArr = obj.getJSONArray("AdChannel");
			for(int i=0; i < channelArr.length(); i++) {
				JSONObject adsObj = (JSONObject) channelArr.get(i);
				adChannelArr.add(new AdsChannelData(adsObj));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	public int getResultCode() {
		return resultCode;
	}

	public boolean isCertified() {
		return certified;
	}

	public int getSeq() {
		return seq;
	}

	/**
	 * Returns the live list, so changes made by callers are seen by getAdsData.
	 */
	public ArrayList<AdsData> getAdUrlArr() {
		return adUrlArr;
	}

	/**
	 * type이 일치하는 첫 번째 AdsData를 반환합니다. 없으면 null.
	 */
	public AdsData getAdsData(String type) {
		AdsData data = null;
		// Linear scan: with duplicate types the earliest entry in the response wins.
		for(AdsData dt: adUrlArr) {
			if(dt.getType().equals(type)) {
				data = dt;
				break;
			}
		}
		return data;
	}

	public ArrayList<AdsChannelData> getAdChannelArr() {
		return adChannelArr;
	}
}
