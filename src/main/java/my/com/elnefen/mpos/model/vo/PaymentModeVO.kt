/*
 * A Serializable payment mode holding an id, a value and its QR types. It can be built from a
 * PaymentModeDAO by wrapping each QR type DAO in a QRTypeVO.
 */
package my.com.elnefen.mpos.model.vo

import java.io.Serializable
import my.com.elnefen.SSMobileMPOSCore.service.dao.PaymentModeDAO

class PaymentModeVO() : Serializable {
    var paymentModeId: String? = null
    var paymentModeValue: String? = null

    var qrTypeList: MutableList<QRTypeVO>? = null
        private set

    constructor(paymentModeDAO: PaymentModeDAO) : this() {
        this.paymentModeId = paymentModeDAO.paymentModeId
        this.paymentModeValue = paymentModeDAO.paymentModeValue
        val qrTypeList: MutableList<QRTypeVO> = ArrayList<QRTypeVO>()
        // A null DAO QR list yields an empty qrTypeList. After this constructor the list is never
        // null; only the no-arg constructor leaves it null.
        if (paymentModeDAO.qrTypeDAOList != null) {
            for (qrTypeDAO in paymentModeDAO.qrTypeDAOList) {
                val qRTypeVO = QRTypeVO(qrTypeDAO)
                qrTypeList.add(qRTypeVO)
            }
        }
        this.qrTypeList = qrTypeList
    }
}
