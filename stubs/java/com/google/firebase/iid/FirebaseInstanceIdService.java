/*
 * Stand-in for Firebase's instance ID service (its server can't be had here). It is a plain
 * service that no client binds to; a token refresh is handed to onTokenRefresh, which does
 * nothing here and is overridden by the app.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

	public void onTokenRefresh() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
