/*
 * A base adapter that shows one row per RowType, in ordinal order, and leaves only the creation of
 * holders to subclasses. Each row's view type is its position, so createRowViewHolder receives the
 * row's ordinal. Binding hands the MID list to the MID row, the frequency list to the frequency
 * row, and null to every other row.
 */
package app.payment

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.list.RowViewHolder

abstract class RecurringAdapterBase(
    recurringMIDList: List<String>,
    frequencyDataList: List<String>
) : RecyclerView.Adapter<RowViewHolder<Any?>>() {
    val recurringMids: List<String>
    val frequencies: List<String>

    abstract fun createRowViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder<Any?>?

    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder<Any?> {
        return createRowViewHolder(parent, viewType) as RowViewHolder<Any?>
    }

    override fun onBindViewHolder(holder: RowViewHolder<Any?>, position: Int) {
        if (position == RecurringEntryFragment.RowType.PaymentRecurringEntryFragmentRowTypeMID.ordinal) {
            holder.bind(recurringMids, position, itemCount)
        } else if (position == RecurringEntryFragment.RowType.PaymentRecurringEntryFragmentRowTypeFrequency.ordinal) {
            holder.bind(frequencies, position, itemCount)
        } else {
            holder.bind(null, position, itemCount)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun getItemCount(): Int {
        return RecurringEntryFragment.RowType.values().size
    }

    init {
        this.recurringMids = recurringMIDList
        this.frequencies = frequencyDataList
    }
}
