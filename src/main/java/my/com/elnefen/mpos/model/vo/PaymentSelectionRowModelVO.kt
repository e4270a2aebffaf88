/*
 * Has the same shape as PaymentSelectionMoreOptionVO but holds an optional PaymentModeVO instead
 * of a more-option type. init copies each argument into a read-only property. Only paymentMode,
 * rowTitle and iconID are public.
 */
package my.com.elnefen.mpos.model.vo

import my.com.elnefen.mpos.common.Enums.RecyclerViewSelectionRowButton

class PaymentSelectionRowModelVO(
    isShowIconImage: Boolean,
    rowButton: RecyclerViewSelectionRowButton?,
    paymentMode: PaymentModeVO?,
    rowTitle: String?,
    rowDescription: String?,
    iconID: Int,
    isToggle: Boolean
) {
    /**
     * May be null, since the matching parameter is nullable.
     */
    val paymentMode: PaymentModeVO?
    val rowTitle: String?
    private val isShowIconImage: Boolean
    private val rowButton: RecyclerViewSelectionRowButton?
    private val rowDescription: String?
    val iconID: Int
    private val isSingleLineFlag: Boolean
    private val isToggle: Boolean


    init {
        this.paymentMode = paymentMode
        this.rowTitle = rowTitle
        this.isShowIconImage = isShowIconImage
        this.rowButton = rowButton
        this.rowDescription = rowDescription
        this.iconID = iconID
        this.isToggle = isToggle
        // Not taken from the constructor: every row is single-line.
        this.isSingleLineFlag = true


    }
}
