package kr.solbedor.common.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One AdChannel entry of the initialize response: the channel number and how many times it may
 * be shown. count starts at limit and is lowered each time the channel is shown.
 */
public class AdsChannelData {

	private int channel;
	private int limit;
	private int count;

	public AdsChannelData(JSONObject obj) throws JSONException {
		channel = obj.getInt("Channel");
		limit = obj.getInt("Limit");
		count = limit;
	}

	public int getChannel() {
		return channel;
	}

	public int getLimit() {
		return limit;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
