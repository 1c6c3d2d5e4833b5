/*
 * Keeps keystore entries in memory only. aliases holds the names in insertion order, and entries
 * maps each name to a KeyStore.Entry, with key entries stored as PrivateKeyEntry and certificates
 * as TrustedCertificateEntry. Both collections are null until engineLoad creates them, so load
 * must run before any other call, and a further load discards everything. The stream and password
 * are ignored, and engineStore writes nothing. Each lookup first checks aliases and then reads or
 * casts the entry from entries, so the two must be changed together.
 */
package it.soltaria.mobile.dike.etbrowser.etjce;

import it.soltaria.mobile.dike.TLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

public class ETKeystoreSpiImpl extends KeyStoreSpi {

    private static final String TAG = "ETKEYSTORE";

    private Vector<String> aliases;
    private HashMap<String, KeyStore.Entry> entries;


    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        TLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " called");
        if(!aliases.contains(alias)||! engineIsKeyEntry(alias)){
            TLog.d(TAG, "Returned null");
            return null;
        }
        else{
            // The cast relies on key entries being PrivateKeyEntry objects, the only key-entry
            // type this class stores.
            return ((KeyStore.PrivateKeyEntry)entries.get(alias)).getPrivateKey();
        }
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        TLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " called");
        if(!aliases.contains(alias)||! engineIsKeyEntry(alias)){
            TLog.d(TAG, "Returned null");
            // Unknown and certificate-only aliases yield an empty array, not null.
            return new Certificate[0];
        }
        else{
            return ((KeyStore.PrivateKeyEntry)entries.get(alias)).getCertificateChain();
        }
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        TLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " called");
        if(aliases.contains(alias)){
            if(engineIsCertificateEntry(alias)){
                return ((KeyStore.TrustedCertificateEntry) entries.get(alias)).getTrustedCertificate();
            }
            else{
                // For a key entry this is the first certificate of the stored chain.
                return ((KeyStore.PrivateKeyEntry)entries.get(alias)).getCertificate();
            }
        }
        else{
            TLog.d(TAG, "Returned null");
            return null;
        }
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        TLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " called");
        TLog.d(TAG, "Returned null");
        // No creation time is kept, so every alias reports null.
        return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        TLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " called");
        // Setting an existing alias again keeps its place in aliases and replaces its entry.
        if (!aliases.contains(alias))
            aliases.add(alias);
        // The key must be a PrivateKey for the cast, and the PrivateKeyEntry constructor rejects a
        // null key, a null chain or an empty chain.
        KeyStore.PrivateKeyEntry entry = new KeyStore.PrivateKeyEntry((PrivateKey) key, chain);
        entries.put(alias, entry);
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        // Only logs: nothing is stored, and no exception tells the caller.
        TLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " with bytes called");
        TLog.e(TAG, "Key from byte not allowed");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        TLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " called");
        if (!aliases.contains(alias))
            aliases.add(alias);
        // A key entry under the same alias is replaced by this certificate entry.
        KeyStore.TrustedCertificateEntry entry = new KeyStore.TrustedCertificateEntry(cert);
        entries.put(alias, entry);
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        TLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " called");
        // Unknown aliases are ignored without error.
        if(aliases.contains(alias)){
            entries.remove(alias);
            aliases.remove(alias);
            return;
        }
        else{
            return;
        }
    }

    @Override
    public Enumeration<String> engineAliases() {
        TLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " called");
        // The enumeration walks the live Vector, so later adds or deletes show through it.
        return aliases.elements();
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        TLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " called");
        return aliases.contains(alias);
    }

    @Override
    public int engineSize() {
        TLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " called");
        TLog.d(TAG, "Returne 0");
        // Always 0 whatever the number of aliases, so KeyStore.size() reports an empty store.
        return 0;
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        TLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " called");
        if(aliases.contains(alias)) {
            // SecretKeyEntry counts too, though this class only stores private keys and
            // certificates.
            return entries.get(alias) instanceof KeyStore.PrivateKeyEntry
                    || entries.get(alias) instanceof KeyStore.SecretKeyEntry;
        }
        else{
            TLog.d(TAG, "Returned false");
            return false;
        }
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        TLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " called");
        if(aliases.contains(alias)){
            return entries.get(alias) instanceof KeyStore.TrustedCertificateEntry;
        }
        else{
            TLog.d(TAG, "Returned false");
            return false;
        }
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        TLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " called");
        // No reverse lookup is done; every certificate yields null.
        return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        TLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " called");
        // Nothing is written to the stream.
        return;
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        TLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " called");
        aliases=new Vector<String>();
        entries=new HashMap<String, KeyStore.Entry>();
    }
}
