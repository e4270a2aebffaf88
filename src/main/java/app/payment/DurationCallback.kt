/*
 * Writes each value reported by the duration row into the fragment's duration field; focus and
 * edit-done events are ignored.
 */
package app.payment

import app.list.RowViewHolder

class DurationCallback @JvmOverloads constructor(private val fragment: RecurringEntryFragment) :
    RowViewHolder.ItemActionListener<String> {
    override fun onValueChanged(value: String?) {
        this.fragment.duration = value
    }

    override fun onFocus(key: String?) {
    }

    override fun onEditDone(key: String?, test: Boolean) {
    }
}
