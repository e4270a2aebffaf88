/*
 * Leaf of the payment-option tree: one QR mode under a QRTypeDAO, with its ID, value and a
 * preferred flag.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao;

import annotation.RequiredField;

public class QRModeDAO {
    @RequiredField
    private String QRModeId;

    @RequiredField
    private String QRModeValue;

    /**
     * Defaults to false until setPreferred is called, so no mode is marked preferred unless the
     * data sets it.
     */
    @RequiredField
    private boolean isPreferred;

    /* getter */
    public String getQRModeId() {
        return QRModeId;
    }

    public String getQRModeValue() {
        return QRModeValue;
    }

    public boolean isPreferred() {
        return isPreferred;
    }

    /* setter */
    public void setPreferred(boolean preferred) {
        isPreferred = preferred;
    }

    public void setQRModeId(String QRModeId) {
        this.QRModeId = QRModeId;
    }

    public void setQRModeValue(String QRModeValue) {
        this.QRModeValue = QRModeValue;
    }
}
