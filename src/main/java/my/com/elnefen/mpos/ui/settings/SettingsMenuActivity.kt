/*
 * Drives one settings screen whose content depends on the SettingsMenuState passed in the
 * launching intent. The screen can show account, reader, printer, information or tutorial rows.
 * onCreate picks a row builder, sets the title and description, and attaches a
 * SettingsMenuAdapter. The adapter sends row taps to handleMenuItemClick and switch taps to
 * handleToggleMenuItem. Those methods either start other activities or connect and disconnect
 * devices through the BaseDeviceManager, BluetoothController and UsbHandlerManager singletons.
 * Results come back through onActivityResult, keyed by request code: 5026 finishes the fingerprint
 * flow started by the switch, and 5036 refreshes the reader or printer status text after the
 * connect screen closes.
 */
package my.com.elnefen.mpos.ui.settings

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.attestation.CoreUtil
import app.config2.UserSession
import app.pelrefen.setOnSafeClickListener
import com.baiduri.tap2pay.R.id as ViewIds
import app.setup.AppInitializer
import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType
import com.baiduri.tap2pay.R
import bluetooth.reader.UsbHandlerManager
import cardreader.BaseDeviceManager
import cardreader.BluetoothController
import app.bluetooth.BluetoothControllerImpl
import error.ReaderException
import app.device.FingerprintChecker
import util.MainThreadRunner
import java.io.File
import java.io.FileOutputStream
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums.AppFeature
import my.com.elnefen.mpos.common.Enums.LayoutFeature
import my.com.elnefen.mpos.common.Enums.MenuItem
import my.com.elnefen.mpos.common.Enums.PinViewType
import my.com.elnefen.mpos.common.Enums.RecyclerViewSelectionRowButton
import my.com.elnefen.mpos.model.vo.MenuSelectionRowVO
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity
import my.com.elnefen.mpos.ui.bluetooth.ConnectBluetoothActivity
import my.com.elnefen.mpos.ui.component.CustomWebViewActivity
import my.com.elnefen.mpos.ui.language.LanguageSelectionActivity
import my.com.elnefen.mpos.ui.login.ChangePINActivity
import my.com.elnefen.mpos.ui.login.LoginActivity

/**
 * Settings menu
 */
class SettingsMenuActivity : MPOSAppBaseActivity() {

    /**
     * Chosen once in onCreate from the intent extra. Each value selects a row builder, a title and
     * optionally a description; onActivityResult and onReaderDisconnected also branch on it.
     */
    enum class SettingsMenuState {
        SettingsMenuAccountSettings,
        SettingsMenuReader,
        SettingsMenuPrinter,
        SettingsMenuInformation,
        SettingsMenuTutorial
    }
    
    /**
     * An inner class so its click handlers can call the enclosing activity's private
     * handleMenuItemClick and handleToggleMenuItem. It binds a fixed array of row objects, and its
     * size never changes after construction.
     */
    inner class SettingsMenuAdapter(private val myDataset: Array<MenuSelectionRowVO>)
        : RecyclerView.Adapter<SettingsMenuAdapter.MenuRowViewHolder>() {

        /**
         * Holds only the inflated row root; every child view is looked up with findViewById on
         * each bind.
         */
        inner class MenuRowViewHolder(val view: View) : RecyclerView.ViewHolder(view){
        }

        override fun getItemCount(): Int {
            return myDataset.size
        }
        
        /**
         * Every row, whatever its button type, inflates the same layout; the binding step hides or
         * shows the arrow and the switch.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuRowViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.viewholder_menu_selection_row, parent, false)
            return MenuRowViewHolder(v)
        }
        
        /**
         * The click listeners capture the bound position and read the row object again when
         * tapped, so mutations made to that object (such as shouldShowRow) are seen on the next
         * bind.
         */
        override fun onBindViewHolder(holder: MenuRowViewHolder, position: Int) {
            // shouldShowRow is compared with true, so a null or false value both hide the row with
            // GONE, collapsing its space in the list.
            if (myDataset[position].shouldShowRow == true) {
                holder.view.visibility = View.VISIBLE
            } else {
                holder.view.visibility = View.GONE
            }
            holder.view.findViewById<TextView>(R.id.lbl_row_name).text = myDataset[position].rowTitle
            
            // NoButton rows hide the arrow but stay tappable. ToggleButton rows react only through
            // the switch. Every other type, RightArrowButton included, keeps the arrow from the
            // layout and is tappable as a whole row.
            when (myDataset[position].rightButton) {
                RecyclerViewSelectionRowButton.NoButton -> {
                    holder.view.findViewById<ImageView>(R.id.image_arrow_right).visibility = View.GONE
                    holder.view.setOnSafeClickListener {
                        this@SettingsMenuActivity.handleMenuItemClick(myDataset[position].menuItem)
                    }
                }
                
                // No click listener is set on the row itself here, so only taps on the switch
                // reach the activity.
                RecyclerViewSelectionRowButton.ToggleButton -> {
                    holder.view.findViewById<ImageView>(R.id.image_arrow_right).visibility = View.GONE
                    holder.view.findViewById<SwitchCompat>(R.id.switch_toggle).visibility = View.VISIBLE
                    // Clears the row background so the toggle row shows no press feedback of its
                    // own.
                    holder.view.findViewById<View>(R.id.viewholder_menu_selection_row_root).setBackgroundResource(0)
                    // SwitchCompat flips its checked state before running the click listener, so
                    // the switch already shows the new value when onSwitchClick runs;
                    // onActivityResult later confirms or reverts it.
                    holder.view.findViewById<SwitchCompat>(R.id.switch_toggle).setOnClickListener {
                        onSwitchClick(holder, this@SettingsMenuActivity, this@SettingsMenuAdapter, position, it)
                    }
                    
                    // Only sets checked when the flag is true; when the flag is false the switch
                    // keeps the state it had in the inflated layout or from an earlier bind.
                    if (myDataset[position].isToggleFlag) {
                        holder.view.findViewById<SwitchCompat>(R.id.switch_toggle).isChecked = true
                    }
                }
                else -> {
                    holder.view.setOnSafeClickListener {
                        this@SettingsMenuActivity.handleMenuItemClick(myDataset[position].menuItem)
                    }
                }
            }
        }
        
        /**
         * Looks up the row's switch again and passes it with the row's MenuItem to the activity.
         * The activity stores that switch so the asynchronous login result can update it later.
         */
        private fun onSwitchClick(
            holder: MenuRowViewHolder,
            activity: SettingsMenuActivity,
            adapter: SettingsMenuAdapter,
            position: Int,
            v: View
        ) {
            // The switch found here is the same view that was clicked, so the later code in
            // onActivityResult and performFingerprintEnrollment acts on the visible control.
            val switch = holder.view.findViewById<SwitchCompat>(R.id.switch_toggle)
            activity.handleToggleMenuItem(adapter.myDataset[position].menuItem, switch)
        }
    }
    
    // [REGION] Standard Event Handler
    /**
     * Handle results from the activities launched by this menu.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        AppInitializer.logger2.debug("onActivityResult" + resultCode)
        // Request 5026 is the LoginActivity started by handleToggleMenuItem. A result code of 5026
        // goes ahead with the fingerprint change; any other result calls toggle() to undo the flip
        // the switch made when tapped.
        if (requestCode == 5026) {
            if (resultCode == 5026) {
                // If fingerprint is enabled and the switch is known, this tap means turning it
                // off, so the flag and the switch are cleared without enrolling. Otherwise the
                // flag was false, and enrollment is started to turn it on.
                if (UserSession.getInstance().isFingerprintEnabled && fingerprintSwitch != null) {
                    UserSession.getInstance().isFingerprintEnabled = false
                    fingerprintSwitch?.isChecked = false
                } else {
                    // The switch is null when no toggle tap happened in this activity instance;
                    // then the result is ignored.
                    val switch = fingerprintSwitch ?: return
                    startFingerprintEnrollment(switch)
                }
            } else
                fingerprintSwitch?.toggle()
        } else if (requestCode == 5036) {
            // Request 5036 is the ConnectBluetoothActivity started from either connect row, so the
            // status text of whichever menu is shown is redrawn.
            when (menuState) {
                SettingsMenuState.SettingsMenuReader -> refreshReaderStatus()
                SettingsMenuState.SettingsMenuPrinter -> refreshPrinterStatus()
                else -> {}
            }
            // When the screen was opened with the QR payment flag, it closes itself as soon as the
            // connect screen returns, whatever its result.
            if (openedFromQrPayment == true) {
                this.finish()
            }
        }
    }

    /**
     * Read from the "QR_Payment_Card" intent extra in onCreate; false when the extra or the extras
     * bundle is missing.
     */
    private var openedFromQrPayment: Boolean = false
    /**
     * `Activity` is created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(R.layout.activity_settings_menu)
        setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.BACK)
        
        val extras = intent.extras
        if (extras != null) {
            // When extras exist they must hold a SettingsMenuState under this key, since a
            // missing value makes the cast fail. Without extras the default SettingsMenuReader is
            // used.
            menuState = extras.getSerializable("Settings_Menu_Activity_State") as SettingsMenuState
            // Read only inside the extras branch, so without extras the field keeps its false
            // default.
            openedFromQrPayment = intent.extras?.getBoolean("QR_Payment_Card", false) ?: false
        }
        
        // Reader and printer menus get their description from the live status refresh, while the
        // others use fixed strings. A reader menu with no connected reader therefore shows an
        // empty description.
        when (menuState) {
            SettingsMenuState.SettingsMenuAccountSettings -> {
                menuSelectionRecyclerViewAdapter = SettingsMenuAdapter(buildAccountMenuRows())
                findViewById<TextView>(ViewIds.lbl_menu_title).text = getString(R.string.SETTINGS_ACCOUNT_TITLE)
                findViewById<TextView>(ViewIds.lbl_menu_desc).text = getString(R.string.SETTINGS_ACCOUNT_DESC)
            }
            SettingsMenuState.SettingsMenuReader -> {
                menuSelectionRecyclerViewAdapter = SettingsMenuAdapter(buildReaderMenuRows())
                findViewById<TextView>(ViewIds.lbl_menu_title).text = getString(R.string.SETTINGS_READER_TITLE)
                refreshReaderStatus()
            }
            SettingsMenuState.SettingsMenuPrinter -> {
                menuSelectionRecyclerViewAdapter = SettingsMenuAdapter(buildPrinterMenuRows())
                findViewById<TextView>(ViewIds.lbl_menu_title).text = getString(R.string.SETTINGS_PRINTER_TITLE)
                refreshPrinterStatus()
            }
            SettingsMenuState.SettingsMenuInformation -> {
                menuSelectionRecyclerViewAdapter = SettingsMenuAdapter(buildInformationMenuRows())
                findViewById<TextView>(ViewIds.lbl_menu_title).text = getString(R.string.SETTINGS_INFORMATION_TITLE)
                findViewById<TextView>(ViewIds.lbl_menu_desc).text = getString(R.string.SETTINGS_INFORMATION_DESC)
            }
            SettingsMenuState.SettingsMenuTutorial -> {
                menuSelectionRecyclerViewAdapter = SettingsMenuAdapter(buildTutorialMenuRows())
                findViewById<TextView>(ViewIds.lbl_menu_title).text = getString(R.string.SETTINGS_TUTORIAL_MAIN_TITLE)
                findViewById<TextView>(ViewIds.lbl_menu_desc).text = getString(R.string.SETTINGS_TUTORIAL_DESC, getString(R.string.app_name))
            }
            else -> {}
        }
        
        
        // The adapter must be assigned in the when block above before this point, since the
        // lateinit property is read here.
        menuSelectionRecyclerViewManager = LinearLayoutManager(this)
        menuRecyclerView = findViewById<RecyclerView>(R.id.menu_list_recycler_view).apply {
            // The row count is fixed for the life of the adapter, so a fixed size is declared for
            // the list.
            this.setHasFixedSize(true)
            this.layoutManager = menuSelectionRecyclerViewManager
            this.adapter = menuSelectionRecyclerViewAdapter
        }
    }
    // [ENDREGION] Standard Event Handler
    
    // [REGION] Reader Status
    /**
     * Retrieve and present the reader connection status.
     */
    fun refreshReaderStatus() {
        // Stays empty unless isPaused() returns true and a version is present. In that case the
        // empty string replaces any earlier description.
        var READER_VERSIONS = ""
        // Battery and serial lines are only added under the same condition as the version line;
        // they never appear alone.
        if (BaseDeviceManager.getInstance().isPaused() == true && BaseDeviceManager.getInstance().version != null) {
            READER_VERSIONS = resources.getString(
                R.string.SETTINGS_READER_VERSION_DESC,
                BaseDeviceManager.getInstance().version
            )
            
            // Display Battery Level
            if (AppFeature.TMS.isSupported) {
                // With both features on, the text becomes the version line, a blank line, the
                // battery line, a blank line and the serial line, because each extra part is
                // joined with "\n\n".
                val readerBatteryLevel = BaseDeviceManager.getInstance().getBatteryLevel()
                READER_VERSIONS += "\n\n" + resources.getString(
                    R.string.SETTINGS_READER_BATTERY_DESC,
                    readerBatteryLevel
                )
            }
            
            // Display Serial Number
            if (AppFeature.ReaderSettingSerialNumber.isSupported()) {
                // The serial line's value comes from getSystemVersion(), not from a separate
                // serial query.
                val serialNumber = BaseDeviceManager.getInstance().getSystemVersion()
                READER_VERSIONS += "\n\n" + resources.getString(
                    R.string.SETTINGS_READER_SERIAL_NO_DESC,
                    serialNumber
                )
            }
        }
        // Must run before the row update below, which can notify the adapter; both read
        // BaseDeviceManager state at the same moment.
        findViewById<TextView>(ViewIds.lbl_menu_desc).text = READER_VERSIONS
        // Called on every refresh, so the Disconnect row follows isPaused() each time the status
        // text changes.
        updateDisconnectRowVisibility()
    }
    
    /**
     * Retrieve and present the printer connection status.
     */
    fun refreshPrinterStatus() {
        // Shows the name of the printer the Bluetooth link is connected to, or empty text when nothing is
        // connected.
        val s = if (BluetoothController.getInstance().isConnected()) {
            (BluetoothController.getInstance() as BluetoothControllerImpl).connection?.device?.name
        } else {
            ""
        }
        // The cast requires the controller singleton to be a BluetoothControllerImpl, or a
        // ClassCastException is thrown. A missing connection, device or name gives null, which the
        // TextView shows as empty.
        findViewById<TextView>(ViewIds.lbl_menu_desc).text = s
    }
    // [ENDREGION] Reader Status
    
    // [REGION] Common Event Handler
    /**
     * Handle reader gone.
     */
    override fun onReaderDisconnected() {
        super.onReaderDisconnected()
        // Printer and other menus ignore reader loss because their description does not come from
        // reader state.
        if (menuState == SettingsMenuState.SettingsMenuReader) {
            this.refreshReaderStatus()
        }
    }
    
    /**
     * Reveal the appropriate activity by [MenuItem].
     */
    private fun handleMenuItemClick(menuItem: MenuItem) {
        // Requests that return through onActivityResult use startActivityForResult; only 5036 is
        // handled there, so the results of the PIN (5007) and language (5043) screens are ignored
        // by this class.
        when (menuItem) {
            MenuItem.SettingAccountSettingsChangePin -> {
                val intent = Intent(this, ChangePINActivity::class.java)
                intent.putExtra("Pin_View_Type_Arg", PinViewType.ChangePin)
                startActivityForResult(intent, 5007)
            }
            MenuItem.SettingAccountSettingsLanguage -> {
                startActivityForResult(
                    Intent(this, LanguageSelectionActivity::class.java),
                    5043
                )
            }
            MenuItem.SettingReaderSettingsConnect -> {
                // Before connecting again, an existing link is dropped: through BaseDeviceManager
                // when Bluetooth is enabled, or else through the USB manager when isSupported()
                // returns true. Neither happens when isPaused() is false.
                if (BaseDeviceManager.getInstance().isPaused()) {
                    if (BaseDeviceManager.getInstance().isBluetoothEnabled()) {
                        disconnectReaderAsync()
                    } else if (BaseDeviceManager.getInstance().isSupported()) {
                        releasePrinterConnectionAsync()
                    }
                }
                // The current menuState is passed on so the connect screen knows whether a reader
                // or a printer is wanted. Request 5036 makes onActivityResult refresh the status
                // when it closes.
                val intent = Intent(this, ConnectBluetoothActivity::class.java)
                intent.putExtra("Settings_Menu_Activity_State", menuState)
                startActivityForResult(intent, 5036)
            }
            MenuItem.SettingReaderSettingsDisconnect -> {
                // The description is cleared at once instead of waiting for a status refresh,
                // since the disconnect itself is handed off to MainThreadRunner.
                findViewById<TextView>(ViewIds.lbl_menu_desc).text = ""
                // Same link selection as the connect row: Bluetooth first, USB only when Bluetooth
                // is off and the device reports support.
                if (BaseDeviceManager.getInstance().isBluetoothEnabled()) {
                    disconnectReaderAsync()
                } else if (BaseDeviceManager.getInstance().isSupported()) {
                    releasePrinterConnectionAsync()
                }
            }
            MenuItem.SettingPrinterSettingsConnect -> {
                val intent = Intent(this, ConnectBluetoothActivity::class.java)
                intent.putExtra("Settings_Menu_Activity_State", menuState)
                startActivityForResult(intent, 5036)
            }
            MenuItem.SettingPrinterSettingsDisconnect -> {
                findViewById<TextView>(ViewIds.lbl_menu_desc).text = ""
                // Disconnect is skipped when no printer is connected, so tapping the row twice
                // does nothing the second time.
                if (BluetoothController.getInstance().isConnected()) {
                    BluetoothController.getInstance().disconnect()
                }
            }
            MenuItem.SettingInformationAbout -> {
                val intent = Intent(this, CustomWebViewActivity::class.java)
                
                // A configured value starting with "http" (which covers "https") is used as a full
                // URL; anything else is treated as a path under baseUrl. For example, "/about"
                // becomes baseUrl + "/about".
                if (AppInitializer.configuration2.aboutUrl.startsWith("http")){
                    intent.putExtra("Webview_Url",
                                    AppInitializer.configuration2.aboutUrl)


                }else{
                    intent.putExtra("Webview_Url",
                                    AppInitializer.configuration2.baseUrl + AppInitializer.configuration2.aboutUrl)

                }
                val title = resources.getString(R.string.APP_INFO_ABOUT)
                intent.putExtra("Webview_Title", title)
                startActivity(intent)
            }
            MenuItem.SettingInformationPrivacyPolicy -> {
                val intent = Intent(this, CustomWebViewActivity::class.java)

                // Same full-URL-or-relative-path rule as the About row, applied to the privacy
                // policy address.
                var url1: String = ""
                
                if (AppInitializer.configuration2.privacyPolicyUrl.startsWith("http")){
                    url1 = AppInitializer.configuration2.privacyPolicyUrl

                }else{
                    url1 = AppInitializer.configuration2.baseUrl + AppInitializer.configuration2.privacyPolicyUrl
                }
                
                intent.putExtra(
                    "Webview_Url",
                    url1
                )
                val title = resources.getString(R.string.APP_INFO_PRIVACY_POLICY)
                intent.putExtra("Webview_Title", title)
                startActivity(intent)
            }
            MenuItem.SettingInformationTermsOfService -> {
                // A non-empty alert message string takes priority: the dialog is shown and the
                // terms page is not opened at all.
                if (getString(R.string.PRIVACY_POLICY_ALERT_MESSAGE).isNotEmpty()) {
                    AlertDialogManager.show3(
                                         SSMPOSApp.getActiveContext(),
                                         null,
                                         AlertDialogType.AlertDialogTypeNoAction,
                                         0,
                                         resources.getString(R.string.app_name),
                                         getString(R.string.PRIVACY_POLICY_ALERT_MESSAGE),
                                         resources.getString(R.string.ALERT_BTN_OK),
                                         null
                                        )
                }else{
                    val intent = Intent(this, CustomWebViewActivity::class.java)
                    
                    val url1: String;
                    
                    // Same full-URL-or-relative-path rule as the About row, applied to the terms
                    // of service address.
                    if (AppInitializer.configuration2.termsOfServiceUrl.startsWith("http")){
                        url1 = AppInitializer.configuration2.termsOfServiceUrl

                    }else{
                        url1 = AppInitializer.configuration2.baseUrl + AppInitializer.configuration2.termsOfServiceUrl
                    }

                    intent.putExtra(
                        "Webview_Url",
                        url1
                    )
                    val title = resources.getString(R.string.APP_INFO_TERMS_OF_SERVICE)
                    intent.putExtra("Webview_Title", title)
                    startActivity(intent)
                }
            }
            MenuItem.SettingInformationAboutApp -> {
                startActivity(Intent(this, AboutAppActivity::class.java))
            }
            // All three tutorial rows open the same activity; the tapped MenuItem is passed as a
            // serializable extra to select the content.
            MenuItem.SettingTutorialHome, MenuItem.SettingTutorialPayment, MenuItem.SettingTutorialTransactionHistory -> {
                val intent = Intent(this, TutorialActivity::class.java)
                intent.putExtra("Tutorial_Menu_Item_Enum", menuItem)
                startActivity(intent)
            }
            MenuItem.SettingInformationMerchantGuide -> {
                
                // Creates or retrieves the download directory
                val downloadDir = this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                // The guide is written to the app-specific external Downloads folder, so the
                // viewer app receives it through the FileProvider grant below.
                val file = File(downloadDir, "valbeno_merchant_guide.pdf")
                // Runs on the calling thread before the viewer intent is built; the copy happens
                // only the first time, since copyMerchantGuide skips an existing file.
                copyMerchantGuide(file)

                val target = Intent(Intent.ACTION_VIEW)



                // The authority must match a FileProvider declared for this app, and the file must
                // lie under a path that provider exposes, or getUriForFile throws
                // IllegalArgumentException.
                val uri2 = FileProvider.getUriForFile(this, "com.baiduri.tap2pay.fileprovider", file)

                target.setDataAndType(uri2, "application/pdf")


                // Gives the receiving PDF viewer temporary read access to the content URI; without
                // it the viewer cannot open the file.
                target.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                
                startActivity(target)
                
            }
            else -> {}
        }
    }
    
    /**
     * Perform action by [MenuItem].
     */
    private fun handleToggleMenuItem(menuItem: MenuItem, v: SwitchCompat) {
        when (menuItem) {
            MenuItem.SettingAccountSettingsFingerprintAccess -> {
                // Marks that a toggle started the flow; performFingerprintEnrollment does nothing
                // unless this is set.
                fingerprintPending = true
                fingerprintSwitch = v
                // The change must be confirmed by a level 2 login first; the stored switch lets
                // onActivityResult update it once the login returns.
                val loginActivity = Intent(this, LoginActivity::class.java)
                loginActivity.putExtra(
                    "Login_Activity_Type",
                    LoginActivity.LoginActivityType.LoginActivityTypeLoginLevel2
                )
                loginActivity.putExtra(
                    "From_Activity_Code",
                    5026
                )
                // The same code is sent as an extra and used as the request code; onActivityResult
                // expects it as both the request code and a successful result code.
                startActivityForResult(loginActivity, 5026)
            }
            else -> {}
        }
    }
    // [ENDREGION] Common Event Handler
    
    // region  Fingerprint
    /**
     * Initiate the fingerprint enrollment process.
     */
    private fun startFingerprintEnrollment(v: SwitchCompat) {
        // When fingerprint is not available, nothing happens and the switch stays in its flipped
        // state.
        if (isFingerprintAvailable()) {
            // Enrollment runs 500 ms later on the main thread through MainThreadRunner, not inside
            // onActivityResult.
            MainThreadRunner.postDelayed({ performFingerprintEnrollment(this, v) }, 500L)
        }
    }
    
    /**
     * Unchecks the switch and disables fingerprint in [UserSession].
     */
    private fun resetFingerprintSwitch(switch: SwitchCompat) {
        // Returns both the control and the stored preference to the off state so they agree after
        // a failure.
        switch.isChecked = false
        UserSession.getInstance().isFingerprintEnabled = false
    }
    
    /**
     * Perform fingerprint enrollment
     *
     * @see [resetFingerprintSwitch]
     */
    private fun performFingerprintEnrollment(activity: SettingsMenuActivity, switch: SwitchCompat) {
        // Only reached from onActivityResult when the flag was false, so the inversion below turns
        // it on: false becomes true.
        if (fingerprintPending) {
            try {
                FingerprintChecker.enroll(activity)
                // The flag is inverted only after enroll returns without throwing, so a failed
                // enrollment never changes it here.
                UserSession.getInstance().isFingerprintEnabled = !UserSession.getInstance()
                    .isFingerprintEnabled
            } catch (e: ReaderException) {
                // Any ReaderException turns the feature off before the message is chosen, whatever
                // the code.
                resetFingerprintSwitch(switch)
                AppInitializer.logger2.info("performFingerprintEnrollment error :: ${e.primaryInfo}")
                // primaryInfo is compared ignoring case. Two specific values each get their own
                // toast, and every other value gets a dialog with the failure text followed by the
                // value in parentheses.
                if (e.primaryInfo.equals("9957", true))
                    Toast.makeText(this,
                                   getString(R.string.FINGER_PRINT_POPUP_ERROR_LOCK_SCREEN_NOT_SETUP),
                                   Toast.LENGTH_LONG).show()
                else if (e.primaryInfo.equals("9956", true))
                    Toast.makeText(this, getString(R.string.FINGER_PRINT_POPUP_ERROR_FINGERPRINT_NOT_ENROLLED),
                                   Toast.LENGTH_LONG).show()
                else
                    AlertDialogManager.show3(
                                         SSMPOSApp.getActiveContext(),
                                         null,
                                         AlertDialogType.AlertDialogTypeNoAction,
                                         0,
                                         resources.getString(R.string.app_name),
                                         getString(R.string.FINGER_PRINT_POPUP_ERROR_FAILED_TO_INITIALIZE) + "(${e.primaryInfo})",
                                         resources.getString(R.string.ALERT_BTN_OK),
                                         null
                                        )
            }
        }
    }
    // endregion
    
    // region  Menu Creation Helper Method
    /**
     * Test if fingerprint feature is enabled.
     */
    private fun isFingerprintAvailable(): Boolean {
        // Both checks must pass; this same test decides whether the fingerprint row is built and
        // whether enrollment starts.
        return CoreUtil.isAlwaysEnabled() && FingerprintChecker.isFingerprintAvailable(applicationContext)
    }
    
    /**
     * Kept as a field, not a local list: each buildReaderMenuRows call appends two more rows,
     * while indices 0 and 1 always remain the first Connect and Disconnect objects handed to the
     * adapter.
     */
    private val readerMenuRows: ArrayList<MenuSelectionRowVO> = ArrayList()
    
    /**
     * List of [MenuSelectionRowVO] for menu display.
     */
    private fun buildReaderMenuRows(): Array<MenuSelectionRowVO> {
        // Connect gets an arrow and Disconnect gets NoButton; both are tappable and lead to
        // handleMenuItemClick.
        val settingsReaderSettingsConnect: MenuItem = MenuItem.SettingReaderSettingsConnect
        readerMenuRows.add(
            MenuSelectionRowVO(settingsReaderSettingsConnect,
                               resources.getString(settingsReaderSettingsConnect.stringID),
                               RecyclerViewSelectionRowButton.RightArrowButton)
                          )
        val settingsReaderSettingsDisconnect: MenuItem = MenuItem.SettingReaderSettingsDisconnect
        readerMenuRows.add(
            MenuSelectionRowVO(settingsReaderSettingsDisconnect,
                               resources.getString(settingsReaderSettingsDisconnect.stringID),
                               RecyclerViewSelectionRowButton.NoButton)
                          )
        // The array copies the row references, so element 1 of any later call is the same
        // Disconnect object the adapter holds. updateDisconnectRowVisibility relies on this.
        return readerMenuRows.toTypedArray()
    }
    
    /**
     * List of [MenuSelectionRowVO] for menu display.
     */
    private fun buildPrinterMenuRows(): Array<MenuSelectionRowVO> {
        // A fresh list on every call, unlike the reader rows, so printer rows are never shared
        // between calls.
        val rows = ArrayList<MenuSelectionRowVO>()
        
        val settingsPrinterSettingsConnect: MenuItem = MenuItem.SettingPrinterSettingsConnect
        rows.add(
            MenuSelectionRowVO(settingsPrinterSettingsConnect,
                               resources.getString(settingsPrinterSettingsConnect.stringID),
                               RecyclerViewSelectionRowButton.RightArrowButton)
                )
        
        val settingsPrinterSettingsDisconnect: MenuItem = MenuItem.SettingPrinterSettingsDisconnect
        rows.add(
            MenuSelectionRowVO(settingsPrinterSettingsDisconnect,
                               resources.getString(settingsPrinterSettingsDisconnect.stringID),
                               RecyclerViewSelectionRowButton.NoButton)
                )
        
        return rows.toTypedArray()
    }
    
    /**
     * List of [MenuSelectionRowVO] for menu display.
     */
    private fun buildInformationMenuRows(): Array<MenuSelectionRowVO> {
        
        val rows = ArrayList<MenuSelectionRowVO>()
        
        // Fixes the display order for the default branch: About, privacy policy, terms of service,
        // then about app.
        val settingsInformationMenu = arrayOf(
            MenuItem.SettingInformationAbout,
            MenuItem.SettingInformationPrivacyPolicy,
            MenuItem.SettingInformationTermsOfService,
            MenuItem.SettingInformationAboutApp)
        
        // With this feature the About row is never added and the order changes to about app,
        // privacy policy, terms. Privacy and terms still need a non-empty URL.
        if (AppFeature.MatchRefundNonCardPresent.isSupported) {
            rows.add(
                MenuSelectionRowVO(
                    MenuItem.SettingInformationAboutApp,
                    resources.getString(MenuItem.SettingInformationAboutApp.stringID),
                    RecyclerViewSelectionRowButton.RightArrowButton
                )
            )
            
            if (AppInitializer.configuration2.privacyPolicyUrl.isNotEmpty()) {
                rows.add(
                    MenuSelectionRowVO(
                        MenuItem.SettingInformationPrivacyPolicy,
                        resources.getString(MenuItem.SettingInformationPrivacyPolicy.stringID),
                        RecyclerViewSelectionRowButton.RightArrowButton
                    )
                )
            }
            
            if (AppInitializer.configuration2.termsOfServiceUrl.isNotEmpty()) {
                rows.add(
                    MenuSelectionRowVO(
                        MenuItem.SettingInformationTermsOfService,
                        resources.getString(MenuItem.SettingInformationTermsOfService.stringID),
                        RecyclerViewSelectionRowButton.RightArrowButton
                    )
                )
            }
        } else {
            // Rows are skipped, not hidden, so an empty URL leaves no gap. For example, with both
            // URLs empty and the About layout feature off, only the about app row is built.
            for (settingsInformation in settingsInformationMenu) {
                if (settingsInformation == MenuItem.SettingInformationAbout) {
                    if (LayoutFeature.SettingInformationShowAboutMerchant.isSupported && AppInitializer.configuration2.aboutUrl.isNotEmpty()) {
                        rows.add(
                            MenuSelectionRowVO(
                                MenuItem.SettingInformationAbout,
                                resources.getString(MenuItem.SettingInformationAbout.stringID),
                                RecyclerViewSelectionRowButton.RightArrowButton
                            )
                        )
                    }
                } else if (settingsInformation == MenuItem.SettingInformationPrivacyPolicy) {
                    if (AppInitializer.configuration2.privacyPolicyUrl.isNotEmpty()) {
                        rows.add(
                            MenuSelectionRowVO(
                                MenuItem.SettingInformationPrivacyPolicy,
                                resources.getString(MenuItem.SettingInformationPrivacyPolicy.stringID),
                                RecyclerViewSelectionRowButton.RightArrowButton
                            )
                        )
                    }
                } else if (settingsInformation == MenuItem.SettingInformationTermsOfService) {
                    if (AppInitializer.configuration2.termsOfServiceUrl.isNotEmpty()) {
                        rows.add(
                            MenuSelectionRowVO(
                                MenuItem.SettingInformationTermsOfService,
                                resources.getString(MenuItem.SettingInformationTermsOfService.stringID),
                                RecyclerViewSelectionRowButton.RightArrowButton
                            )
                        )
                    }
                } else {
                    // Only SettingInformationAboutApp reaches this branch, so it is always present
                    // in the default layout.
                    rows.add(
                        MenuSelectionRowVO(
                            settingsInformation,
                            resources.getString(settingsInformation.stringID),
                            RecyclerViewSelectionRowButton.RightArrowButton
                        )
                    )
                }
            }
            
        }
        
        return rows.toTypedArray()
    }
    
    /**
     * List of [MenuSelectionRowVO] for menu display.
     */
    private fun buildAccountMenuRows(): Array<MenuSelectionRowVO> {
        
        // Rows are added in the order fingerprint, language, change PIN, each only when its
        // condition holds; with none of them the menu is empty.
        val rows = ArrayList<MenuSelectionRowVO>()
        if (isFingerprintAvailable()) { // Only include fingerprint option when it is available
            // A ToggleButton row, so taps go through the switch. The current session fingerprint
            // flag is passed as the last argument.
            rows.add(
                MenuSelectionRowVO(false,
                                   RecyclerViewSelectionRowButton.ToggleButton,
                                   MenuItem.SettingAccountSettingsFingerprintAccess,
                                   resources.getString(MenuItem.SettingAccountSettingsFingerprintAccess.stringID),
                                   getString(R.string.SETTINGS_FINGERPRINT),
                                   0,
                                   UserSession.getInstance().isFingerprintEnabled)
                    )
        }
        
        if (AppFeature.LanguageSelection.isSupported()) {
            // Adding the Language selection menu here
            val settingsAccountLanguage: MenuItem = MenuItem.SettingAccountSettingsLanguage
            rows.add(
                MenuSelectionRowVO(settingsAccountLanguage,
                                   resources.getString(settingsAccountLanguage.stringID),
                                   RecyclerViewSelectionRowButton.RightArrowButton)
                    )
        }
        
        // Check whether we need to show the change PIN menu.
        if (AppFeature.ChangePinInSettings.isSupported()) {
            // Only added when the feature allows it; the row opens ChangePINActivity in change-PIN
            // mode.
            val settingsAccountChangePin: MenuItem = MenuItem.SettingAccountSettingsChangePin
            rows.add(
                MenuSelectionRowVO(settingsAccountChangePin,
                                   resources.getString(settingsAccountChangePin.stringID),
                                   RecyclerViewSelectionRowButton.RightArrowButton)
                    )
        }
        
        return rows.toTypedArray()
    }
    
    /**
     * List of [MenuSelectionRowVO] for menu display.
     */
    private fun buildTutorialMenuRows(): Array<MenuSelectionRowVO> {
        
        val rows = ArrayList<MenuSelectionRowVO>()
        
        val tutorialItems = arrayOf(
            MenuItem.SettingTutorialHome,
            MenuItem.SettingTutorialPayment,
            MenuItem.SettingTutorialTransactionHistory)
        
        for (item in tutorialItems) {
            // Home and payment are always built; the transaction history tutorial needs its layout
            // feature.
            if (item != MenuItem.SettingTutorialTransactionHistory || LayoutFeature.TransactionHistoryTutorial.isSupported()) {
                rows.add(MenuSelectionRowVO(item, resources.getString(item.stringID), RecyclerViewSelectionRowButton.RightArrowButton))
            }
        }
        return rows.toTypedArray()
    }
    // endregion
    
    // region  File Handling
    /**
     * Merchant Guide copier.
     */
    private fun copyMerchantGuide(target: File) {
        // An existing file is kept, so a guide copied once is reused and never refreshed by this
        // method.
        if (!target.exists()) {
            // The raw resource is found by name at run time; if no resource has that name,
            // getIdentifier returns 0 and openRawResource throws Resources.NotFoundException.
            val inp =
                resources.openRawResource(resources.getIdentifier("fasstap_merchant_guide_v1_100720_update_8_0",
                                                              "raw",
                                                              packageName))
            // Both streams are closed by use even if the copy throws; a partial file left behind
            // would be treated as complete on the next call.
            inp.use { input -> FileOutputStream(target).use { output -> input.copyTo(output) } }
        }
    }
    // endregion
    
    // region  State
    /**
     * [SettingsMenuState] passed in from the starting `Activity`.
     */
    private var menuState: SettingsMenuState = SettingsMenuState.SettingsMenuReader
    // endregion
    
    // region  Properties
    // region   Fingerprint
    /**
     * Fingerprint `Switch` to enable or disable local fingerprint function
     * @see SettingsMenuAdapter.onSwitchClick
     * @see resetFingerprintSwitch
     */
    private var fingerprintSwitch: SwitchCompat? = null
    
    /**
     * Set once the fingerprint switch was toggled; enrollment only runs when it is set.
     * @see onActivityResult
     */
    private var fingerprintPending = false
    // endregion
    
    // region   View
    /**
     * `RecyclerView` listing the menu rows.
     */
    private lateinit var menuRecyclerView: RecyclerView
    
    /**
     * `Adapter` that maps [MenuItem] to `View`.
     */
    private lateinit var menuSelectionRecyclerViewAdapter: RecyclerView.Adapter<*>
    
    /**
     * `LayoutManager` for `RecyclerView`.
     */
    private lateinit var menuSelectionRecyclerViewManager: RecyclerView.LayoutManager
    // endregion
    // endregion

    private fun updateDisconnectRowVisibility() {
        // When the feature is on, the Disconnect row keeps whatever visibility it was built with.
        if (LayoutFeature.DisconnectReaderAlwaysVisible.isSupported() == false) {
            // A new build appends rows, but index 1 is still the adapter's original Disconnect
            // object, so this assignment changes the row the list shows. It is visible only while
            // isPaused() returns true.
            buildReaderMenuRows()[1].shouldShowRow = BaseDeviceManager.getInstance().isPaused()
            // Rebinds position 1 so the adapter applies VISIBLE or GONE from the updated
            // shouldShowRow.
            menuSelectionRecyclerViewAdapter.notifyItemChanged(1)
        }
    }

    // region Private operations

    private fun disconnectReader() {
        // Drops the reader link held by BaseDeviceManager; used on the Bluetooth path of the
        // connect and disconnect rows.
        BaseDeviceManager.getInstance().disconnect()
    }

    private fun releasePrinterConnection() {
        // Drops the USB link; chosen only when Bluetooth is off and BaseDeviceManager reports
        // isSupported().
        UsbHandlerManager.getInstance().disconnect()
    }

    private fun disconnectReaderAsync() {
        // Handed to MainThreadRunner.execute instead of being called inline from the click
        // handler.
        MainThreadRunner.execute { disconnectReader() }
    }

    private fun releasePrinterConnectionAsync() {
        // Same hand-off as the reader disconnect, for the USB path.
        MainThreadRunner.execute { releasePrinterConnection() }
    }

    // endregion

}
