/*
 * Converts a settlement detail from the core DAO layer into a serializable view object. It copies
 * the totals and counts and turns the nested DAO lists into VO lists. Card types map one to one
 * into CardInfoVO. Payment modes are split in the constructor: entries whose mode id resolves to
 * QR payment go to qrTypeList, and all others go to paymentTypeList. Only settlementID has a
 * public setter, and every other field is written by the constructor alone.
 */
package my.com.elnefen.mpos.model.vo

import java.io.Serializable

import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentMethodType
import my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory.SettlementDetailDAO

class SettlementDetailVO() : Serializable {
    var settlementID: String? = null
    var mid: String? = null
        private set
    var settlementDateTimeMilis: String? = null
        private set
    var totalAmount: String? = null
        private set
    var noOfTransaction: Int = 0
        private set
    var totalRefundedAmount: String? = null
        private set
    var noOfRefundedTransaction: Int = 0
        private set
    var cardTypeList: List<CardInfoVO>? = null
        private set
    var qrTypeList: List<SettlementHistoryPaymentModeVO>? = null
        private set
    var paymentTypeList: List<SettlementHistoryPaymentModeVO>? = null
        private set

    constructor(settlementDetailDAO: SettlementDetailDAO) : this() {
        this.settlementID = settlementDetailDAO.settlementDetail.settlementID
        this.mid = settlementDetailDAO.settlementDetail.mid
        this.settlementDateTimeMilis = settlementDetailDAO.settlementDetail.settlementDateTimeMilis
        this.totalAmount = settlementDetailDAO.settlementDetail.totalAmount
        this.noOfTransaction = settlementDetailDAO.settlementDetail.noOfTransaction
        this.totalRefundedAmount = settlementDetailDAO.settlementDetail.totalRefundedAmount
        this.noOfRefundedTransaction = settlementDetailDAO.settlementDetail.noOfRefundedTransaction
            // Stays null when the DAO has no card type list, rather than becoming an empty list.
            this.cardTypeList =
                settlementDetailDAO.settlementDetail.cardTypeList?.map { CardInfoVO(it) }
            // QR payment modes are kept apart from the other payment modes
            settlementDetailDAO.settlementDetail.paymentTypeList?.forEach {

                var paymentModeVO: SettlementHistoryPaymentModeVO =
                    SettlementHistoryPaymentModeVO(it)
                // For example, a DAO list holding one QR mode and two other modes yields a
                // qrTypeList of one entry and a paymentTypeList of two, each in DAO order.
                if (PaymentMethodType.fromPaymentModeId(paymentModeVO.paymentModeId) ==
                    PaymentMethodType.PaymentMethodTypeQRPayment
                ) {
                    // Each list is created on its first matching entry, so it stays null when no
                    // mode of that kind is present. The cast below succeeds because the list was
                    // created here as an ArrayList.
                    if (this.qrTypeList == null)
                        this.qrTypeList = ArrayList()
                    (this.qrTypeList as? ArrayList<SettlementHistoryPaymentModeVO>)?.add(
                        paymentModeVO
                    )
                } else {
                    if (this.paymentTypeList == null)
                        this.paymentTypeList = ArrayList()
                    (this.paymentTypeList as? ArrayList<SettlementHistoryPaymentModeVO>)?.add(
                        paymentModeVO
                    )
                }

            }
    }

}
