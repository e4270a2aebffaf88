/*
 * Collects a single reference number of at most 40 characters and hands it to the hosting
 * activity, which must implement ReferenceNoListener. onCreateView binds the views first, then
 * attaches the filters and the key and touch handlers, registers the fragment as the text-change
 * callback, and fills in the titles. Each text change re-checks whether every input is filled and
 * free of errors, which toggles the submit button; the button starts disabled. Submitting clears
 * focus and passes the text to the listener. Focus and the soft keyboard are requested on resume
 * and dismissed on pause.
 */
package app.payment

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.auth2.SessionState
import app.base.BaseFragment
import app.codec.TextUtil
import util.DisplayUtils
import app.filter.RegexInputFilter
import com.baiduri.tap2pay.R.id as ViewIds
import com.baiduri.tap2pay.R
import com.google.android.material.button.MaterialButton
import my.com.elnefen.SSMobileUIComponent.widget.editText.CustomClearableEditText
import my.com.elnefen.SSMobileUIComponent.widget.editText.CustomClearableTextInputLayout
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity

class EnterReferenceNoFragment : BaseFragment(), CustomClearableEditText.TextChangeCallback {
    companion object {
        /**
         * Leaves fragmentType null, so bindTitles keeps the layout's own title, subtitle and hint
         * texts.
         */
        fun newInstance(): EnterReferenceNoFragment = EnterReferenceNoFragment()

        /**
         * Sets the type directly on the new instance; bindTitles reads it later, when the view is
         * created.
         */
        fun newInstanceWithType(fragmentType: FragmentType): EnterReferenceNoFragment {
            val instance = EnterReferenceNoFragment()
            instance.fragmentType = fragmentType
            return instance
        }
    }

    private var listener: ReferenceNoListener? = null
    private var layoutTraceNumber: View? = null
    private var refNoInput: CustomClearableTextInputLayout? = null
    /**
     * Inputs checked by allInputsFilled and clearInputFocus. It is built in setupClearableInputs,
     * holds only refNoInput, and is null until onCreateView has run.
     */
    private var inputLayouts: ArrayList<CustomClearableTextInputLayout>? = null
    private lateinit var parentActivity: MPOSAppBaseActivity
    private var fragmentType: FragmentType? = null
    private var titleLabel: TextView? = null
    private var subtitleLabel: TextView? = null

    enum class FragmentType {
        EnterReferenceNoFragmentFragmentTypeQR,
        EnterReferenceNoFragmentFragmentTypeRefund
    }

    interface ReferenceNoListener {
        fun onReferenceNoEntered(referenceNo: String)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement ReferenceNoListener fails at attach time instead of
        // silently dropping the submitted reference.
        listener = if (context is ReferenceNoListener) {
            context
        } else {
            throw RuntimeException("$context must implement EnterReferenceNoFragmentListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_enter_reference_no, container, false)
        // bindViews must run first, because setupInputListeners and setupClearableInputs
        // dereference refNoInput and layoutTraceNumber with !! and would throw if those were still
        // null.
        bindViews(view)
        setupInputListeners()
        setupClearableInputs()
        bindTitles(view)
        parentActivity = activity as MPOSAppBaseActivity
        parentActivity.setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.BACK)
        // The button starts disabled because the field starts empty; onAfterTextChanged enables it
        // once isSubmitEnabled holds.
        view.findViewById<MaterialButton>(ViewIds.submitButton)?.isEnabled = false
        view.findViewById<MaterialButton>(ViewIds.submitButton)?.setOnClickListener { view -> onSubmitClick(view) }
        return view
    }

    override fun onDetach() {
        super.onDetach()
        // With the listener cleared, a submit after detach does nothing, because submitReference
        // calls it through ?.
        listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        // Drops focus and hides the keyboard so the keyboard does not stay open after the fragment
        // is paused.
        clearInputFocus()
        DisplayUtils.hideKeyboard(getActivity())
    }

    override fun onResume() {
        super.onResume()
        parentActivity = activity as MPOSAppBaseActivity
        parentActivity.setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.BACK)
        // Focus is requested at once, but showing the keyboard is posted to run 100 ms later on
        // the input's view.
        refNoInput!!.requestFocus()
        refNoInput!!.postDelayed({ showKeyboardDelayed() }, 100)
    }

    override fun onAfterTextChanged(v: View, s: Editable) {
        // Runs after every edit to the clearable field, registered in setupClearableInputs. For
        // example, "AB12" with no error enables submit, and clearing the field to "" disables it
        // again.
        getView()?.findViewById<MaterialButton>(ViewIds.submitButton)?.isEnabled = isSubmitEnabled()
    }

    override fun onTextEdited(s: String) {

    }

    override fun onBeforeTextChanged(v: View, s: CharSequence) {

    }

    private fun submitReference() {
        clearInputFocus()
        // Sends the field's current text, already limited by RegexInputFilter.AlphanumericFilter
        // and a 40-character LengthFilter.
        listener?.onReferenceNoEntered(refNoInput!!.getText())
    }

    /**
     * Returns true for an empty list, and false as soon as any input's text is null or empty.
     */
    private fun allInputsFilled(): Boolean {
        for (inputLayout in this.inputLayouts!!) {
            if (TextUtil.isNullOrEmpty(inputLayout.getText())) {
                return false
            }
        }
        return true
    }

    private fun isSubmitEnabled(): Boolean {
        // Requires both a non-empty field and no error state on refNoInput.
        if (allInputsFilled() && this.refNoInput != null && !refNoInput!!.isErrorEnabled()
        ) {
            return true
        }
        return false
    }

    private fun clearInputFocus() {
        for (inputLayout in this.inputLayouts!!) {
            inputLayout.getCustomEditText().clearFocus()
        }
    }

    private fun bindViews(view: View?) {
        layoutTraceNumber = view!!.findViewById(R.id.layout_enter_trace_number)
        refNoInput = view.findViewById(R.id.txt_trace_number)
        titleLabel = view.findViewById(R.id.lbl_enter_trace_number_title)
        subtitleLabel = view.findViewById(R.id.lbl_enter_trace_number_subtitle)
    }

    private fun bindTitles(view: View?) {
        // The option name label shows the payment session's more-option name; with no session or
        // no option, the label gets null text.
        val session = SessionState.getInstance().paymentSession
        view?.findViewById<TextView?>(ViewIds.optionNameLabel)?.setText(session?.moreOptionType?.optionName)
        // Only the refund type swaps in the refund title, subtitle and hint; the QR type and a
        // null type leave these texts untouched.
        if (fragmentType === FragmentType.EnterReferenceNoFragmentFragmentTypeRefund) {
            titleLabel?.setText(resources.getString(R.string.ENTER_REFUND_REF_NO_TITLE))
            subtitleLabel?.setText(resources.getString(R.string.ENTER_REFUND_REF_NO_SUBTITLE))
            refNoInput?.setHint(resources.getString(R.string.ENTER_REFUND_REF_NO))
        }
    }

    private fun setupClearableInputs() {
        // Rebuilt on each onCreateView, so the callbacks are registered on the current view's
        // input.
        inputLayouts = ArrayList()
        inputLayouts!!.add(refNoInput!!)
        for (inputLayout in inputLayouts!!) {
            inputLayout.getCustomEditText().setCustomClearableEditTextUI(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.icn_cancel
                )
            )
            // Registers this fragment so that onAfterTextChanged fires for the field.
            inputLayout.getCustomEditText().setCustomClearableEditTextOnTextChangeListener(this)
        }
    }

    private fun setupInputListeners() {
        // LengthFilter cuts input off at 40 characters, and it works alongside the alphanumeric
        // regex filter.
        refNoInput!!.getCustomEditText()
            .setFilters(arrayOf<InputFilter>(RegexInputFilter.AlphanumericFilter(), InputFilter.LengthFilter(40)))
        refNoInput?.getCustomEditText()?.setOnKeyListener { v, keyCode, event ->
            onEnterKeyPressed(v, keyCode, event)
        }
        (layoutTraceNumber as View).setOnTouchListener { v, event ->
            onTouchHideKeyboard(v, event)
        }
    }

    private fun onEnterKeyPressed(view: View?, keyCode: Int, event: KeyEvent): Boolean {
        // Acts only on key release, so one Enter press is handled once. Returning false lets the
        // event continue to the EditText's default handling.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            DisplayUtils.hideKeyboard(activity)
            clearInputFocus()
        }
        return false
    }

    private fun onTouchHideKeyboard(view: View?, event: MotionEvent?): Boolean {
        DisplayUtils.hideKeyboard(activity)
        // Returning true consumes the touch on the surrounding layout, so tapping outside the
        // field only dismisses the keyboard.
        return true
    }

    private fun onSubmitClick(view: View) {
        submitReference()
    }

    private fun showKeyboardDelayed() {
        DisplayUtils.showKeyboard(activity)
    }
}
