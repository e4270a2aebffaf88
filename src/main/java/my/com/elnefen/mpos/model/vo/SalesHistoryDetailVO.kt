/*
 * Maps a SalesHistoryDetailDAO into a detail object, turns its nested transaction detail into a
 * TransactionDetailVO and fills display fields on it. Only transactionID can be set from outside.
 * The other public fields have private setters, and the void and refund flags are fully private.
 */
package my.com.elnefen.mpos.model.vo

import my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory.SalesHistoryDetailDAO
import util.DisplayUtils

class SalesHistoryDetailVO() : ServiceVO() {
    var transactionID: String? = null
    var transactionRequestID: String? = null
        private set

    private var canVoid: Boolean = false
    private var canRefund: Boolean = false

    var receiptUrl: String? = null
        private set
    var receiptNumber: String? = null
        private set

    var transactionDetail: TransactionDetailVO? = null
        private set

    constructor(dao: SalesHistoryDetailDAO?) : this() {
        dao?.let { dao ->
            this.transactionID = dao.transactionID
            this.transactionRequestID = dao.transactionRequestID

            this.canVoid = dao.isCanVoid
            this.canRefund = dao.isCanRefund;

            this.receiptUrl = dao.receiptUrl
            this.receiptNumber = dao.receiptNumber

            // A null nested detail leaves transactionDetail null. Otherwise the new VO takes the
            // outer transaction ID as its display ID and a fixed mask of four groups of four
            // digits.
            this.transactionDetail = dao.transactionDetail?.let { transactionDetailDAO ->
                    TransactionDetailVO(transactionDetailDAO).apply {
                        transactionDisplayID = dao.transactionID
                        cardNoMaskFormat = "#### #### #### ####"

                        // The image is decoded only when it is non-empty. An empty string sets
                        // itemImageDisplay to null, and a null image leaves itemImageDisplay
                        // untouched.
                        if (itemImage != null) {
                            itemImageDisplay = if (itemImage!!.length > 0) {
                                DisplayUtils.decodeBitmap(itemImage)
                            } else {
                                null
                            }
                        }

                        receiptNumber = dao.receiptNumber
                    }
                }
        }
    }
}
