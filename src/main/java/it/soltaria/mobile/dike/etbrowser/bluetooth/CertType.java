/*
 * Two certificate choices, each carrying the label sent to the device when it is selected.
 */
package it.soltaria.mobile.dike.etbrowser.bluetooth;

public enum CertType {
    CNS("CNS0"),
    DS("DS0");

    private String type;

    CertType(String type) {
        this.type = type;
    }


    public String getType() {
        return type;
    }
}
