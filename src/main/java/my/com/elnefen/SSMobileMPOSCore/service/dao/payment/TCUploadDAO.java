/*
 * Carries one transaction request id in a request and an MD5 hash string from the reply. Its empty
 * constructor calls nothing in ServiceDAO beyond the implicit super constructor, unlike
 * UploadFailTrxDAO, which also calls setInitData.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.payment;

import my.com.elnefen.SSMobileMPOSCore.service.dao.ServiceDAO;

import annotation.ResponseField;
import annotation.RequestField;

/**
 * @class TCUploadDAO
 *
 */
public class TCUploadDAO extends ServiceDAO {

    @RequestField
    private String transactionRequestID;
    
    @ResponseField 
    private String MD5Hash;

    public TCUploadDAO() {}

    public String getMD5Hash() {
        return MD5Hash;
    }
    
    public String getTransactionRequestID() {
        return transactionRequestID;
    }

    public void setMD5Hash(String string) {
        MD5Hash = string;
    }
    
    public void setTransactionRequestID(String transactionRequestID) {
        this.transactionRequestID = transactionRequestID;
    }
    
}
