/*
 * Operations a signing device must offer: connection status, certificate choice and retrieval, and
 * signing.
 */
package it.soltaria.mobile.dike.etbrowser.bluetooth;

public interface BTManager {

    boolean isConnected();

    int selectCertificate(CertType certType);

    byte[] getCertificate();

    byte[] sign(String phash, byte[] data, String pin);
}
