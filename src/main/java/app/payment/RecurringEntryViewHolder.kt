/*
 * Binds one row of the recurring-payment entry list, choosing its content by treating the adapter
 * position as an index into RecurringEntryFragment.RowType. The reference-ID row and the duration
 * row each set their own header, hint and input filters, and fill the text field from the
 * recurring payment held in SessionState. Every bound row then reports each text change to the
 * listener, and the companion filter keeps a typed duration from starting with a zero.
 */
package app.payment

import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.baiduri.tap2pay.R.id as ViewIds
import app.auth2.SessionState
import app.list.RowViewHolder
import com.baiduri.tap2pay.R
import my.com.elnefen.SSMobileUIComponent.widget.editText.CustomClearableEditText
import my.com.elnefen.mpos.SSMPOSApp

class RecurringEntryViewHolder(private val listener: RowViewHolder.ItemActionListener<String>?, parent: ViewGroup, enable: Boolean) : RowViewHolder<Any?>(listener,parent,R.layout.list_content_recurring_entry_textfield,enable){

    private var vHeader: TextView? = null
    private var vTF       : CustomClearableEditText? = null

    private var vHint: TextView? = null

    override fun bind(object1: Any?, position : Int, count : Int) {
        vHeader = itemView.findViewById(ViewIds.recurringEntryTitle)
        vTF = itemView.findViewById(ViewIds.recurringEntryTextField)
        vHint = itemView.findViewById(ViewIds.recurringEntryNote)
        vTF?.setCustomClearableEditTextUI(ContextCompat.getDrawable(SSMPOSApp.getActiveContext(),
            R.drawable.icn_cancel))

        // The position must match an enum ordinal, and a position past the last constant throws
        // from the array lookup; constants not handled below get no header, hint or filter setup.
        when(RecurringEntryFragment.RowType.values()[position]){
            RecurringEntryFragment.RowType.PaymentRecurringEntryFragmentRowTypeRefID ->{
                vHeader?.text = RecurringEntryFragment.RowType.PaymentRecurringEntryFragmentRowTypeRefID.label()
                vTF?.hint     = SSMPOSApp.getActiveContext().getString(R.string.PAYMENT_RECURRING_ENTRY_REF_ID_HINT)
                vTF?.filters  = arrayOf(InputFilter.LengthFilter(20))
                // The saved reference ID is copied in only when it is non-empty, so a null or
                // empty value leaves the field's current text in place.
                if (SessionState.getInstance().recurringPayment?.referenceId?.isNotEmpty() == true) {
                    vTF?.setText(SessionState.getInstance().recurringPayment?.referenceId)
                }
            }
            RecurringEntryFragment.RowType.PaymentRecurringEntryFragmentRowTypeDuration ->{
                // Uses the stored frequency when it is set, otherwise the first entry of the
                // frequency string array, so a label X with frequency Y shows as "X (Y)".
                val frequency = if (!SessionState.getInstance().recurringPayment?.frequency.isNullOrEmpty()) {
                    SessionState.getInstance().recurringPayment?.frequency
                }else{
                    SSMPOSApp.getActiveContext().resources.getStringArray(R.array.PAYMENT_RECURRING_ENTRY_FREQUENCY_ARRAY)[0]
                }

                vHeader?.text = "%s (%s)".format(RecurringEntryFragment.RowType.PaymentRecurringEntryFragmentRowTypeDuration.label(), frequency)
                vTF?.hint      = SSMPOSApp.getActiveContext().getString(R.string.PAYMENT_RECURRING_ENTRY_DURATION_HINT)
                vTF?.inputType = InputType.TYPE_CLASS_NUMBER
                if (SessionState.getInstance().recurringPayment?.duration?.isNotEmpty() == true) {
                    vTF?.setText(SessionState.getInstance().recurringPayment?.duration)
                }
                // Both filters run on each edit: the lambda drops a leading zero typed into an
                // empty field, and the length filter caps the duration at three characters.
                vTF?.filters   = arrayOf(InputFilter { source: CharSequence, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int ->
                    filterLeadingZero(source, start, end, dest, dstart, dend)
                }, InputFilter.LengthFilter(3))
                vHint?.visibility = View.VISIBLE
            }
            else -> {}
        }
        // Registered for every row type; after each change the listener gets the whole current
        // text, or an empty string when the Editable is null.
        vTF?.setCustomClearableEditTextOnTextChangeListener(object : CustomClearableEditText.TextChangeCallback{
            override fun onTextEdited(currentText: String?) {}
            override fun onBeforeTextChanged(view: View?, text: CharSequence?) {}
            override fun onAfterTextChanged(view: View?, s: Editable?) {
                listener?.onValueChanged(s?.toString() ?: "")
            }

        })
    }

    companion object{
        /**
         * Follows the InputFilter contract, where an empty string drops the inserted text and null
         * accepts it unchanged. Only an empty field is checked, so typing "0" into an empty field
         * is rejected, while "10" is accepted and a later "0" after "1" also passes.
         */
        fun filterLeadingZero(source: CharSequence, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence? {

            val leadingZero: Boolean = if (dest != null && dest.length != 0) {
                    false
                } else {
                    source.startsWith('0', true)
                }

            return if(leadingZero){
                ""
            }else{
                null
            }
        }
    }
}
