package io.draveza.service.main.model;

/**
 * A registered WebView: its identity key, the class name of its context, its screen location and
 * whether its page has finished loading.
 */
public class WebViewPosition {

	private int id;
	private String contextName;
	private int x = 0;
	private int y = 0;
	private boolean loaded = false;

	public WebViewPosition(int id, String contextName) {
		this.id = id;
		this.contextName = contextName;
	}

	/**
	 * Takes { x, y } as filled by View.getLocationOnScreen.
	 */
	public void setLocation(int[] location) {
		x = location[0];
		y = location[1];
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}
}
