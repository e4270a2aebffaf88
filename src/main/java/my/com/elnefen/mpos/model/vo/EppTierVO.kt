/*
 * One EPP tier copied field by field from an EppTierDAO, with amounts held as strings.
 */
package my.com.elnefen.mpos.model.vo

import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.EppTierDAO

class EppTierVO() {
    /**
     * With a null DAO every field keeps its default: term 0 and the strings null.
     */
    constructor(dao: EppTierDAO?) : this() {
        if (dao != null) {
            term = dao.term
            // The DAO names this cuf, while here it is CUF.
            CUF = dao.cuf
            installAmount = dao.installAmount
            planCode = dao.planCode
            interest = dao.interest
            firstAmount = dao.firstAmount
            planName = dao.planName
            description = dao.description
        }

    }

    var term: Int = 0
    var CUF: String? = null
    var installAmount: String? = null
    var planCode: String? = null
    var interest: String? = null
    var firstAmount: String? = null
    var planName: String? = null
    var description: String? = null
}
