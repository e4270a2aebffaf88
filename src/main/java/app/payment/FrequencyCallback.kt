/*
 * Pushes the frequency chosen in the spinner row into the fragment and repeats it in the duration
 * row's title, as the duration label followed by the frequency in parentheses.
 */
package app.payment

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.list.RowViewHolder
import com.baiduri.tap2pay.R

class FrequencyCallback @JvmOverloads constructor(private val fragment: RecurringEntryFragment) :
    RowViewHolder.ItemActionListener<String> {
    override fun onValueChanged(value: String?) {
        this.fragment.frequency = value
        val rowLayout: ViewGroup? = this.fragment.rowContainer
        // Takes the container child at the Duration ordinal as the duration row, relying on the
        // rows being in RowType order. If that child or its title is missing, only the field is
        // updated.
        val view = rowLayout?.getChildAt(RecurringEntryFragment.RowType.PaymentRecurringEntryFragmentRowTypeDuration.ordinal)
        val lblTitle: TextView? = view?.findViewById<View?>(R.id.list_content_recurring_entry_edittext_lblTitle) as TextView?
        if (lblTitle != null) {
            // Show the selected frequency next to the duration row's title
            this.fragment.rowContainer?.post { setFrequencyLabel(lblTitle, value) }
        }
    }

    override fun onFocus(key: String?) {
    }

    override fun onEditDone(key: String?, test: Boolean) {
    }

    companion object {
        /**
         * For the value "Weekly", the text becomes the duration label followed by " (Weekly)"; a
         * null value is formatted as "null".
         */
        fun setFrequencyLabel(view: TextView, value: String?) {
            view.setText(
                String.format(
                    "%s (%s)",
                    RecurringEntryFragment.RowType.PaymentRecurringEntryFragmentRowTypeDuration.label(),
                    value
                )
            )
        }
    }
}
