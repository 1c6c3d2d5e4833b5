/*
 * Loads the native core library when the class is first used, then hands shared file paths or
 * error strings to native code through openUriInDike. Each of the three shareFile overloads ends
 * in the full one. That method starts a new thread for every call, and the thread calls the native
 * method up to MAX_SEND times, one second apart, stopping early only when it returns 0.
 * progressUpdate passes file-copy progress to native code.
 */
package it.soltaria.mobile.dike;

public class Archive
{
	public static final String TAG = "ArchiveAndroid";
	/**
	 * Upper bound on delivery attempts per shareFile call; with the one-second sleep, a failing
	 * delivery is retried for roughly ten seconds.
	 */
	private static final int MAX_SEND = 10;

	static
	{
		try
		{
			Utils.Loader.loadDikeCore();
		}
		catch ( final UnsatisfiedLinkError ule )
		{
			// A load failure is only printed, so class initialisation still completes.
			System.err.println( "Native code library failed to load. Now we are probably are going to crash :)\n" + ule );
		}
	}

	public static void shareFile( final String uri )
	{
		shareFile( uri, false );
	}

	public static void shareFile( final String uri, final boolean fromFileChooser )
	{
		shareFile( uri, fromFileChooser, null );
	}

	public static void shareFile( final String uri, final boolean fromFileChooser, final String error )
	{
		if ( uri != null )
			TLog.d( TAG, "shareFile(" + uri + ")" );
		if ( error != null )
			TLog.e( TAG, "ERROR = " + error );

		// The retries and sleeps run off the caller's thread, so activity callbacks that call
		// shareFile return at once.
		Thread t = new Thread( new Runnable()
		{
			public void run()
			{
				for ( int n = 0 ; n < MAX_SEND ; ++n )
				{
					try
					{
						final int code = openUriInDike( uri, fromFileChooser, error );
						// Both -1 and any other nonzero code count as failures and lead to another
						// attempt after the sleep.
						if ( code != -1 )
						{
							if ( code == 0 )
							{
								TLog.d( TAG, "shareFile delivered to Integration successfully" );
								return;
							}
							else
								TLog.d( TAG, "shareFile not delivered to Integration, error code = " + code );
						}
						else
							TLog.d( TAG, "Problem on delivering shareFile to Integration" );
					}
					catch ( final Exception e )
					{
						TLog.e( TAG, "Failed sending to integration", e.toString() );
					}
					try
					{
						// An interrupt is swallowed, so the loop still runs to its full count.
						Thread.sleep( 1000 );
					}
					catch ( final InterruptedException ie )
					{
					}
				}
			}
		} );
		t.start();
	}

	public native static int openUriInDike( final String uri, final boolean fromFileChooser, final String error );
	public native static int progressUpdate( final int v );
}
