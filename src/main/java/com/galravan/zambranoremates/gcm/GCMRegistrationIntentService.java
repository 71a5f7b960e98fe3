/*
 * Runs on IntentService's worker thread. It fetches a GCM token for the sender id in resources,
 * sends it to the server through Utils, stores it in the Utils.PREFS_NAME preferences and reports
 * the outcome with a local broadcast.
 */
package com.galravan.zambranoremates.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.galravan.zambranoremates.R;
import com.galravan.zambranoremates.utils.Utils;
import com.google.android.gms.iid.InstanceID;

/**
 * Gets the GCM token, sends it to the server, keeps it in Utils.PREFS_NAME and tells MainActivity
 * with the local "RegistrationSuccess" (extra "token") or "RegistrationError" broadcast.
 */
public class GCMRegistrationIntentService extends IntentService {

    public GCMRegistrationIntentService() {
        super("GCMRegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent registrationComplete;
        // An exception from any of the three steps becomes "RegistrationError", even if the token
        // was already sent, so listeners cannot tell which step failed.
        try {
            String token = InstanceID.getInstance(getApplicationContext())
                    .getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);
            Utils.saveDeviceTokenToServer(token);
            Utils.persistStorage(getSharedPreferences(Utils.PREFS_NAME, MODE_PRIVATE), token);
            registrationComplete = new Intent("RegistrationSuccess");
            registrationComplete.putExtra("token", token);
        } catch (Exception e) {
            registrationComplete = new Intent("RegistrationError");
        }
        // Only receivers registered with LocalBroadcastManager in this process get this broadcast.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
