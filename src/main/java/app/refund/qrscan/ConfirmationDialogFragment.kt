/*
 * Shows a dialog with a header, a sub-header and two buttons whose texts come from newInstance,
 * and reports clicks to a Listener set by setDelegate or by assigning listener directly.
 * onCreateView hands off to buildView, which inflates the layout, keeps references to the views,
 * wires the click handlers and copies each stored text into its view. A primary click notifies the
 * listener and then dismisses the dialog. A secondary click only notifies, so the dialog stays
 * open.
 */
package app.refund.qrscan

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.DialogFragment
import com.baiduri.tap2pay.R.id as ViewIds
import com.baiduri.tap2pay.R
import com.google.android.material.button.MaterialButton

class ConfirmationDialogFragment : DialogFragment() {


    companion object Factory {
        fun newInstance(lblHeader: String, lblSubHeader: String, lblButtonPrimary: String, lblButtonSecondary: String): ConfirmationDialogFragment {
            val frag = ConfirmationDialogFragment()

            frag.header = lblHeader
            frag.subHeader = lblSubHeader
            frag.primaryLabel = lblButtonPrimary
            frag.secondaryLabel = lblButtonSecondary

            return frag
        }
    }


    /**
     * May stay null; clicks still run, and a primary click still dismisses the dialog.
     */
    var listener: Listener? = null
    var primaryButton: Button? = null
    var secondaryButton: Button? = null
    var headerView: TextView? = null
    var subHeaderView: TextView? = null
    var cardView: View? = null

    /**
     * These four texts are held only in fields, not in fragment arguments, so a copy the system
     * recreates has them null and shows the layout's own texts.
     */
    var header: String? = null
    var subHeader: String? = null
    var primaryLabel: String? = null
    var secondaryLabel: String? = null


    public interface Listener {
        public fun onPrimary()
        public fun onSecondary()
    }


    private fun onPrimaryClick(v: View) {
        listener?.onPrimary()
        // Runs after the callback, so the listener is notified while the dialog is still showing.
        dismiss()
    }


    private fun onSecondaryClick(v: View) {
        listener?.onSecondary()
    }


    private fun buildView(inflater: LayoutInflater, container: ViewGroup?): View {
        val main: View = inflater.inflate(R.layout.view_popup_confirmation, container, false)

        primaryButton = main.findViewById<Button>(ViewIds.btnPrimary)
        primaryButton?.let{
            primaryButton?.setOnClickListener(this::onPrimaryClick)
        }

        // The MaterialButton fits in a Button field because MaterialButton is a Button subclass.
        secondaryButton = main.findViewById<MaterialButton>(ViewIds.btnSecondary)
        secondaryButton?.let{
            secondaryButton?.setOnClickListener(this::onSecondaryClick)
        }

        headerView = main.findViewById<TextView>(ViewIds.txtHeader)
        subHeaderView = main.findViewById<TextView>(ViewIds.txtSubHeader)
        cardView = main.findViewById<CardView>(ViewIds.cardView)

        // A null text or a missing view skips that assignment, leaving whatever the layout
        // defines.
        header?.let{
            headerView?.let{
                headerView?.setText(header)
            }
        }
        subHeader?.let{
            subHeaderView?.let{
                subHeaderView?.setText(subHeader)
            }
        }
        primaryLabel?.let{
            primaryButton?.let{
                primaryButton?.setText(primaryLabel)
            }
        }
        secondaryLabel?.let{
            secondaryButton?.let{
                secondaryButton?.setText(secondaryLabel)
            }
        }

        return main
    }


    fun setDelegate(delegate: Listener) {
        listener = delegate
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return buildView(inflater, container)
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
