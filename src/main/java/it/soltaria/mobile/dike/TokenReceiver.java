/*
 * Handles the local "registrationComplete" broadcast that DikeActivity registers it for. It reads
 * the stored push token from default preferences and passes it to
 * RegistrationIntentService.tokenReceived, or passes an empty string when none is stored. The
 * saved "oldtoken" is used only to log a change.
 */
package it.soltaria.mobile.dike;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import it.soltaria.mobile.dike.push.RegistrationIntentService;

class TokenReceiver extends BroadcastReceiver {

    /**
     * Uses the DikeActivity tag, so its log lines appear alongside the activity's.
     */
    private static final String TAG = "DikeActivity";

    final DikeActivity activity;

    TokenReceiver( final DikeActivity a )
    {
        activity=a;
    }

    @Override
    public void onReceive( final Context context, Intent intent )
    {
        final SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(context);
        final String token = settings.getString( "token", "" );
        // Defaulting to the current token means a missing old token never counts as a change.
        final String oldToken = settings.getString( "oldtoken", token );
        if (token.length() > 0)
        {
            TLog.d(TAG, "token=" + token);
            RegistrationIntentService.tokenReceived(token);
            if ( !oldToken.equals( token ) )
            {
                TLog.d( TAG, "TOKEN CHANGED! newtoken=" + token );
            }
        }
        else
        {
            TLog.e( TAG, "token not found in preferences" );
            // The service is still called, with an empty string, so it hears from every broadcast
            // whether or not a token exists.
            RegistrationIntentService.tokenReceived( "" );
        }
    }
}
