package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Firebase Analytics (Google's service, not here): each event and its parameters
 * are written to the log under the tag "FirebaseAnalytics".
 */
public class FirebaseAnalytics
{
	private static final String TAG = "FirebaseAnalytics";
	private static final FirebaseAnalytics instance = new FirebaseAnalytics();

	public static FirebaseAnalytics getInstance( final Context context )
	{
		return instance;
	}

	public void logEvent( final String name, final Bundle params )
	{
		final StringBuilder sb = new StringBuilder( name );
		for ( final String key : params.keySet() )
			sb.append( ' ' ).append( key ).append( '=' ).append( params.get( key ) );
		Log.i( TAG, sb.toString() );
	}
}
