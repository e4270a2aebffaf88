/*
 * A clickable text span that opens support on the host status screen when tapped. It underlines
 * its text only when the flag is set.
 */
package my.com.elnefen.mpos.ui.payment

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

class ClickableLinkSpan(private val underline: Boolean, private val host: TransactionStatusActivity) :
    ClickableSpan() {
    override fun onClick(widget: View) {
        host.openSupport()
    }

    override fun updateDrawState(ds: TextPaint) {
        // The superclass applies the standard link styling first, so the next line overrides only
        // the underline to follow the flag.
        super.updateDrawState(ds)
        ds.isUnderlineText = underline
    }
}
