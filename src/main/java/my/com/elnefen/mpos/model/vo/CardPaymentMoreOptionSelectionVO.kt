/*
 * Row data for a card payment option list: title, icon, an optional payment mode and display
 * flags, all fixed at construction.
 */
package my.com.elnefen.mpos.model.vo

import my.com.elnefen.mpos.common.Enums

class CardPaymentMoreOptionSelectionVO(
    private val isShowIconImage: Boolean,
    private val rowButton: Enums.RecyclerViewSelectionRowButton?,
    val paymentMode: PaymentModeVO?,
    val rowTitle: String?,
    private val rowDescription: String?,
    val iconID: Int,
    private val isToggle: Boolean
) {
    private var isSingleLineFlag = true
}
