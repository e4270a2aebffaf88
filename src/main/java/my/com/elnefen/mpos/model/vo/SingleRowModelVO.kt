/*
 * Describes one row of a selectable list: whether to show an icon, the right-hand button, title,
 * description and icon ID. Three constructors fill different subsets of these. The two that take
 * an icon ID also set the private single-line flag. One of them adds a toggle flag, and the other
 * adds a clickability flag and a ContactUsType item.
 */
package my.com.elnefen.mpos.model.vo

import my.com.elnefen.mpos.common.Enums.ContactUsType
import my.com.elnefen.mpos.common.Enums.RecyclerViewSelectionRowButton

class SingleRowModelVO {
    var isShowIconImage = false
        private set
    var rightButton: RecyclerViewSelectionRowButton? = null
        private set
    /**
     * rowIndex is the only field with a public setter, so callers can number rows after building
     * them.
     */
    var rowIndex = 0
    var rowTitle: String? = null
        private set
    var rowDescription: String? = null
        private set
    var iconID = 0
        private set
    var isToggleFlag = false
        private set
    private var isSingleLineFlag = false
    var isClickable = false
        private set
    var rowItem: ContactUsType? = null
        private set

    constructor(
        showIconImage: Boolean,
        rowButton: RecyclerViewSelectionRowButton,
        rowTitle: String?,
        desc: String,
        iconID: Int,
        isToggleFlag: Boolean
    ) {
        rightButton = rowButton
        isShowIconImage = showIconImage
        this.rowTitle = rowTitle
        rowDescription = desc
        this.iconID = iconID
        this.isToggleFlag = isToggleFlag
        isSingleLineFlag = true
    }

    /**
     * The icon ID stays 0, and the toggle, clickable and single-line flags stay false.
     */
    constructor(showIconImage: Boolean, rowButton: RecyclerViewSelectionRowButton, title: String, desc: String) {
        rightButton = rowButton
        isShowIconImage = showIconImage
        rowTitle = title
        rowDescription = desc
    }

    constructor(
        showIconImage: Boolean,
        rowButton: RecyclerViewSelectionRowButton,
        rowTitle: String?,
        desc: String,
        iconID: Int,
        isClickable: Boolean,
        rowItem: ContactUsType
    ) {
        rightButton = rowButton
        isShowIconImage = showIconImage
        this.rowTitle = rowTitle
        rowDescription = desc
        this.iconID = iconID
        this.isClickable = isClickable
        isSingleLineFlag = true
        this.rowItem = rowItem
    }
}
