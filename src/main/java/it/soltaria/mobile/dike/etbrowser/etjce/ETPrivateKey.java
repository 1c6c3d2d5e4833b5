/*
 * Acts as a PrivateKey whose job is to carry the PIN that the cipher passes to the device. It also
 * holds an optional modulus, plus algorithm, format and encoded fields that stay null until their
 * setters are called.
 */
package it.soltaria.mobile.dike.etbrowser.etjce;

import it.soltaria.mobile.dike.TLog;

import java.math.BigInteger;
import java.security.PrivateKey;

public class ETPrivateKey implements PrivateKey {

    private static final String TAG = "ETPRIVATEKEY";
    private String algorithm;
    private String format;
    private byte[] encoded;
    private BigInteger modulus;
    private String pin;

    /**
     * Leaves modulus, algorithm, format and encoded null.
     */
    public ETPrivateKey(String pin) {
        setPin(pin);
    }

    public ETPrivateKey(String pin, BigInteger modulus) {
        setPin(pin);
        setModulus(modulus);
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    @Override
    public String getAlgorithm() {
        TLog.d(TAG, "getAlgorithm called");
        return this.algorithm;
    }

    public void setAlgorithm(String algorithm) {
        TLog.d(TAG, "setAlgorithm called, algorithm="+ algorithm);
        this.algorithm = algorithm;
    }

    public void setFormat(String format) {
        TLog.d(TAG, "setFormat called, format="+ format);
        this.format = format;
    }

    @Override
    public String getFormat() {
        TLog.d(TAG, "getFormat called");
        return this.format;
    }

    @Override
    public byte[] getEncoded() {
        TLog.d(TAG, "getEncoded called");
        // Returns the stored array itself, so changes made by the caller alter the key's own
        // bytes.
        return this.encoded;
    }

    public void setEncoded(byte[] encoded) {
        // The length is read for the log, so a null argument throws before the field is set.
        TLog.d(TAG, "setEncoded called, encoded key is "+ encoded.length+ " byte long");
        this.encoded = encoded;
    }

    public void setModulus(BigInteger modulus) {
        this.modulus=modulus;
    }

    public BigInteger getModulus() {
        return this.modulus;
    }
}
