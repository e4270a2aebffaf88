/*
 * Displays a receipt URL as a QR code and reports the user's choice back to the calling activity.
 * onCreate binds the views, reads the intent extras, draws the code and then attaches the button
 * handlers, in that order, because drawing needs both the image view and the URL. Confirm and
 * cancel both finish with result code 5045 and an intent carrying the first-time and success flags
 * under the same keys used to read the incoming extras. The backgrounded and finishing flags are
 * shared with the base activity and decide when the background and return handlers run.
 */
package my.com.elnefen.mpos.ui.sendReceipt

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Point
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import app.auth2.SessionState
import app.navigation.ViewControlManager
import app.setup.AppInitializer
import barcode.BarcodeFactory
import com.baiduri.tap2pay.R
import com.google.android.material.button.MaterialButton
import com.google.zxing.WriterException
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity
import my.com.elnefen.mpos.ui.sendReceipt.SendReceiptActivity.SendReceiptType

class QRReceiptActivity : MPOSAppBaseActivity() {

  /**
   * When null or empty, no QR code is drawn and the image view keeps its layout content.
   */
  var receiptUrl: String? = null
  /**
   * When true, back navigation finishes with a result instead of using the base class behaviour.
   */
  var isFirstTime = false
  var fromActivityCode = 0

  /**
   * Stays Payment if the extra is absent; the Payment type hides the app bar left button.
   */
  private var sendReceiptActivityType: SendReceiptType = SendReceiptType.SendReceiptActivityTypePayment

  // MARK: Views
  private var containerLayout: ConstraintLayout? = null
  private var qrImageView: ImageView? = null
  private var confirmButton: MaterialButton? = null
  private var cancelButton: Button? = null

  override fun navigateBack() {
    // First-time mode returns the flag (always true on this branch) so the caller can tell a back
    // press from confirm or cancel, which both send false.
    if (this.isFirstTime) {
      val intent: Intent = Intent().apply {
        putExtra(QR_RECEIPT_ITD_FIRST_TIME_KEY, this@QRReceiptActivity.isFirstTime)
      }
      this@QRReceiptActivity.setResult(5045, intent)
      this@QRReceiptActivity.finish()
    } else {
      super.navigateBack()
    }
  }

  private fun finishWithSuccess() {
    // The coupon is cleared only when a coupon exists and has a non-null code.
    SessionState.getInstance().braneliaCoupon?.couponCode?.let { SessionState.clearBraneliaCoupon() }
    ViewControlManager.openPaymentTab()
    val intent: Intent = Intent().apply {
      putExtra(QR_RECEIPT_ITD_FIRST_TIME_KEY, false)
      putExtra(QR_RECEIPT_ITD_SUCCESS_KEY, true)
    }
    this@QRReceiptActivity.setResult(5045, intent)
    this@QRReceiptActivity.finish()
  }

  private fun finishWithFailure() {
    val intent: Intent = Intent().apply {
      putExtra(QR_RECEIPT_ITD_FIRST_TIME_KEY, false)
      putExtra(QR_RECEIPT_ITD_SUCCESS_KEY, false)
    }
    this@QRReceiptActivity.setResult(5045, intent)
    this@QRReceiptActivity.finish()
  }

  /**
   * Returns null when the URL is null or empty or when encoding throws WriterException; otherwise
   * the bitmap from BarcodeFactory.
   */
  private fun generateQrBitmap(): Bitmap? = try {
    val windowManager = this@QRReceiptActivity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val display = windowManager.defaultDisplay
    val size = Point()
    display.getSize(size)

    val width = size.x
    val height = size.y
    // Uses the shorter screen side as the size, e.g. a 1080x2340 display gives 1080, so the code
    // fits whichever way the screen is held.
    val finalWidth = if (width < height) {
      width
    }
    else {
      height
    }
    receiptUrl?.let { if (it.isNotEmpty()) BarcodeFactory.createBarcode(it, finalWidth) else null }
  }
  catch (ex: WriterException) {
    AppInitializer.logger2.error("Could not encode barcode : $ex")
    // A null result makes setImageBitmap clear the image view rather than crash.
    null
  }

  private fun readIntentExtras() {
    this.sendReceiptActivityType = intent.extras?.get("Send_Receipt_Activity_Type") as SendReceiptType? ?: this.sendReceiptActivityType
    this.receiptUrl = intent.extras?.getString(QR_RECEIPT_ITD_RECEIPT_URL_KEY)
    // A missing key makes getBoolean return false, and missing extras give false through the elvis
    // operator.
    this.isFirstTime = intent.extras?.getBoolean(QR_RECEIPT_ITD_FIRST_TIME_KEY) ?: false
    this.fromActivityCode = intent.extras?.getInt("From_Activity_Code") ?: 0
  }

  private fun bindViews() {
    this.containerLayout = this@QRReceiptActivity.findViewById(R.id.layout_qr_receipt_container)
    this.qrImageView = this@QRReceiptActivity.findViewById(R.id.img_view_qr_receipt)
    this.confirmButton = this@QRReceiptActivity.findViewById(R.id.btn_qr_confirmation)
    this.cancelButton = this@QRReceiptActivity.findViewById(R.id.btn_qr_cancel)
  }

  private fun setClickListeners() {
    this.confirmButton?.setOnClickListener {
      this@QRReceiptActivity.finishWithSuccess()
    }
    this.cancelButton?.setOnClickListener {
      this@QRReceiptActivity.finishWithFailure()
    }
  }


  private fun showQrCode() {
    // Hide the app bar left button for payment receipts
    if (sendReceiptActivityType == SendReceiptType.SendReceiptActivityTypePayment) {
      this.setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.HIDE)
    }

    // Repeats the empty check so generateQrBitmap is not called, and the view is not cleared, when
    // there is no URL.
    this.receiptUrl?.let {
      if (it.isNotEmpty()) {
        val bitmap = this@QRReceiptActivity.generateQrBitmap()
        this.qrImageView?.setImageBitmap(bitmap)
      }
    }
  }

  override fun handleGoingToBackground() {
    // The guard makes the base handler run only once until onPause resets the flag.
    if (!this.backgrounded) {
      super.handleGoingToBackground()
      this.backgrounded = true
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    // Result code 5017 from a child activity is passed on without its data, and this screen closes
    // with it.
    if (resultCode == 5017) {
      setResult(resultCode)
      finish()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    this.setContentView(R.layout.activity_qr_receipt)
    this.bindViews()
    // Must come before showQrCode, which reads receiptUrl and sendReceiptActivityType.
    this.readIntentExtras()
    this.showQrCode()
    this.setClickListeners()
  }

  override fun onPause() {
    super.onPause()
    // Reset first so the handleGoingToBackground call below gets past its guard.
    this.backgrounded = false
    // A pause that is caused by finishing is not treated as going to the background.
    if (!this.finishing) {
      this.handleGoingToBackground()
    }
    // Cleared so that the next pause is treated as backgrounding unless the flag is set again.
    this.finishing = false
  }

  override fun onResume() {
    super.onResume()
    // Only a pause that was recorded as backgrounding triggers the return handler.
    if (this.backgrounded) {
      this.handleReturnFromBackground()
    }
  }

  private companion object {
    const val QR_RECEIPT_ITD_RECEIPT_URL_KEY  = "QR_Receipt_Receipt_Url"
    const val QR_RECEIPT_ITD_FIRST_TIME_KEY   = "QR_Receipt_Is_First_Time"
    const val QR_RECEIPT_ITD_SUCCESS_KEY      = "QR_Receipt_Is_Success"
  }

}
