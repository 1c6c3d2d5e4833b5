/*
 * Main activity linking Android events to the native core. onCreate starts Firebase, handles the
 * launch intent, sets up push token handling, the SMS OTP catcher and preferences, then moves an
 * old document folder into scoped storage. Shared or viewed files are copied locally and passed to
 * Archive.shareFile. A file picked through openFileChooser is copied by
 * FileUtils.AsyncTaskDownload, whose callbacks report progress and results through Archive. OTPs
 * from intents or SMS are kept in default preferences under "otpsaved" and flushed to
 * RegistrationIntentService by savedOTPs on each resume; several public methods are never called
 * inside the class itself.
 */
package it.soltaria.mobile.dike;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.stfalcon.smsverifycatcher.OnSmsCatchListener;
import com.stfalcon.smsverifycatcher.SmsVerifyCatcher;

import it.soltaria.mobile.dike.etbrowser.etweb.ETBrowserActivity;
import it.soltaria.mobile.dike.push.RegistrationIntentService;
import it.soltaria.mobile.dike.utils.FileDownloadErrorCode;
import it.soltaria.mobile.dike.utils.FileDownloadException;
import it.soltaria.mobile.dike.utils.FilePickerEvents;
import it.soltaria.mobile.dike.utils.FileUtils;

import java.io.File;

import net.vplay.helper.VPlayActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class DikeActivity extends VPlayActivity
{
	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * Created only after a push token is delivered in pushHandler; the isReceiverRegistered flag
	 * keeps it from being registered more than once.
	 */
	private BroadcastReceiver reciever;
	/**
	 * Built in pushHandler as "Android:<SDK_INT>:<BRAND><MODEL>:<first 10 hex chars of the hashed
	 * ANDROID_ID>"; for example, SDK_INT 33 gives the prefix "Android:33:".
	 */
	private String deviceId="";
	private boolean isReceiverRegistered = false;
	private SmsVerifyCatcher smsVerifyCatcher;
	/**
	 * Kept so cancelFileDownload can reach the running copy; onCancelled sets it back to null.
	 */
	private FileUtils.AsyncTaskDownload asyncTaskDownload;
	private static final int PICK_FILE_REQUEST = 42;
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Sent through Archive.progressUpdate before a copy starts, set apart from the real progress
	 * values sent later.
	 */
	private static final int INITIALIZE_DOWNLOAD = -1;
	/**
	 * Static, assigned in onCreate and read there by FileUtils.checkLastFileState.
	 */
	private static SharedPreferences sharedPreferences;
	private static final String TAG = "DikeActivity";
	static
	{
		try
		{
			// A failure is only printed, so the activity still starts; savedOTPs catches
			// UnsatisfiedLinkError around its native-backed calls.
			Utils.Loader.loadDikeCore();
		}
		catch ( final UnsatisfiedLinkError ule )
		{
			System.err.println( "Native code library failed to load. Now we are probably are going to crash :)\n" + ule );
		}
	}

	@Override
	public void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		FirebaseApp.initializeApp(this);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		// Runs before the sharedPreferences field is assigned; the paths it reaches look up
		// default preferences on their own.
		intentHandler( getIntent() );
		pushHandler();
		smsVerifyCatcher = new SmsVerifyCatcher(this, getOnSmsCatchListener() );
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
		FileUtils.checkLastFileState(sharedPreferences);
		moveLegacy();
		TLog.d( TAG, "onCreate completed" );
	}

	private void moveLegacy() {
		// If the package lookup fails this stays 0, which is below R, so the migration is still
		// tried.
		int targetVersion = 0;
		try {
			final PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(),  0);
			targetVersion = packageInfo.applicationInfo.targetSdkVersion;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}
		// Only apps targeting below Android 11 (R) look for the old folder and move it into the
		// app's documents directory.
		if(targetVersion < Build.VERSION_CODES.R) {
			Log.i(TAG, "Search directory /sdcard/dike and move to a scoped directory");
			File src = new File(Utils.getOldDocumentDir());
			File dest = new File(Utils.getDocumentsDir(getApplicationContext()));
			if(src.exists()) {
			    Utils.MoveFoldersInScopedStorage moveFoldersInScopedStorage = new Utils.MoveFoldersInScopedStorage(this, src, dest);
			    moveFoldersInScopedStorage.execute();
			}
		}
	}

	public String getExternalFileDir() {
		return Utils.getBaseDir(getApplicationContext());
	}

	@Override
	public void onBackPressed()
	{
		quitApp();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		smsVerifyCatcher.onStop();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		smsVerifyCatcher.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public void logFirebaseEvent( final String eventName, final String data )
	{
		Bundle bundle = new Bundle();
		// Data is "key=value|key=value"; a piece that does not split into exactly two parts is
		// dropped, so "a=1|b|c=2=3" yields only a=1. Empty data logs the event with an empty
		// bundle.
		if (data.length() > 0)
		{
			// The pipe is escaped because split takes a regular expression, where a bare | means
			// alternation.
			final String[] tokens = data.split( "\\|" );
			for ( final String l : tokens )
			{
				final String[] pair = l.split( "=" );
				if (pair.length == 2)
					bundle.putString( pair[0], pair[1] );
			}
		}
		mFirebaseAnalytics.logEvent( eventName, bundle );
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		TLog.d( TAG, "onResume" );
		// onNewIntent does not replace getIntent(), so the launch intent is examined again on
		// every resume. Clearing its action in manageNewIntent and removing the "otp" extra in
		// intentHandler keeps those parts from being handled twice.
		intentHandler( getIntent() );

		final NotificationManager notificationManager = ( NotificationManager )getSystemService( NOTIFICATION_SERVICE );
		if ( notificationManager != null )
			notificationManager.cancel( Params.NOTIFY_ID );

		// Set false here and true in onPause; code outside this class reads it through Params.
		Params.isBackground = false;
		// Delivers any OTP or unbind request stored while the activity was not in front.
		savedOTPs();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		TLog.d( TAG, "onPause" );
		Params.isBackground = true;
	}

	/**
	 * Returns the copied file's path, or null when the intent is not a share, the copy yields no
	 * file, or an exception is caught; onNewIntent ignores the result.
	 */
	private String manageNewIntent( final Intent intent )
	{
		String copyedFilePath = null;
		try
		{
			TLog.d( TAG, "onNewIntent action=" + intent.getAction() + "extra string=" + intent.getStringExtra( "action" ) );
			if ( ShareCatcher.isShareableIntent( intent ) )
			{
				File copedFile = ShareCatcher.getFileFromIntent( getApplicationContext(), intent );
				// Clearing the action means a later intentHandler pass on the same intent does not
				// share the file again, unless it carries an "action" extra.
				intent.setAction( null );
				TLog.d( TAG, "onNewIntent copied file is " + ( copedFile != null ? copedFile.getAbsolutePath() : null ) );

				if ( copedFile != null )
				{
					TLog.d( TAG, "onNewIntent copied file is not null " + copedFile );
					// Uri.parse on an absolute path gives a URI with no scheme whose string is the
					// path itself, so native code receives a plain file path.
					Uri fileUri = Uri.parse( copedFile.getAbsolutePath() );
					Archive.shareFile( fileUri.toString() );
					copyedFilePath = fileUri.toString();
				}
				else
				{
					TLog.d( TAG, "onNewIntent copedFile null" );
				}
			}
		}
		catch ( final Exception exc )
		{
			TLog.e( TAG, "Error opening", exc.toString() );
		}
		return copyedFilePath;
	}

	@Override
	protected void onNewIntent( final Intent intent )
	{
		super.onNewIntent( intent );
		manageNewIntent( intent );
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		Uri uri;
		// Only PICK_FILE_REQUEST is handled. Every outcome reaches native code through
		// Archive.shareFile with fromFileChooser true, either as a path or as a null path plus an
		// error code string.
		switch( requestCode ) {
			case PICK_FILE_REQUEST:
				if( resultCode == RESULT_OK ) {
					uri = data.getData();
					if ( uri != null ) {
						try {
							// A FileDownloadException from these checks of size, name or free
							// space ends in the catch below and is reported as
							// ERROR_ON_GET_FILE_FROM_SAF.
							FileUtils.getFileSize( getApplicationContext(), uri );
							FileUtils.getFileName( getApplicationContext(), uri );
							FileUtils.getInternalStorageFreeBytes( getApplicationContext() );
							// The callbacks map task events onto Archive: start sends
							// INITIALIZE_DOWNLOAD, progress is passed on, success shares the
							// copied path, and error or cancel share null with an error code.
							asyncTaskDownload = new FileUtils.AsyncTaskDownload( uri, DikeActivity.this, new FilePickerEvents() {
								@Override
								public void onPreExecuteTask() {
									Archive.progressUpdate( INITIALIZE_DOWNLOAD );
								}
								@Override
								public void onProgressUpdate( int progress ) {
									Archive.progressUpdate( progress );
								}
								@Override
								public void onPostExcecuteTask( String path ) {
									Archive.shareFile( path, true);
								}
								@Override
								public void onErrorOccured(FileDownloadErrorCode code) {
									Archive.shareFile(null, true, code.toString());
								}
								@Override
								public void onCancelled() {
									// With the field cleared, a later cancelFileDownload logs
									// "ASYNC IS NULL" instead of cancelling the finished task.
									DikeActivity.this.asyncTaskDownload = null;
									Archive.shareFile( null, true, FileDownloadErrorCode.ERROR_OPERATION_CANCELLED_BY_THE_USER.toString() );
								}
							});
							// A URI that needs a connection is copied only when the network is up;
							// otherwise no task runs and ERROR_NO_NETWORK is reported.
							if( FileUtils.isConnectionRequired( uri ) ) {
								if( Utils.isNetworkAvailable( this ) )
									asyncTaskDownload.execute();
								else
									Archive.shareFile( null, true, FileDownloadErrorCode.ERROR_NO_NETWORK.toString() );
							} else {
								asyncTaskDownload.execute();
							}
						} catch ( FileDownloadException e ) {
							e.printStackTrace();
							Archive.shareFile( null, true, FileDownloadErrorCode.ERROR_ON_GET_FILE_FROM_SAF.toString() );
						}
					} else
						Archive.shareFile( null, true, FileDownloadErrorCode.ERROR_ON_GET_FILE_FROM_SAF.toString() );
				}
				else
					Archive.shareFile( null, true, FileDownloadErrorCode.ERROR_OPERATION_CANCELLED_BY_THE_USER.toString() );
				break;
		}
	}

	private OnSmsCatchListener<String> getOnSmsCatchListener()
	{
		return new OnSmsCatchListener<String>()
		{
			@Override
			public void onSmsCatch( final String message )
			{
				TLog.i( TAG, message+"" );
				final String code = Utils.parseOtpSms( message );
				// SMS messages that parseOtpSms turns into no code, or an empty one, are ignored.
				if ( code == null || code.length() <= 0 )
					return;

				Utils.smsReceived(code);
			}
		};
	}

	/**
	 * One-shot check: returns true once after pushHandler flags a token change, then removes
	 * "tokenchanged" and "oldtoken", so later calls return false until a new change is flagged.
	 */
	public boolean hasTokenChanged()
	{
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
		final boolean tk = settings.getBoolean( "tokenchanged", false );
		if ( tk )
		{
			final SharedPreferences.Editor editor = settings.edit();
			editor.remove( "tokenchanged" );
			editor.remove( "oldtoken" );
			editor.apply();
			return true;
		}
		return false;
	}

	private void pushHandler()
	{
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
		final SharedPreferences.Editor editor = settings.edit();
		final String oldtoken = settings.getString( "token", "" );
		// Saves the current token as "oldtoken" before a fresh one is fetched, unless a change is
		// already flagged; this keeps the first old value until hasTokenChanged consumes the flag.
		if ( oldtoken != null && oldtoken.length() > 0 && !settings.contains( "tokenchanged" ) )
		{
			TLog.d( TAG, "OldToken: " + oldtoken );
			editor.putString( "oldtoken", oldtoken );
			editor.apply();
		}

		final String androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		deviceId = "Android:" + Build.VERSION.SDK_INT + ":" + Build.BRAND + Build.MODEL + ":" + Utils.bin2hex( Utils.getHash( androidId ) ).substring( 0, 10 );
		RegistrationIntentService.deviceId( deviceId );

		// Runs asynchronously and compares against the oldtoken read above. The receiver is
		// created and registered only once a token arrives, so a "registrationComplete" broadcast
		// sent earlier is not received.
		FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
			if ( token == null )
				token="";
			TLog.d( TAG, "Token: " + token );

			if ( oldtoken != null && oldtoken.length() > 0 && token != null && token.length() > 0 && !oldtoken.equals( token ) )
			{
				if ( !settings.contains( "tokenchanged" ) )
				{
					TLog.d( TAG, "TOKEN CHANGED! newtoken=" + token );
					editor.putBoolean( "tokenchanged", true  );
					// commit writes synchronously, unlike the apply calls used elsewhere.
					editor.commit();
				}
			}

			reciever = new TokenReceiver(this);
			registerReceiver();
		});
	}

	private void intentHandler( final Intent intent )
	{
		TLog.i( TAG, "Intent Handler" );
		TLog.d( TAG, intent.toString() );

		// An "action" extra, or a SEND or VIEW action, sends the intent through onNewIntent, so
		// launch intents and later intents share one path.
		if ( intent.hasExtra( "action" ) || (intent.getAction() != null && ( intent.getAction().equals( Intent.ACTION_SEND ) || intent.getAction().equals( Intent.ACTION_VIEW )) ) )
			onNewIntent( intent );

		// An "otp" extra takes precedence; otherwise "message" must be a JSON object with an "otp"
		// string, and a parse failure is only logged.
		if ( intent.hasExtra( "otp" ) )
		{
			TLog.i( TAG, "Has OTP in intent" );
			saveOtp( intent.getStringExtra( "otp" ) );
			intent.removeExtra( "otp" );
		}
		else if ( intent.hasExtra( "message" ) )
		{
			TLog.i( TAG, "Has OTP in intent" );
			try
			{
				final JSONObject jobj = new JSONObject( intent.getStringExtra( "message" ) );
				saveOtp( jobj.getString( "otp" ) );
			}
			catch ( final JSONException je )
			{
				TLog.i( TAG, "JSON Parse Error" );
			}
		}
		else
		{
			TLog.i( TAG, "No OTP in intent" );
		}
	}

	private void saveOtp( final String otp )
	{
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
		final SharedPreferences.Editor editor = settings.edit();

		// Only one pending OTP is kept, so a new one overwrites any that has not yet been
		// delivered.
		editor.putString( "otpsaved", otp );
		editor.apply();
	}

	private boolean checkPlayServices()
	{
		final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		final int resultCode = apiAvailability.isGooglePlayServicesAvailable( this );
		// When Play services are missing, this shows the resolution dialog if the user can fix it,
		// otherwise it finishes the activity; either way it returns false.
		if (resultCode != ConnectionResult.SUCCESS)
		{
			if ( apiAvailability.isUserResolvableError( resultCode ) )
			{
				apiAvailability.getErrorDialog( this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST ).show();
				TLog.i( TAG, "checkPlayServices() This device is supported." );
			}
			else
			{
				TLog.i( TAG, "checkPlayServices() This device is not supported." );
				finish();
			}
			return false;
		}
		TLog.i( TAG, "checkPlayServices - OK" );
		return true;
	}

	private void registerReceiver() {
		// Guard so repeated token callbacks register the receiver with LocalBroadcastManager only
		// once.
		if (!isReceiverRegistered) {
			TLog.d(TAG, "registerReceiver()");
			LocalBroadcastManager.getInstance(this).registerReceiver(reciever,
					new IntentFilter("registrationComplete"));
			isReceiverRegistered = true;
		}
	}

	public void savedOTPs()
	{
		try
		{
			TLog.i( TAG, "Dumping otps" );
			final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );

			// A pending unbind is handled first. When it returns 0, both "unbind" and any pending
			// OTP are dropped, so an OTP saved before unbinding is not delivered afterwards.
			if ( settings.contains( "unbind" ) )
			{
				TLog.i( TAG, "Dumping unbind request" );
				final int ret = RegistrationIntentService.unbindGenerator();
				if ( ret == 0 )
				{
					settings.edit().remove("unbind").apply();
					if ( settings.contains( "otpsaved" ) )
						settings.edit().remove("otpsaved").apply();
				}
			}

			final String otp = settings.getString( "otpsaved", "" );
			TLog.d( TAG, "OTP = " + otp );

			if (getIntent().hasExtra("message"))
			{
				TLog.i( TAG, "Dumping otp notification message in extras" );
				getIntent().removeExtra("message");
			}

			if ( otp.length() > 0 )
			{
				final int ret = RegistrationIntentService.otpReceived( otp );
				TLog.d( TAG, "Return code: " + ret );
				// The OTP is removed only when delivery returns 0; otherwise it stays and is
				// retried on the next resume.
				if ( ret == 0 )
					settings.edit().remove("otpsaved").apply();
				TLog.i( TAG, "Done" );
			}
			else
			{
				TLog.i( TAG, "Nothing to dump" );
			}
		}
		catch ( final UnsatisfiedLinkError ulle )
		{
			ulle.printStackTrace();
		}
	}

	public void quitApp()
	{
		// killProcess ends the whole app process, not just this activity.
		android.os.Process.killProcess(android.os.Process.myPid());
		finishAndRemoveTask();
	}

	public void openFileChooser() {
		TLog.d( TAG, "openFileChooser " );
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		// The result comes back to onActivityResult under PICK_FILE_REQUEST.
		startActivityForResult(intent, PICK_FILE_REQUEST);
	}

	public void cancelFileDownload() {
		TLog.i( TAG, "CANCEL DOWNLOAD FILE" );
		if ( asyncTaskDownload != null ) {
			TLog.i( TAG, "ASYNC CANCEL" );
			// cancel(true) asks for cancellation with interruption; native code is told of it
			// through the onCancelled callback set in onActivityResult.
			asyncTaskDownload.cancel( true );
		} else {
			TLog.i( TAG, "ASYNC IS NULL" );
		}
	}

	public void smsCatcherStart()
	{
		smsVerifyCatcher.onStart();
	}

	public void smsCatcherStop()
	{
		smsVerifyCatcher.onStop();
	}

	public void openUriExternally( final String filePath)
	{
		try
		{
			System.out.println("OPEN FILE: " + filePath);
			File file = new File(filePath);
			String type = FileUtils.getMimeType(filePath);
			System.out.println("TYPE FILE: " + type);
			if (filePath != null && file.exists())
			{
				Uri fileUri = FileProvider.getUriForFile( getApplicationContext(), "it.soltaria.mobile.dike.provider", file );
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(fileUri, type);
				// The receiving app gets read and write access to this one URI for as long as it
				// handles the intent.
				int flag = Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
				intent.setFlags(flag);
				TLog.i(TAG, "type of file to share is: " + type);
				intent.putExtra("FROM_DIKE", true);

				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					Context ctx = getApplicationContext();
					CharSequence text = ctx.getResources().getText(R.string.uri_not_managed);
					int duration = Toast.LENGTH_LONG;
					Toast toast = Toast.makeText(ctx, text, duration);
					toast.show();
				}
			}
		}
		catch (Exception e)
		{
			System.out.println("OPEN FILE: EXCEPTION" + e);
		}
	}

	public void shareUriExternally( final String filePath )
	{
		System.out.println("Uri request for share: " + filePath);
		File file = new File(filePath);
		String type = FileUtils.getMimeType(filePath);

		// Does nothing when the file is missing; otherwise it sends the file through ACTION_SEND
		// with EXTRA_STREAM and a read-only grant.
		if(filePath != null && file.exists()) {
			Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), "it.soltaria.mobile.dike.provider", file);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.putExtra(Intent.EXTRA_STREAM, fileUri);
			intent.setType(type);
			TLog.i(TAG,"type of file to share is: " + type);

			intent.putExtra("FROM_DIKE", true);

			try {
				startActivity( intent );
			} catch( ActivityNotFoundException e ) {
				e.printStackTrace();
				Toast.makeText( getApplicationContext(), "Non hai alcuna app idonea per la condivisione di questo file.", Toast.LENGTH_LONG ).show();
			}
		}
	}

	public void openSecureBrowser()
	{
		TLog.d( TAG, "openSecureBrowser CALLED" );
		Uri uri = getIntent().getData();
		Intent secureBrowser = new Intent();
		secureBrowser.setClass(this, ETBrowserActivity.class);
		secureBrowser.setData( uri );
		// Request code 1 has no case in onActivityResult, so the browser's result is not acted on.
		startActivityForResult(secureBrowser, 1);
	}

	public void requestPushToken() {
		FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
			TLog.d( TAG, "TOKEN : " + token );
			// A null or empty token is not forwarded, unlike TokenReceiver, which passes an empty
			// string.
			if (token != null && token.length() > 0)
				RegistrationIntentService.tokenReceived( token );
		});
	}
}
