package io.draveza.service.main.model;

/**
 * An object found on a page, with its bounds in screen pixels and the session it was found in.
 */
public class ViewObject {

	private String sessionId;
	private String id;
	private String type;
	private int left;
	private int top;
	private int right;
	private int bottom;
	private String color = null;

	public ViewObject(String sessionId, String id, String type, int left, int top, int right, int bottom) {
		this.sessionId = sessionId;
		this.id = id;
		this.type = type;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public int getLeft() {
		return left;
	}

	public int getTop() {
		return top;
	}

	public int getRight() {
		return right;
	}

	public int getBottom() {
		return bottom;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}
}
