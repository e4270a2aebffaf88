/*
 * Stores the entered reference ID on the fragment and enables the submit button only when the
 * value contains a non-whitespace character. For example, "A1" enables it, while "   ", "" or null
 * disables it.
 */
package app.payment

import android.view.View
import app.list.RowViewHolder

class RefIdCallback @JvmOverloads constructor(private val fragment: RecurringEntryFragment) :
    RowViewHolder.ItemActionListener<String> {
    override fun onValueChanged(value: String?) {
        this.fragment.refId = value
        val submitButton: View? = this.fragment.submitButton
        if (submitButton != null) {
            submitButton.isEnabled =
                (value?.isNotEmpty() == true) && !value.isNullOrBlank()
        }
    }

    override fun onFocus(key: String?) {
    }

    override fun onEditDone(key: String?, test: Boolean) {
    }
}
