/*
 * Inflates a popup dialog, fills its header and subheader from string resources picked by the
 * popup type, and on confirm notifies an optional delegate and then dismisses itself. setPopUpType
 * and setDelegate need to be called before the view is created, because createPopupView applies
 * the texts once. A type change made later only shows if updateTexts is called again while the
 * views exist.
 */
package app.branelia.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.baiduri.tap2pay.R.id as ViewIds
import com.baiduri.tap2pay.R
import com.google.android.material.button.MaterialButton

class BraneliaPopupDialog: DialogFragment() {

    // Properties

    enum class PopUpType {
        BraneliaPopUpTypeCashCoupon,
        BraneliaPopUpTypeSendForm
    }

    interface PopUpDelegate {
        fun onConfirm()
    }

    /**
     * Cash coupon texts are shown when setPopUpType is never called.
     */
    private var popUpType = PopUpType.BraneliaPopUpTypeCashCoupon

    private var delegate: PopUpDelegate? = null

    /**
     * These stay null until createPopupView runs, and updateTexts uses safe calls, so calling it
     * earlier changes nothing.
     */
    private var headerView    : TextView? = null
    private var subheaderView : TextView? = null
    private var confirmButton : Button?   = null

    // Cycle

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return createPopupView(inflater, container)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Actions

    private fun createPopupView(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflater.inflate(R.layout.view_popup_branelia, container, false)

        // If the layout has no such button, confirmButton stays null and no click listener is
        // attached.
        confirmButton = view.findViewById<MaterialButton>(ViewIds.popupConfirmButton)?.apply {
            setOnClickListener { onConfirmClick(view = it) }
        }

        headerView    = view.findViewById(R.id.lbl_popup_branelia_header)
        subheaderView = view.findViewById(R.id.lbl_popup_branelia_subheader)

        updateTexts()

        return view
    }

    fun updateTexts() {
        when (popUpType) {
            PopUpType.BraneliaPopUpTypeCashCoupon -> {
                headerView?.text    = getString(R.string.BRANELIA_POP_UP_VIEW_HEADER_CASH_COUPON)
                subheaderView?.text = getString(R.string.BRANELIA_POP_UP_VIEW_SUBHEADER_CASH_COUPON)
            }
            PopUpType.BraneliaPopUpTypeSendForm -> {
                headerView?.text    = getString(R.string.BRANELIA_POP_UP_VIEW_HEADER_SEND_FORM)
                subheaderView?.text = getString(R.string.BRANELIA_POP_UP_VIEW_SUBHEADER_SEND_FORM)
            }
            else -> {}
        }
    }

    /**
     * The delegate runs before dismiss, so it is called while the dialog is still showing; with no
     * delegate a click only dismisses.
     */
    private fun onConfirmClick(view: View) {
        delegate?.onConfirm()
        dismiss()
    }

    // Setters

    fun setPopUpType(type: PopUpType) {
        popUpType = type
    }

    fun setDelegate(delegate: PopUpDelegate) {
        this.delegate = delegate
    }

}
