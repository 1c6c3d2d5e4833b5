/*
 * Bridges the BTManager contract to native code, with one shared instance obtained through
 * getInstance. Each operation logs a debug line and delegates to the matching native method.
 * getCertificateAsX509 builds on getCertificate, parsing the raw bytes into a one-element X.509
 * array for callers that need certificate objects. No method here reads the URL constants.
 */
package it.soltaria.mobile.dike.etbrowser.bluetooth;

import it.soltaria.mobile.dike.TLog;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class BTManagerDike implements BTManager {

    private static final String TAG = "BTDIKE";
    /**
     * Created on the first getInstance call and returned by every later one.
     */
    private static BTManagerDike classInstance = null;

    public static final String LOCAL_ASSETS = "file:///android_asset/browser/index.html";

    public static final String WK_HOME = "https://product.example/";
    public static final String TESTMIKES = "https://toolbox.example/";
    public static final String TESTETUITUS = "https://demo.vendor.example/";
    public static final String HOME_PAGE = "https://demo.vendor.example/app/";
    public static final String TESTLOCALURL = "https://192.168.50.20:44330/";
    public static final String TESTINPSURL = "https://serviziweb2.inps.it/PassiWeb/jsp/SSLAuth/scLogin.jsp?uri=https%3A%2F%2Fwww.inps.it%2Fnuovoportaleinps%2Fdefault.aspx%3Faccessoinps%3D1&S=S&srcPortal=null&mode=null";

    private native boolean getBtStatusNative();
    private native byte[] signNative(String phash, byte data[], String pin);

    private native byte[] getCertNative();
    private native int selectCertNative(String label);

    private BTManagerDike(){

    }

    public static BTManagerDike getInstance(){
        if(classInstance==null) classInstance=new BTManagerDike();
        return classInstance;
    }

    @Override
    public byte[] getCertificate() {
        TLog.d(TAG, "getCertificate called");
        return getCertNative();
    }

    @Override
    public int selectCertificate(CertType certType) {
        TLog.d(TAG, "setCertificate("+ certType+")called");

        // Sends the enum's label, for example CertType.CNS sends "CNS0", and returns the native
        // int result unchanged.
        return selectCertNative(certType.getType());
    }

    @Override
    public byte[] sign(String phash, byte[] data, String pin) {
        TLog.d(TAG, "sign called");
        // phash, data and pin pass straight to the native signer; the cipher provider calls this
        // with "NONE" as phash.
        return signNative(phash, data, pin);
    }

    @Override
    public boolean isConnected() {
        TLog.d(TAG, "isConnected called");
        boolean res=false;
        // Any Exception from the native status check is printed and reported as false, so callers
        // see a failure the same way as a disconnected device.
        try{
            res=getBtStatusNative();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return res;
    }

    public X509Certificate[] getCertificateAsX509(){
        TLog.d(TAG, "getCertificateAsX509 called");
        X509Certificate[] certs=new X509Certificate[1];

        try{
            CertificateFactory cf= CertificateFactory.getInstance("X.509");
            byte[] cert=getCertificate();
            TLog.d(TAG, "retrieved certificate as byte[]: "+ cert.length);
            // An empty byte array means no certificate, and null is returned here, whereas a parse
            // failure below yields an array whose only slot is null.
            if(cert.length==0){
                TLog.d(TAG, "getCertificateAsX509 NOT loaded EMPTY ");
                return null;
            }
            // A CertificateException from parsing is logged and leaves certs[0] null.
            X509Certificate newcert =(X509Certificate)cf.generateCertificate(
                    new ByteArrayInputStream(cert)
            );
            certs[0]=newcert;
        }
        catch(CertificateException ce){
            TLog.e(TAG, "CertificateException thrown: "+ ce.getMessage());
            ce.printStackTrace();

        }
        TLog.d(TAG, "getCertificateAsX509 loaded this: "+ certs[0]);
        return certs;
    }
}
