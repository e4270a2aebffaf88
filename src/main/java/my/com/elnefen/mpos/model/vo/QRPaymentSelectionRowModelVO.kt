/*
 * Holds the data for one row of a QR payment selection list: the QR type, title, description, icon
 * id, button kind and toggle state, all set through the constructor.
 */
package my.com.elnefen.mpos.model.vo

import my.com.elnefen.mpos.common.Enums.RecyclerViewSelectionRowButton

class QRPaymentSelectionRowModelVO(private var isShowIconImage: Boolean,
                                   private var rowButton: RecyclerViewSelectionRowButton?,
                                   val qrType: QRTypeVO?,
                                   val rowTitle: String?,
                                   private var rowDescription: String?,
                                   val iconID: Int,
                                   private var isToggle: Boolean)
{
    /**
     * This starts true, and no constructor parameter sets it.
     */
    private var isSingleLineFlag: Boolean = true
}
