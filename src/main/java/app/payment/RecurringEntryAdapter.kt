/*
 * Creates the holder for each row of the recurring entry form. It picks a spinner or a text-entry
 * holder by row type and wires in a callback that writes the row's value back into the fragment.
 */
package app.payment

import android.view.ViewGroup
import app.list.RowViewHolder

class RecurringEntryAdapter(
    private val fragment: RecurringEntryFragment,
    recurringMid: List<String>,
    frequency: List<String>
) : RecurringAdapterBase(recurringMid, frequency) {
    public override fun createRowViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder<Any?>? {
        // viewType equals the adapter position (see getItemViewType), so it indexes RowType
        // directly. For example, the MID ordinal yields a spinner bound to MidCallback.
        val rowType: RecurringEntryFragment.RowType = RecurringEntryFragment.RowType.values()[viewType]
        var viewHolder: RowViewHolder<Any?>? = null
        when (rowType) {
            RecurringEntryFragment.RowType.PaymentRecurringEntryFragmentRowTypeMID -> viewHolder =
                SpinnerViewHolder(MidCallback(this.fragment), parent, true)

            RecurringEntryFragment.RowType.PaymentRecurringEntryFragmentRowTypeRefID -> viewHolder =
                RecurringEntryViewHolder(RefIdCallback(this.fragment), parent, true)

            RecurringEntryFragment.RowType.PaymentRecurringEntryFragmentRowTypeFrequency -> viewHolder =
                SpinnerViewHolder(FrequencyCallback(this.fragment), parent, true)

            RecurringEntryFragment.RowType.PaymentRecurringEntryFragmentRowTypeDuration -> viewHolder =
                RecurringEntryViewHolder(DurationCallback(this.fragment), parent, true)
        }

        return viewHolder
    }

}
