/*
 * Registers under the name "ET": RSA signature algorithms for seven digest choices served by
 * nested ETSignatureSpiImpl classes, the ETKeyStore keystore type and the RSA/ECB/NoPadding
 * cipher. initProvider installs it once, at highest preference, and checks that the install took
 * effect.
 */
package it.soltaria.mobile.dike.etbrowser.etjce;

import it.soltaria.mobile.dike.TLog;

import java.security.Provider;
import java.security.Security;

public class ETProvider extends Provider {
    private static final String TAG = "ETPROVIDER";

    public static final String PROVIDER_INFO = "Sample Security Provider";
    public static final String PROVIDER_NAME = "ET";
    public static final double PROVIDER_VERSION = 1.0;

    public ETProvider() {
        super(PROVIDER_NAME, PROVIDER_VERSION, PROVIDER_INFO);

        put("Signature" + ".NONEwithRSA", ETSignatureSpiImpl.ETSignWithNONE.class.getName());
        put("Signature" + ".MD2withRSA", ETSignatureSpiImpl.ETSignWithMD2.class.getName());
        put("Signature" + ".MD5withRSA", ETSignatureSpiImpl.ETSignWithMD5.class.getName());
        put("Signature" + ".SHA1withRSA", ETSignatureSpiImpl.ETSignWithSHA1.class.getName());
        put("Signature" + ".SHA256withRSA", ETSignatureSpiImpl.ETSignWithSHA256.class.getName());
        put("Signature" + ".SHA384withRSA", ETSignatureSpiImpl.ETSignWithSHA384.class.getName());
        put("Signature" + ".SHA512withRSA", ETSignatureSpiImpl.ETSignWithSHA512.class.getName());
        put("KeyStore" + ".ETKeyStore", ETKeystoreSpiImpl.class.getName());
        // Registered as the full transformation, so a Cipher request for exactly this string
        // reaches ETCipherSpiImpl without calling its mode or padding setters, which throw.
        put("Cipher" + ".RSA/ECB/NoPadding", ETCipherSpiImpl.class.getName());


    }

    public static void initProvider() {
        // The lookup by name makes repeated calls harmless, since only the first call installs the
        // provider.
        if(Security.getProvider(PROVIDER_NAME)!=null) {
            TLog.d(TAG, "ETProvider already loaded");
        }
        else {
            // Position 1 puts ET ahead of every other provider for these algorithm names when a
            // request does not name a provider.
            Security.insertProviderAt(new ETProvider(), 1);
            // The result of insertProviderAt is not checked; a fresh lookup confirms the
            // registration instead.
            if(Security.getProvider(PROVIDER_NAME) == null) {
                TLog.e(TAG, "Registration of ETProvider failed, throwing exception");
                throw new IllegalStateException("Registration of ETProvider failed!");
            }
            else{
                TLog.d(TAG, "ETProvider loaded as first Security Provider");
            }
        }
    }
}
