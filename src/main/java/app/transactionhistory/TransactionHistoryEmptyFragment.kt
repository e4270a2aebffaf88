/*
 * Shows the empty, search-empty or error state of a transaction history tab, with an optional
 * action button. create stores the state both in fields and in the argument bundle. onCreate reads
 * the state back from the bundle and binds the parent fragment as listener; onCreateView then
 * inflates the layout, finds the views and applies the state. In the error state the button asks
 * the parent to retry, in the default state it opens the payment tab, and in both it is hidden
 * while the session holds a third-party request.
 */
package app.transactionhistory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.baiduri.tap2pay.R
import com.google.android.material.button.MaterialButton

import com.baiduri.tap2pay.R.id as ViewIds
import app.navigation.ViewControlManager
import app.auth2.SessionState
import app.transactionhistory.TransactionHistoryTab.TransactionHistoryTabType

import my.com.elnefen.mpos.SSMPOSApp

/**
 * A simple [Fragment] subclass.
 * Use the [TransactionHistoryEmptyFragment.create] factory method to
 * create an instance of this fragment.
 */
class TransactionHistoryEmptyFragment : Fragment() {

    /* Transaction History Listener */
    interface TransactionHistoryEmptyFragmentListener {
        /**
         * Called when the try-again button of the error state is tapped.
         */
        fun onRetry()
    }

    // type of empty list
    private var emptyType : TransactionHistoryEmptyType? = null
    // optional description text
    private var detailText : String? = null
    // optional title text
    private var titleText : String? = null
    // tab type
    private var tabType : TransactionHistoryTabType? = null

    // for communication to parent fragment
    private var listener : TransactionHistoryEmptyFragmentListener? = null

    // Views
    private var messageText : TextView  ?= null
    /**
     * View references stay null until bindViews runs in onCreateView, so every use goes through a
     * safe call.
     */
    private var actionButton : Button ?= null
    private var iconView : ImageView ?= null

    // Factory Method Constructor
    companion object Factory {
        /**
         * The bundle keys written here must match those read in onCreate.
         */
        fun create(
            transactionHistoryEmptyType: TransactionHistoryEmptyType,
            detailText: String?,
            titleText: String?,
            transactionHistoryTabType: TransactionHistoryTabType
        ) : TransactionHistoryEmptyFragment {
            val fragment = TransactionHistoryEmptyFragment()
            setTabType(fragment, transactionHistoryTabType)
            setEmptyType(fragment, transactionHistoryEmptyType)
            setDescriptionText(fragment, detailText)
            setTitleText(fragment, titleText)
            // kept in the arguments too, for a fragment that the system recreates
            fragment.arguments = Bundle().apply {
                putSerializable("emptyType", transactionHistoryEmptyType)
                putString("detailText", detailText)
                putString("titleText", titleText)
                putSerializable("tabType", transactionHistoryTabType)
            }
            return fragment
        }

        private  fun setEmptyType(fragment: TransactionHistoryEmptyFragment, emptyType: TransactionHistoryEmptyType) {
            fragment.emptyType = emptyType
        }

        private fun setDescriptionText(fragment: TransactionHistoryEmptyFragment, detailText: String?) {
            fragment.detailText = detailText
        }

        private fun setTitleText(fragment: TransactionHistoryEmptyFragment, titleText: String?) {
            fragment.titleText = titleText
        }

        private fun setTabType(fragment: TransactionHistoryEmptyFragment, tabType: TransactionHistoryTabType) {
            fragment.tabType = tabType
        }
    }

    /* life-cycle handlers */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The bundle values replace the fields set by create, so both paths end with the same
            // state.
            emptyType = it.getSerializable("emptyType") as TransactionHistoryEmptyType?
            detailText = it.getString("detailText")
            titleText = it.getString("titleText")
            tabType = it.getSerializable("tabType") as TransactionHistoryTabType?
        }
        // The listener is the parent fragment, not the activity. A parent that does not implement
        // the interface fails here during onCreate.
        attachListener(this.parentFragment)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val rootView : View = inflater.inflate(R.layout.fragment_transaction_history_empty, container, false)
        bindViews(rootView)
        // Runs after bindViews, since it writes into the views found there.
        updateEmptyState()
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /* Internal initialization methods */
    private fun bindViews(rootView: View) {
        messageText = rootView.findViewById(ViewIds.emptyMessage)
        actionButton = rootView.findViewById<MaterialButton>(ViewIds.emptyActionButton)
        iconView = rootView.findViewById(ViewIds.emptyIcon)
    }

    private fun updateEmptyState() {
        when(emptyType) {
            TransactionHistoryEmptyType.SearchTransactionHistory -> {
                messageText?.text = getString(R.string.TRANSACTION_HISTORY_EMPTY_SEARCH_MESSAGE)
                actionButton?.visibility = View.GONE
                iconView?.visibility = View.GONE
            }
            TransactionHistoryEmptyType.ErrorTransactionHistory -> {
                // Title and detail are joined as "title (detail)", e.g. "Timeout (server)", and
                // the message stays empty if either is null.
                var strFormat : String = ""
                if(detailText != null && titleText != null) {
                    strFormat = String.format("%s (%s)", titleText, detailText)
                }
                // Set even when empty, which clears the layout's message.
                messageText?.text = strFormat

                // Retry is offered only outside a third-party request; otherwise the button is
                // hidden.
                if(SessionState.getInstance().thirdPartyRequest == null) {
                    actionButton?.text = getString(R.string.BTN_TRY_AGAIN)
                    actionButton?.setOnClickListener(this::onRetryClick)
                } else {
                    actionButton?.visibility = View.GONE
                }
            }
            else -> {
                // Covers EmptyTransactionHistory and a null type. The button's text is not set
                // here, so it keeps the layout's text.
                if(SessionState.getInstance().thirdPartyRequest == null) {
                    actionButton?.setOnClickListener(this::onActionClick)
                } else {
                    actionButton?.visibility = View.GONE
                }
                // Only the settlement tab gets its own message; other tabs keep the layout's text.
                // The string is read through SSMPOSApp's active context rather than this fragment.
                if(tabType == TransactionHistoryTabType.TransactionHistoryTabTypeSettlementHistory) {
                    messageText?.text = SSMPOSApp.getActiveContext().getString(R.string.TRANSACTION_HISTORY_EMPTY_SETTLEMENT_MESSAGE)
                }
            }
        }
    }

    /* interface for communication to parent fragments */
    private fun attachListener(context: Fragment?) {
        try {
            // On failure, the exception is rethrown with the parent named in its message.
            listener = context as TransactionHistoryEmptyFragmentListener
        } catch (e : ClassCastException) {
            // The context doesn't implement communication listener
            throw ClassCastException("$context must implement TransactionHistoryEmptyFragmentListener")
        }
    }

    /* Button Click Handling */
    private fun onActionClick(view : View) {
         // Leaves the empty state by switching to the payment tab through ViewControlManager.
         ViewControlManager.openPaymentTab()
    }

    private fun onRetryClick(view : View) {
        // Only reachable in the error state, where this handler is set.
        listener?.onRetry()
    }

    /* Enum Definitions */
    enum class TransactionHistoryEmptyType {
        /**
         * Handled by the default branch of updateEmptyState, which also covers a null type.
         */
        EmptyTransactionHistory,
        SearchTransactionHistory,
        ErrorTransactionHistory
    }
}
