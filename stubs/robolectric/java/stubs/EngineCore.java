package stubs;

import android.util.Log;

import it.soltaria.mobile.dike.Archive;
import it.soltaria.mobile.dike.Utils;
import it.soltaria.mobile.dike.push.RegistrationIntentService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's native core, library "dike_gui", which is not here: Robolectric
 * shadows of the native methods of Archive, RegistrationIntentService and Utils, declared in
 * robolectric.properties. It keeps what it is handed, where runs and tests can read it, logs it
 * under the tag "EngineCore", and answers 0. A shadowed class is instrumented, so its
 * System.loadLibrary returns quietly.
 */
public class EngineCore
{
	/** "uri fromFileChooser error" of each shared file */
	public static final List<String> shared = new CopyOnWriteArrayList<>();
	public static final List<Integer> progress = new CopyOnWriteArrayList<>();
	public static final List<String> tokens = new CopyOnWriteArrayList<>();
	public static final List<String> deviceIds = new CopyOnWriteArrayList<>();
	public static final List<String> otps = new CopyOnWriteArrayList<>();
	public static final List<String> smsCodes = new CopyOnWriteArrayList<>();
	public static final List<String> unbinds = new CopyOnWriteArrayList<>();
	public static final List<String> removedAccounts = new CopyOnWriteArrayList<>();

	private static <T> int keep( final List<T> list, final T value, final String what )
	{
		list.add( value );
		Log.i( "EngineCore", what + ": " + value );
		return 0;
	}

	public static void reset()
	{
		for ( final List<?> list : List.of( shared, progress, tokens, deviceIds, otps, smsCodes, unbinds, removedAccounts ) )
			list.clear();
	}

	@Implements( Archive.class )
	public static class ShadowArchive
	{
		@Implementation
		protected static int openUriInDike( final String uri, final boolean fromFileChooser, final String error )
		{
			return keep( shared, uri + " " + fromFileChooser + " " + error, "shared" );
		}

		@Implementation
		protected static int progressUpdate( final int v )
		{
			return keep( progress, v, "progress" );
		}
	}

	@Implements( RegistrationIntentService.class )
	public static class ShadowRegistrationIntentService
	{
		@Implementation
		protected static int tokenReceived( final String token )
		{
			return keep( tokens, token, "push token" );
		}

		@Implementation
		protected static int deviceId( final String deviceId )
		{
			return keep( deviceIds, deviceId, "device id" );
		}

		@Implementation
		protected static int otpReceived( final String otpInfo )
		{
			return keep( otps, otpInfo, "otp" );
		}

		@Implementation
		protected static int unbindGenerator()
		{
			return keep( unbinds, "unbind", "unbind" );
		}

		@Implementation
		protected static int removeAccount( final String email )
		{
			return keep( removedAccounts, email, "remove account" );
		}
	}

	@Implements( Utils.class )
	public static class ShadowUtils
	{
		@Implementation
		protected static int smsReceived( final String code )
		{
			return keep( smsCodes, code, "sms code" );
		}
	}

	@Implements( Utils.Loader.class )
	public static class ShadowLoader
	{
	}
}
