package app.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.annotation.StringRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.auth2.SessionState
import app.base.BaseFragment
import app.config2.UserSession
import com.baiduri.tap2pay.R
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.model.vo.RecurringPaymentVO

/**
 * Entry of a recurring payment's terms: the recurring MID (one of the user's tags), the reference
 * ID, the frequency and the duration, one row each in [RowType] order. Submit (enabled once a
 * reference ID is typed) keeps the terms in the session's recurring payment.
 */
class RecurringEntryFragment : BaseFragment() {

    enum class RowType(@StringRes private val labelId: Int) {
        PaymentRecurringEntryFragmentRowTypeMID(R.string.PAYMENT_RECURRING_ENTRY_MID_TITLE),
        PaymentRecurringEntryFragmentRowTypeRefID(R.string.PAYMENT_RECURRING_ENTRY_REF_ID_TITLE),
        PaymentRecurringEntryFragmentRowTypeFrequency(R.string.PAYMENT_RECURRING_ENTRY_FREQUENCY_TITLE),
        PaymentRecurringEntryFragmentRowTypeDuration(R.string.PAYMENT_RECURRING_ENTRY_DURATION_TITLE);

        fun label(): String = SSMPOSApp.getActiveContext().getString(labelId)
    }

    var recurringMid: String? = null
    var refId: String? = null
    var frequency: String? = null
    var duration: String? = null

    /** The list that holds the rows, a child per RowType. */
    var rowContainer: RecyclerView? = null
    var submitButton: Button? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_payment_recurring_entry, container, false)
        // The rows start from the terms kept in the session, if any.
        val recurringPayment = SessionState.getInstance().recurringPayment
        recurringMid = recurringPayment?.recurringMid
        refId = recurringPayment?.referenceId
        frequency = recurringPayment?.frequency
        duration = recurringPayment?.duration

        rowContainer = view.findViewById(R.id.recurringEntryRows)
        rowContainer?.layoutManager = LinearLayoutManager(SSMPOSApp.getActiveContext())
        rowContainer?.adapter = RecurringEntryAdapter(
            this,
            UserSession.getInstance().userTags ?: ArrayList(),
            resources.getStringArray(R.array.PAYMENT_RECURRING_ENTRY_FREQUENCY_ARRAY).toList()
        )
        submitButton = view.findViewById(R.id.recurringEntrySubmit)
        submitButton?.isEnabled = !refId.isNullOrBlank()
        submitButton?.setOnClickListener { submit() }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    override fun clearViews() {
        rowContainer = null
        submitButton = null
    }

    private fun submit() {
        val recurringPayment = RecurringPaymentVO()
        recurringPayment.recurringMid = recurringMid
        recurringPayment.referenceId = refId
        recurringPayment.frequency = frequency
        recurringPayment.duration = duration
        SessionState.getInstance().recurringPayment = recurringPayment
        parentFragmentManager.popBackStack()
    }
}
