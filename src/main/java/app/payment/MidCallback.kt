/*
 * Copies each MID value picked in its row into the fragment's recurringMid; focus and edit-done
 * events are ignored.
 */
package app.payment

import app.list.RowViewHolder

class MidCallback @JvmOverloads constructor(private val fragment: RecurringEntryFragment) :
    RowViewHolder.ItemActionListener<String> {
    override fun onValueChanged(value: String?) {
        this.fragment.recurringMid = value
    }

    override fun onFocus(key: String?) {
    }

    override fun onEditDone(key: String?, test: Boolean) {
    }
}
