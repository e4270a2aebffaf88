/*
 * Adapter for transaction-history lists grouped into keyed sections, where each section is a
 * header row followed by its items. Its holder factory and row hooks are empty here. The work is
 * in getItemViewType, which walks the sections in key order to map a flat position to a header,
 * card-payment, QR-payment or default content type. The final position becomes the loading row
 * whenever the list is complete, loading or refreshing.
 */
package app.transactionhistory

import android.view.ViewGroup
import app.list.RowAdapter
import app.list.RowViewHolder
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentMethodType
import my.com.elnefen.mpos.model.vo.TransactionVO

open class TransactionHistoryAdapter<T>(
    items: Map<String, List<T>>?,
    private val isComplete: Boolean,
) :
    RowAdapter<T>(items as MutableMap<String, MutableList<T>>?, isComplete) {
    /**
     * Only ordinals are returned, so the declaration order is the view-type contract; Content is
     * ordinal 0, which matches the literal 0 fallbacks below.
     */
    enum class RowType {
        TransactionHistoryRowTypeRowTypeContent,
        TransactionHistoryRowTypeRowTypeHeader,
        TransactionHistoryRowTypeRowTypeLoading,
        TransactionHistoryRowTypeRowTypeCardPayment,
        TransactionHistoryRowTypeRowTypeQRPayment,
        ;
    }


    override fun createRowViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder<*>? {
        return null
    }

    override fun onBindItem(item: T, showDivider: Boolean) {

    }

    override fun onRowClicked(item: T) {

    }

    override fun onRowLongClicked(item: T) {

    }

    override fun onRowSelectionChanged(rowObject: T, selected: Boolean) {

    }


    override fun getItemViewType(position: Int): Int {
        // The last position is the loading row only when isComplete, isLoading or isRefreshing is
        // set; otherwise every position, including the last, is mapped through the sections.
        if ((isComplete.not() && isLoading.not() && isRefreshing.not()) || position != itemCount - 1) {
            // position relative to the current section while walking the sections
            var index = position
            sections?.let {
                var count: Int
                it.keys.forEach { key ->
                    val s = it[key]
                    // Example: sections of 2 and 3 items occupy positions 0–2 and 3–6. Position 4
                    // leaves index 1 after subtracting 3, which selects the first item of the
                    // second section.
                    count = s!!.size + 1 // header
                    if (index == 0) {
                        return RowType.TransactionHistoryRowTypeRowTypeHeader.ordinal
                    } else if (index < count) {
                        if (s.size > 0) {
                            // A null item falls through to the content type 0.
                            if (s[index - 1] != null) {
                                // The cast assumes items are TransactionVO, and any other item
                                // type throws ClassCastException here.
                                val transactionVO: TransactionVO = s[index - 1] as TransactionVO
                                when (PaymentMethodType.fromPaymentModeId(transactionVO.paymentModeId)) {
                                    PaymentMethodType.PaymentMethodTypeCardPayment -> {
                                        return RowType.TransactionHistoryRowTypeRowTypeCardPayment.ordinal
                                    }
                                    PaymentMethodType.PaymentMethodTypeQRPayment -> {
                                        return RowType.TransactionHistoryRowTypeRowTypeQRPayment.ordinal
                                    }
                                    // Branelia payments use the card payment row.
                                    PaymentMethodType.PaymentMethodTypeBraneliaPayment -> {
                                        return RowType.TransactionHistoryRowTypeRowTypeCardPayment.ordinal
                                    }
                                    else -> {
                                        return 0
                                    }
                                }
                            }
                        }
                        return 0
                    }
                    index -= count
                }
            }
            // Reached when the position lies past every section or when sections is null.
            return 0
        }
        return RowType.TransactionHistoryRowTypeRowTypeLoading.ordinal
    }
}
