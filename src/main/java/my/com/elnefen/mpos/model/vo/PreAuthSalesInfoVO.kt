/*
 * Copies the four pre-authorisation sales fields out of a PreAuthSalesInfoDAO once, at
 * construction, into private properties.
 */
package my.com.elnefen.mpos.model.vo

import my.com.elnefen.SSMobileMPOSCore.service.dao.preAuth.PreAuthSalesInfoDAO

class PreAuthSalesInfoVO(preAuthSalesInfoDAO: PreAuthSalesInfoDAO?) {

    private var preAuthTransactionDate: String? = null

    private var preAuthTransactionTime: String? = null

    private var preAuthAmount: String? = null

    private var preAuthSalesDescription: String? = null

    init {
        // A null DAO is accepted and leaves all four values null instead of throwing.
        if(null != preAuthSalesInfoDAO) {
            preAuthTransactionDate = preAuthSalesInfoDAO.preAuthTransactionDate

            preAuthTransactionTime = preAuthSalesInfoDAO.preAuthTransactionTime

            preAuthAmount = preAuthSalesInfoDAO.preAuthAmount

            preAuthSalesDescription = preAuthSalesInfoDAO.preAuthSalesDescription
        }
    }
}
