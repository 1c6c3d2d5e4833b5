package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase, Google's push and analytics service, which works through Google Play
 * services on a phone and Google's servers, neither of which is here. Keeps the application
 * context that FirebaseMessaging needs.
 */
public class FirebaseApp
{
	private static FirebaseApp instance;
	private final Context context;

	private FirebaseApp( final Context context )
	{
		this.context = context;
	}

	public static FirebaseApp initializeApp( final Context context )
	{
		instance = new FirebaseApp( context.getApplicationContext() );
		return instance;
	}

	public static FirebaseApp getInstance()
	{
		if ( instance == null )
			throw new IllegalStateException( "FirebaseApp is not initialized" );
		return instance;
	}

	public Context getApplicationContext()
	{
		return context;
	}
}
