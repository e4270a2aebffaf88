/*
 * Builds a QR type from a QRTypeDAO by copying its payment mode id and type, and by wrapping each
 * QRModeDAO in a QRModeVO. The setters are private, so the values stay fixed after construction.
 * The no-arg constructor leaves all three fields null.
 */
package my.com.elnefen.mpos.model.vo

import java.io.Serializable
import my.com.elnefen.SSMobileMPOSCore.service.dao.QRModeDAO
import my.com.elnefen.SSMobileMPOSCore.service.dao.QRTypeDAO

/**
 * QR Type VO
 *
 */
class QRTypeVO : Serializable {
    var paymentModeId: String? = null
        private set
    var qrType: String? = null
        private set
    var qrModeList: List<QRModeVO>? = null
        private set

    constructor() {

    }

    constructor(qrTypeDAO: QRTypeDAO) {
        this.paymentModeId = qrTypeDAO.paymentModeId
        this.qrType = qrTypeDAO.qrType

        val qrModeListDAO: List<QRModeDAO>? = qrTypeDAO.qrModeList
        // A null DAO list stays null instead of becoming empty, so callers can tell a missing list
        // from an empty one.
        if (qrModeListDAO != null) {
            val qrModeList = ArrayList<QRModeVO>()
            qrModeListDAO.forEach { elem ->
                qrModeList.add(QRModeVO(elem))
            }
            this.qrModeList = qrModeList
        } else {
            this.qrModeList = null
        }
    }
}
