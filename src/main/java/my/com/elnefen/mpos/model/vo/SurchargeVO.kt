/*
 * Builds a surcharge entry for one card type from an optional SurchargeDAO. It keeps one value
 * string and whether that value is an amount or a percentage. A null DAO leaves the value empty
 * and both types unknown.
 */
package my.com.elnefen.mpos.model.vo

import my.com.elnefen.SSMobileMPOSCore.service.dao.SurchargeDAO
import payment.CardType

class SurchargeVO(dao: SurchargeDAO?) {
    var cardType = CardType.CardTypeUnknown
        private set
    var surchargeValue = ""
        private set
    var surchargeType = SurchargeType.SurchargeTypeUnknown
        private set
    /**
     * This is the only field with a public setter.
     */
    var isItemSelected = false

    init {
        if (dao != null) {
            cardType = CardType.fromCode(dao.cardType)
            val surchargeValue = dao.surchargeAmount
            val surchargeValuePercentage = dao.surchargePercentage
            // A fixed amount takes precedence over a percentage; "0" counts as not set
            if (surchargeValue != null && surchargeValue != "0") {
                this.surchargeValue = surchargeValue
                surchargeType = SurchargeType.SurchargeTypeAmount
            } else if (surchargeValuePercentage != null && surchargeValuePercentage != "0") {
                this.surchargeValue = surchargeValuePercentage
                surchargeType = SurchargeType.SurchargeTypePercentage
            }
        }
    }
}
