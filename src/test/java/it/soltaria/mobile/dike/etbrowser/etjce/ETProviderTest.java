/*
 * Checks the ET JCA provider against the signing device. Signatures and raw RSA blocks made
 * through ET must verify under standard providers with the device certificate's public key. Each
 * test starts from register, which installs the provider and builds an ETPrivateKey from the PIN
 * and the certificate's modulus. The other tests cover which keys are refused, how device and
 * digest failures show up, and the entry rules of ETKeyStore.
 */
package it.soltaria.mobile.dike.etbrowser.etjce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import it.soltaria.mobile.dike.Host;
import it.soltaria.mobile.dike.etbrowser.bluetooth.BTManagerDike;
import it.soltaria.mobile.dike.etbrowser.error.ETException;
import it.soltaria.mobile.dike.etbrowser.error.ErrorCode;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SigningDevice;

@RunWith( RobolectricTestRunner.class )
public class ETProviderTest extends Host
{
	private static final byte[] DOCUMENT = "%PDF-1.4 da firmare".getBytes( StandardCharsets.UTF_8 );

	private X509Certificate certificate;
	private ETPrivateKey key;

	@Before
	public void register()
	{
		// The provider must be registered under "ET" before any getInstance call below names it.
		ETProvider.initProvider();
		certificate = BTManagerDike.getInstance().getCertificateAsX509()[0];
		// The key is built from the PIN and the certificate's modulus, so the certificate's key is
		// its public half. Its algorithm has to be set to "RSA" separately.
		key = new ETPrivateKey( SigningDevice.PIN, ( ( RSAPublicKey )certificate.getPublicKey() ).getModulus() );
		key.setAlgorithm( "RSA" );
	}

	/**
	 * ET errors arrive wrapped: the cause of the JCA exception is an ETException, whose code is
	 * the one compared.
	 */
	private static void assertCode( final ErrorCode code, final Exception e )
	{
		assertEquals( code, ( ( ETException )e.getCause() ).getErrorCode() );
	}

	@Test
	public void deviceSignsThroughTheETSignatureAndCipher() throws Exception
	{
		final Signature signer = Signature.getInstance( "SHA256withRSA", "ET" );
		signer.initSign( key );
		signer.update( DOCUMENT );
		// Verification runs on the default provider, so the result does not depend on ET's own
		// code.
		final Signature verifier = Signature.getInstance( "SHA256withRSA" );
		verifier.initVerify( certificate );
		verifier.update( DOCUMENT );
		assertTrue( verifier.verify( signer.sign() ) );

		// The block is 256 bytes, the length of a 2048-bit modulus, with a small value in its last
		// byte so that, read as a number, it stays below the modulus. Raw RSA with the device key,
		// then decryption with the public key, must give the block back unchanged.
		final byte[] block = new byte[256];
		block[255] = 42;
		final Cipher cipher = Cipher.getInstance( "RSA/ECB/NoPadding", "ET" );
		cipher.init( Cipher.ENCRYPT_MODE, key );
		final Cipher opener = Cipher.getInstance( "RSA/ECB/NoPadding", "SunJCE" );
		opener.init( Cipher.DECRYPT_MODE, certificate.getPublicKey() );
		assertArrayEquals( block, opener.doFinal( cipher.doFinal( block ) ) );
	}

	@Test
	public void onlyDeviceKeysAreTakenAndDeviceAndDigestErrorsAreReported() throws Exception
	{
		final PrivateKey softwareKey = KeyPairGenerator.getInstance( "RSA" ).generateKeyPair().getPrivate();
		final Signature signature = Signature.getInstance( "SHA256withRSA", "ET" );
		// A software RSA key is refused with INVALID_PRIVATE_KEY for both signing and encryption.
		// The ET signature also refuses to initialise for verification.
		assertCode( ErrorCode.INVALID_PRIVATE_KEY, assertThrows( InvalidKeyException.class, () -> signature.initSign( softwareKey ) ) );
		assertCode( ErrorCode.INVALID_PRIVATE_KEY, assertThrows( InvalidKeyException.class, () -> Cipher.getInstance( "RSA/ECB/NoPadding", "ET" ).init( Cipher.ENCRYPT_MODE, softwareKey ) ) );
		assertThrows( InvalidKeyException.class, () -> signature.initVerify( certificate ) );

		signature.initSign( key );
		// With the device disconnected, initSign has already succeeded and the failure shows only
		// at sign; the certificate lookup then returns null.
		SigningDevice.connected = false;
		assertCode( ErrorCode.BLUETOOTH_NOT_CONNECTED, assertThrows( SignatureException.class, signature::sign ) );
		assertNull( BTManagerDike.getInstance().getCertificateAsX509() );

		SigningDevice.connected = true;
		// An anonymous subclass reaches the SPI directly with a digest name that no provider
		// knows, and the error surfaces at engineSign.
		final ETSignatureSpiImpl unknownDigest = new ETSignatureSpiImpl( "NESSUNO" ) {};
		unknownDigest.engineInitSign( key );
		assertCode( ErrorCode.HASH_ALGORITHM_NOT_FOUND, assertThrows( SignatureException.class, unknownDigest::engineSign ) );
	}

	@Test
	public void keyStoreHoldsKeyAndCertificateEntries() throws Exception
	{
		final KeyStore store = KeyStore.getInstance( "ETKeyStore", "ET" );
		// Loading with two nulls starts an empty store.
		store.load( null, null );
		store.setKeyEntry( "device", key, null, new Certificate[] { certificate } );
		store.setCertificateEntry( "ca", certificate );

		assertSame( key, store.getKey( "device", null ) );
		assertArrayEquals( new Certificate[] { certificate }, store.getCertificateChain( "device" ) );
		assertEquals( certificate, store.getCertificate( "device" ) );
		assertTrue( store.isCertificateEntry( "ca" ) );
		assertNull( store.getKey( "ca", null ) );
		assertEquals( 0, store.getCertificateChain( "ca" ).length );
		// Aliases come back in insertion order. A certificate entry has no key and returns an
		// empty chain rather than null.
		assertEquals( List.of( "device", "ca" ), Collections.list( store.aliases() ) );

		store.deleteEntry( "ca" );
		assertFalse( store.containsAlias( "ca" ) );
		assertNull( store.getCertificate( "ca" ) );

		// Setting an existing alias again replaces its entry instead of adding a second one.
		store.setKeyEntry( "device", key, null, new Certificate[] { certificate } );
		assertEquals( List.of( "device" ), Collections.list( store.aliases() ) );
		store.deleteEntry( "device" );
		assertFalse( store.containsAlias( "device" ) );
		assertNull( store.getCertificate( "device" ) );
	}
}
