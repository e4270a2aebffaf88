/*
 * Shows the no-connection screen and leaves it once checkConnectivity reports a connection, by
 * asking ViewControlManager to reopen the history or notification tab, or the payment tab in any
 * other case. Two watchers trigger that check. A default-network callback is registered in
 * onCreateView through setupView and released in onDestroyView. A CONNECTIVITY_ACTION broadcast
 * receiver is registered in onResume and released in onDestroy. The receiverRegistered flag stops
 * repeated onResume calls from registering the receiver twice and turns a second unregister into a
 * no-op. A settings button opens the system wireless settings.
 */
package app.transactionhistory

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.base.BaseFragment
import com.baiduri.tap2pay.R.id as ViewIds
import app.navigation.ViewControlManager
import util.ConnectivityChecker
import com.baiduri.tap2pay.R
import com.google.android.material.button.MaterialButton
import my.com.elnefen.mpos.SSMPOSApp

class NoInternetFragment : BaseFragment() {

    val connectivityReceiver = ConnectivityReceiver()
    var settingsButton: MaterialButton? = null
    var receiverRegistered = false
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * This is a nested class with no fragment reference, so it reads the tab straight from the
     * ViewControlManager object. Its decision repeats selectDefaultTab.
     */
    class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Check if there’s any active network
            if (ConnectivityChecker.checkConnectivity(context) != null) {
                // No internet
                val vcm: ViewControlManager = ViewControlManager
                // This acts only when checkConnectivity returns non-null. A selected history or
                // notification tab is reopened as it is, and every other tab type ends on the
                // payment tab.
                if (vcm.tabType == ViewControlManager.TabType.SSMPOSTabTypeTransactionHistory) {
                    vcm.openTab(ViewControlManager.TabType.SSMPOSTabTypeTransactionHistory)
                } else {
                    if (vcm.tabType == ViewControlManager.TabType.SSMPOSTabTypeNotification) {
                        vcm.openTab(ViewControlManager.TabType.SSMPOSTabTypeNotification)
                    } else {
                        vcm.openTab(ViewControlManager.TabType.SSMPOSTabTypePayment)
                    }
                }
            }
        }
    }

    override fun clearViews() {
        // Called from onDestroyView, so cached views are dropped together with the view hierarchy
        // they belong to.
        viewCache.clear()
    }

    /**
     * Maps an int key to a view and is emptied by clearViews. Nothing in this class adds entries.
     */
    var viewCache: MutableMap<Int, View> = mutableMapOf()

    /**
     * Starts the system wireless settings screen through the app's active context, not the
     * fragment's own context.
     */
    fun openWirelessSettings() {
        val context = SSMPOSApp.getActiveContext()
        val intent = Intent(Settings.ACTION_WIRELESS_SETTINGS)
        context.startActivity(intent)
    }

    fun setupView(view: View) {
        settingsButton = view.findViewById(ViewIds.settingsButton)

        settingsButton?.setOnClickListener { onSettingsClicked(it) }

        // register a NetworkCallback for default network changes
        val cm = activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Both onAvailable and onLost re-run selectDefaultTab, which checks connectivity itself,
        // so a lost network leaves this screen showing. The callback is stored in networkCallback
        // so onDestroyView can unregister the same instance.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                onNetworkChanged()
            }

            override fun onLost(network: Network) {
                onNetworkChanged()
            }
        }
        networkCallback = callback
        cm.registerDefaultNetworkCallback(callback)
    }

    private fun onNetworkChanged() {
        selectDefaultTab()
    }

    private fun onSettingsClicked(view: View) {
        openWirelessSettings()
    }

    fun selectDefaultTab() {
        // A null result from checkConnectivity leaves this screen in place. requireContext makes
        // this call valid only while the fragment is attached.
        if (ConnectivityChecker.checkConnectivity(requireContext()) != null) {
            // stay on the history or notification tab, otherwise go to payment
            val vcm: ViewControlManager = ViewControlManager
            if (vcm.tabType == ViewControlManager.TabType.SSMPOSTabTypeTransactionHistory) {
                vcm.openTab(ViewControlManager.TabType.SSMPOSTabTypeTransactionHistory)
            } else {
                if (vcm.tabType == ViewControlManager.TabType.SSMPOSTabTypeNotification) {
                    vcm.openTab(ViewControlManager.TabType.SSMPOSTabTypeNotification)
                } else {
                    vcm.openTab(ViewControlManager.TabType.SSMPOSTabTypePayment)
                }
            }
        }
    }

    fun registerReceiver() {
        if (!receiverRegistered) {
            // From Android 13 (API 33), a receiver registered at runtime must pass an export flag.
            // Older releases use the two-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requireContext().registerReceiver(
                    connectivityReceiver,
                    IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),
                    Context.RECEIVER_EXPORTED
                )
            } else {
                requireContext().registerReceiver(
                    connectivityReceiver,
                    IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
                )
            }
            // The flag is set only after registering succeeds, so a registration that throws is
            // retried on the next onResume.
            receiverRegistered = true
        }
    }

    fun unregisterReceiver2() {
        if (receiverRegistered) {
            requireContext().unregisterReceiver(connectivityReceiver)
            receiverRegistered = false
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // prepareView comes from BaseFragment and runs before the layout is inflated.
        prepareView()

        val view = inflater.inflate(R.layout.fragment_no_internet, container, false)
        setupView(view)

        return view
    }

    override fun onResume() {
        super.onResume()
        registerReceiver()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the field afterwards means a later onDestroyView on a reused fragment does not
        // unregister the same callback again. A new one is made when onCreateView runs.
        networkCallback?.let {
            val cm = activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.unregisterNetworkCallback(it)
        }
        networkCallback = null
        clearViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The broadcast receiver outlives the view and is released only here. Because of the
        // guarded register in onResume, it is registered at most once between onResume and
        // onDestroy.
        unregisterReceiver2()
    }
}
