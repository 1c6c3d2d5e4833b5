package com.google.firebase.messaging;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging (Google's push service, not here). The push token is made
 * once for the install, kept in the app's preferences, and handed back in a completed Task.
 */
public class FirebaseMessaging
{
	private static final String PREFS = "firebase_messaging";
	private static final String TOKEN = "token";
	private static final FirebaseMessaging instance = new FirebaseMessaging();

	public static FirebaseMessaging getInstance()
	{
		return instance;
	}

	public Task<String> getToken()
	{
		final SharedPreferences prefs = FirebaseApp.getInstance().getApplicationContext().getSharedPreferences( PREFS, 0 );
		String token = prefs.getString( TOKEN, null );
		if ( token == null )
		{
			token = UUID.randomUUID().toString().replace( "-", "" );
			prefs.edit().putString( TOKEN, token ).apply();
		}
		return Tasks.forResult( token );
	}
}
