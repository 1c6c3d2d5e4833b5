/*
 * Exposes the device signer through the JCE Cipher interface. After engineInit stores an
 * ETPrivateKey, engineDoFinal(byte[], int, int) hands the selected input bytes and the key's PIN
 * to the BTManagerDike singleton and returns the device's answer as the cipher output. That
 * doFinal overload is the only operation that produces data. The mode and padding setters throw,
 * the size and parameter queries return zero, empty or null, and update and the output-buffer
 * variants either discard input or throw. Init must come before doFinal, because doFinal reads the
 * PIN from the stored key and has no other key source.
 */
package it.soltaria.mobile.dike.etbrowser.etjce;

import it.soltaria.mobile.dike.TLog;
import it.soltaria.mobile.dike.etbrowser.bluetooth.BTManagerDike;
import it.soltaria.mobile.dike.etbrowser.error.ETException;
import it.soltaria.mobile.dike.etbrowser.error.ErrorCode;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public class ETCipherSpiImpl extends CipherSpi {

    private static final String TAG = "ETCIPHER";

    /**
     * Set by every engineInit overload once the key passes the ETPrivateKey check; only its PIN is
     * read, by engineDoFinal.
     */
    private ETPrivateKey _key;

    /**
     * Never changed in this class, so the device always receives "NONE" as the phash argument of
     * sign.
     */
    private String digestAlgo="NONE";

    /**
     * Stored only by the engineInit overload that takes no parameters.
     */
    private SecureRandom _secureRnd;

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        TLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " called");
        // Every mode name is rejected, whatever its value.
        throw new NoSuchAlgorithmException("Cipher internal error",
                new ETException("Provided PrivateKey in sot a ETPrivateKey instance", ErrorCode.INVALID_PRIVATE_KEY));
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        TLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " called");
        throw new NoSuchPaddingException("ETCIPHERMethod not implemented");
    }

    @Override
    protected int engineGetBlockSize() {
        TLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " called");
        TLog.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+" - Method not implemented");
        // Reports 0 whatever the state.
        return 0;
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        TLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " called");
        TLog.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+" - Method not implemented");
        // Reports 0 for any inputLen, so a caller cannot size an output buffer from it; the
        // byte[]-returning doFinal avoids that need.
        return 0;
    }

    @Override
    protected byte[] engineGetIV() {
        TLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " called");
        TLog.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+" - Method not implemented");
        return new byte[0];
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        TLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " called");
        TLog.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+" - Method not implemented");
        return null;
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        TLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() +":"+Thread.currentThread().getStackTrace()[2].getLineNumber()+ " called");
        // opmode is not checked, so encrypt and decrypt modes both lead to the same device signing
        // in doFinal. Any other key type fails here, with INVALID_PRIVATE_KEY wrapped as the
        // cause.
        if(!(key instanceof ETPrivateKey)){
            TLog.e(TAG, "Provided PrivateKey is not a ETPrivateKey instance, provided provateKey="+ key);
            throw new InvalidKeyException("Cipher internal error",
                    new ETException("Provided PrivateKey in sot a ETPrivateKey instance", ErrorCode.INVALID_PRIVATE_KEY));
        }
        else{
            this._key=(ETPrivateKey)key;
            this._secureRnd=random;
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException, InvalidKeyException {
        TLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() +":"+Thread.currentThread().getStackTrace()[2].getLineNumber()+ " called");
        if(!(key instanceof ETPrivateKey)){
            TLog.e(TAG, "Provided PrivateKey is not a ETPrivateKey instance, provided provateKey="+ key);
            throw new InvalidKeyException("Cipher internal error",
                    new ETException("Provided PrivateKey in sot a ETPrivateKey instance", ErrorCode.INVALID_PRIVATE_KEY));
        }
        else{
            // params and random are ignored, and _secureRnd keeps any value from an earlier init.
            this._key=(ETPrivateKey)key;
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidAlgorithmParameterException, InvalidKeyException {
        TLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() +":"+Thread.currentThread().getStackTrace()[2].getLineNumber()+ " called");
        if(!(key instanceof ETPrivateKey)){
            TLog.e(TAG, "Provided PrivateKey is not a ETPrivateKey instance, provided provateKey="+ key);
            throw new InvalidKeyException("Cipher internal error",
                    new ETException("Provided PrivateKey in sot a ETPrivateKey instance", ErrorCode.INVALID_PRIVATE_KEY));
        }
        else{
            // params and random are ignored, as in the overload above.
            this._key=(ETPrivateKey)key;
        }
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        TLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " called");
        TLog.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+" - Method not implemented");
        // Input passed to update is not buffered, so only the bytes given to doFinal reach the
        // device.
        return new byte[0];
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
        TLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " called");
        TLog.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+" - Method not implemented");
        // Throws for any buffer size, not only short ones.
        throw new ShortBufferException("Cipher internal error");
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws BadPaddingException, IllegalBlockSizeException {
        TLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " called");
        TLog.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+" - Method not implemented");
        // The "decryption" with the private key is delegated to the signing device
        return BTManagerDike.getInstance().sign(digestAlgo, Arrays.copyOfRange(input, inputOffset, inputOffset + inputLen), this._key.getPin());
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws BadPaddingException, IllegalBlockSizeException, ShortBufferException {
        TLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " called");
        TLog.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+" - Method not implemented");
        // Like the buffered update, this throws however much room the output buffer has, so
        // callers must use the array-returning doFinal.
        throw new ShortBufferException("Cipher internal error");
    }
}
