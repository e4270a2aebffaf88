/*
 * Holds payment settings: an integer reader type and a list of ContactlessCVMLimitDAO entries. It
 * does not extend ServiceDAO, and the empty constructor leaves the list null and readerType 0
 * until the setters run.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao;

import java.util.List;

import annotation.RequiredField;

public class PaymentSettingsDAO {
    @RequiredField
    private List<ContactlessCVMLimitDAO> contactlessCVMLimitList;

    @RequiredField
    private int readerType;

    public PaymentSettingsDAO(){

    }

    /* getter */
    public List<ContactlessCVMLimitDAO> getContactlessCVMLimitList() {
        return contactlessCVMLimitList;
    }

    public int getReaderType() {
        return readerType;
    }

    /* setter */
    public void setContactlessCVMLimitDAOList(List<ContactlessCVMLimitDAO> contactlessCVMLimitList) {
        this.contactlessCVMLimitList = contactlessCVMLimitList;
    }

    public void setReaderType(int readerType) {
        this.readerType = readerType;
    }
}
