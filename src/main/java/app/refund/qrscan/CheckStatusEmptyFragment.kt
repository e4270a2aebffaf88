/*
 * Shows an empty-result screen with the session's selected payment option name, a message from the
 * caller and an action button that opens the payment tab through ViewControlManager. newInstance
 * stores the message before the view exists, and onCreateView reads it, along with SessionState,
 * each time the view is built. When SessionState holds a thirdPartyRequest, the button is hidden.
 */
package app.refund.qrscan

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.baiduri.tap2pay.R.id as ViewIds
import app.navigation.ViewControlManager
import app.setup.PaymentSelection
import app.auth2.SessionState
import com.baiduri.tap2pay.R
import com.google.android.material.button.MaterialButton
import app.base.BaseFragment

class CheckStatusEmptyFragment : BaseFragment() {


    companion object Factory {
        fun newInstance(message: String?): CheckStatusEmptyFragment {
            val frag = CheckStatusEmptyFragment()
            frag.message = message
            return frag
        }
    }


    /**
     * Set by newInstance and read only in onCreateView, so a change after the view is built does
     * not reach the screen; null leaves the message view empty.
     */
    var message: String? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val main = inflater.inflate(R.layout.fragment_check_status_empty, container, false)

        // Set payment option name
        val qrTypeTextView = main.findViewById<TextView>(ViewIds.lblPaymentGroup)
        qrTypeTextView?.let{
            // If there is no payment session or no moreOptionType, the name is null and the label
            // is left empty.
            val paymentOption: PaymentSelection? = SessionState.getInstance().paymentSession
            val paymentOptionName = paymentOption?.moreOptionType?.optionName
            qrTypeTextView.text = paymentOptionName
        }

        // Set message
        val messageView = main.findViewById<TextView>(ViewIds.txtMessage)
        messageView?.let{
            messageView.text = message
        }

        // Button
        val button = main.findViewById<MaterialButton>(ViewIds.btnAction)
        button?.let{
            button.setOnClickListener(this::onActionClicked)
        }
        if (SessionState.getInstance().thirdPartyRequest != null) {
            button?.let{
                button.visibility = View.GONE
            }
        }

        return main
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }


    private fun onActionClicked(v: View) {
        ViewControlManager.openPaymentTab()
    }
}
