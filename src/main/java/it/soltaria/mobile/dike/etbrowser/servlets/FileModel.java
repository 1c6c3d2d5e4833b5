package it.soltaria.mobile.dike.etbrowser.servlets;

/**
 * A file to sign: its id, name and description, the bytes to sign (BTS) and its signature, both
 * in Base64.
 */
public class FileModel {
    private String idFile;
    private String filename;
    private String description;
    private String BTS;
    private String signature;

    public String getIdFile() {
        return idFile;
    }

    public void setIdFile(String idFile) {
        this.idFile = idFile;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBTS() {
        return BTS;
    }

    public void setBTS(String BTS) {
        this.BTS = BTS;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
