package it.soltaria.mobile.dike.etbrowser.error;

/**
 * Cause of the JCE exceptions of the ET provider, carrying its ErrorCode.
 */
public class ETException extends Exception {

    private final ErrorCode errorCode;

    public ETException(String message, ErrorCode errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
