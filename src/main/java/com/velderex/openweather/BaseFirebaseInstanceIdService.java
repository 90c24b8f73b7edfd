/*
 * Receives Firebase instance ID token refreshes and only runs the base implementation.
 */
package com.velderex.openweather;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class BaseFirebaseInstanceIdService extends FirebaseInstanceIdService {
    
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
    }
}
