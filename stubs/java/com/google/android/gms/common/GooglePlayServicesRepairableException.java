/*
 * Stand-in for the Google Play services exception thrown when the services are present but need
 * an update or repair (Play services can't be had here). The stand-in services are never present,
 * so nothing throws it; callers only catch it.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
