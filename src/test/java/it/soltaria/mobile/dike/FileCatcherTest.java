/*
 * Robolectric tests of how files offered to the app from outside are taken in. A SEND goes through
 * FileCatcher and a VIEW goes straight to DikeActivity; each copy is expected in the documents
 * folder and reported to the EngineCore stub. A file the app itself shared is refused.
 */
package it.soltaria.mobile.dike;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.EngineCore;

@RunWith( RobolectricTestRunner.class )
public class FileCatcherTest extends Host
{
	private static final byte[] CONTENT = "%PDF-1.4 contratto".getBytes( StandardCharsets.UTF_8 );

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Source files sit in a separate external "inbox" folder, so a copy in documents is
	 * distinguishable from the original.
	 */
	private File offered( final String name ) throws Exception
	{
		final File file = new File( app.getExternalFilesDir( "inbox" ), name );
		Files.write( file.toPath(), CONTENT );
		return file;
	}

	private FileCatcher share( final Intent intent )
	{
		// setup drives the activity through create, start and resume.
		return Robolectric.buildActivity( FileCatcher.class, intent ).setup().get();
	}

	@Test
	public void sharedFileIsCopiedIntoTheAppAndHandedToTheCore() throws Exception
	{
		// A content uri, so ShareCatcher takes the name through FileUtils.getFileName.
		final Uri uri = FileProvider.getUriForFile( app, "it.soltaria.mobile.dike.provider", offered( "contratto.pdf" ) );
		final FileCatcher catcher = share( new Intent( Intent.ACTION_SEND ).putExtra( Intent.EXTRA_STREAM, uri ) );
		// FileCatcher finishes at once and only forwards the intent, which the next line starts.
		assertTrue( catcher.isFinishing() );

		Host.start( shadowOf( catcher ).getNextStartedActivity() );

		final File copy = new File( app.getExternalFilesDir( Environment.DIRECTORY_DOCUMENTS ), "contratto.pdf" );
		Host.await( () -> !EngineCore.shared.isEmpty() );
		// Entries read "path flag error"; shared files carry false here, while FilePickerTest's
		// picked files carry true.
		assertEquals( copy.getAbsolutePath() + " false null", EngineCore.shared.get( 0 ) );
		assertArrayEquals( CONTENT, Files.readAllBytes( copy.toPath() ) );
	}

	@Test
	public void viewedFileIsTakenUnderItsNameAndAnUnreadableOneIsSkipped() throws Exception
	{
		// Never written, so its copy fails and nothing is expected to reach the core for it.
		final File missing = new File( app.getCacheDir(), "mancante.pdf" );
		// A file uri, so the name comes from its last path segment.
		Host.start( new Intent( Intent.ACTION_VIEW, Uri.fromFile( missing ) ).setClass( app, DikeActivity.class ) );
		final DikeActivity activity = Host.start( new Intent( Intent.ACTION_VIEW, Uri.fromFile( offered( "verbale.pdf" ) ) ).setClass( app, DikeActivity.class ) );
		// Pause and resume must not take the same intent in a second time, which the log count
		// below checks.
		getInstrumentation().callActivityOnPause( activity );
		getInstrumentation().callActivityOnResume( activity );

		final File copy = new File( app.getExternalFilesDir( Environment.DIRECTORY_DOCUMENTS ), "verbale.pdf" );
		Host.await( () -> !EngineCore.shared.isEmpty() );
		assertEquals( List.of( copy.getAbsolutePath() + " false null" ), EngineCore.shared.subList( 0, 1 ) );
		// Counts Archive's "shareFile(" log lines: exactly one for the readable file, none for the
		// missing one.
		assertEquals( "the intent is taken in once", 1, ShadowLog.getLogsForTag( Archive.TAG ).stream().filter( l -> l.msg.startsWith( "shareFile(" ) ).count() );
	}

	@Test
	public void fileSharedByTheAppItselfIsRefused() throws Exception
	{
		// FROM_DIKE set to true is expected to show a toast, start nothing and finish.
		final FileCatcher catcher = share( new Intent( Intent.ACTION_SEND ).putExtra( Intent.EXTRA_STREAM, Uri.fromFile( offered( "atto.pdf" ) ) ).putExtra( "FROM_DIKE", true ) );
		assertEquals( app.getString( R.string.cant_share_from_dike_to_dike ), ShadowToast.getTextOfLatestToast() );
		assertNull( shadowOf( catcher ).getNextStartedActivity() );
		assertTrue( catcher.isFinishing() );
	}
}
