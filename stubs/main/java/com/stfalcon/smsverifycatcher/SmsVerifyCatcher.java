/*
 * Hands every incoming SMS body to the listener unfiltered, whereas the public SmsVerifyCatcher
 * library can also filter messages by sender number and by a regular expression, which this stub
 * cannot.
 */
package com.stfalcon.smsverifycatcher;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Replacement for the SMS catcher library (not served): while started, hands the body of each
 * incoming SMS to the listener. The SMS permission is asked for when missing, and the catcher
 * starts once it is granted.
 */
public class SmsVerifyCatcher
{
	private static final int PERMISSION_REQUEST_CODE = 12;

	private final Activity activity;
	private final OnSmsCatchListener<String> listener;
	private BroadcastReceiver receiver;

	public SmsVerifyCatcher( final Activity activity, final OnSmsCatchListener<String> listener )
	{
		this.activity = activity;
		this.listener = listener;
	}

	public void onStart()
	{
		if ( ContextCompat.checkSelfPermission( activity, Manifest.permission.RECEIVE_SMS ) == PackageManager.PERMISSION_GRANTED )
			register();
		else
			ActivityCompat.requestPermissions( activity, new String[] { Manifest.permission.RECEIVE_SMS }, PERMISSION_REQUEST_CODE );
	}

	public void onStop()
	{
		if ( receiver != null )
		{
			activity.unregisterReceiver( receiver );
			receiver = null;
		}
	}

	public void onRequestPermissionsResult( final int requestCode, final String[] permissions, final int[] grantResults )
	{
		if ( requestCode == PERMISSION_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
			register();
	}

	private void register()
	{
		if ( receiver != null )
			return;
		receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive( final Context context, final Intent intent )
			{
				final StringBuilder body = new StringBuilder();
				for ( final SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent( intent ) )
					body.append( sms.getMessageBody() );
				listener.onSmsCatch( body.toString() );
			}
		};
		activity.registerReceiver( receiver, new IntentFilter( Telephony.Sms.Intents.SMS_RECEIVED_ACTION ) );
	}
}
