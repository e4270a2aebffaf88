/*
 * Serializable card type and total amount copied from a CardInfoDAO. The setters are private, so
 * only that constructor sets values.
 */
package my.com.elnefen.mpos.model.vo

import java.io.Serializable

import my.com.elnefen.SSMobileMPOSCore.service.dao.salesHistory.CardInfoDAO

class CardInfoVO() : Serializable {
    constructor(cardInfoDAO: CardInfoDAO) : this() {
        this.cardType = cardInfoDAO.getCardType()
        this.totalAmount = cardInfoDAO.getTotalAmount()
    }

    var cardType: Int = 0
        private set
    var totalAmount: String? = null
        private set
}
