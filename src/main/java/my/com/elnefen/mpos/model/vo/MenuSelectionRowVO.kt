/*
 * Describes one menu row: the MenuItem it stands for, its title, its right-hand button and its
 * display flags. The two constructors fill different subsets. The first sets row visibility. The
 * second sets the icon, description and toggle state, and marks the row single-line.
 */
package my.com.elnefen.mpos.model.vo

import my.com.elnefen.mpos.common.Enums.MenuItem
import my.com.elnefen.mpos.common.Enums.RecyclerViewSelectionRowButton

class MenuSelectionRowVO {

    constructor (menuItem: MenuItem, rowTitle: String?, rightButton: RecyclerViewSelectionRowButton, shouldShowRow: Boolean = true) {
        this.menuItem = menuItem
        // A null title becomes an empty string, so rowTitle is never null.
        this.rowTitle = rowTitle ?: ""
        this.rightButton = rightButton
        this.shouldShowRow = shouldShowRow
    }

    constructor(
        isShowIconImage: Boolean,
        rowButton: RecyclerViewSelectionRowButton,
        menuItem: MenuItem,
        rowTitle: String?,
        desc: String,
        iconID: Int,
        isToggleFlag: Boolean,
    ) {
        this.isShowIconImage = isShowIconImage
        this.rightButton = rowButton
        this.menuItem = menuItem
        this.rowTitle = rowTitle ?: ""
        this.rowDescription = desc
        this.iconID = iconID
        this.isToggleFlag = isToggleFlag
        this.isSingleLineFlag = true
    }

    var menuItem: MenuItem
        private set

    var rowTitle: String
        private set

    /**
     * Declared nullable, though both constructors are given a non-null button.
     */
    var rightButton: RecyclerViewSelectionRowButton?
        private set

    private var isShowIconImage = false

    private var rowDescription: String? = null

    private var iconID = 0

    var isToggleFlag = false
        private set

    private var isSingleLineFlag = false

    /**
     * This is the only property that callers can change after construction; every other public
     * property has a private setter.
     */
    var shouldShowRow = true

}
