/*
 * Shows a support screen in one of two layouts, chosen in onCreate by whether the CustomContactUs
 * feature is supported, and sends taps to the dialer, an email app, a messenger app or a browser.
 * The contact rows are built once at construction from the current configuration and handed to a
 * recycler adapter, which picks an action from each row's rowItem. Calling the helpline takes two
 * steps: dialHelpline shows a confirm dialog tagged with identifier 1029, and its positive button
 * comes back through onButtonClick, which builds the dial intent. setupContent must run after
 * setContentView, since it writes into views of whichever layout was inflated.
 */
package my.com.elnefen.mpos.ui.settings

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.baiduri.tap2pay.R
import adapter.BaseRecyclerAdapter
import app.list.RowViewHolder
import app.setup.AppInitializer
import app.config2.UserSession
import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType
import error.ReaderException
import kotlinx.android.synthetic.main.activity_support.*
import kotlinx.android.synthetic.main.activity_support_custom.brandIcon
import kotlinx.android.synthetic.main.activity_support_custom.emailText
import kotlinx.android.synthetic.main.activity_support_custom.midRow
import kotlinx.android.synthetic.main.activity_support_custom.phoneRow
import kotlinx.android.synthetic.main.activity_support_custom.phoneText
import kotlinx.android.synthetic.main.activity_support_custom.statusRow
import kotlinx.android.synthetic.main.activity_support_custom.tidRow
import kotlinx.android.synthetic.main.activity_support_custom.websiteRow
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums
import my.com.elnefen.mpos.model.vo.SingleRowModelVO
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity
import ui.viewholder.ContactListingViewHolder

class SupportActivity : MPOSAppBaseActivity() {
	/**
	 * Assigned once by the init block and read by the adapter in setupRecyclerView, so the list
	 * reflects the configuration as it stood when the activity was constructed.
	 */
	private val contactRows: List<SingleRowModelVO>

	/**
	 * This runs at construction, before onCreate, so strings come from
	 * SSMPOSApp.getActiveContext() rather than this activity. Rows keep the order messenger,
	 * call, email, and each appears only when its setting is on or non-empty. With nothing
	 * configured the list is empty.
	 */
	init {
		val rows = arrayListOf<SingleRowModelVO>()

		// Only the flag decides this row; its label and icon do not depend on any configured
		// value.
		if (AppInitializer.configuration2.messengerEnabled) {
			rows.add(
                SingleRowModelVO(
                    true,
                    Enums.RecyclerViewSelectionRowButton.NoButton,
                    null,
                    SSMPOSApp.getActiveContext().getString(R.string.SUPPORT_CONTACT_MESSENGER),
                    R.drawable.ic_messenger,
                    isClickable = true,
                    rowItem = Enums.ContactUsType.FB
                )
            )
		}

        // The label is the call string with the raw number appended, so a configured "012-345 678"
        // appears with its dash and space kept; they are stripped only when dialing.
        if (AppInitializer.configuration2.helplineNumber.isNotEmpty()) {
            rows.add(
                SingleRowModelVO(
                    true,
                    Enums.RecyclerViewSelectionRowButton.NoButton,
                    null,
                    SSMPOSApp.getActiveContext().getString(R.string.SUPPORT_CONTACT_CALL) + AppInitializer.configuration2.helplineNumber,
                    R.drawable.ic_phone_call,
                    isClickable = true,
                    rowItem = Enums.ContactUsType.Tel
                )
            )
        }

        // The configured address itself is the row label.
        if (AppInitializer.configuration2.supportEmail.isNotEmpty()) {
            rows.add(
                SingleRowModelVO(
                    true,
                    Enums.RecyclerViewSelectionRowButton.NoButton,
                    null,
                    AppInitializer.configuration2.supportEmail,
                    R.drawable.ic_email,
                    isClickable = true,
                    rowItem = Enums.ContactUsType.Email
                )
            )
        }

		this.contactRows = rows
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

        // Only the standard layout has the recycler, so contactRows is used only there; the custom
        // layout has fixed rows that setupContent wires up.
        if(!Enums.AppFeature.CustomContactUs.isSupported())
        {
            setContentView(R.layout.activity_support)
            setupRecyclerView()
        }
        else{
            setContentView(R.layout.activity_support_custom)
        }


		setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.BACK)
		// Must follow setContentView, because the synthetic view references resolve against the
		// layout inflated above.
		setupContent()
	}

	/**
	 * Receives the button result of the confirm dialog from dialHelpline, which is shown with
	 * identifier 1029, so other dialogs routed here are ignored.
	 */
	override fun onButtonClick(which: Int, identifier: Int) {
		if (identifier == 1029 && which == AlertDialog.BUTTON_POSITIVE) {

            // The number is looked up again, not read from the dialog, with the same customer-type
            // override as dialHelpline, so the number dialed matches the one shown.
            var number = AppInitializer.configuration2.helplineNumber
            if(UserSession.getInstance().customerType == SSMobileCoreEnumType.CustomerType.CustomerTypeBendigo.customerName){
                number = getString(R.string.CONTACT_US_SUPPORT_HOTLINE_PHONE_NUMBER)
            }

            // Dashes and spaces are removed, e.g. "012-345 678" becomes "012345678"; other
            // characters pass through unchanged.
            var phoneNum = number.replace("-", "").replace(" ","")

            // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call
            // to the user.
            val intent = Intent(Intent.ACTION_DIAL)

            // The standard layout puts a plus sign before the number and the custom layout does
            // not: "012345678" becomes "tel:+012345678" in the first and "tel:012345678" in the
            // second.
            if(!Enums.AppFeature.CustomContactUs.isSupported()){
                intent.data = Uri.parse("tel:+$phoneNum")
            }
            else{
                intent.data = Uri.parse("tel:$phoneNum")
            }
			// The dialer is started through the app's active context rather than through this
			// activity.
			SSMPOSApp.getActiveContext().startActivity(intent)
		}
	}

	/**
	 * Dialing always goes through a dialog first. On a device whose phone type is PHONE_TYPE_NONE,
	 * only a one-button notice appears. Otherwise a two-button dialog shows the number, and the
	 * dial itself happens in onButtonClick.
	 */
	private fun dialHelpline() {
		val tm = getSystemService(TELEPHONY_SERVICE) as TelephonyManager

        // For the customer type checked here, the number comes from a string resource instead of
        // the configuration; onButtonClick and setupContent apply the same override.
        var number = AppInitializer.configuration2.helplineNumber
        if(UserSession.getInstance().customerType == SSMobileCoreEnumType.CustomerType.CustomerTypeBendigo.customerName){
            number = getString(R.string.CONTACT_US_SUPPORT_HOTLINE_PHONE_NUMBER)
        }

        if (tm.phoneType == TelephonyManager.PHONE_TYPE_NONE) {
			AlertDialogManager.show3(
				SSMPOSApp.getActiveContext(),
				null,
				AlertDialogType.AlertDialogTypeNoAction,
				0,
				getString(R.string.ALERT_DEVICE_NOT_SUPPORT_CALL_TITLE),
				getString(R.string.ALERT_DEVICE_NOT_SUPPORT_CALL_MSG),
				getString(R.string.ALERT_BTN_OK),
				null
			)
		}
        else {
            // Passing this activity as listener, with identifier 1029, is what sends the OK tap
            // back to onButtonClick; the notice above passes null and 0, so it triggers nothing.
            AlertDialogManager.show3(
                SSMPOSApp.getActiveContext(),
                this@SupportActivity,
                AlertDialogType.AlertDialogTypeTwoButtonsTwoActions,
                1029,
                getString(R.string.ALERT_CALL_HELPLINE_TITLE),
                number,
                getString(R.string.ALERT_BTN_OK),
                getString(R.string.ALERT_BTN_CANCEL)
            )
        }
	}

	/**
	 * A mailto URI with ACTION_SENDTO limits the handlers to mail apps, and the address is also
	 * put into EXTRA_EMAIL. If no app handles the intent, startActivity throws
	 * ActivityNotFoundException and a notice dialog is shown instead.
	 */
	private fun composeEmail() {
		try {
			val uri = Uri.parse("mailto:" + AppInitializer.configuration2.supportEmail)
			val intent = Intent(Intent.ACTION_SENDTO, uri).apply {
				putExtra(Intent.EXTRA_EMAIL, arrayOf(AppInitializer.configuration2.supportEmail))
			}

			startActivity(intent)
		}
		catch (e: ActivityNotFoundException) {
			AlertDialogManager.show3(
				SSMPOSApp.getActiveContext(),
				null,
				AlertDialogType.AlertDialogTypeNoAction,
				0,
				getString(R.string.ALERT_DEVICE_NOT_SUPPORT_CALL_TITLE),
				getString(R.string.ALERT_DEVICE_NOT_SUPPORT_CALL_MSG),
				getString(R.string.ALERT_BTN_OK),
				null
			)
		}
	}

	/**
	 * Called only for the standard layout, the only one that has recyclerView.
	 */
	private fun setupRecyclerView() {

		recyclerView.layoutManager = LinearLayoutManager(this)
		recyclerView.itemAnimator = DefaultItemAnimator()

		val adapter = object : BaseRecyclerAdapter<SingleRowModelVO>(contactRows) {
			override fun createRowViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder<SingleRowModelVO> {
				return ContactListingViewHolder(this, parent, true)
			}

			override fun onRowClicked(row: SingleRowModelVO) {
				// Chooses the action from the rowItem set in init; a row with any other rowItem
				// does nothing when tapped.
				when (row.rowItem) {
					Enums.ContactUsType.Tel -> dialHelpline()
					Enums.ContactUsType.FB -> openFacebookMessengerApp()
					Enums.ContactUsType.Email -> composeEmail()
                    else -> {}
                }

			}

			// Selection is not used on this screen; only taps matter.
			override fun onRowSelectionChanged(row: SingleRowModelVO, selected: Boolean) {
			}
		}

		recyclerView.adapter = adapter
	}

	/**
	 * Fills whichever layout onCreate inflated. The two branches touch different views, so the
	 * feature test here must stay the same as the one in onCreate.
	 */
	private fun setupContent() {
		// The version text is formatted from a fixed string, not read from the package.
		versionLabel.text = resources.getString(R.string.SUPPORT_VERSION, "1.0.6.48")

		// A ReaderException thrown while filling views is caught and ignored, so views already set
		// keep their values and the remaining steps are skipped.
		try {
            if(!Enums.AppFeature.CustomContactUs.isSupported()){
                //this for display TID & MID

                if (UserSession.getInstance().getStoredTerminalId() != null && UserSession.getInstance().getMerchantId() != null) {
                    tidLayout.visibility = View.VISIBLE
                    sectionDivider.visibility = View.VISIBLE
                    tidText.text = UserSession.getInstance().getStoredTerminalId()
                    midText.text = UserSession.getInstance().getMerchantId()
                    instructionText.text = resources.getString(
                        R.string.SUPPORT_INSTRUCTION,
                        resources.getString(R.string.SUPPORT_TID) + " & " + resources.getString(
                            R.string.SUPPORT_MID
                        )
                    )

                    // For this application identifier, a logged-out user sees only the merchant
                    // ID: the terminal label and value are hidden, and the instruction names only
                    // the MID.
                    if (AppInitializer.configuration2.applicationIdentifier == Enums.ApplicationIdentifier.RHB.value) {
                        if (!UserSession.getInstance().isLoggedIn()) {
                            tidLabel.visibility = View.GONE
                            tidText.visibility = View.GONE
                            instructionText.text = resources.getString(
                                R.string.SUPPORT_INSTRUCTION,
                                resources.getString(R.string.SUPPORT_MID)
                            )
                        }
                    }
                }

                if (AppInitializer.configuration2.applicationIdentifier == Enums.ApplicationIdentifier.RHB.value) {
                    noticeLabel.visibility = View.VISIBLE
                }

                //this for check user manual need display or not
                if(AppInitializer.configuration2.userManualUrl.isNotEmpty() && UserSession.getInstance().storedTerminalId != null && UserSession.getInstance().merchantId != null){
                    tidMidLayout.visibility = View.VISIBLE
                    instructionLayout.visibility = View.VISIBLE
                } else if(AppInitializer.configuration2.userManualUrl.isNotEmpty() && (UserSession.getInstance().storedTerminalId == null || UserSession.getInstance().merchantId == null)){
                    tidMidLayout.visibility = View.GONE
                    instructionLayout.visibility = View.VISIBLE
                } else if(AppInitializer.configuration2.userManualUrl.isEmpty() && UserSession.getInstance().storedTerminalId != null && UserSession.getInstance().merchantId != null){
                    tidMidLayout.visibility = View.VISIBLE
                    instructionLayout.visibility = View.GONE
                } else{
                    tidMidLayout.visibility = View.GONE
                    instructionLayout.visibility = View.GONE
                }

                //this for feature disable
                if (AppInitializer.configuration2.transactionHistoryEnabled) {
                    transactionLayout.visibility = View.VISIBLE
                    sectionDivider.visibility = View.VISIBLE
                    var merchantStatus = UserSession.getInstance().getMerchantStatus()
                    // A null or empty merchant status falls back to the no-description text.
                    if (merchantStatus.isNullOrEmpty()) {
                        transactionDescription.text =
                            resources.getString(R.string.TRANSACTION_HISTORY_DETAIL_NO_DESC)
                    } else {
                        transactionDescription.text = UserSession.getInstance().getMerchantStatus()
                    }

                } else {
                    transactionLayout.visibility = View.GONE
                    // The off case also hides transactionDivider, which the on case leaves as the
                    // layout set it.
                    transactionDivider.visibility = View.GONE
                    sectionDivider.visibility = View.GONE
                }

                //this for check user manual need display or not
                if (AppInitializer.configuration2.userManualUrl.isNotEmpty()) {
                    userManualRow.visibility = View.VISIBLE

                    // With ?. a missing userManualButton is skipped, leaving the row visible
                    // without label or listener.
                    userManualButton?.apply {
                        text = getString(R.string.SETTINGS_MENU_USER_MANUAL_VALUE, getString(R.string.app_name))
                    }

                    userManualButton?.setOnClickListener {
                        openUserManual()
                    }
                } else {
                    userManualRow.visibility = View.GONE
                }
            }
            else{

                // In the custom layout, the logo, contact texts, dialed number and manual URL all
                // switch on the same customer-type comparison.
                if(UserSession.getInstance().customerType == SSMobileCoreEnumType.CustomerType.CustomerTypeBendigo.customerName)
                    brandIcon?.setImageResource(R.drawable.ic_logo_partner)
                else{
                    brandIcon?.setImageResource(R.drawable.ic_logo_default)
                }

                // Only the stored terminal ID decides whether both rows show, but the values
                // written are customTerminalId and customMerchantId, not the stored IDs.
                if(UserSession.getInstance().storedTerminalId.isNullOrEmpty()){
                    tidRow.visibility = View.GONE
                    midRow.visibility = View.GONE
                }else{
                    tidRow.visibility = View.VISIBLE
                    midRow.visibility = View.VISIBLE
                    tidText.text = UserSession.getInstance().customTerminalId
                    midText.text = UserSession.getInstance().customMerchantId
                }

                // Only the displayed text changes here; tapping the phone row still goes through
                // dialHelpline, which applies its own override.
                if(UserSession.getInstance().customerType == SSMobileCoreEnumType.CustomerType.CustomerTypeBendigo.customerName){
                    emailText.text = getString(R.string.SETTINGS_MENU_TYRO_EMAIL)
                    phoneText.text = getString(R.string.CONTACT_US_SUPPORT_HOTLINE_PHONE_NUMBER)
                }else{
                    emailText.text = AppInitializer.configuration2.supportEmail
                    phoneText.text = AppInitializer.configuration2.helplineNumber
                }

                phoneRow.setOnClickListener {
                   dialHelpline()
                }

                userManualRow.setOnClickListener {
                    openUserManual()
                }

                websiteRow.setOnClickListener {
                    // openWebsite picks the status URL only when given the exact key used on the
                    // status row; any other string opens the website URL.
                    openWebsite("TYRO_WEBSITE")
                }

                statusRow.setOnClickListener {
                    openWebsite("TYRO_STATUS")
                }

            }

		}
		catch (e: ReaderException) {
		}
	}

    /**
     * The URI uses the messenger scheme. If no installed app handles it, startActivity throws
     * ActivityNotFoundException and a not-found notice is shown.
     */
    private fun openFacebookMessengerApp()
    {
        try {
            val uri = Uri.parse("fb-messenger://user/FACEBOOK_PAGE_ID")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            AlertDialogManager.show3(
                SSMPOSApp.getActiveContext(),
                null,
                AlertDialogType.AlertDialogTypeNoAction,
                0,
                resources.getString(R.string.app_name),
                getString(R.string.SUPPORT_FB_MESSENGER_NOT_FOUND),
                resources.getString(R.string.ALERT_BTN_OK),
                null
            )
        }
    }

    /**
     * Opens the configured manual URL in any app that handles ACTION_VIEW, or a resource URL for
     * the overridden customer type. If none handles it, a not-found notice is shown.
     */
    private fun openUserManual()
    {
        try {

            var linkUrl = AppInitializer.configuration2.userManualUrl

            if(UserSession.getInstance().customerType == SSMobileCoreEnumType.CustomerType.CustomerTypeBendigo.customerName){
                linkUrl = getString(R.string.SETTINGS_MENU_USER_MANUAL_URL)
            }


            val uri = Uri.parse(linkUrl)
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            AlertDialogManager.show3(SSMPOSApp.getActiveContext(), null, AlertDialogType.AlertDialogTypeNoAction, 0,
                resources.getString(R.string.app_name), getString(R.string.SUPPORT_USER_MANUAL_NOT_FOUND), resources.getString(R.string.ALERT_BTN_OK), null
            )
        }
    }
    /**
     * Both the URL and the not-found message come from string resources, so the key only picks
     * between two resource pairs and never becomes part of the URL.
     */
    private fun openWebsite(type: String) {
        var linkUrl = getString(R.string.SETTINGS_MENU_TYRO_WEBSITE_URL)
        var notFoundMsg = getString(R.string.SUPPORT_WEBSITE_NOT_FOUND)


        if (type == "TYRO_STATUS") {
            linkUrl = getString(R.string.SETTINGS_MENU_TYRO_STATUS_URL)
            notFoundMsg = getString(R.string.SUPPORT_TYRO_STATUS_NOT_FOUND)
        }

        try {
            val uri = Uri.parse(linkUrl)
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            AlertDialogManager.show3(SSMPOSApp.getActiveContext(), null, AlertDialogType.AlertDialogTypeNoAction, 0,
                resources.getString(R.string.app_name), notFoundMsg, resources.getString(R.string.ALERT_BTN_OK), null
            )
        }
    }
}
