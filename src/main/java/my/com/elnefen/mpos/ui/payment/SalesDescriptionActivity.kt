/*
 * A screen for editing a payment's sales description. It receives the current text in the
 * "Payment_Sales_Description" extra and returns the edited text under the same key. The maximum
 * length is read from a string resource during construction and may be lowered to 90 by a feature
 * flag before the filters and the counter label are built. A text watcher strips restricted
 * characters as they arrive and refreshes the counter after each change.
 */
package my.com.elnefen.mpos.ui.payment

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.baiduri.tap2pay.R
import com.google.android.material.button.MaterialButton
import app.config2.UserSession
import app.filter.RegexInputFilter
import com.baiduri.tap2pay.R.id as ViewIds
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums.AppFeature
import my.com.elnefen.mpos.ui.base.CustomExpandableUIAppBaseActivity

class SalesDescriptionActivity : CustomExpandableUIAppBaseActivity() {
    /**
     * This has no initializer because the init block sets it; applyInitialDescription may later
     * lower it.
     */
    private var maxLength: Int
    private var confirmButton: Button? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setCancelButtonHidden(false, false)
        super.setCustomExpandableView(false)
        super.setUseFrameContainer(true)
        super.setContentLayoutRes(R.layout.activity_sales_description, false)

        // When the expandable header is shown, the title goes to the activity title; otherwise it
        // goes to the toolbar.
        if (findViewById<LinearLayout>(ViewIds.headerLayout).visibility == View.VISIBLE) this.title =
            getString(R.string.PAYMENT_SALES_DESCRIPTION_TITLE)
        else super.setToolbarTitle(getString(R.string.PAYMENT_SALES_DESCRIPTION_TITLE))

        val extras = intent.extras
        // The length filter, the counter and the text watcher are installed only when a non-empty
        // description arrives. Without one, the field keeps its layout defaults.
        if (null != extras && null != extras.getString("Payment_Sales_Description")) {
            val description: String? = extras.getString("Payment_Sales_Description")
            if (!description.isNullOrEmpty()) applyInitialDescription(description)
        }


        confirmButton = findViewById<MaterialButton>(ViewIds.confirmButton)
        confirmButton?.setOnClickListener { onConfirmClicked() }
    }

    init {
        val maxLengthStr =
            SSMPOSApp.getActiveContext().resources.getString(R.string.PAYMENT_SALES_DESCRIPTION_CHARACTER_MAX)
        // Init runs at construction, before onCreate, so the resource is read through the app's
        // active context. A non-numeric resource value throws here.
        maxLength = Integer.parseInt(maxLengthStr)
    }

    override fun btnCancelOnClicked(view: View?) {
        finish()
    }

    private fun applyInitialDescription(description: String) {
        // This must happen before the filter and the label below, because both use maxLength.
        if (AppFeature.SalesDescriptionLessMaxChar.isSupported()) maxLength = 90

        // This replaces any filters from the layout with a single length limit.
        applyLengthFilter((findViewById<View>(ViewIds.salesDescriptionEditText) as EditText), maxLength)
        findViewById<TextView>(ViewIds.characterCountText).text =
            "${getString(R.string.PAYMENT_SALES_DESCRIPTION_CHARACTER_EMPTY_LIMIT, maxLength)}"
        // In offline mode the counter stays in the layout but is hidden.
        if (UserSession.getInstance().isOfflineMode) findViewById<TextView>(ViewIds.characterCountText).visibility = View.INVISIBLE

        val desc = getString(R.string.PAYMENT_SALES_DESCRIPTION_HINT)
        // If the incoming text equals the hint string, it is not copied in, so the field starts
        // empty.
        if (description != desc) {
            (findViewById<View>(ViewIds.salesDescriptionEditText) as EditText?)!!.setText(description)
            updateCharacterCount(description)
        }

        // With the feature on, the length-only filter is replaced by the length limit plus an
        // ASCII-printable filter.
        if (AppFeature.SalesDescriptionLessMaxChar.isSupported()) (findViewById<View>(ViewIds.salesDescriptionEditText) as EditText).editableText.filters =
            arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength), RegexInputFilter.AsciiPrintableFilter())

        (findViewById<View>(ViewIds.salesDescriptionEditText) as EditText?)!!.setSelection((findViewById<View>(ViewIds.salesDescriptionEditText) as EditText?)!!.text.length)
        (findViewById<View>(ViewIds.salesDescriptionEditText) as EditText?)!!.requestFocus()

        (findViewById<View>(ViewIds.salesDescriptionEditText) as EditText?)!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Only the last character of the whole text is checked, not necessarily the one just
            // inserted.
            override fun onTextChanged(s: CharSequence?, srart: Int, before: Int, count: Int) {
                if (s.isNullOrEmpty()) return

                // Example: typing an emoji after "abc" adds a surrogate pair, so the last char is
                // a surrogate. The text is cut back to "abc" (substring up to start 3), which
                // fires the watcher again, and the cursor moves to the end.
                if (checkRestrictedCharType(Character.getType(s[s.length - 1]))) {
                    (findViewById<View>(ViewIds.salesDescriptionEditText) as EditText?)!!.setText(s.toString().substring(0, srart))

                    (findViewById<View>(ViewIds.salesDescriptionEditText) as EditText?)!!.setSelection((findViewById<View>(ViewIds.salesDescriptionEditText) as EditText?)!!.text.length)
                }
            }

            // This runs after every edit, including the truncation above, so the counter always
            // matches the field.
            override fun afterTextChanged(editable: Editable) {
                updateCharacterCount((findViewById<View>(ViewIds.salesDescriptionEditText) as EditText?)!!.text.toString())
            }
        })
    }

    // Rejects marks, surrogates and other symbols (e.g. emoji).
    private fun checkRestrictedCharType(charType: Int): Boolean = (charType == 6
            || charType == 7
            || charType == 8
            || charType == 19
            || charType == 28)

    /**
     * Example with maxLength 90: "hello" shows "5/90" followed by the limit suffix. Text longer
     * than 90 shows the over-limit message instead.
     */
    private fun updateCharacterCount(sequence: String) {
        val length = sequence.length
        if (length <= maxLength) findViewById<TextView>(ViewIds.characterCountText).text =
            "${length}/$maxLength${getString(R.string.PAYMENT_SALES_DESCRIPTION_CHARACTER_LIMIT)}"
        else findViewById<TextView>(ViewIds.characterCountText).text =
            getString(R.string.PAYMENT_SALES_DESCRIPTION_CHARACTER_MAX_LIMIT, maxLength, maxLength)
    }

    /**
     * This overwrites every existing filter on the field, not just length filters.
     */
    private fun applyLengthFilter(editText: EditText, limit: Int) {
        val inputFilter: Array<InputFilter> = arrayOf(InputFilter.LengthFilter(limit))
        editText.filters = inputFilter
    }

    /**
     * The text is returned in the launching intent under the extra key it arrived with, with
     * result code 5024. Cancel sets no result.
     */
    private fun onConfirmClicked() {
        val returnIntent = this.intent
        val editText = findViewById<EditText>(ViewIds.salesDescriptionEditText)
        returnIntent.putExtra("Payment_Sales_Description", editText!!.text.toString())
        this.setResult(5024, returnIntent)
        finish()
    }
}
