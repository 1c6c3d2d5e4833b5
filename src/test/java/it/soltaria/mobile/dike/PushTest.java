/*
 * Drives the push path end to end: a message goes to MyFirebaseMessagingService, and the tests
 * check where it lands. It either reaches EngineCore at once, or it is parked in the default
 * shared preferences, with a notification, until DikeActivity resumes. Each test relies on
 * Host.newProcess having reset EngineCore and set Params.isBackground to true, so a test that
 * wants the foreground path clears that flag before pushing. The last test follows the token path
 * through MyFirebaseInstanceIDService and DikeActivity.hasTokenChanged.
 */
package it.soltaria.mobile.dike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import it.soltaria.mobile.dike.push.MyFirebaseInstanceIDService;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import stubs.EngineCore;

@RunWith( RobolectricTestRunner.class )
public class PushTest extends Host
{
	/**
	 * Both come from Robolectric's application, so these preferences are the same default store
	 * that the service and the activity write to.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( app );

	/**
	 * Wraps the JSON under the "message" data key, where the service finds its payload. A new
	 * service is set up for each push, and onMessageReceived runs on the test thread, so the tests
	 * check its effects right after this returns.
	 */
	private static void push( final String json )
	{
		Robolectric.setupService( MyFirebaseMessagingService.class ).onMessageReceived( new RemoteMessage( Map.of( "message", json ), "body", 0 ) );
	}

	/**
	 * Lists what Robolectric's NotificationManager shadow has recorded; the list is empty when
	 * nothing was posted.
	 */
	private List<Notification> notifications()
	{
		return shadowOf( app.getSystemService( NotificationManager.class ) ).getAllNotifications();
	}

	@Test
	public void otpPushInBackgroundIsNotifiedAndHandedOnAtTheNextResume()
	{
		// In the background the code is saved under "otpsaved", and nothing reaches the core yet.
		push( "{\"action\":\"otp\",\"otp\":\"246810\"}" );
		assertEquals( "246810", prefs.getString( "otpsaved", null ) );
		assertTrue( EngineCore.otps.isEmpty() );

		final Notification notification = notifications().get( 0 );
		assertEquals( app.getString( R.string.otp_notification_text, "246810" ), notification.extras.getCharSequence( Notification.EXTRA_TEXT ).toString() );
		// The notification's content intent carries the code as the "otp" extra. Starting
		// DikeActivity with that intent delivers the code and clears the saved copy.
		final Intent tap = shadowOf( notification.contentIntent ).getSavedIntent();
		assertEquals( "246810", tap.getStringExtra( "otp" ) );

		final DikeActivity activity = Host.start( tap );
		assertEquals( List.of( "246810" ), EngineCore.otps );
		assertFalse( prefs.contains( "otpsaved" ) );

		// A second resume still leaves one entry in the list, so the code is taken from
		// preferences only once.
		getInstrumentation().callActivityOnPause( activity );
		getInstrumentation().callActivityOnResume( activity );
		assertEquals( "a consumed OTP is not sent again", List.of( "246810" ), EngineCore.otps );
	}

	@Test
	public void otpPushInForegroundGoesStraightToTheCore()
	{
		// In the foreground the code skips preferences and the notification entirely.
		Params.isBackground = false;
		push( "{\"action\":\"otp\",\"otp\":\"112233\"}" );
		assertEquals( List.of( "112233" ), EngineCore.otps );
		assertFalse( prefs.contains( "otpsaved" ) );
		assertTrue( notifications().isEmpty() );
	}

	@Test
	public void unbindPushInBackgroundIsHandedOnAtTheNextResume()
	{
		// In the background an unbind is kept as a boolean under "unbind". It is acted on only
		// when a launcher start resumes the activity, and no OTP travels with it.
		push( "{\"action\":\"unbind\"}" );
		assertTrue( prefs.getBoolean( "unbind", false ) );
		assertTrue( EngineCore.unbinds.isEmpty() );

		Host.start( Host.launcher() );
		assertEquals( 1, EngineCore.unbinds.size() );
		assertFalse( prefs.contains( "unbind" ) );
		assertTrue( EngineCore.otps.isEmpty() );
	}

	@Test
	public void actionsInForegroundSelectTheirHandlersAndBadMessagesAreSkipped()
	{
		Params.isBackground = false;
		push( "{\"action\":\"unbind\"}" );
		assertEquals( 1, EngineCore.unbinds.size() );
		assertTrue( EngineCore.otps.isEmpty() );

		// A message with no action is taken as an OTP. An unknown action, an empty string and text
		// that is not JSON change neither list, and exactly one push in this test logs "Wrong
		// notification format".
		push( "{\"otp\":\"998877\"}" );
		assertEquals( List.of( "998877" ), EngineCore.otps );
		assertEquals( "an OTP without action does not unbind", 1, EngineCore.unbinds.size() );

		push( "{\"action\":\"altro\",\"otp\":\"1\"}" );
		push( "" );
		push( "non è json" );
		assertEquals( 1, EngineCore.otps.size() );
		assertEquals( 1, EngineCore.unbinds.size() );
		assertEquals( 1, ShadowLog.getLogsForTag( "MyGcmListenerService" ).stream().filter( l -> l.msg.equals( "Wrong notification format" ) ).count() );
	}

	@Test
	public void newPushTokenReachesTheCoreAndAChangedTokenIsToldOnce()
	{
		// A stored token that differs makes hasTokenChanged true once; the second call is false,
		// so the change is reported a single time.
		prefs.edit().putString( "token", "old-token" ).commit();
		final DikeActivity activity = Host.start( Host.launcher() );
		assertTrue( activity.hasTokenChanged() );
		assertFalse( activity.hasTokenChanged() );

		// The token is in preferences as soon as onNewToken returns. The main looper is idled
		// before the core list is checked, so any work posted by the service or the activity has
		// run.
		Robolectric.setupService( MyFirebaseInstanceIDService.class ).onNewToken( "new-token" );
		assertEquals( "new-token", prefs.getString( "token", null ) );
		ShadowLooper.idleMainLooper();
		assertEquals( List.of( "new-token", "new-token" ), EngineCore.tokens );
	}
}
