package it.soltaria.mobile.dike.etbrowser.servlets;

/**
 * Outcome of signing on the device: 0, or the error code.
 */
public class BTDataModel {
    private int errorCode;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
