/*
 * Robolectric tests of DikeActivity's start-up and file actions. Each test starts the activity
 * through Host, then checks what the EngineCore stub recorded (device ids, OTPs, push tokens), the
 * files left on disk, the intents started or the toasts and logs shown.
 */
package it.soltaria.mobile.dike;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import stubs.EngineCore;

@RunWith( RobolectricTestRunner.class )
public class DikeActivityTest extends Host
{
	/**
	 * Known bytes written into documents so copies can be compared with assertArrayEquals.
	 */
	private static final byte[] CONTENT = "%PDF-1.4 atto".getBytes( StandardCharsets.UTF_8 );

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( app );

	/**
	 * Writes CONTENT under the app's documents folder, creating any missing parent folders first.
	 */
	private File document( final String name ) throws Exception
	{
		final File file = new File( app.getExternalFilesDir( Environment.DIRECTORY_DOCUMENTS ), name );
		file.getParentFile().mkdirs();
		Files.write( file.toPath(), CONTENT );
		return file;
	}

	@Test
	public void startHandsDeviceIdSavedOtpAndTokenToTheCoreAndRemovesAnUnfinishedCopy() throws Exception
	{
		final File partial = document( "Aggiunti/parziale.pdf" );
		// A path recorded with "@@@false" is expected to be deleted at start. A saved OTP and a
		// push token are expected to reach the core.
		prefs.edit().putString( "DIKEMOB_LST_FILE_DWN_STATE", partial.getAbsolutePath() + "@@@false" )
				.putString( "otpsaved", "135790" ).putString( "token", "push-token" ).commit();

		final DikeActivity activity = Host.start( Host.launcher() );

		final byte[] hash = MessageDigest.getInstance( "SHA-256" ).digest( "9774d56d682e549c".getBytes( StandardCharsets.UTF_8 ) );
		// The expected id has the form "Android:<SDK>:<brand><model>:<first 10 hex characters of
		// the SHA-256 of the hashed string>".
		assertEquals( List.of( "Android:" + Build.VERSION.SDK_INT + ":" + Build.BRAND + Build.MODEL + ":" + HexFormat.of().formatHex( hash ).substring( 0, 10 ) ), EngineCore.deviceIds );
		assertEquals( List.of( "135790" ), EngineCore.otps );
		// The OTP is handed over once and then removed from preferences.
		assertFalse( prefs.contains( "otpsaved" ) );
		assertFalse( partial.exists() );
		// The token is expected only after the "registrationComplete" broadcast; idling the main
		// looper delivers it.
		LocalBroadcastManager.getInstance( activity ).sendBroadcast( new Intent( "registrationComplete" ) );
		ShadowLooper.idleMainLooper();
		assertEquals( List.of( "push-token" ), EngineCore.tokens );
	}

	@Test
	public void legacyFolderIsMovedIntoTheDocumentsFolder() throws Exception
	{
		final File legacy = new File( Environment.getExternalStorageDirectory(), "dike" );
		new File( legacy, "Firmati" ).mkdirs();
		Files.write( new File( legacy, "Firmati/atto.p7m" ).toPath(), CONTENT );

		Host.start( Host.launcher() );

		final File moved = new File( app.getExternalFilesDir( Environment.DIRECTORY_DOCUMENTS ), "Firmati/atto.p7m" );
		// The move runs off the main thread, so the test waits until the legacy folder is gone
		// before reading the copy.
		Host.await( () -> !legacy.exists() );
		assertArrayEquals( CONTENT, Files.readAllBytes( moved.toPath() ) );
	}

	@Test
	public void pushTokenIsHandedToTheCoreOnRequest()
	{
		Host.start( Host.launcher() ).requestPushToken();
		ShadowLooper.idleMainLooper();
		assertEquals( List.of( FirebaseMessaging.getInstance().getToken().getResult() ), EngineCore.tokens );
	}

	@Test
	public void fileIsOpenedAndSentThroughTheFileProvider() throws Exception
	{
		final DikeActivity activity = Host.start( Host.launcher() );
		final String path = document( "atto.pdf" ).getPath();

		// Opening goes through the app's FileProvider authority and marks the intent with
		// FROM_DIKE. FileCatcherTest shows that this extra makes the app refuse its own file.
		activity.openUriExternally( path );
		final Intent view = shadowOf( activity ).getNextStartedActivity();
		assertEquals( Intent.ACTION_VIEW, view.getAction() );
		assertEquals( "it.soltaria.mobile.dike.provider", view.getData().getAuthority() );
		assertTrue( view.getBooleanExtra( "FROM_DIKE", false ) );
		try ( InputStream in = app.getContentResolver().openInputStream( view.getData() ) )
		{
			assertArrayEquals( CONTENT, in.readAllBytes() );
		}

		activity.shareUriExternally( path );
		final Intent send = shadowOf( activity ).getNextStartedActivity();
		assertEquals( Intent.ACTION_SEND, send.getAction() );
		// Sharing must offer the same content uri that viewing used.
		assertEquals( view.getData(), send.getParcelableExtra( Intent.EXTRA_STREAM ) );
	}

	@Test
	public void aToastTellsWhenNoAppTakesTheFile() throws Exception
	{
		final DikeActivity activity = Host.start( Host.launcher() );
		final String path = document( "atto.pdf" ).getPath();
		// With activity checking on, starting an intent that nothing resolves fails. Disabling
		// FileCatcher also removes the app's own handler, so no app takes the file.
		shadowOf( app ).checkActivities( true );
		app.getPackageManager().setComponentEnabledSetting( new ComponentName( app, FileCatcher.class ), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0 );

		activity.openUriExternally( path );
		assertEquals( app.getString( R.string.uri_not_managed ), ShadowToast.getTextOfLatestToast() );
		activity.shareUriExternally( path );
		// The share message is compared as literal text, while the open message comes from a
		// string resource.
		assertEquals( "Non hai alcuna app idonea per la condivisione di questo file.", ShadowToast.getTextOfLatestToast() );
	}

	@Test
	public void analyticsEventIsLoggedWithItsParameters()
	{
		// Parameters are "|"-separated key=value pairs. The entry without "=" is expected to be
		// left out of the event.
		Host.start( Host.launcher() ).logFirebaseEvent( "firma", "documento=atto.pdf|esito=ok|senza_valore" );
		final String event = ShadowLog.getLogsForTag( "FirebaseAnalytics" ).get( 0 ).msg;
		assertTrue( event, event.startsWith( "firma " ) && event.contains( " documento=atto.pdf" ) && event.contains( " esito=ok" ) );
		assertFalse( event.contains( "senza_valore" ) );
	}

	@Test
	public void baseFolderIsTheAppsFilesFolderAndBackQuits()
	{
		final DikeActivity activity = Host.start( Host.launcher() );
		assertEquals( app.getExternalFilesDir( null ).getAbsolutePath(), activity.getExternalFileDir() );
		activity.onBackPressed();
		// Back is expected both to kill the process and to finish the activity.
		assertTrue( ShadowProcess.wasKilled( Process.myPid() ) );
		assertTrue( activity.isFinishing() );
	}
}
