package kr.solbedor.common.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One AdUrl entry of the initialize response: the view type it serves (FULLSIZE, HALFFULLSIZE or
 * LIST) and the address of its ad page. A missing key throws, which stops the AdUrl list there.
 */
public class AdsData {

	private String type;
	private String url;

	public AdsData(JSONObject obj) throws JSONException {
		type = obj.getString("Type");
		url = obj.getString("Url");
	}

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}
}
