/*
 * Buffers the bytes given to a Signature, digests them locally and has the Bluetooth device sign
 * the digest. engineInitSign accepts only an ETPrivateKey and clears the buffer. Each engineUpdate
 * appends to it, and engineSign drains it, hashes it unless the algorithm is "NONE", and passes
 * the algorithm name, the digest and the key's PIN to BTManagerDike.sign. Each nested subclass
 * fixes one digest name, so the algorithm is chosen by which class is instantiated.
 */
package it.soltaria.mobile.dike.etbrowser.etjce;

import it.soltaria.mobile.dike.TLog;
import it.soltaria.mobile.dike.etbrowser.bluetooth.BTManagerDike;
import it.soltaria.mobile.dike.etbrowser.error.ETException;
import it.soltaria.mobile.dike.etbrowser.error.ErrorCode;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

/**
 * Signature whose private-key operation is done by the device: the data is digested here and the
 * digest is signed by BTManagerDike with the PIN of the ETPrivateKey. Verifying is not offered.
 */
public class ETSignatureSpiImpl extends SignatureSpi {

    private static final String TAG = "ETSIGNATURE";

    /**
     * Digest name as MessageDigest and the device know it, or "NONE" to sign the data as given.
     */
    private final String digestAlgo;

    /**
     * Set by engineInitSign; engineSign reads its PIN.
     */
    private ETPrivateKey _key;

    /**
     * Holds every byte passed to engineUpdate until engineSign, so the whole message is kept in
     * memory.
     */
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    protected ETSignatureSpiImpl(String digestAlgo) {
        this.digestAlgo = digestAlgo;
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        throw new InvalidKeyException("Verify not supported by the ET provider");
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        TLog.d(TAG, "engineInitSign called, digest=" + digestAlgo);
        // A null key also fails this test and is rejected with INVALID_PRIVATE_KEY as the cause.
        if (!(privateKey instanceof ETPrivateKey)) {
            TLog.e(TAG, "Provided PrivateKey is not a ETPrivateKey instance, provided privateKey=" + privateKey);
            throw new InvalidKeyException("Signature internal error",
                    new ETException("Provided PrivateKey is not a ETPrivateKey instance", ErrorCode.INVALID_PRIVATE_KEY));
        }
        this._key = (ETPrivateKey) privateKey;
        // Re-initialising discards bytes left from an earlier, unfinished signature.
        data.reset();
    }

    @Override
    protected void engineUpdate(byte b) {
        data.write(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) {
        data.write(b, off, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        TLog.d(TAG, "engineSign called, digest=" + digestAlgo);
        BTManagerDike btManager = BTManagerDike.getInstance();
        // The check comes before the buffer is read, so on BLUETOOTH_NOT_CONNECTED the data stays
        // buffered and a later engineSign can sign it once the device is connected.
        if (!btManager.isConnected()) {
            throw new SignatureException("Signature internal error",
                    new ETException("Bluetooth device not connected", ErrorCode.BLUETOOTH_NOT_CONNECTED));
        }
        byte[] digest = data.toByteArray();
        // Cleared as soon as it is taken, so a later sign starts empty even if hashing or the
        // device call fails.
        data.reset();
        // With "NONE" the buffered bytes go to the device unchanged. With a digest name, for
        // example "SHA256", the message is reduced to its 32-byte hash first.
        if (!"NONE".equals(digestAlgo)) {
            try {
                digest = MessageDigest.getInstance(digestAlgo).digest(digest);
            } catch (NoSuchAlgorithmException e) {
                throw new SignatureException("Signature internal error",
                        new ETException("Hash algorithm not found: " + digestAlgo, ErrorCode.HASH_ALGORITHM_NOT_FOUND));
            }
        }
        // The algorithm name is sent along with the digest, including "NONE".
        return btManager.sign(digestAlgo, digest, _key.getPin());
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        throw new SignatureException("Verify not supported by the ET provider");
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) {
        throw new InvalidParameterException("No parameters");
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) {
        throw new InvalidParameterException("No parameters");
    }

    /**
     * One subclass per supported digest; each only passes its name to the shared constructor.
     */
    public static class ETSignWithNONE extends ETSignatureSpiImpl {
        public ETSignWithNONE() {
            super("NONE");
        }
    }

    public static class ETSignWithMD2 extends ETSignatureSpiImpl {
        public ETSignWithMD2() {
            super("MD2");
        }
    }

    public static class ETSignWithMD5 extends ETSignatureSpiImpl {
        public ETSignWithMD5() {
            super("MD5");
        }
    }

    public static class ETSignWithSHA1 extends ETSignatureSpiImpl {
        public ETSignWithSHA1() {
            super("SHA1");
        }
    }

    public static class ETSignWithSHA256 extends ETSignatureSpiImpl {
        public ETSignWithSHA256() {
            super("SHA256");
        }
    }

    public static class ETSignWithSHA384 extends ETSignatureSpiImpl {
        public ETSignWithSHA384() {
            super("SHA384");
        }
    }

    public static class ETSignWithSHA512 extends ETSignatureSpiImpl {
        public ETSignWithSHA512() {
            super("SHA512");
        }
    }
}
