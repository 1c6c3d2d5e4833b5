/*
 * Feeds SMS to DikeActivity's catcher the way the telephony broadcast would, and checks which
 * codes reach EngineCore.smsCodes. A message is taken only when the RECEIVE_SMS permission is held
 * and the catcher has been started; stopping the catcher ends delivery. Utils.parseOtpSms is
 * tested on its own for the rule that picks the code out of the text.
 */
package it.soltaria.mobile.dike;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Telephony;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import stubs.EngineCore;

@RunWith( RobolectricTestRunner.class )
public class SmsTest extends Host
{
	private final Application app = RuntimeEnvironment.getApplication();

	/** An incoming SMS as the telephony stack broadcasts it: one SMS-DELIVER PDU, text in UCS-2. */
	private void receive( final String text )
	{
		// The text is encoded as UCS-2, that is UTF-16BE. Its length goes into a single byte
		// below, so a message must stay within 255 bytes, which is 127 characters.
		final byte[] body = text.getBytes( StandardCharsets.UTF_16BE );
		final ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// A fixed header ends with the body length in bytes, and the body follows it.
		pdu.writeBytes( new byte[] { 0x00, 0x04, 0x04, ( byte )0x81, 0x21, 0x43, 0x00, 0x08, 0x62, 0x21, 0x71, 0x21, 0x00, 0x00, 0x00, ( byte )body.length } );
		pdu.writeBytes( body );
		// Idling the main looper lets the registered receiver run before the caller checks the
		// list.
		app.sendBroadcast( new Intent( Telephony.Sms.Intents.SMS_RECEIVED_ACTION ).putExtra( "pdus", new Object[] { pdu.toByteArray() } ).putExtra( "format", "3gpp" ) );
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void smsOtpReachesTheCoreUntilTheCatcherStops()
	{
		// Because the permission is granted before start, smsCatcherStart registers at once
		// without asking.
		shadowOf( app ).grantPermissions( Manifest.permission.RECEIVE_SMS );
		final DikeActivity activity = Host.start( Host.launcher() );
		activity.smsCatcherStart();
		receive( "Il tuo codice di accesso è 48213579." );
		// A text with no qualifying group of digits adds nothing to the list.
		receive( "Nessun codice qui" );
		assertEquals( List.of( "48213579" ), EngineCore.smsCodes );

		activity.smsCatcherStop();
		receive( "Codice 11223344" );
		assertEquals( 1, EngineCore.smsCodes.size() );
	}

	@Test
	public void catcherAsksForTheSmsPermissionAndStartsOnceGranted()
	{
		final DikeActivity activity = Host.start( Host.launcher() );
		activity.smsCatcherStart();
		final ShadowActivity.PermissionsRequest request = shadowOf( activity ).getLastRequestedPermission();
		assertArrayEquals( new String[] { Manifest.permission.RECEIVE_SMS }, request.requestedPermissions );
		// Before the grant the catcher is not listening, so this message is lost rather than
		// queued; the same text is sent again after the grant.
		receive( "OTP: 5566778" );
		assertEquals( 0, EngineCore.smsCodes.size() );

		activity.onRequestPermissionsResult( request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED } );
		receive( "OTP: 5566778" );
		assertEquals( List.of( "5566778" ), EngineCore.smsCodes );
	}

	@Test
	public void otpIsTheFirstGroupOfSixToEightDigitsStandingAlone()
	{
		// The first group that qualifies wins. Five digits are too few, nine are too many, and
		// digits joined to letters do not count.
		assertEquals( "123456", Utils.parseOtpSms( "Codice 123456 valido, rif. 654321" ) );
		assertEquals( "12345678", Utils.parseOtpSms( "12345678" ) );
		assertNull( Utils.parseOtpSms( "Codice 12345" ) );
		assertNull( Utils.parseOtpSms( "Pratica 123456789" ) );
		assertNull( Utils.parseOtpSms( "Rif. AB123456" ) );
	}
}
