/*
 * Stand-in for the Google Play services exception thrown when the services are missing on the
 * device (Play services can't be had here). errorCode is the connection result code.
 */
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {

	public final int errorCode;

	public GooglePlayServicesNotAvailableException(int errorCode) {
		this.errorCode = errorCode;
	}
}
