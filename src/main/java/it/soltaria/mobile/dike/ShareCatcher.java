/*
 * Copies the file carried by a SEND or VIEW intent into the app's documents folder.
 * isShareableIntent and getFileFromIntent both find the uri through getUri, so the two agree on
 * which intents count.
 */
package it.soltaria.mobile.dike;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import it.soltaria.mobile.dike.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes in the file of a SEND or VIEW intent.
 */
public class ShareCatcher
{
	private static final String TAG = "ShareCatcher";

	public static boolean isShareableIntent( final Intent intent )
	{
		return getUri( intent ) != null;
	}

	/**
	 * SEND carries the file in EXTRA_STREAM and VIEW carries it as the intent data. Any other
	 * action gives null.
	 */
	private static Uri getUri( final Intent intent )
	{
		if ( Intent.ACTION_SEND.equals( intent.getAction() ) )
			return intent.getParcelableExtra( Intent.EXTRA_STREAM );
		if ( Intent.ACTION_VIEW.equals( intent.getAction() ) )
			return intent.getData();
		return null;
	}

	/**
	 * Copies the intent's file into the documents folder under its own name; null when it can't
	 * be read.
	 */
	public static File getFileFromIntent( final Context context, final Intent intent )
	{
		final Uri uri = getUri( intent );
		try
		{
			// A content uri is named through FileUtils.getFileName; any other scheme, such as
			// file, uses the uri's last path segment. A null uri fails here and ends in the catch,
			// returning null.
			final String name = ContentResolver.SCHEME_CONTENT.equals( uri.getScheme() ) ? FileUtils.getFileName( context, uri ) : uri.getLastPathSegment();
			// getName keeps only the last path element, so a name such as "a/b.pdf" is written as
			// b.pdf straight into the documents folder. A file already there is overwritten.
			final File file = new File( Utils.getDocumentsDir( context ), new File( name ).getName() );
			try ( InputStream in = context.getContentResolver().openInputStream( uri ); OutputStream out = new FileOutputStream( file ) )
			{
				final byte[] buffer = new byte[8192];
				int read;
				while ( ( read = in.read( buffer ) ) > 0 )
					out.write( buffer, 0, read );
			}
			return file;
		}
		catch ( final Exception e )
		{
			// Any failure (no uri, unreadable stream, unwritable target) is logged and turned into
			// a null result.
			TLog.e( TAG, "Cannot copy %s: %s", uri, e );
			return null;
		}
	}
}
