/*
 * Shows a one-button confirmation after a void, resend, reprint or declined transaction, plays a
 * success animation, and swaps in print-receipt texts only for reprints. onCreate reads the type
 * and the calling screen's code from intent extras, then binds the views before setting the texts
 * and the click listener. The done handler chooses the next screen from the type, the caller code
 * and the shared SessionState.
 */
package my.com.elnefen.mpos.ui.acknowledgement

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import app.auth2.SessionState
import com.baiduri.tap2pay.R
import com.google.android.material.button.MaterialButton
import com.baiduri.tap2pay.R.id as ViewIds
import my.com.elnefen.SSMobileUIComponent.animation.SSLottieView
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity
import app.navigation.ThirdPartyIntegrationManager
import app.navigation.ViewControlManager

class SimpleAcknowledgementActivity : MPOSAppBaseActivity() {

	enum class SimpleAcknowledgementActivityType {
		SimpleAcknowledgementActivityTypeVoid,
		SimpleAcknowledgementActivityTypeResend,
		SimpleAcknowledgementActivityTypeReprint,
		SimpleAcknowledgementActivityTypeDeclined
	}

	/**
	 * Set from the intent in onCreate; afterwards it is only read, by the text setup and the done
	 * handler.
	 */
	var activityType: SimpleAcknowledgementActivityType? = null
	/**
	 * Defaults to 0 when the extra is absent, which matches none of the caller codes checked in
	 * handleDoneAction.
	 */
	var fromActivityCode: Int = 0

	private var doneButton: Button? = null
	private var animationView: SSLottieView? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_simple_acknowledgement)
		setAppBarLeftButton(AppBarLeftButton.NONE)
		fromActivityCode = intent.extras?.getInt("From_Activity_Code") ?: 0

		@Suppress("UNCHECKED_CAST")
		activityType = intent.extras?.get("Simple_Acknowledgement_Activity_Type") as SimpleAcknowledgementActivityType

		// bindViews must run first, because the click listener and the animation call use the
		// fields it fills; without it the listener would be skipped by the safe call.
		bindViews()
		applyTypeTexts()
		setDoneClickListener()

		SSMPOSApp.playLottieAnimation(this, "anim_trx_success.json", animationView)
	}

	private fun bindViews() {
		doneButton = findViewById<MaterialButton>(ViewIds.doneButton)
		animationView = findViewById<SSLottieView>(ViewIds.successAnimation)
	}

	private fun applyTypeTexts() {
		// Only reprints change the texts, so every other type keeps the layout's own header and
		// sub header.
		if (activityType == SimpleAcknowledgementActivityType.SimpleAcknowledgementActivityTypeReprint) {
			val headerView = findViewById<TextView>(ViewIds.header)
			val subHeaderView = findViewById<TextView>(ViewIds.subHeader)

			headerView.text = resources.getString(R.string.SUCCESSFUL_PRINT_RECEIPT_HEADER)
			subHeaderView.text = resources.getString(R.string.SUCCESSFUL_PRINT_RECEIPT_SUBHEADER)
		}
	}

	private fun setDoneClickListener() {
		doneButton?.setOnClickListener { handleDoneAction() }
	}

	/**
	 * For reprint and resend, result 5017 is set before any navigation, and a third-party request
	 * takes priority over the caller code.
	 */
	private fun handleDoneAction() {
		when (activityType) {
			SimpleAcknowledgementActivityType.SimpleAcknowledgementActivityTypeVoid -> {
				ViewControlManager.openTab(ViewControlManager.TabType.SSMPOSTabTypeTransactionHistory)
			}
			SimpleAcknowledgementActivityType.SimpleAcknowledgementActivityTypeDeclined -> {
				// When the session holds an applicationResult, its fields are reset before the
				// payment tab opens; otherwise the screen just closes.
				if (SessionState.getInstance().applicationResult != null) {
					SessionState.resetFields()
					ViewControlManager.openPaymentTab()
				} else {
					finish()
				}
			}
			SimpleAcknowledgementActivityType.SimpleAcknowledgementActivityTypeReprint,
			SimpleAcknowledgementActivityType.SimpleAcknowledgementActivityTypeResend -> {
				setResult(5017)

				// 5017, 5019 and 5020 are the codes of the screen that opened this one
				if (SessionState.getInstance().thirdPartyRequest != null) {
					when (fromActivityCode) {
						5017,
						5019 -> {
							ViewControlManager.openTab(ViewControlManager.TabType.SSMPOSTabTypeTransactionHistory)
						}

						5020 -> {
							// Reports code 10 with the success message back to the third-party app
							// instead of opening a tab.
							ThirdPartyIntegrationManager.sendStatus(
								"10",
								resources.getString(R.string.ALERT_THIRD_PARTY_APP_STATUS_MESSAGE_SUCCESS)
							)
						}

						else -> {
							finish()
						}
					}
				} else if (fromActivityCode == 5020) {
					ViewControlManager.openTab(ViewControlManager.TabType.SSMPOSTabTypeTransactionHistory)
				} else if (SessionState.getInstance().applicationResult != null) {
					SessionState.resetFields()
					ViewControlManager.openPaymentTab()
				} else if (Enums.AppFeature.CentermPrinter.isSupported) {
					ViewControlManager.openTab(ViewControlManager.TabType.SSMPOSTabTypeTransactionHistory)
				} else {
					finish()
				}
			}
			else -> {
			}
		}
	}

	// Always uses a white status bar, whatever color is requested.
	override fun setStatusBarColor2(color: Int) {
		super.setStatusBarColor2(R.color.white)
	}
}
