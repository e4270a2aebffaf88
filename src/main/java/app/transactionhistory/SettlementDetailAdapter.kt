/*
 * Lays out one settlement detail as a list with a header row and a total row. One row follows for
 * each payment type, card type and QR type entry, in that order, and a refunded total row comes
 * last. getItemViewType and onBindViewHolder both map a position onto these sections with the same
 * 1-based offset, so they must change together. The subclass builds the holders in
 * createRowViewHolder, keyed by the RowType ordinals.
 */
package app.transactionhistory

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import app.list.RowViewHolder

import my.com.elnefen.mpos.model.vo.SettlementDetailVO

abstract class SettlementDetailAdapter(val data: SettlementDetailVO): RecyclerView.Adapter<RowViewHolder<Any>>() {
    /**
     * View types are these ordinals: 0 header, 1 total, 2 categorized, 3 refunded. Positions 0 and
     * 1 reuse their own index as their type.
     */
    enum class RowType {
        RowTypeHeader,
        RowTypeTotalAmountTransaction,
        RowTypeCategorizedAmount,
        RowTypeTotalRefundedAmountTransaction
    }
    /**
     * A null list counts as zero, so a settlement with no entries still yields the three fixed
     * rows.
     */
    private val cardTypeCount = data?.cardTypeList?.size ?: 0
    private val paymentTypeCount = data?.paymentTypeList?.size ?: 0
    private val qrTypeCount = data?.qrTypeList?.size ?: 0
    private val categorizedCount = cardTypeCount + paymentTypeCount + qrTypeCount

    abstract fun createRowViewHolder(
        parent: ViewGroup, viewType: Int
    ): RowViewHolder<Any>?

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder<Any> {
        // createRowViewHolder must not return null for any type used here, or the cast fails.
        return createRowViewHolder(parent, viewType) as RowViewHolder<Any>
    }

    override fun onBindViewHolder(holder: RowViewHolder<Any>, position: Int) {
        // Positions 0 and 1 are the header and total rows, and each gets the whole settlement.
        if (position + 1 <= 2) {
            holder.bind(data, position, itemCount)
        } else {
            // 1-based index into the categorized rows; e.g. position 2 gives 1, the first payment
            // type entry.
            val categoryPosition: Int = position + 1 - 2
            if (categoryPosition <= categorizedCount) {
                if (categoryPosition <= paymentTypeCount){
                    // The position passed is -1 only for the last payment row, e.g. a count of 3
                    // gives 1, 0, -1. That value makes the separator visible.
                    // When this payment row ends the list before a hidden refund row, itemCount
                    // is passed so its separator is hidden.
                    if (categoryPosition == paymentTypeCount && cardTypeCount <= 0 && qrTypeCount <= 0 && data.noOfRefundedTransaction <= 0) {
                        holder.bind(data.paymentTypeList?.get(categoryPosition - 1)!!, itemCount, itemCount)
                    } else {
                        holder.bind(data.paymentTypeList?.get(categoryPosition - 1)!!, paymentTypeCount - categoryPosition - 1, itemCount)
                    }
                } else {
                    // Rebased past the payment rows. If it exceeds the card count, the remainder
                    // indexes the QR list.
                    var newPosition = categoryPosition - paymentTypeCount
                    if (newPosition <= cardTypeCount) {
                        // Example with 2 payment, 1 card, 0 QR and no refunds: itemCount is 6.
                        // Position 3 gets -1 and shows its separator. Position 4 is the card row;
                        // it is last, so it gets 6, which equals size and hides its separator.
                        if (newPosition == cardTypeCount && qrTypeCount <= 0 && data.noOfRefundedTransaction <= 0) {
                            holder.bind(data.cardTypeList?.get(newPosition - 1)!!, itemCount, itemCount)
                        } else {
                            holder.bind(data.cardTypeList?.get(newPosition - 1)!!, cardTypeCount - newPosition - 1, itemCount)
                        }
                    } else {
                        newPosition -= cardTypeCount
                        if (newPosition == qrTypeCount && data.noOfRefundedTransaction <= 0) {
                            holder.bind(data.qrTypeList?.get(newPosition - 1)!!, itemCount, itemCount)
                        } else {
                            holder.bind(data.qrTypeList?.get(newPosition - 1)!!, qrTypeCount - newPosition - 1, itemCount)
                        }
                    }
                }
            } else if (categoryPosition - categorizedCount > 0 && categoryPosition - categorizedCount <= 2) {
                // Only the refunded row reaches here, since at the last position categoryPosition
                // exceeds categorizedCount by exactly 1.
                holder.bind(data, position, itemCount)
            }
        }
    }
    override fun getItemCount(): Int {
        // Header, total and refunded rows plus every categorized entry. The refunded row is
        // counted even when it has nothing to show and hides itself.
        return categorizedCount + 3
    }
    override fun getItemViewType(position: Int): Int {
        if (position + 1 <= 2) {
            return position
        } else {
            val newPosition: Int = position + 1 - 2
            if (newPosition <= categorizedCount) {
                return RowType.RowTypeCategorizedAmount.ordinal
            } else if (newPosition - categorizedCount > 0 && newPosition - categorizedCount <= 1){
                return RowType.RowTypeTotalRefundedAmountTransaction.ordinal
            }
        }
        return position
    }

}
