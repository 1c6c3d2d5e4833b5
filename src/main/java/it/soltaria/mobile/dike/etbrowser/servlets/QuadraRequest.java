/*
 * Plain holder for a signing request, with no checks: each setter stores the value as given.
 */
package it.soltaria.mobile.dike.etbrowser.servlets;

import java.util.List;

/**
 * Data of a signing request read from a JNLP: the servlet, the user's certificate, the session and
 * the files to sign.
 */
public class QuadraRequest {
    private String dataUrl;
    private String userCertificateBase64;
    private String token;
    /**
     * Session cookie of the request, kept as one string.
     */
    private String sessionIDCookies;
    private List<FileModel> files;

    public String getDataUrl() {
        return dataUrl;
    }

    public void setDataUrl(String dataUrl) {
        this.dataUrl = dataUrl;
    }

    public String getUserCertificateBase64() {
        return userCertificateBase64;
    }

    public void setUserCertificateBase64(String userCertificateBase64) {
        this.userCertificateBase64 = userCertificateBase64;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSessionIDCookies() {
        return sessionIDCookies;
    }

    public void setSessionIDCookies(String sessionIDCookies) {
        this.sessionIDCookies = sessionIDCookies;
    }

    public List<FileModel> getFiles() {
        return files;
    }

    /**
     * Keeps the list passed in, not a copy, so later changes to it are seen here.
     */
    public void setFiles(List<FileModel> files) {
        this.files = files;
    }
}
