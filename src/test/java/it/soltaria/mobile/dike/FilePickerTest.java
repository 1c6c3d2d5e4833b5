/*
 * Robolectric tests of the in-app file picker. Each test opens the chooser on a fresh
 * DikeActivity, feeds it a result and reads the "path flag error" line that the EngineCore stub
 * records. Successful picks are expected in documents/Aggiunti; refusals and cancellations arrive
 * as error names with a null path.
 */
package it.soltaria.mobile.dike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import it.soltaria.mobile.dike.utils.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;

import stubs.EngineCore;

@RunWith( RobolectricTestRunner.class )
public class FilePickerTest extends Host
{
	private final Application app = RuntimeEnvironment.getApplication();
	private File aggiunti;
	private DikeActivity activity;

	@Before
	public void start()
	{
		activity = Host.start( Host.launcher() );
		// Picked files are expected in the "Aggiunti" folder under the documents folder.
		aggiunti = new File( app.getExternalFilesDir( Environment.DIRECTORY_DOCUMENTS ), "Aggiunti" );
	}

	/** A file that the picker's provider offers. */
	private Uri offered( final String name, final String content ) throws Exception
	{
		final File file = new File( app.getExternalFilesDir( "picker" ), name );
		Files.writeString( file.toPath(), content );
		return FileProvider.getUriForFile( app, "it.soltaria.mobile.dike.provider", file );
	}

	/**
	 * Checks that the chooser is a GET_CONTENT request, then answers it with the given result code
	 * and data.
	 */
	private void choose( final int resultCode, final Intent data )
	{
		activity.openFileChooser();
		final Intent picker = shadowOf( activity ).getNextStartedActivityForResult().intent;
		assertEquals( Intent.ACTION_GET_CONTENT, picker.getAction() );
		shadowOf( activity ).receiveResult( picker, resultCode, data );
	}

	/** What the core is handed for the chosen file. */
	private String pick( final int resultCode, final Intent data )
	{
		// Remembers how many entries exist so that only the new one is returned, letting one test
		// pick several times.
		final int before = EngineCore.shared.size();
		choose( resultCode, data );
		Host.await( () -> EngineCore.shared.size() > before );
		return EngineCore.shared.get( before );
	}

	@Test
	public void pickedFileIsCopiedIntoAggiuntiAndHandedToTheCore() throws Exception
	{
		final File copy = new File( aggiunti, "relazione.pdf" );
		assertEquals( copy.getAbsolutePath() + " true null", pick( Activity.RESULT_OK, new Intent().setData( offered( "relazione.pdf", "prima" ) ) ) );
		assertEquals( "prima", Files.readString( copy.toPath() ) );
		// Progress is expected to start at -1 and end at 100.
		assertEquals( Integer.valueOf( -1 ), EngineCore.progress.get( 0 ) );
		assertEquals( Integer.valueOf( 100 ), EngineCore.progress.get( EngineCore.progress.size() - 1 ) );

		// Unlike the "@@@false" entry in DikeActivityTest, a finished copy must survive the next
		// start.
		Host.start( Host.launcher() );
		assertTrue( "a finished copy stays at the next start", copy.exists() );
	}

	@Test
	public void sameContentIsKeptOnceAndOtherContentGetsANumberedName() throws Exception
	{
		final Uri uri = offered( "verbale.pdf", "uno" );
		final String first = pick( Activity.RESULT_OK, new Intent().setData( uri ) );
		// Picking identical content again is expected to return the same path, with no new file.
		assertEquals( first, pick( Activity.RESULT_OK, new Intent().setData( uri ) ) );

		// Rewrites the same source, so the uri is unchanged but the content differs.
		offered( "verbale.pdf", "due" );
		// Same name with other content gets "(1)" before the extension, giving two files in the
		// folder.
		assertEquals( aggiunti + "/verbale(1).pdf true null", pick( Activity.RESULT_OK, new Intent().setData( uri ) ) );
		assertEquals( 2, aggiunti.list().length );
	}

	@Test
	public void pickerFailuresAreReportedToTheCore() throws Exception
	{
		// Cancelling, missing data and an authority that nothing serves each give a null path and
		// an error name.
		assertEquals( "null true ERROR_OPERATION_CANCELLED_BY_THE_USER", pick( Activity.RESULT_CANCELED, null ) );
		assertEquals( "null true ERROR_ON_GET_FILE_FROM_SAF", pick( Activity.RESULT_OK, new Intent() ) );
		assertEquals( "null true ERROR_ON_GET_FILE_FROM_SAF", pick( Activity.RESULT_OK, new Intent().setData( Uri.parse( "content://nessuno/x.pdf" ) ) ) );

		final RoboCursor over2Gb = new RoboCursor();
		over2Gb.setColumnNames( List.of( OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE ) );
		// A size of 3000000000 is above 2147483647, the largest int, and is expected to be refused
		// as ERROR_ON_GET_FILE_FROM_SAF.
		over2Gb.setResults( new Object[][] { { "video.mp4", "3000000000" } } );
		final Uri video = Uri.parse( "content://com.android.providers.media.documents/document/video" );
		shadowOf( app.getContentResolver() ).setCursor( video, over2Gb );
		assertEquals( "null true ERROR_ON_GET_FILE_FROM_SAF", pick( Activity.RESULT_OK, new Intent().setData( video ) ) );

		// With no active network the pick is refused with ERROR_NO_NETWORK, even for a readable
		// file.
		shadowOf( app.getSystemService( ConnectivityManager.class ) ).setActiveNetworkInfo( null );
		assertEquals( "null true ERROR_NO_NETWORK", pick( Activity.RESULT_OK, new Intent().setData( offered( "a.pdf", "a" ) ) ) );
	}

	@Test
	public void cancelledCopyIsReportedToTheCore() throws Exception
	{
		choose( Activity.RESULT_OK, new Intent().setData( offered( "grande.pdf", "x".repeat( 100_000 ) ) ) );
		// Cancels right after the choice of a 100000-byte file; the core is expected to get the
		// cancellation error, not a path.
		activity.cancelFileDownload();
		Host.await( () -> !EngineCore.shared.isEmpty() );
		assertEquals( "null true ERROR_OPERATION_CANCELLED_BY_THE_USER", EngineCore.shared.get( 0 ) );
	}

	@Test
	public void mimeTypeFallsBackToTheTextAfterTheLastDot()
	{
		shadowOf( MimeTypeMap.getSingleton() ).addExtensionMimeTypeMapping( "pdf", "application/pdf" );
		assertEquals( "application/pdf", FileUtils.getMimeType( "/Documenti/atto firmato.pdf" ) );
		// With no dot in the name the type falls back to application/octet-stream.
		assertEquals( "application/octet-stream", FileUtils.getMimeType( "/Documenti/senza estensione" ) );
	}
}
