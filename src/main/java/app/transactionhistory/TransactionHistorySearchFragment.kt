/*
 * Hosts the transaction-history search screen inside a parent fragment, which must implement the
 * nested listener interface. onCreate binds that listener from parentFragment. onCreateView
 * inflates the layout and caches its form, empty-state and result containers. showResult swaps a
 * child fragment in, hides the empty state and toggles the result container. A retry from the
 * empty state is forwarded to the parent as onSearch.
 */
package app.transactionhistory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.baiduri.tap2pay.R.id as ViewIds
import com.baiduri.tap2pay.R
import app.base.BaseFragment
import app.transactionhistory.TransactionHistoryEmptyFragment.TransactionHistoryEmptyFragmentListener
import app.setup.AppInitializer

class TransactionHistorySearchFragment :
    BaseFragment(), TransactionHistoryEmptyFragmentListener {

    private var listener: TransactionHistorySearchFragmentListener? = null
    private var formLayout: ConstraintLayout? = null
    private var emptyStateLayout: ConstraintLayout? = null
    private var resultContainer: FrameLayout? = null

    /**
     * These fields stay null until onCreateView runs, so a showResult call made before then
     * changes no visibility.
     */
    private fun bindViews(rootView: View) {
        formLayout = rootView.findViewById(ViewIds.searchFormLayout)
        emptyStateLayout = rootView.findViewById(ViewIds.searchEmptyLayout)
        resultContainer = rootView.findViewById(ViewIds.searchResultLayout)
    }

    /**
     * Called from onCreate, so a parent that does not implement the listener fails at creation
     * with a ClassCastException naming that parent.
     */
    fun attachListener(parent: Fragment?) {
        listener = try {
            parent as TransactionHistorySearchFragmentListener
        } catch (e: java.lang.ClassCastException) {
            throw ClassCastException(parent?.toString()
                .toString() + " must implement TransactionHistorySearchFragmentListener")

        }
        val logger = AppInitializer.logger2
        logger.debug("mListener == null: $listener")

    }

    fun showResult(fragment: Fragment?, showResult: Boolean) {
        // A null fragment leaves the child fragments and all visibilities untouched.
        fragment?.let {
            childFragmentManager.beginTransaction().run {
                // commitAllowingStateLoss lets the swap run even after state has been saved, at
                // the cost that it may be lost if the fragment is restored.
                replace(R.id.fragment_transaction_history_search_layoutResult, it)
                commitAllowingStateLoss()
            }
            emptyStateLayout?.visibility = View.GONE
            resultContainer?.visibility = if (showResult) View.VISIBLE else View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        attachListener(parentFragment)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View =
            inflater.inflate(
                R.layout.fragment_transaction_history_search,
                container,
                false
            )
        bindViews(view)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onRetry() {
        // If no listener has been set, retry does nothing.
        listener?.onSearch()
    }

    interface TransactionHistorySearchFragmentListener {
        fun onSearch()
    }
}
