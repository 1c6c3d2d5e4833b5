/*
 * Runs ServletExecutorAG against a local SigningServlet that holds two documents, using a JNLP
 * written to the activity's cache. sign follows the user's steps: when the servlet accepts the
 * token, the executor shows a PIN dialog, and the typed PIN is confirmed. Signing then runs off
 * the main thread, and the result dialog's text is read once its negative button is enabled. A
 * rejected token fails before any PIN is asked, and isJNLP is checked against files that are not
 * JNLP.
 */
package it.soltaria.mobile.dike.etbrowser.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import it.soltaria.mobile.dike.Host;
import it.soltaria.mobile.dike.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.SigningDevice;
import stubs.SigningServlet;

@RunWith( RobolectricTestRunner.class )
public class ServletExecutorAGTest extends Host
{
	private SigningServlet servlet;
	private Activity activity;

	/**
	 * Each test gets a new servlet, stopped in stopServlet, so documents and token never carry
	 * over. A bare Activity supplies the context for the dialogs and the cache directory.
	 */
	@Before
	public void startServlet() throws Exception
	{
		servlet = new SigningServlet();
		servlet.addDocument( "7", "contratto".getBytes( StandardCharsets.UTF_8 ) );
		servlet.addDocument( "9", "allegato".getBytes( StandardCharsets.UTF_8 ) );
		activity = Robolectric.buildActivity( Activity.class ).setup().get();
	}

	@After
	public void stopServlet()
	{
		servlet.stop();
	}

	/** A JNLP that lists documents 7 and 9 of the servlet. */
	private File jnlp( final String token ) throws Exception
	{
		// Every call writes the same cache file, replacing the last one. The params number the
		// documents from 1 up to numfile and pair each id with a file name.
		final File file = new File( activity.getCacheDir(), "firma.jnlp" );
		Files.writeString( file.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<jnlp><application-desc>"
				+ "<param name=\"dataurl\" value=\"" + servlet.url() + "\"/><param name=\"numfile\" value=\"2\"/>"
				+ "<param name=\"idFile_1\" value=\"7\"/><param name=\"nomeFile_1\" value=\"contratto.pdf\"/>"
				+ "<param name=\"idFile_2\" value=\"9\"/><param name=\"nomeFile_2\" value=\"allegato.pdf\"/>"
				+ "<param name=\"token\" value=\"" + token + "\"/></application-desc></jnlp>" );
		return file;
	}

	private static String resultText()
	{
		return ( ( TextView )ShadowAlertDialog.getLatestAlertDialog().findViewById( R.id.textView ) ).getText().toString();
	}

	/** Signs the JNLP's documents with the PIN typed in the dialog; the result dialog's text. */
	private String sign( final String pin ) throws Exception
	{
		// The JNLP carries the servlet's own token, so the servlet accepts it and the PIN dialog
		// appears.
		new ServletExecutorAG().initWithJNLP( jnlp( servlet.token ), activity );
		final AlertDialog pinDialog = ShadowAlertDialog.getLatestAlertDialog();
		( ( EditText )pinDialog.findViewById( R.id.userInputDialog ) ).setText( pin );
		pinDialog.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
		ShadowLooper.idleMainLooper();
		final AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
		// The result dialog shows before signing ends; the test takes its negative button becoming
		// enabled as the sign that the work has finished.
		Host.await( () -> result.getButton( AlertDialog.BUTTON_NEGATIVE ).isEnabled() );
		return resultText();
	}

	@Test
	public void jnlpDocumentsAreSignedOnTheDevice() throws Exception
	{
		assertEquals( "Firma eseguita con successo.", sign( SigningDevice.PIN ) );
		assertEquals( "CNS0", SigningDevice.selected );
	}

	@Test
	public void aWrongPinIsReported() throws Exception
	{
		assertEquals( "PIN errato.", sign( "0000" ) );
		// The device records the same selection with a wrong PIN as with the right one, so the
		// certificate is chosen before the PIN is checked.
		assertEquals( "CNS0", SigningDevice.selected );
	}

	@Test
	public void aFailingGetBtsShowsTheErrorAndAsksNoPin() throws Exception
	{
		// A token the servlet does not accept makes the executor show the error text at once, in a
		// dialog that has no PIN field.
		new ServletExecutorAG().initWithJNLP( jnlp( "token-errato" ), activity );
		assertEquals( "Si è verificato un errore durante il processo di firma.", resultText() );
		assertNull( ShadowAlertDialog.getLatestAlertDialog().findViewById( R.id.userInputDialog ) );
	}

	@Test
	public void onlyAJnlpFileIsJnlp() throws Exception
	{
		final ServletExecutorAG executor = new ServletExecutorAG();
		// A token param alone is not enough: the HTML file has one and is refused, and text that
		// is not XML is refused as well.
		assertTrue( executor.isJNLP( jnlp( servlet.token ) ) );
		final File html = new File( activity.getCacheDir(), "pagina.html" );
		Files.writeString( html.toPath(), "<html><param name=\"token\" value=\"x\"/></html>" );
		assertFalse( executor.isJNLP( html ) );
		final File text = new File( activity.getCacheDir(), "nota.txt" );
		Files.writeString( text.toPath(), "non è XML" );
		assertFalse( executor.isJNLP( text ) );
	}
}
