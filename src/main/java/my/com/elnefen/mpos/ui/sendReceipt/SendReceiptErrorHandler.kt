/*
 * Error callback for SendReceiptActivity that ignores the error and reports the Visa card type
 * code instead.
 */
package my.com.elnefen.mpos.ui.sendReceipt

import payment.CardType

class SendReceiptErrorHandler(private val activity: SendReceiptActivity) : (Error?) -> Unit {
  override fun invoke(arg: Error?) {
    handleError(arg)
  }

  fun handleError(error: Error?) {
    SendReceiptActivity.handleCardTypeResult(activity, CardType.CardTypeVisa.getCode())
  }
}
