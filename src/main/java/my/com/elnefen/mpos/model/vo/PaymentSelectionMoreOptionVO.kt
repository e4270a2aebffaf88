/*
 * Row model for a more-option entry in payment selection: a MoreOptionType with a title,
 * description, icon and button flags. init fixes every value from the constructor arguments. Only
 * moreOptionMethod, rowTitle and iconID are readable from outside.
 */
package my.com.elnefen.mpos.model.vo

import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.MoreOptionType
import my.com.elnefen.mpos.common.Enums.RecyclerViewSelectionRowButton

class PaymentSelectionMoreOptionVO(
    isShowIconImage: Boolean,
    rowButton: RecyclerViewSelectionRowButton?,
    moreOptionMethod: MoreOptionType,
    rowTitle: String?,
    rowDescription: String?,
    iconID: Int,
    isToggle: Boolean,

    ) {
    val moreOptionMethod: MoreOptionType
    val rowTitle: String?
    private val isShowIconImage: Boolean
    /**
     * May be null, so a row can have no button.
     */
    private val rowButton: RecyclerViewSelectionRowButton?
    private val rowDescription: String?
    val iconID: Int
    private val isSingleLineFlag: Boolean
    private val isToggle: Boolean

    init {
        this.moreOptionMethod = moreOptionMethod
        this.rowTitle = rowTitle
        this.isShowIconImage = isShowIconImage
        this.rowButton = rowButton
        this.rowDescription = rowDescription
        this.iconID = iconID
        this.isToggle = isToggle
        // Not a constructor parameter: every instance is single-line.
        this.isSingleLineFlag = true
    }
}
