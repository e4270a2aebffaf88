/*
 * Shows a settings menu as a vertical list whose rows depend on feature flags, session and device
 * state, and routes each tapped row to a settings screen, the support screen, a file-generation
 * call or a logout confirmation. onCreate builds the row array once and wraps it in MenuAdapter,
 * onCreateView makes the layout manager, and onViewCreated fills the user and terminal labels and
 * attaches both to the RecyclerView, so both objects must exist before the view is created. The
 * logout row opens a two-button dialog with this fragment as the callback, and onButtonClick
 * resets the session when the positive button answers action 1027.
 */
package app.ui.payment

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.attestation.CoreUtil
import app.device.FingerprintChecker
import app.config2.UserSession
import cardreader.BaseDeviceManager
import app.pelrefen.setOnSafeClickListener
import app.setup.AppInitializer
import app.base.BaseFragment
import app.ui.dialog.AlertDialogCallback
import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType
import com.baiduri.tap2pay.R
import mpos.model.AppConfig
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums
import my.com.elnefen.mpos.model.vo.MenuSelectionRowVO
import my.com.elnefen.mpos.ui.settings.SettingsMenuActivity
import my.com.elnefen.mpos.ui.settings.SupportActivity

/**
 * Implements AlertDialogCallback so that dialogs this fragment opens report their button presses
 * back to onButtonClick.
 */
class SettingsMenuFragment : BaseFragment(), AlertDialogCallback {
    private var settingsIndex: Int = AppConfig.getInstance().currentIndex
    private lateinit var recyclerView: RecyclerView
    private lateinit var menuSelectionRecyclerViewManager: RecyclerView.LayoutManager
    /**
     * Created in onCreate and kept for the fragment's whole life, so the same adapter instance is
     * reattached each time a new view is created.
     */
    private lateinit var menuSelectionRecyclerViewAdapter: RecyclerView.Adapter<*>

    /**
     * Any other button, or any other action ID, is ignored; only a positive answer to the logout
     * dialog triggers the reset.
     */
    override fun onButtonClick(buttonType: Int, actionID: Int) {
        // 1027 identifies the logout confirmation dialog
        if (actionID == 1027 && buttonType == DialogInterface.BUTTON_POSITIVE) {
            SSMPOSApp.resetSession()
        }
    }

    /**
     * Binds a fixed array that is never changed after construction, so the item count always
     * equals the array size.
     */
    inner class MenuAdapter(private val myDataset: Array<MenuSelectionRowVO>) : RecyclerView.Adapter<MenuAdapter.MenuViewHolder>() {
        inner class MenuViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Captures the label's original colour list when the holder is created, so that a
             * holder reused after showing the red logout row can be restored to its normal colour.
             */
            val defaultTextColors = view.findViewById<TextView>(R.id.lbl_row_name).textColors
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder {
            val view: View = LayoutInflater.from(parent.context).inflate(R.layout.viewholder_menu_selection_row, parent, false) as View

            return MenuViewHolder(view)
        }

        override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
            holder.itemView.findViewById<TextView>(R.id.lbl_row_name).text = myDataset[position].rowTitle

            // Only the logout row is tinted red; the else branch is needed because holders are
            // recycled between positions.
            if (myDataset[position].menuItem === Enums.MenuItem.SettingLogOut) {
                holder.itemView.findViewById<TextView>(R.id.lbl_row_name).setTextColor(ContextCompat.getColor(activity as Activity, R.color.colorRed))
            } else {
                holder.itemView.findViewById<TextView>(R.id.lbl_row_name).setTextColor(holder.defaultTextColors)
            }

            // Each listener captures the bound position and looks up that row's menu item only
            // when the row is tapped.
            holder.itemView.setOnSafeClickListener {
                openMenuItem(myDataset[position].menuItem)
            }

            // The row's button type decides whether the arrow shows: NoButton hides it, and any
            // other value shows it. In the list built below, only the generate-random and logout
            // rows use NoButton.
            when(myDataset[position].rightButton) {
                Enums.RecyclerViewSelectionRowButton.NoButton -> {
                    holder.itemView.findViewById<ImageView>(R.id.image_arrow_right).visibility = View.GONE
                    holder.itemView.setOnSafeClickListener {
                        openMenuItem(myDataset[position].menuItem)
                    }
                }

                else -> {
                    holder.itemView.findViewById<ImageView>(R.id.image_arrow_right).visibility = View.VISIBLE
                    holder.itemView.setOnSafeClickListener {
                        openMenuItem(myDataset[position].menuItem)
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            return myDataset.size
        }
    }

    /**
     * Rows are added in a fixed display order; Information, Contact Us and Log Out are always
     * present, and the others are conditional. For example, with no fingerprint or language
     * feature, no mPOS support, no printer feature, HideTutorial supported and random generation
     * disabled, the result is three rows: Information, Contact Us and Log Out.
     */
    private fun buildMenuRows(): Array<MenuSelectionRowVO> {
        val rows = mutableListOf<MenuSelectionRowVO>()
        // Because && binds tighter than ||, the row appears when fingerprint hardware is available
        // and the fingerprint feature is supported, or when language selection alone is supported.
        if (FingerprintChecker.isFingerprintAvailable(activity) && Enums.AppFeature.Fingerprint.isSupported() || Enums.AppFeature.LanguageSelection.isSupported()) {
            rows.add(MenuSelectionRowVO(
                true, Enums.RecyclerViewSelectionRowButton.RightArrowButton, Enums.MenuItem.SettingAccountSettings,
                resources.getString(Enums.MenuItem.SettingAccountSettings.stringID), "", 2131230988, false))
        }

        // The session must support mPOS, and the device manager must report either Bluetooth
        // enabled or supported.
        if (UserSession.getInstance().isMposSupported && (BaseDeviceManager.getInstance().isBluetoothEnabled
                || BaseDeviceManager.getInstance().isSupported)) {
            rows.add(MenuSelectionRowVO(true, Enums.RecyclerViewSelectionRowButton.RightArrowButton,
                Enums.MenuItem.SettingReaderSettings, resources.getString(Enums.MenuItem.SettingReaderSettings.stringID), "", 2131230988, false))
        }

        // The printer row is added only when the printer feature is supported and
        // AppInitializer.printer is still null.
        if (Enums.AppFeature.Printer.isSupported() && AppInitializer.printer == null) {
            rows.add(MenuSelectionRowVO(true, Enums.RecyclerViewSelectionRowButton.RightArrowButton,
                Enums.MenuItem.SettingPrinterSettings,
                resources.getString(Enums.MenuItem.SettingPrinterSettings.stringID), "", 2131230988, false))
        }

        rows.add(MenuSelectionRowVO(true, Enums.RecyclerViewSelectionRowButton.RightArrowButton,
            Enums.MenuItem.SettingInformation, resources.getString(Enums.MenuItem.SettingInformation.stringID), "", 2131230988, false))

        // The tutorial is hidden when the HideTutorial feature is supported.
        if (!Enums.AppFeature.HideTutorial.isSupported()) {
            rows.add(
                MenuSelectionRowVO(
                    true, Enums.RecyclerViewSelectionRowButton.RightArrowButton,
                    Enums.MenuItem.SettingTutorial, resources.getString(Enums.MenuItem.SettingTutorial.stringID), "", 2131230988, false)
            )
        }

        rows.add(MenuSelectionRowVO(true, Enums.RecyclerViewSelectionRowButton.RightArrowButton,
            Enums.MenuItem.SettingContactUs, resources.getString(Enums.MenuItem.SettingContactUs.stringID), "", 2131230988, false))

        // The same flag is checked again in openMenuItem at tap time.
        if (AppInitializer.configuration2.isGenerateRandomEnabled) {
            rows.add(
                MenuSelectionRowVO(
                    true, Enums.RecyclerViewSelectionRowButton.NoButton,
                    Enums.MenuItem.SettingGenerateRandom, resources.getString(Enums.MenuItem.SettingGenerateRandom.stringID), "", 2131230988, false)
            )
        }
        rows.add(MenuSelectionRowVO(true, Enums.RecyclerViewSelectionRowButton.NoButton,
            Enums.MenuItem.SettingLogOut, resources.getString(Enums.MenuItem.SettingLogOut.stringID), "", 2131230988, false))

        return rows.toTypedArray()
    }

    /**
     * The four settings entries reuse SettingsMenuActivity and differ only in the state extra
     * under "Settings_Menu_Activity_State". Menu items not listed here return without doing
     * anything.
     */
    private fun openMenuItem(menuItem: Enums.MenuItem) {
        when (menuItem) {
            Enums.MenuItem.SettingAccountSettings -> {
                val intent = Intent(activity, SettingsMenuActivity::class.java).apply {
                    putExtra("Settings_Menu_Activity_State", SettingsMenuActivity.SettingsMenuState.SettingsMenuAccountSettings)
                }
                startActivity(intent)
            }

            Enums.MenuItem.SettingReaderSettings -> {
                val intent = Intent(activity, SettingsMenuActivity::class.java).apply {
                    putExtra("Settings_Menu_Activity_State", SettingsMenuActivity.SettingsMenuState.SettingsMenuReader)
                }
                startActivity(intent)
            }

            Enums.MenuItem.SettingPrinterSettings -> {
                val intent = Intent(activity, SettingsMenuActivity::class.java).apply {
                    putExtra("Settings_Menu_Activity_State", SettingsMenuActivity.SettingsMenuState.SettingsMenuPrinter)
                }
                startActivity(intent)
            }

            Enums.MenuItem.SettingInformation -> {
                val intent = Intent(activity, SettingsMenuActivity::class.java).apply {
                    putExtra("Settings_Menu_Activity_State", SettingsMenuActivity.SettingsMenuState.SettingsMenuInformation)
                }
                startActivity(intent)
            }

            Enums.MenuItem.SettingTutorial -> {
                val intent = Intent(activity, SettingsMenuActivity::class.java).apply {
                    putExtra("Settings_Menu_Activity_State", SettingsMenuActivity.SettingsMenuState.SettingsMenuTutorial)
                }
                startActivity(intent)
            }

            Enums.MenuItem.SettingContactUs -> {
                val intent = Intent(activity, SupportActivity::class.java)
                startActivity(intent)
            }

            Enums.MenuItem.SettingGenerateRandom -> {
                // Rechecked at tap time, so if the flag has been cleared since the rows were
                // built, tapping the row does nothing.
                if (AppInitializer.configuration2.isGenerateRandomEnabled) {
                    CoreUtil.generateRandomFile(SSMPOSApp.getActiveContext())
                }
            }

            Enums.MenuItem.SettingLogOut -> {
                // Passes this fragment as the callback and 1027 as the action ID, which is the
                // pair onButtonClick tests for; all texts are read through the active context.
                AlertDialogManager.show3(SSMPOSApp.getActiveContext(), this, AlertDialogType.AlertDialogTypeTwoButtonsTwoActions,
                    1027,
                    SSMPOSApp.getActiveContext().getString(R.string.ALERT_LOGOUT_TITLE),
                    SSMPOSApp.getActiveContext().getString(R.string.ALERT_LOGOUT_MSG),
                    SSMPOSApp.getActiveContext().getString(R.string.ALERT_BTN_YES),
                    SSMPOSApp.getActiveContext().getString(R.string.ALERT_BTN_NO))
            }
            else -> {
                return
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Rows reflect the state at fragment creation; they are not rebuilt when only the view is
        // recreated.
        menuSelectionRecyclerViewAdapter = MenuAdapter(buildMenuRows())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        prepareView()

        val view = inflater.inflate(R.layout.fragment_more, container, false)
        // A new manager is made for every view, because a RecyclerView LayoutManager can be
        // attached to only one RecyclerView at a time.
        menuSelectionRecyclerViewManager = LinearLayoutManager(SSMPOSApp.getActiveContext())

        return view
    }

    override fun onDestroyView() {
        // Clearing the adapter lets the retained adapter unregister from the destroyed
        // RecyclerView before the view goes away.
        recyclerView.adapter = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A null user ID is shown as empty text, and the safe call skips the update if the label
        // is absent from the layout.
        requireView().findViewById<TextView>(R.id.lbl_user_id)?.setText(UserSession.getInstance().userId ?: "")

        // When the CustomContactUs feature is supported, the custom terminal and merchant IDs are
        // shown; otherwise the stored terminal ID and merchant ID are shown.
        if (Enums.AppFeature.CustomContactUs.isSupported()) {
            requireView().findViewById<TextView>(R.id.lbl_tid_id)?.setText(UserSession.getInstance().customTerminalId ?: "")
            requireView().findViewById<TextView>(R.id.lbl_mid_id)?.setText(UserSession.getInstance().customMerchantId ?: "")
        } else {
            requireView().findViewById<TextView>(R.id.lbl_tid_id)?.setText(UserSession.getInstance().storedTerminalId ?: "")
            requireView().findViewById<TextView>(R.id.lbl_mid_id)?.setText(UserSession.getInstance().merchantId ?: "")
        }

        recyclerView = requireView().findViewById<RecyclerView>(R.id.settings_recyclerView).apply {
            // The row count never changes for the adapter's lifetime, which fits a fixed-size
            // RecyclerView.
            setHasFixedSize(true)
            layoutManager = menuSelectionRecyclerViewManager
            adapter = menuSelectionRecyclerViewAdapter
        }
    }
}
