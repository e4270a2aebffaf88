/*
 * Package of EPP tiers, copied from an EppPackageDAO.
 */
package my.com.elnefen.mpos.model.vo

import my.com.elnefen.SSMobileMPOSCore.service.dao.payment.EppPackageDAO

class EppPackageVO()  {
    /**
     * A null DAO keeps the defaults: null strings and an empty tier list. Otherwise each DAO tier
     * is wrapped in a new EppTierVO.
     */
    constructor(dao: EppPackageDAO?) : this() {
        if (dao != null) {
            eppPackageID = dao.eppPackageID
            eppPackageName = dao.eppPackageName
            eppTierList = dao.eppTierList.map { EppTierVO(it) }
            finalPaymentAmount = dao.finalPaymentAmount
        }
    }

    var eppPackageID: String? = null
    var eppPackageName: String? = null
    var eppTierList: List<EppTierVO> = ArrayList()
    var finalPaymentAmount: String? = null
}
