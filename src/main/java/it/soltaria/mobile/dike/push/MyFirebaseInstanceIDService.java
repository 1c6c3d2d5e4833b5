/*
 * Receives each new Firebase push token, hands it to the native layer through
 * RegistrationIntentService, saves it under the "token" key in the default shared preferences, and
 * then sends a local "registrationComplete" broadcast so in-app listeners learn that registration
 * ended.
 */
package it.soltaria.mobile.dike.push;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;

import it.soltaria.mobile.dike.TLog;

import java.util.Arrays;

public class MyFirebaseInstanceIDService extends FirebaseMessagingService {

    private static final String TAG = "MyInstanceIDLS";


    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        TLog.d(TAG, "onNewToken()");

        // Raw push token
        RegistrationIntentService.tokenReceived(token);

        TLog.d(TAG, "token is " + token);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        TLog.d(TAG, "requested");

        try {
            editor.putString("token", token);
        } catch (Exception e) {

            editor.putString("errorDescriptor", "Error type: " + e.getMessage() + " Caused by:" + e.getCause().toString() + "Stack: " + Arrays.toString(e.getStackTrace()));
            TLog.e(TAG, "Failed to complete token refresh", e.toString());

        }
        // Applied after the try block, so either the token or the error descriptor is written,
        // asynchronously.
        editor.apply();
        //notify to UI that registration complete
        Intent registrationComplete = new Intent("registrationComplete");
        // The broadcast is sent whether or not the token was stored, so receivers tell the outcome
        // from the saved keys.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

}
