/*
 * Shows a success confirmation after registration, a register prompt, a PIN reset, a sent receipt,
 * a password change or a credit settlement. onCreate reads the screen type from an intent extra,
 * binds the views, and fills the image, texts and button label for that type before wiring the
 * done button. The same type later picks what done does. Back presses are ignored, so done is the
 * only way out; a missing type leaves the layout unchanged and makes done simply finish.
 */
package my.com.elnefen.mpos.ui.acknowledgement

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.auth2.SessionState
import com.baiduri.tap2pay.R
import app.config2.UserSession
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity
import app.navigation.ThirdPartyIntegrationManager
import app.navigation.ViewControlManager
import app.setup.AppInitializer

class SuccessfulScreenActivity : MPOSAppBaseActivity() {

	enum class SuccessfulScreenType {
		Register,
		DoRegister,
		ResetPin,
		SendReceipt,
		ChangePassword,
		CreditSettled
	}

	/**
	 * Stays null when the intent has no type extra; both when blocks then fall to their else
	 * branches.
	 */
	var screenType: SuccessfulScreenType? = null

	private var headerLabel: TextView? = null
	private var subHeaderLabel: TextView? = null
	private var doneButton: Button? = null
	private var successImage: ImageView? = null

	public override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_successful_screens)
		setAppBarLeftButton(AppBarLeftButton.NONE)

		readScreenType()
		bindViews()
		applyScreenContent()
		setDoneClickListener()
	}

	/**
	 * The empty override swallows back presses, so leaving always goes through handleDoneAction.
	 */
	override fun onBackPressed() {}

	@Suppress("UNCHECKED_CAST")
	private fun readScreenType() {
		// Checked first so that a missing extra leaves screenType null instead of reaching the
		// cast.
		if (intent.getSerializableExtra("Successful_Screen_Type") != null) {
			screenType = intent.getSerializableExtra("Successful_Screen_Type") as SuccessfulScreenType
		}
	}

	private fun bindViews() {
		headerLabel = findViewById(R.id.lbl_successful_header)
		subHeaderLabel = findViewById(R.id.lbl_successful_sub_header)
		doneButton = findViewById(R.id.btn_done)
		successImage = findViewById(R.id.img_successful)
	}

	private fun setDoneClickListener() {
		doneButton?.setOnClickListener { handleDoneAction() }
	}

	/**
	 * Must run after bindViews, since every branch dereferences the bound views with !!.
	 */
	private fun applyScreenContent() {
		when (screenType) {
			SuccessfulScreenType.Register -> {
				val profileChecked = ContextCompat.getDrawable(this, R.drawable.profile_checked)
				successImage!!.setImageDrawable(profileChecked)
				headerLabel!!.text = resources.getString(R.string.SUCCESSFUL_REGISTRATION_HEADER)
				subHeaderLabel!!.text = resources.getString(
					R.string.SUCCESSFUL_LOGIN_ACTIVATION_SUBHEADER,
					getString(R.string.app_name)
				)
				doneButton!!.text = resources.getString(R.string.BTN_SUCCESSFUL_CONTINUE)
			}
			SuccessfulScreenType.DoRegister -> {
				val registerCheckImage = ContextCompat.getDrawable(this, R.drawable.register_check)
				successImage!!.setImageDrawable(registerCheckImage)
				headerLabel!!.text = resources.getString(R.string.SUCCESSFUL_DO_REGISTER_HEADER)

				val appInitializer = AppInitializer
				val linkText = appInitializer.configuration2.doRegisterUrl

				// Without a configured URL, the two sub header parts are joined by a space and no
				// link is made; the done button also keeps its layout label.
				if (linkText.isNullOrEmpty()) {
					subHeaderLabel!!.text = "${resources.getString(R.string.SUCCESSFUL_DO_REGISTER_SUBHEADER_1)} ${resources.getString(R.string.SUCCESSFUL_DO_REGISTER_SUBHEADER_2)}"
				} else {
					// The URL sits between the two parts with no spaces added, so any spacing has
					// to come from the parts themselves.
					subHeaderLabel!!.text = "${resources.getString(R.string.SUCCESSFUL_DO_REGISTER_SUBHEADER_1)}${appInitializer.configuration2.doRegisterUrl}" +
						resources.getString(
							R.string.SUCCESSFUL_DO_REGISTER_SUBHEADER_2
						)

					val spannableString = SpannableString(subHeaderLabel?.text)
					// indexOf finds the first occurrence of the URL; for example, a 20-character
					// first part and a 30-character URL give a span from 20 to 50.
					val startPosition = spannableString.indexOf(linkText)

					// Tapping the span opens the configured URL with an ACTION_VIEW intent; the
					// underline shows only when the LinkButton layout feature is supported.
					val clickableSpan: ClickableSpan = object : ClickableSpan() {
						override fun onClick(widget: View) {
							val uri = Uri.parse(AppInitializer.configuration2.doRegisterUrl)
							val intent = Intent(Intent.ACTION_VIEW, uri)
							startActivity(intent)
						}

						override fun updateDrawState(ds: TextPaint) {
							ds.color = ds.linkColor
							ds.isUnderlineText = Enums.LayoutFeature.LinkButton.isSupported
						}
					}

					spannableString.setSpan(clickableSpan, startPosition, startPosition + linkText.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
					subHeaderLabel?.text = spannableString
					// LinkMovementMethod is what makes the span receive taps; without it the link
					// text would not respond.
					subHeaderLabel?.movementMethod = LinkMovementMethod.getInstance()
					subHeaderLabel?.setLinkTextColor(ContextCompat.getColorStateList(this, R.color.borderless_btn_blue))
					// A highlight color of 0 is fully transparent, so a tap leaves no highlight
					// behind the link.
					subHeaderLabel?.setHighlightColor(0x0)
					doneButton!!.text = resources.getString(R.string.BTN_SUCCESSFUL_GOT_IT)
				}

				// Uses the same slow fade pair that the done action uses when this screen closes.
				overridePendingTransition(R.anim.fade_in_anim_slow, R.anim.fade_out_anim_slow)
			}
			SuccessfulScreenType.ResetPin -> {
				val brokenLock = ContextCompat.getDrawable(this, R.drawable.broken_lock)
				successImage!!.setImageDrawable(brokenLock)
				headerLabel!!.text = resources.getString(R.string.SUCCESSFUL_RESET_PIN_HEADER)
				subHeaderLabel!!.text = resources.getString(R.string.SUCCESSFUL_RESET_PIN_SUBHEADER)
				doneButton!!.text = resources.getString(R.string.BTN_SUCCESSFUL_BACKTOLOGIN)
			}
			SuccessfulScreenType.SendReceipt -> {
				headerLabel!!.text = resources.getString(R.string.SUCCESSFUL_SEND_RECEIPT_HEADER)
				subHeaderLabel!!.text = resources.getString(R.string.SUCCESSFUL_SEND_RECEIPT_SUBHEADER)
				doneButton!!.text = resources.getString(R.string.BTN_SUCCESSFUL_BACK_TO_TRANSACTIONS)

				// Only for the KBank identifier, the image is resized to 200 by 200 pixels, and
				// requestLayout applies the new size.
				if (AppInitializer.configuration2.applicationIdentifier == Enums.ApplicationIdentifier.KBank.value) {
					successImage!!.layoutParams.height = 200
					successImage!!.layoutParams.width = 200
					successImage!!.requestLayout()
				}
			}
			SuccessfulScreenType.ChangePassword -> {
				val checkRed = ContextCompat.getDrawable(this, R.drawable.check_red)
				successImage!!.setImageDrawable(checkRed)
				headerLabel!!.text = resources.getString(R.string.SUCCESSFUL_CHANGE_PASSWORD_HEADER)
				subHeaderLabel!!.text = resources.getString(R.string.SUCCESSFUL_CHANGE_PASSWORD_SUBHEADER)
				doneButton!!.text = resources.getString(R.string.BTN_SUCCESSFUL_BACK_TO_SETTINGS)
			}
			SuccessfulScreenType.CreditSettled -> {
				headerLabel!!.text = resources.getString(R.string.SUCCESSFUL_CREDIT_SETTLED_HEADER)
				subHeaderLabel!!.text = resources.getString(R.string.SUCCESSFUL_CREDIT_SETTLED_SUBHEADER)
				doneButton!!.text = resources.getString(R.string.BTN_SUCCESSFUL_BACK_TO_TRANSACTIONS)

				// The same KBank-only 200 by 200 resize as for a sent receipt.
				if (AppInitializer.configuration2.applicationIdentifier == Enums.ApplicationIdentifier.KBank.value) {
					successImage!!.layoutParams.height = 200
					successImage!!.layoutParams.width = 200
					successImage!!.requestLayout()
				}
			}
			else -> {
			}
		}
	}

	private fun handleDoneAction() {
		when (screenType) {
			SuccessfulScreenType.Register -> {
				// Without a third-party request the user goes on to the payment tab; with one,
				// code 10 and the success message go back to the calling app.
				if (SessionState.getInstance().thirdPartyRequest == null) {
					ViewControlManager.openPaymentTab()
				} else {
					ThirdPartyIntegrationManager.sendStatus(
						"10",
						SSMPOSApp.getActiveContext().resources.getString(R.string.ALERT_THIRD_PARTY_APP_STATUS_MESSAGE_SUCCESS)
					)
				}
			}
			SuccessfulScreenType.DoRegister -> {
				// Records that the register prompt has been shown, then closes with the fade used
				// on entry.
				UserSession.getInstance().setRegisterPrompted(true)
				finish()
				overridePendingTransition(R.anim.fade_in_anim_slow, R.anim.fade_out_anim_slow)
			}
			SuccessfulScreenType.ResetPin -> {
				ViewControlManager.backToLogin()
			}
			SuccessfulScreenType.SendReceipt -> {
				ViewControlManager.openTab(ViewControlManager.TabType.SSMPOSTabTypeTransactionHistory)
			}
			SuccessfulScreenType.CreditSettled -> {
				ViewControlManager.openTab(ViewControlManager.TabType.SSMPOSTabTypeTransactionHistory)
			}
			else -> {
				finish()
			}
		}
	}
}
