/*
 * Wraps a PaymentMethodDAO. It copies the method value and converts each payment mode into a
 * PaymentModeVO, keeping their order.
 */
package my.com.elnefen.mpos.model.vo

import my.com.elnefen.SSMobileMPOSCore.service.dao.PaymentMethodDAO

class PaymentMethodVO() {
    var paymentMethodValue: String? = null
        private set

    var paymentModeList: MutableList<PaymentModeVO>? = null
        private set

    /**
     * The no-arg constructor leaves both fields null. This one always sets a list, which is empty
     * when the DAO's list is empty.
     */
    constructor(paymentMethodDAO: PaymentMethodDAO) : this() {
        this.paymentMethodValue = paymentMethodDAO.paymentMethodValue
        val paymentModeList: MutableList<PaymentModeVO> = ArrayList<PaymentModeVO>()
        for (paymentModeDAO in paymentMethodDAO.paymentModeList) {
            val paymentModeVO = PaymentModeVO(paymentModeDAO)
            paymentModeList.add(paymentModeVO)
        }
        this.paymentModeList = paymentModeList
    }
}
