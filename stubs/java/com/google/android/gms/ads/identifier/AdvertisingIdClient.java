/*
 * Stand-in for the Google Play services advertising ID client (Play services can't be had here).
 * It answers as on a device without Google Play services: every request for the advertising ID
 * throws GooglePlayServicesNotAvailableException (connection result SERVICE_MISSING).
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdClient {

	/** ConnectionResult.SERVICE_MISSING. */
	private static final int SERVICE_MISSING = 1;

	public static Info getAdvertisingIdInfo(Context context)
			throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		throw new GooglePlayServicesNotAvailableException(SERVICE_MISSING);
	}

	/**
	 * The advertising ID as the services report it. Never made here, as there are no services.
	 */
	public static final class Info {
		private final String id;

		Info(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}
