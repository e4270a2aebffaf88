/*
 * Shows a captured signature image so the user can accept it or go back, and passes that choice to
 * the hosting activity. newInstance stores the signature string. When the view is created,
 * setupViews decodes that string into the image view and wires three click handlers to the
 * listener taken from the host in onAttach. onDetach clears the listener, so the safe calls make
 * later clicks do nothing. A layout feature check decides whether the continue button or the
 * floating action button is shown, and both call onConfirm.
 */
package payment.signature

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import app.base.BaseFragment
import com.baiduri.tap2pay.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import my.com.elnefen.mpos.common.Enums
import com.baiduri.tap2pay.R.id as ViewIds
import util.DisplayUtils

class PaymentSignatureConfirmFragment() : BaseFragment() {
    private var viewMap: MutableMap<Int, View> = mutableMapOf()
    private var signatureView: ImageView? = null
    private var continueButton: MaterialButton? = null
    private var fabConfirm: FloatingActionButton? = null
    private var backButton: ImageButton? = null
    private var listener: PaymentSignatureConfirmFragmentListener? = null
    private var signature: String? = null

    /**
     * The host activity must implement the listener. Attaching to any other context throws a
     * RuntimeException, so a wrong host fails at once rather than on the first click.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is PaymentSignatureConfirmFragmentListener) {
            this.listener = context
        } else {
            throw RuntimeException(
                ("$context must implement PaymentSignatureConfirmFragmentListener")
            )
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_signature_confirm, container, false)
        bindViews(view)
        setupViews()
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun clearViews() {
        viewMap.clear()
    }

    /**
     * The view parameter may be null, in which case every field stays null and each later use is
     * skipped by its safe call. The continue button is looked up through R.id directly, which
     * resolves to the same ids as the ViewIds alias.
     */
    private fun bindViews(view: View?) {
        this.backButton = view?.findViewById(ViewIds.backButton)
        this.signatureView = view?.findViewById(ViewIds.signatureView)
        this.continueButton = view?.findViewById(R.id.fragment_signature_confirm_btnContinue)
        this.fabConfirm = view?.findViewById(ViewIds.fabConfirm)
    }

    private fun setupViews() {
        // The signature is read from the field set in newInstance, so it must be set before the
        // view is created.
        this.signatureView?.setImageBitmap(DisplayUtils.decodeBitmap(signature))

        // Only when the feature is supported are the continue button shown and the FAB hidden.
        // Otherwise both keep the visibility given by the layout.
        if (Enums.LayoutFeature.SignatureContinueBtn.isSupported()) {
            this.continueButton?.visibility = View.VISIBLE
            this.fabConfirm?.visibility = View.GONE
        }

        this.backButton?.setOnClickListener {
            listener?.onConfirmCancel()
        }
        this.continueButton?.setOnClickListener {
            listener?.onConfirm()
        }
        this.fabConfirm?.setOnClickListener {
            listener?.onConfirm()
        }
    }

    interface PaymentSignatureConfirmFragmentListener {
        fun onConfirm()
        fun onConfirmCancel()
    }

    companion object {
        /**
         * The signature is kept only in a field, not in the fragment arguments, and is read later
         * by setupViews.
         */
        fun newInstance(signature: String?): PaymentSignatureConfirmFragment {
            val fragment = PaymentSignatureConfirmFragment()
            fragment.signature = signature
            return fragment
        }
    }
}
