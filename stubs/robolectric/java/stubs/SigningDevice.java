package stubs;

import it.soltaria.mobile.dike.etbrowser.bluetooth.BTManagerDike;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.interfaces.RSAKey;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Cipher;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Bluetooth signing device behind BTManagerDike's native methods: a Robolectric
 * shadow, declared in robolectric.properties, holding two RSA keys with self-signed certificates
 * (labels CNS0 and DS0, in device.p12, made once with keytool) and a PIN. It starts connected with
 * CNS0 selected; a run or test can switch it off.
 */
@Implements( BTManagerDike.class )
public class SigningDevice
{
	public static final String PIN = "12345678";
	private static final char[] STORE_PASSWORD = "device".toCharArray();
	/** DigestInfo of each digest name, before the digest itself */
	private static final Map<String, String> DIGEST_INFO = Map.of(
			"MD2", "3020300c06082a864886f70d020205000410",
			"MD5", "3020300c06082a864886f70d020505000410",
			"SHA1", "3021300906052b0e03021a05000414",
			"SHA256", "3031300d060960864801650304020105000420",
			"SHA384", "3041300d060960864801650304020205000430",
			"SHA512", "3051300d060960864801650304020305000440" );
	private static final KeyStore store = load();

	public static boolean connected = true;
	public static String selected = "CNS0";

	private static KeyStore load()
	{
		try ( InputStream in = SigningDevice.class.getResourceAsStream( "device.p12" ) )
		{
			final KeyStore keyStore = KeyStore.getInstance( "PKCS12" );
			keyStore.load( in, STORE_PASSWORD );
			return keyStore;
		}
		catch ( final Exception e )
		{
			throw new IllegalStateException( e );
		}
	}

	public static void reset()
	{
		connected = true;
		selected = "CNS0";
	}

	@Implementation
	protected boolean getBtStatusNative()
	{
		return connected;
	}

	@Implementation
	protected int selectCertNative( final String label )
	{
		if ( !label.equals( "CNS0" ) && !label.equals( "DS0" ) )
			return 1;
		selected = label;
		return 0;
	}

	@Implementation
	protected byte[] getCertNative() throws Exception
	{
		return connected ? store.getCertificate( selected ).getEncoded() : new byte[0];
	}

	/**
	 * "NONE" with data as long as the key: the raw RSA operation; a digest name: the digest in its
	 * DigestInfo, signed PKCS#1 v1.5; otherwise PKCS#1 v1.5 over the data as given.
	 */
	@Implementation
	protected byte[] signNative( final String hash, final byte[] data, final String pin ) throws Exception
	{
		if ( !connected )
			throw new IllegalStateException( "JNI_BTMANAGER_ERROR:-1" );
		if ( !PIN.equals( pin ) )
			throw new IllegalStateException( "JNI_BTMANAGER_ERROR:-4" );
		final PrivateKey key = ( PrivateKey )store.getKey( selected, STORE_PASSWORD );
		final boolean raw = "NONE".equals( hash ) && data.length == ( ( RSAKey )key ).getModulus().bitLength() / 8;
		final Cipher cipher = Cipher.getInstance( raw ? "RSA/ECB/NoPadding" : "RSA/ECB/PKCS1Padding", "SunJCE" );
		cipher.init( Cipher.ENCRYPT_MODE, key );
		final String prefix = DIGEST_INFO.get( hash );
		if ( prefix != null )
			cipher.update( HexFormat.of().parseHex( prefix ) );
		return cipher.doFinal( data );
	}
}
