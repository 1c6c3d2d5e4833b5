/*
 * Exercises ETBrowserActivity together with its ETWebView, ETWebViewClient and ETDownloadListener.
 * open takes the app's own route: DikeActivity is started with a uri and asked to open the secure
 * browser, and the intent it starts for result then starts the browser. The tests call the
 * client's callbacks directly with hand-made requests and drive the dialogs they show through
 * ShadowAlertDialog. They cover URL loads, tel links, SSL error prompts, certificate login with
 * the device key and PIN, and downloads both over a real loopback TLS server and through
 * DownloadManager.
 */
package it.soltaria.mobile.dike.etbrowser.etweb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Environment;
import android.webkit.ClientCertRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import it.soltaria.mobile.dike.DikeActivity;
import it.soltaria.mobile.dike.Host;
import it.soltaria.mobile.dike.R;
import it.soltaria.mobile.dike.etbrowser.bluetooth.BTManagerDike;
import it.soltaria.mobile.dike.etbrowser.etjce.ETPrivateKey;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.SigningDevice;

@RunWith( RobolectricTestRunner.class )
public class SecureBrowserTest extends Host
{
	private static final byte[] DOCUMENT = "%PDF-1.4 relazione".getBytes( StandardCharsets.UTF_8 );

	private ETBrowserActivity browser;
	private ETWebView webView;

	/** DikeActivity opens the secure browser on the uri it was started with. */
	private void open( final String uri )
	{
		// The uri rides as the launcher intent's data, and the browser is started from the intent
		// DikeActivity launched for result, so this also checks that handoff.
		final DikeActivity dike = Host.start( Host.launcher().setData( Uri.parse( uri ) ) );
		dike.openSecureBrowser();
		browser = Host.start( ETBrowserActivity.class, shadowOf( dike ).getNextStartedActivityForResult().intent );
		webView = browser.findViewById( R.id.webView );
	}

	private static File downloaded( final String name )
	{
		return new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS ), name );
	}

	/**
	 * Idling after the click runs whatever the dialog's listener posted, so its effects are
	 * visible when this returns.
	 */
	private static void click( final AlertDialog dialog, final int button )
	{
		dialog.getButton( button ).performClick();
		ShadowLooper.idleMainLooper();
	}

	private ETWebViewClient client()
	{
		return ( ETWebViewClient )shadowOf( webView ).getWebViewClient();
	}

	/**
	 * Records what the client does with a certificate request. proceed adds the key and then the
	 * chain, cancel adds the string "cancel", and ignore records nothing.
	 */
	private static class CertRequest extends ClientCertRequest
	{
		final List<Object> answers = new ArrayList<>();

		@Override
		public String[] getKeyTypes()
		{
			return new String[] { "RSA" };
		}

		@Override
		public Principal[] getPrincipals()
		{
			return null;
		}

		@Override
		public String getHost()
		{
			return "servizi.example";
		}

		@Override
		public int getPort()
		{
			return 443;
		}

		@Override
		public void proceed( final PrivateKey privateKey, final X509Certificate[] chain )
		{
			answers.add( privateKey );
			answers.add( chain );
		}

		@Override
		public void ignore()
		{
		}

		@Override
		public void cancel()
		{
			answers.add( "cancel" );
		}
	}

	@Test
	public void secureBrowserLoadsTheGivenUriAndDialsTelLinks()
	{
		open( "https://servizi.example/login" );
		assertEquals( "https://servizi.example/login", shadowOf( webView ).getLastLoadedUrl() );
		assertNotNull( Security.getProvider( "ET" ) );

		// A tel: URL is not loaded in the page; the client starts an ACTION_DIAL activity with the
		// same uri instead.
		client().shouldOverrideUrlLoading( webView, new WebResourceRequest()
		{
			public Uri getUrl() { return Uri.parse( "tel:0612345678" ); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Map.of(); }
		} );
		final Intent dial = shadowOf( browser ).getNextStartedActivity();
		assertEquals( Intent.ACTION_DIAL, dial.getAction() );
		assertEquals( "tel:0612345678", dial.getDataString() );
	}

	@Test
	public void sslErrorAsksToContinueOrCancel()
	{
		open( "https://servizi.example/" );
		final List<String> choices = new ArrayList<>();
		final SslErrorHandler handler = new SslErrorHandler()
		{
			@Override
			public void proceed() { choices.add( "proceed" ); }

			@Override
			public void cancel() { choices.add( "cancel" ); }
		};
		// The device certificate is only something to put into the SslError; SSL_UNTRUSTED selects
		// the message about an untrusted authority.
		final SslError error = new SslError( SslError.SSL_UNTRUSTED, BTManagerDike.getInstance().getCertificateAsX509()[0], "https://servizi.example/" );
		client().onReceivedSslError( webView, handler, error );
		// The first dialog is cancelled and the second accepted, so the handler must see cancel
		// and then proceed, one call for each dialog.
		click( ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE );
		client().onReceivedSslError( webView, handler, error );
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals( "The certificate authority is not trusted. Do you want to continue anyway?", shadowOf( dialog ).getMessage().toString() );
		click( dialog, AlertDialog.BUTTON_POSITIVE );
		assertEquals( List.of( "cancel", "proceed" ), choices );
	}

	@Test
	public void certificateLoginProceedsWithTheDeviceKeyAfterThePin()
	{
		open( "https://servizi.example/login" );
		final CertRequest request = new CertRequest();
		// With the device connected the client shows a PIN dialog. Confirming the typed PIN
		// proceeds with an ETPrivateKey that carries the PIN and a chain whose first element is
		// the device certificate.
		client().onReceivedClientCertRequest( webView, request );
		final AlertDialog pinDialog = ShadowAlertDialog.getLatestAlertDialog();
		( ( EditText )pinDialog.findViewById( R.id.userInputDialog ) ).setText( SigningDevice.PIN );
		click( pinDialog, AlertDialog.BUTTON_POSITIVE );

		final ETPrivateKey key = ( ETPrivateKey )request.answers.get( 0 );
		final X509Certificate[] chain = ( X509Certificate[] )request.answers.get( 1 );
		assertEquals( SigningDevice.PIN, key.getPin() );
		assertEquals( BTManagerDike.getInstance().getCertificateAsX509()[0], chain[0] );
		// The view also keeps the last PIN used, and an event logged under the FirebaseAnalytics
		// tag names the host.
		assertEquals( SigningDevice.PIN, webView.getLastPin() );
		assertTrue( ShadowLog.getLogsForTag( "FirebaseAnalytics" ).get( 0 ).msg.contains( "host=servizi.example" ) );
	}

	@Test
	public void certificateLoginWarnsAndCancelsWhenTheDeviceIsOff()
	{
		open( "https://servizi.example/login" );
		// When the device is disconnected before the request, the dialog has no PIN field, and
		// confirming it cancels the request.
		SigningDevice.connected = false;
		final CertRequest request = new CertRequest();
		client().onReceivedClientCertRequest( webView, request );
		final AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertNull( warning.findViewById( R.id.userInputDialog ) );
		click( warning, AlertDialog.BUTTON_POSITIVE );
		assertEquals( List.of( "cancel" ), request.answers );
	}

	/** A loopback HTTPS server, TLS 1.2, that serves the document only to the device's certificate. */
	private static HttpsServer server() throws Exception
	{
		// The server's own key and certificate come from server.p12 on the test classpath; the
		// download test later trusts the same file as its trust store.
		final KeyStore serverKeys = KeyStore.getInstance( "PKCS12" );
		try ( InputStream in = SecureBrowserTest.class.getResourceAsStream( "server.p12" ) )
		{
			serverKeys.load( in, "server".toCharArray() );
		}
		final KeyManagerFactory kmf = KeyManagerFactory.getInstance( "SunX509" );
		kmf.init( serverKeys, "server".toCharArray() );
		// The trust store holds only the device certificate, and client authentication is required
		// below. A handshake therefore succeeds only when the client presents that certificate
		// through the ET key.
		final KeyStore clients = KeyStore.getInstance( "PKCS12" );
		clients.load( null, null );
		clients.setCertificateEntry( "device", BTManagerDike.getInstance().getCertificateAsX509()[0] );
		final TrustManagerFactory tmf = TrustManagerFactory.getInstance( "PKIX" );
		tmf.init( clients );
		final SSLContext ssl = SSLContext.getInstance( "TLS" );
		ssl.init( kmf.getKeyManagers(), tmf.getTrustManagers(), null );

		// Port 0 lets the system pick a free port, which the test reads back through getAddress.
		final HttpsServer server = HttpsServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
		server.setHttpsConfigurator( new HttpsConfigurator( ssl )
		{
			@Override
			public void configure( final HttpsParameters params )
			{
				final SSLParameters sslParams = ssl.getDefaultSSLParameters();
				// Client authentication is required rather than just requested, and only TLS 1.2
				// is offered.
				sslParams.setNeedClientAuth( true );
				sslParams.setProtocols( new String[] { "TLSv1.2" } );
				params.setSSLParameters( sslParams );
			}
		} );
		// Every path under /docs returns the document with its exact length; any other path gets
		// the server's default error status.
		server.createContext( "/docs", exchange -> {
			exchange.sendResponseHeaders( 200, DOCUMENT.length );
			exchange.getResponseBody().write( DOCUMENT );
			exchange.close();
		} );
		server.start();
		return server;
	}

	@Test
	public void downloadIsFetchedWithTheDeviceCertificateIntoDownloads() throws Exception
	{
		final HttpsServer server = server();
		// The client trusts the server because the JVM default trust store is pointed at the same
		// p12. Both properties are cleared in finally, so later tests see the default again.
		final String trustStore = new File( SecureBrowserTest.class.getResource( "server.p12" ).toURI() ).getPath();
		System.setProperty( "javax.net.ssl.trustStore", trustStore );
		System.setProperty( "javax.net.ssl.trustStorePassword", "server" );
		try
		{
			open( "https://localhost/" );
			// With a PIN already on the view, the listener fetches without asking for one, as
			// after a certificate login.
			webView.setLastPin( SigningDevice.PIN );
			final String docs = "https://localhost:" + server.getAddress().getPort() + "/docs/";
			// The same URL twice: the second file is saved with " (1)" before the extension
			// instead of overwriting the first, as the asserts after finally check.
			shadowOf( webView ).getDownloadListener().onDownloadStart( docs + "relazione.pdf", "UA", null, "application/pdf", DOCUMENT.length );
			shadowOf( webView ).getDownloadListener().onDownloadStart( docs + "relazione.pdf", "UA", null, "application/pdf", DOCUMENT.length );
			// Downloads run off the main thread, and each finished or failed one shows a toast, so
			// the toast count tells the test when they are done.
			Host.await( () -> ShadowToast.shownToastCount() == 2 );

			// outside an ETWebView the download waits for the PIN typed in its dialog
			new ETDownloadListener( BTManagerDike.getInstance(), browser, new WebView( browser ) ).onDownloadStart( docs + "allegato.pdf", "UA", null, "application/pdf", DOCUMENT.length );
			final AlertDialog pinDialog = ShadowAlertDialog.getLatestAlertDialog();
			( ( EditText )pinDialog.findViewById( R.id.userInputDialog ) ).setText( SigningDevice.PIN );
			click( pinDialog, AlertDialog.BUTTON_POSITIVE );
			Host.await( () -> ShadowToast.shownToastCount() == 3 );

			// an error status is no download
			shadowOf( webView ).getDownloadListener().onDownloadStart( "https://localhost:" + server.getAddress().getPort() + "/mancante.pdf", "UA", null, "application/pdf", 0 );
			Host.await( () -> ShadowToast.shownToastCount() == 4 );
		}
		finally
		{
			System.clearProperty( "javax.net.ssl.trustStore" );
			System.clearProperty( "javax.net.ssl.trustStorePassword" );
			server.stop( 0 );
		}
		// The files are read after the server has stopped, because the toast counts have already
		// shown that every download ended.
		assertArrayEquals( DOCUMENT, Files.readAllBytes( downloaded( "relazione.pdf" ).toPath() ) );
		assertArrayEquals( DOCUMENT, Files.readAllBytes( downloaded( "relazione (1).pdf" ).toPath() ) );
		assertArrayEquals( DOCUMENT, Files.readAllBytes( downloaded( "allegato.pdf" ).toPath() ) );
		assertEquals( "Download failed", ShadowToast.getTextOfLatestToast() );
		assertFalse( downloaded( "mancante.pdf" ).exists() );
	}

	@Test
	public void withTheDeviceOffDownloadManagerFetchesAndAFinishedJnlpIsSigned() throws Exception
	{
		open( "https://servizi.example/" );
		SigningDevice.connected = false;
		// With the device off, the listener hands the download to DownloadManager, with a
		// destination in Downloads, instead of fetching it itself.
		shadowOf( webView ).getDownloadListener().onDownloadStart( "https://servizi.example/firma.jnlp", "UA", null, "application/x-java-jnlp-file", 0 );

		final DownloadManager manager = browser.getSystemService( DownloadManager.class );
		final DownloadManager.Request request = shadowOf( manager ).getRequest( 0 );
		assertEquals( Uri.fromFile( downloaded( "firma.jnlp" ) ), shadowOf( request ).getDestination() );
		// The shadow DownloadManager fetches nothing, so the test writes the file by hand and
		// marks the request successful. The completion broadcast for id 0 then makes the browser
		// treat the finished JNLP as a signing request, and the device selection shows it got
		// there.
		Files.writeString( downloaded( "firma.jnlp" ).toPath(), "<jnlp><param name=\"numfile\" value=\"0\"/></jnlp>" );
		shadowOf( request ).setStatus( DownloadManager.STATUS_SUCCESSFUL );
		browser.sendBroadcast( new Intent( DownloadManager.ACTION_DOWNLOAD_COMPLETE ).putExtra( DownloadManager.EXTRA_DOWNLOAD_ID, 0L ) );
		Host.await( () -> "DS0".equals( SigningDevice.selected ) );
	}

	@Test
	public void aNameLeavingDownloadsIsRefused()
	{
		open( "https://servizi.example/" );
		// A Content-Disposition filename of ".." would resolve outside Downloads, so the listener
		// refuses it with a toast and queues no request.
		shadowOf( webView ).getDownloadListener().onDownloadStart( "https://servizi.example/x", "UA", "attachment; filename=\"..\"", "application/pdf", 0 );
		assertEquals( "Download failed", ShadowToast.getTextOfLatestToast() );
		assertEquals( 0, shadowOf( browser.getSystemService( DownloadManager.class ) ).getRequestCount() );
	}
}
