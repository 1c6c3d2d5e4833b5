/*
 * Parses form fields from a POST body, or else from the raw query, into lists, so a name may
 * repeat, as fileID does for creaP7M. The token must appear exactly once. Each listed id is
 * checked in turn, and the answer names the last id whose signature fails. An
 * IllegalArgumentException, such as an unknown document, gives 404 with its message; other
 * failures, such as a missing certificate or fileID, give 500.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Replacement for the signing servlet that a JNLP's dataurl names, which can't be had: an HTTP
 * server on a loopback port holding documents by id and a token.
 * getBTS answers the Base64 bytes to sign for a document, the DigestInfo of its SHA-256; creaP7M
 * checks each signature against the certificate sent and answers "OK-SignedData built" when all
 * hold. A wrong token or an unknown id gets an HTTP error.
 */
public class SigningServlet
{
	private static final byte[] SHA256_DIGEST_INFO = HexFormat.of().parseHex( "3031300d060960864801650304020105000420" );

	public final String token = UUID.randomUUID().toString();
	private final Map<String, byte[]> documents = new HashMap<>();
	private final HttpServer server;

	public SigningServlet() throws IOException
	{
		server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
		server.createContext( "/servlet", this::handle );
		server.start();
	}

	public String url()
	{
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/servlet";
	}

	public void addDocument( final String id, final byte[] content )
	{
		documents.put( id, content );
	}

	public void stop()
	{
		server.stop( 0 );
	}

	private void handle( final HttpExchange exchange ) throws IOException
	{
		final String form = "POST".equals( exchange.getRequestMethod() )
				? new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 )
				: exchange.getRequestURI().getRawQuery();
		final Map<String, List<String>> params = new HashMap<>();
		for ( final String pair : form.split( "&" ) )
		{
			final String[] kv = pair.split( "=", 2 );
			params.computeIfAbsent( URLDecoder.decode( kv[0], StandardCharsets.UTF_8 ), k -> new ArrayList<>() )
					.add( kv.length > 1 ? URLDecoder.decode( kv[1], StandardCharsets.UTF_8 ) : "" );
		}
		int status = 200;
		String answer;
		try
		{
			if ( !List.of( token ).equals( params.get( "token" ) ) )
			{
				status = 403;
				answer = "KO-Token not valid";
			}
			else if ( "getBTS".equals( param( params, "funzione" ) ) )
			{
				final byte[] hash = MessageDigest.getInstance( "SHA-256" ).digest( document( param( params, "fileID" ) ) );
				final byte[] bts = new byte[SHA256_DIGEST_INFO.length + hash.length];
				System.arraycopy( SHA256_DIGEST_INFO, 0, bts, 0, SHA256_DIGEST_INFO.length );
				System.arraycopy( hash, 0, bts, SHA256_DIGEST_INFO.length, hash.length );
				answer = Base64.getMimeEncoder().encodeToString( bts );
			}
			else if ( "creaP7M".equals( param( params, "funzione" ) ) )
			{
				final Certificate certificate = CertificateFactory.getInstance( "X.509" ).generateCertificate(
						new ByteArrayInputStream( Base64.getMimeDecoder().decode( param( params, "certificate" ) ) ) );
				answer = "OK-SignedData built";
				for ( final String id : params.get( "fileID" ) )
				{
					final Signature signature = Signature.getInstance( "SHA256withRSA" );
					signature.initVerify( certificate );
					signature.update( document( id ) );
					if ( !signature.verify( Base64.getMimeDecoder().decode( param( params, "signature_" + id ) ) ) )
						answer = "KO-Signature of " + id + " not valid";
				}
			}
			else
			{
				status = 400;
				answer = "KO-Unknown function";
			}
		}
		catch ( final IllegalArgumentException e )
		{
			status = 404;
			answer = "KO-" + e.getMessage();
		}
		catch ( final Exception e )
		{
			status = 500;
			answer = "KO-" + e;
		}
		final byte[] body = answer.getBytes( StandardCharsets.UTF_8 );
		exchange.sendResponseHeaders( status, body.length );
		try ( OutputStream out = exchange.getResponseBody() )
		{
			out.write( body );
		}
	}

	private static String param( final Map<String, List<String>> params, final String name )
	{
		final List<String> values = params.get( name );
		return values != null ? values.get( 0 ) : null;
	}

	private byte[] document( final String id )
	{
		final byte[] content = documents.get( id );
		if ( content == null )
			throw new IllegalArgumentException( "Unknown document " + id );
		return content;
	}
}
