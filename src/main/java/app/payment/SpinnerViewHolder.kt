/*
 * A row holder that renders a titled spinner for a recurring entry row and reports each selection
 * to its listener as a string. bind fills the spinner from the list the adapter passes in, or from
 * an empty list when the data is not a mutable list, and then installs the selection listener. For
 * the MID and frequency rows, it preselects the value already stored in the session's recurring
 * payment, falling back to position 0 when that value is not found.
 */
package app.payment

import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import app.auth2.SessionState
import app.config2.UserSession
import com.baiduri.tap2pay.R.id as ViewIds
import app.list.RowViewHolder
import com.baiduri.tap2pay.R
import my.com.elnefen.mpos.SSMPOSApp

class SpinnerViewHolder(
    private val listener: RowViewHolder.ItemActionListener<String>?,
    parent: ViewGroup,
    hasDivider: Boolean
) : RowViewHolder<Any?>(listener, parent, R.layout.list_content_recurring_entry_spinner, hasDivider) {
    private var titleView: TextView? = null
    private var spinner: Spinner? = null

    override fun bind(data: Any?, position: Int, total: Int) {
        // The views are looked up again on every bind, because a holder can be bound more than
        // once.
        titleView = itemView.findViewById<View?>(ViewIds.spinnerTitleLabel) as TextView?

        spinner = itemView.findViewById<View?>(ViewIds.spinner) as Spinner?

        //set title
        if (titleView != null) {
            titleView!!.text = RecurringEntryFragment.RowType.values()[position].label()
        }
        if (spinner != null) {
            spinner!!.adapter = ArrayAdapter(
                SSMPOSApp.getActiveContext(),
                R.layout.support_simple_spinner_dropdown_item,
                (data as? MutableList<String>) ?: java.util.ArrayList<String>()
            )
        }
        spinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                val itemValue: Any? = parent?.getItemAtPosition(pos)
                // A selected item that is not a String is reported as an empty string instead of
                // null.
                listener?.onValueChanged((if (itemValue is String) itemValue else "") as String?)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        if (position == RecurringEntryFragment.RowType.PaymentRecurringEntryFragmentRowTypeMID.ordinal) {
            val hasRecurringMid: Boolean = SessionState.getInstance()
                .recurringPayment
                ?.recurringMid?.isNotEmpty() == true

            if (hasRecurringMid) {
                // The stored MID's index is taken from the user's tags, not from the spinner's own
                // list; null tags give index 0.
                val indexMID: Int =
                    UserSession.getInstance().userTags?.indexOf(
                        SessionState.getInstance().recurringPayment
                            ?.recurringMid ?: ""
                    )
                        ?: 0
                // An index of -1, meaning the MID is not among the tags, falls back to 0. For
                // example, a tag at index 2 selects spinner position 2.
                val indexAF: Int = if (indexMID >= 0) (UserSession.getInstance().userTags
                    ?.indexOf(SessionState.getInstance().recurringPayment?.recurringMid ?: "") ?: 0) else 0

                spinner?.setSelection(indexAF)
            }
        }

        if (position == RecurringEntryFragment.RowType.PaymentRecurringEntryFragmentRowTypeFrequency.ordinal) {
            val hasFrequency: Boolean =
                SessionState.getInstance().recurringPayment?.frequency?.isNotEmpty() == true
            if (hasFrequency) {
                // The stored frequency is looked up in the frequency string-array resource; a
                // value missing from it (index -1) selects position 0.
                val freqAF: Int =
                    SSMPOSApp.getActiveContext().resources.getStringArray(R.array.PAYMENT_RECURRING_ENTRY_FREQUENCY_ARRAY)
                        .indexOf(SessionState.getInstance().recurringPayment?.frequency ?: "")
                val indexFrequency: Int = if (freqAF >= 0)
                    SSMPOSApp.getActiveContext().resources.getStringArray(R.array.PAYMENT_RECURRING_ENTRY_FREQUENCY_ARRAY)
                        .indexOf(SessionState.getInstance().recurringPayment?.frequency ?: "")
                else 0

                spinner?.setSelection(indexFrequency)
            }
        }
    }

}
