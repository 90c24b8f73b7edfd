/*
 * Stand-in for the Adlib ad mediation SDK's configuration (the SDK can't be had here). With no ad
 * network there is no platform to load, so bindings are taken and not used.
 */
package com.mocoplex.adlib;

public class AdlibConfig {

	private static AdlibConfig instance = null;

	public static AdlibConfig getInstance() {
		if (instance == null) {
			instance = new AdlibConfig();
		}
		return instance;
	}

	public void bindPlatform(String name, String className) {
	}
}
