package io.draveza.service.main.data;

/**
 * A touch as it was seen: type, time, down and up points in screen pixels, and the down time of
 * the touch (0 when not known).
 */
public class RawEvent {

	private int type;
	private long time;
	private int downX;
	private int downY;
	private int upX;
	private int upY;
	private long downTime;

	/**
	 * A touch without movement: the up point is the down point.
	 */
	public RawEvent(int type, long time, int x, int y, long downTime) {
		this(type, time, x, y, x, y, downTime);
	}

	public RawEvent(int type, long time, int downX, int downY, int upX, int upY, long downTime) {
		this.type = type;
		this.time = time;
		this.downX = downX;
		this.downY = downY;
		this.upX = upX;
		this.upY = upY;
		this.downTime = downTime;
	}

	public int getType() {
		return type;
	}

	public long getTime() {
		return time;
	}

	public int getDownX() {
		return downX;
	}

	public int getDownY() {
		return downY;
	}

	public int getUpX() {
		return upX;
	}

	public int getUpY() {
		return upY;
	}

	public long getDownTime() {
		return downTime;
	}

	public void setDownTime(long downTime) {
		this.downTime = downTime;
	}
}
