/*
 * Display data for one language-selection row: a language value, a non-null title and a
 * right-button type.
 */
package my.com.elnefen.mpos.model.vo.modelVo

import my.com.elnefen.mpos.common.Enums.RecyclerViewSelectionRowButton

class LanguageSelectionRowModelVO(
    val language: String,
    title: String?,
    rightButton: RecyclerViewSelectionRowButton
) {

    /**
     * A null title becomes an empty string, so rowTitle is never null.
     */
    val rowTitle: String = title ?: ""

    val rightButton: RecyclerViewSelectionRowButton? = rightButton

}
