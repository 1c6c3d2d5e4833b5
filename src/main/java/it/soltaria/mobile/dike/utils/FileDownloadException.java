/*
 * Signals a file download failure with a FileDownloadErrorCode and a message. Every shorter
 * constructor delegates to the two-argument one, which turns a null message into "Generic Error"
 * and a null code into CRITICAL_INTERNAL_ERROR, so neither getter returns null.
 */
package it.soltaria.mobile.dike.utils;

public class FileDownloadException extends Exception{

    private String message;
    private FileDownloadErrorCode fileDownloadErrorCode;

    public FileDownloadException() {
        this(null, null);
    }

    public FileDownloadException(FileDownloadErrorCode pfileDownloadErrorCode) {
        this(pfileDownloadErrorCode, null);
    }

    public FileDownloadException(String pMessage) {
        this(null, pMessage);
    }

    public FileDownloadException(FileDownloadErrorCode pfileDownloadErrorCode, String pMessage) {
        super(pMessage);
        if (pMessage == null) {
            message = "Generic Error";
        } else {
            message = pMessage;
        }
        if (pfileDownloadErrorCode == null) {
            fileDownloadErrorCode = FileDownloadErrorCode.CRITICAL_INTERNAL_ERROR;
        } else {
            fileDownloadErrorCode = pfileDownloadErrorCode;
        }
    }

    /**
     * Returns the defaulted field, so a null message given to super still reads as "Generic Error"
     * here.
     */
    @Override
    public String getMessage() {
        return message;
    }

    public FileDownloadErrorCode getErrorCode() {
        return fileDownloadErrorCode;
    }
}
