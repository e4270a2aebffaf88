/*
 * Display data for one settlement-selection row: its MenuItem, a title and a right-button type.
 */
package my.com.elnefen.mpos.model.vo.modelVo

import my.com.elnefen.mpos.common.Enums.MenuItem
import my.com.elnefen.mpos.common.Enums.RecyclerViewSelectionRowButton

class SettlementSelectionRowModelVO(
    val menuItem: MenuItem,
    title: String?,
    rightButton: RecyclerViewSelectionRowButton
) {

    /**
     * A null title becomes an empty string.
     */
    val rowTitle: String = title ?: ""

    /**
     * This is declared nullable, but it always holds the non-null constructor argument.
     */
    val rightButton: RecyclerViewSelectionRowButton? = rightButton

}
