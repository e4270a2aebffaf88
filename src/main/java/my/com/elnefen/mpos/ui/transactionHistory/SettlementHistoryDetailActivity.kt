/*
 * Displays the details of one settlement as a list. onCreate reads the SettlementDetailVO passed
 * in the intent extras, then inflates the layout and builds the RecyclerView, whose adapter needs
 * that detail. onPause and onResume keep a backgrounded flag, so the base class's background and
 * return handlers each run once per trip to the background; the background handler is skipped when
 * finishing is set. The nested adapter maps each row type to its view holder.
 */
package my.com.elnefen.mpos.ui.transactionHistory

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.baiduri.tap2pay.R.id as ViewIds
import app.list.RowViewHolder
import app.transactionhistory.CategorizedAmountViewHolder
import app.transactionhistory.SettlementDetailAdapter
import app.transactionhistory.SettlementHeaderViewHolder
import app.transactionhistory.TotalAmountTransactionViewHolder
import app.transactionhistory.TotalRefundedAmountViewHolder
import com.baiduri.tap2pay.R
import my.com.elnefen.mpos.model.vo.SettlementDetailVO
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity

class SettlementHistoryDetailActivity : MPOSAppBaseActivity() {
    private var settlementDetail: SettlementDetailVO? = null
    private var detailList: RecyclerView? = null
    private var adapter: SettlementDetailAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run first: setupRecyclerView dereferences settlementDetail with !!, so a missing or
        // wrongly typed extra makes setup throw.
        loadSelectedDetail()
        setupContentView()
    }

    override fun onPause() {
        super.onPause()
        // Cleared first so the guard in handleGoingToBackground lets this pause through.
        backgrounded = false
        if (!finishing) {
            handleGoingToBackground()
        }
        // Reset after each pause, so the next pause counts as backgrounding unless finishing is
        // set again.
        finishing = false
    }

    override fun onResume() {
        super.onResume()

        if (backgrounded) {
            handleReturnFromBackground()
        }
    }

    override fun handleGoingToBackground() {
        // The flag keeps the base handling from running a second time before a return.
        if (!backgrounded) {
            super.handleGoingToBackground()
            backgrounded = true
        }
    }

    /**
     * Runs the base handling once when the user comes back to the application
     * (from background) and clears the background flag.
     */
    override fun handleReturnFromBackground() {
        if (backgrounded) {
            super.handleReturnFromBackground()
            backgrounded = false
        }
    }

    private fun loadSelectedDetail() {
        val bundle = intent.extras
        // Null when there are no extras or no value under this key.
        val `val` = bundle?.get("Settlement_Selected_Detail")
        // A value of any other type is treated as absent.
        settlementDetail = if (`val` is SettlementDetailVO) `val` else null
    }

    private fun setupContentView() {
        // Inflated without a parent, so the view is handed to the base class unattached.
        val view = layoutInflater.inflate(R.layout.activity_settlement_history_detail, null, false)
        super.setContentViewWithView(view)

        setupRecyclerView(view)
    }

    private fun setupRecyclerView(contentView: View) {
        // The cast throws if the layout has no RecyclerView under this id, so detailList is
        // non-null after this line.
        detailList = contentView.findViewById<View>(ViewIds.recyclerView) as RecyclerView
        adapter = SettlementHistoryDetailAdapter(settlementDetail!!)
        if (detailList != null) {
            detailList!!.setAdapter(adapter)
        }
        if (detailList != null) {
            detailList!!.setLayoutManager(LinearLayoutManager(applicationContext))
        }
        if (detailList != null) {
            detailList!!.setItemAnimator(DefaultItemAnimator())
        }
    }

    /**
     * Adapter that creates the view holder for each settlement detail row type.
     *
     * @param vo Settlement detail
     */
    private class SettlementHistoryDetailAdapter(vo: SettlementDetailVO) : SettlementDetailAdapter(vo) {

        @Suppress("UNCHECKED_CAST")
        override fun createRowViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder<Any>? {
            // viewType is used as an index into RowType.values(), so it must be a valid ordinal or
            // this throws. The when has no else branch, so every RowType value must keep a branch
            // here.
            return when (RowType.values()[viewType]) {
                RowType.RowTypeHeader ->
                    SettlementHeaderViewHolder(null, parent, false) as RowViewHolder<Any>
                RowType.RowTypeTotalAmountTransaction ->
                    TotalAmountTransactionViewHolder(null, parent, false) as RowViewHolder<Any>
                RowType.RowTypeCategorizedAmount ->
                    CategorizedAmountViewHolder(null, parent, false)
                RowType.RowTypeTotalRefundedAmountTransaction ->
                    TotalRefundedAmountViewHolder(null, parent, false) as RowViewHolder<Any>
            }
        }
    }
}
