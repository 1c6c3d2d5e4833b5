package it.soltaria.mobile.dike;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;

import it.soltaria.mobile.dike.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Utils
{
	private static final String TAG = "Utils";
	private static final Pattern OTP_PATTERN = Pattern.compile( "\\b(\\d{6,8})\\b" );

	public static class Loader
	{
		/**
		 * Loads the engine's native core; an UnsatisfiedLinkError reaches the caller.
		 */
		public static void loadDikeCore()
		{
			System.loadLibrary( "dike_gui" );
		}
	}

	/**
	 * OTP code received by SMS
	 *
	 * @param code otp code
	 * @return result
	 */
	public static native int smsReceived( final String code );

	/**
	 * The first group of 6 to 8 digits standing alone in the message, or null.
	 */
	public static String parseOtpSms( final String message )
	{
		final Matcher matcher = OTP_PATTERN.matcher( message );
		return matcher.find() ? matcher.group( 1 ) : null;
	}

	/**
	 * SHA-256 of the text's UTF-8 bytes.
	 */
	public static byte[] getHash( final String text )
	{
		try
		{
			return MessageDigest.getInstance( "SHA-256" ).digest( text.getBytes( StandardCharsets.UTF_8 ) );
		}
		catch ( final NoSuchAlgorithmException e )
		{
			throw new IllegalStateException( e );
		}
	}

	public static String bin2hex( final byte[] data )
	{
		final StringBuilder sb = new StringBuilder();
		for ( final byte b : data )
			sb.append( String.format( "%02x", b ) );
		return sb.toString();
	}

	public static boolean isNetworkAvailable( final Context context )
	{
		final ConnectivityManager cm = ( ConnectivityManager )context.getSystemService( Context.CONNECTIVITY_SERVICE );
		final NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String getBaseDir( final Context context )
	{
		return context.getExternalFilesDir( null ).getAbsolutePath();
	}

	public static String getDocumentsDir( final Context context )
	{
		return context.getExternalFilesDir( Environment.DIRECTORY_DOCUMENTS ).getAbsolutePath();
	}

	/**
	 * The legacy folder of shared storage, /sdcard/dike.
	 */
	public static String getOldDocumentDir()
	{
		return new File( Environment.getExternalStorageDirectory(), "dike" ).getAbsolutePath();
	}

	/**
	 * Name and value of each element of the JNLP that carries both (param, property). A file that
	 * is not XML, or whose root is not jnlp, throws.
	 */
	public static HashMap<String, String> parsingOfJNLP( final File file ) throws Exception
	{
		final Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( file ).getDocumentElement();
		if ( !"jnlp".equals( root.getTagName() ) )
			throw new IllegalArgumentException( file.getName() + " is not a JNLP file" );

		final HashMap<String, String> values = new HashMap<>();
		final NodeList elements = root.getElementsByTagName( "*" );
		for ( int i = 0 ; i < elements.getLength() ; ++i )
		{
			final Element element = ( Element )elements.item( i );
			if ( element.hasAttribute( "name" ) && element.hasAttribute( "value" ) )
				values.put( element.getAttribute( "name" ), element.getAttribute( "value" ) );
		}
		return values;
	}

	/**
	 * Copies the legacy folder into the app's own, then removes it.
	 */
	public static class MoveFoldersInScopedStorage extends AsyncTask<Void, Void, Void>
	{
		private final File src;
		private final File dest;

		public MoveFoldersInScopedStorage( final Activity activity, final File src, final File dest )
		{
			this.src = src;
			this.dest = dest;
		}

		@Override
		protected Void doInBackground( final Void... voids )
		{
			try
			{
				FileUtils.copyTo( src, dest );
				FileUtils.deleteRecursive( src );
				TLog.i( TAG, "Moved %s to %s", src, dest );
			}
			catch ( final IOException e )
			{
				TLog.e( TAG, "Failed moving %s: %s", src, e );
			}
			return null;
		}
	}
}
