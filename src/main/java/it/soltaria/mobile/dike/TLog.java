package it.soltaria.mobile.dike;

import android.util.Log;

/**
 * The app's log, through android.util.Log. A message is formatted only when arguments follow it,
 * so messages holding "%" are logged as they are.
 */
public class TLog
{
	private static final String TAG = "TLog";

	public static void d( final String message )
	{
		d( TAG, message );
	}

	public static void d( final String tag, final String format, final Object... args )
	{
		Log.d( tag, format( format, args ) );
	}

	public static void i( final String tag, final String format, final Object... args )
	{
		Log.i( tag, format( format, args ) );
	}

	public static void w( final String tag, final String format, final Object... args )
	{
		Log.w( tag, format( format, args ) );
	}

	public static void e( final String tag, final String format, final Object... args )
	{
		Log.e( tag, format( format, args ) );
	}

	private static String format( final String format, final Object... args )
	{
		return args.length > 0 ? String.format( format, args ) : format;
	}
}
