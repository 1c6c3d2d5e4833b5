package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase's messaging service (Google's push service, not here): the service that
 * receives push messages and new tokens. Nothing delivers them here but the caller.
 */
public class FirebaseMessagingService extends Service
{
	public void onMessageReceived( final RemoteMessage message )
	{
	}

	public void onNewToken( final String token )
	{
	}

	@Override
	public IBinder onBind( final Intent intent )
	{
		return null;
	}
}
