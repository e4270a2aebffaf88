/*
 * Lists the choices of one SelectionType and reports the user's pick through a SelectionListener.
 * newInstance or setSelectionItems must store the items and type before onCreateView, which sets
 * the title and builds the list from them. In installment mode, read from the payment session when
 * the fragment is constructed, the MID items become a merchant-keyed map of EppTierVO rows with
 * headers, and a tier click is traced back to its terminal and tier for onPairSelected. Otherwise
 * each item becomes one SingleRowModelVO row, and a click passes the matching item to
 * onSingleSelected.
 */
package app.payment

import adapter.BaseRecyclerAdapter
import app.list.RowAdapter
import app.list.RowViewHolder
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseFragment
import com.baiduri.tap2pay.R
import app.setup.AppInitializer
import app.application.ApplicationEntry
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums
import my.com.elnefen.mpos.model.vo.ApplicationTerminalVO
import my.com.elnefen.mpos.model.vo.EppTierVO
import my.com.elnefen.mpos.model.vo.MCCSAccountVO
import my.com.elnefen.mpos.model.vo.SingleRowModelVO
import app.auth2.SessionState
import ui.viewholder.SingleRowViewHolder
import com.baiduri.tap2pay.R.id as ViewIds
import java.util.Collections

class SingleSelectionFragment : BaseFragment() {

    /**
     * onSingleSelected gets an element of items for a plain row; onPairSelected gets an
     * ApplicationTerminalVO and one of its EppTierVO tiers in installment mode.
     */
    interface SelectionListener {
        fun onSingleSelected(item: Any?)
        fun onPairSelected(first: Any, second: Any)
    }

    /**
     * Picks the title and how items is cast, so items must hold ApplicationEntry,
     * ApplicationTerminalVO or MCCSAccountVO elements to match, or the row loops fail on a
     * mismatching element.
     */
    enum class SelectionType {
        SingleSelectionTypeCardApplication,
        SingleSelectionTypeMID,
        SingleSelectionTypeAccount
        ;
    }

    private val viewCache = mutableMapOf<Int, View>()

    private var delegate: SelectionListener? = null

    private var selectionType: SelectionType? = null
    private var rows: ArrayList<SingleRowModelVO> = ArrayList()
    /**
     * newInstance turns a null list into an empty one, but setSelectionItems stores null as given.
     */
    private var items: ArrayList<Any>? = null
    /**
     * Evaluated once when the fragment object is created, so a later change of payment mode in the
     * session does not switch this fragment's list or title.
     */
    private var installmentMode = SessionState.getInstance().paymentSession?.paymentModeType == SSMobileCoreEnumType.PaymentModeType.PaymentModeTypeCardInstallmentPayment

    companion object {
        fun newInstance(
            items: ArrayList<Any>?,
            selectionType: SelectionType,
            delegate: SelectionListener
        ): SingleSelectionFragment {
            val fragment = SingleSelectionFragment().apply {
                this.items        = items ?: arrayListOf()
                this.selectionType = selectionType
                this.delegate     = delegate
            }
            return fragment
        }
    }

    /**
     * Returns this for chaining; it only affects the list if called before onCreateView, since
     * rows are built once per view.
     */
    fun setSelectionItems(items: ArrayList<Any>?, singleSelectionType: SelectionType): SingleSelectionFragment {
        this.items = items
        this.selectionType = singleSelectionType
        return this
    }

    override fun clearViews() { viewCache.clear() }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_single_selection, container, false)
        updateTitle(view)
        bindRecyclerView(view)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Only the title is refreshed when the fragment is shown again; the rows stay as built in
        // onCreateView, even if setSelectionItems changed the type while hidden.
        if (!hidden) updateTitle(requireView())
    }

    private fun updateTitle(view: View) {
        val title = view.findViewById<TextView>(ViewIds.selectionTitle)

        // A null selectionType leaves the title as the layout inflated it.
        when (selectionType) {
            SelectionType.SingleSelectionTypeCardApplication ->
                title.text = resources.getString(R.string.PAYMENT_APP_SELECTION_SELECT_CARD_TYPE)
            SelectionType.SingleSelectionTypeMID ->
                title.text = resources.getString(if (installmentMode) R.string.PAYMENT_SELECT_EPP else R.string.PAYMENT_SELECT_MID)
            SelectionType.SingleSelectionTypeAccount ->
                title.text = resources.getString(R.string.PAYMENT_SELECT_ACCOUNT)
            else -> Unit
        }
    }

    private fun bindRecyclerView(view: View) {
        // A fresh list for every new view; data below is the same list, so rows fills as data
        // does.
        rows = ArrayList()
        var adapter: BaseRecyclerAdapter<SingleRowModelVO>? = null
        val data: ArrayList<SingleRowModelVO> = rows

        val recyclerView = view.findViewById<RecyclerView>(ViewIds.selectionList)
        val context = SSMPOSApp.getActiveContext()
        recyclerView.layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(ViewIds.selectionList)
            .itemAnimator = DefaultItemAnimator()

        when (selectionType) {
            SelectionType.SingleSelectionTypeCardApplication ->
                for (entry in this.items as ArrayList<ApplicationEntry>) {
                    data.add(SingleRowModelVO(false, Enums.RecyclerViewSelectionRowButton.RightArrowButton, null, entry.displayName, 0, false))
                }

            SelectionType.SingleSelectionTypeMID ->
                for (entry in this.items as ArrayList<ApplicationTerminalVO>) {
                    // In installment mode no SingleRowModelVO rows are added; the loop only fills
                    // each tier's planName from its planCode and term, which EppTierViewHolder
                    // later shows.
                    if (installmentMode) {
                        entry.eppTierList.forEach { epp ->
                            epp.planName = resources.getString(R.string.PAYMENT_EPP_PLAN_MONTH, epp.planCode, epp.term)
                        }
                    } else {
                        // The label falls back from applicationDescription to applicationName to
                        // merchantID, taking the first that is not empty; for example, description
                        // "" and name "Main" give "Main". Each !! throws on a null field it
                        // reaches, even when a later field would do.
                        val strRowContent = entry.applicationDescription!!
                        if (strRowContent.isNotEmpty()) {
                            data.add(SingleRowModelVO(false, Enums.RecyclerViewSelectionRowButton.RightArrowButton, null,
                                entry.applicationDescription!!, 0, false))
                        } else {
                            val strRowCacheContent = entry.applicationName!!
                            if (strRowCacheContent.isNotEmpty()) {
                                data.add(SingleRowModelVO(false, Enums.RecyclerViewSelectionRowButton.RightArrowButton, null,
                                    entry.applicationName!!, 0, false))
                            } else {
                                data.add(SingleRowModelVO(false, Enums.RecyclerViewSelectionRowButton.RightArrowButton, null,
                                    entry.merchantID!!, 0, false))
                            }
                        }
                    }
                }

            SelectionType.SingleSelectionTypeAccount -> {
                val accounts = this.items as ArrayList<MCCSAccountVO>

                for (entry in accounts) {
                    data.add(SingleRowModelVO(false, Enums.RecyclerViewSelectionRowButton.RightArrowButton, null, entry.accountName!!, 0, false))
                }
            }

            else -> Unit
        }

        if (installmentMode) {
            // Null when items is empty; otherwise the keys are merchant IDs in the order
            // buildEppTierMap inserts them.
            val items = buildEppTierMap()
            val adapter = object : RowAdapter<EppTierVO>(items) {
                override fun createRowViewHolder(parent: ViewGroup, type: Int): RowViewHolder<*>? {
                    return when (type) {
                        // View type 1 is a merchant header and 0 is a tier row, as produced by
                        // RowAdapter.
                        1 ->
                            HeaderViewHolder(null, parent!!, false)

                        // Tier rows get the adapter itself as their listener, and header rows get
                        // none.
                        0 ->
                            EppTierViewHolder(this, parent!!, true)

                        else -> null
                    }
                }
                // Does nothing when no delegate is set or the tier has no description.
                override fun onRowClicked(item: EppTierVO) {
                    this@SingleSelectionFragment.delegate?.let { it ->
                        if (item?.description.isNullOrEmpty()) {

                        } else {
                            // substringBefore and substringAfter return the whole description when
                            // it has no |, which the check below relies on; "M1|P3" gives key "M1"
                            // and value "P3".
                            val key: String? = item?.description?.substringBefore("|")
                            val value: String? = item?.description?.substringAfter("|")
                            // description is "merchantID|planCode"; nothing to select without the separator
                            if ( (key == item?.description) || (value == item?.description) ) {

                            } else {
                                // single throws unless exactly one terminal has merchantID equal
                                // to key, and the next line likewise needs exactly one tier with
                                // that planCode; two terminals that are both "M1" make this throw.
                                val terminal = (this@SingleSelectionFragment.items as ArrayList<ApplicationTerminalVO>).single { it.merchantID == key }
                                val epp = (terminal.eppTierList as ArrayList<EppTierVO>).single { it.planCode == value }
                                it.onPairSelected(terminal, epp)
                            }
                        }
                    }
                }
                override fun onRowLongClicked(item: EppTierVO) {}
                override fun onRowSelectionChanged(obj: EppTierVO, checked: Boolean) {}
            }
            view.findViewById<RecyclerView>(ViewIds.selectionList).adapter = adapter

        } else {
            adapter = object : BaseRecyclerAdapter<SingleRowModelVO>(data) {
                override fun createRowViewHolder(parent: ViewGroup, type: Int): RowViewHolder<SingleRowModelVO> {
                    return SingleRowViewHolder(this, parent, true)
                }
                override fun onRowClicked(row: SingleRowModelVO) {
                    // row.rowIndex picks the element of items, so it must equal that item's
                    // position in items; if items is null, onSingleSelected receives null.
                    this@SingleSelectionFragment.delegate?.onSingleSelected(this@SingleSelectionFragment.items?.get(row.rowIndex))
                }
                override fun onRowSelectionChanged(`object`: SingleRowModelVO, checked: Boolean) {}
            }

            view.findViewById<RecyclerView>(ViewIds.selectionList)
                .adapter = adapter
        }
    }

    /**
     * Sorts items in place by merchantID descending, stamps each tier's description as
     * "merchantID|planCode" for onRowClicked to parse, and groups the tiers under their merchant
     * ID; mutableMapOf keeps insertion order, so the keys follow the sorted order.
     */
    private fun buildEppTierMap(): Map<String, List<EppTierVO>>? {
        val items = this.items as MutableList<ApplicationTerminalVO>
        if (items.isNotEmpty()) {
            val unsorted: MutableMap<String, List<EppTierVO>> = mutableMapOf()
            // Sorting reorders this.items itself, so every later read of items, including the
            // click lookup, sees the sorted order.
            Collections.sort(items, Comparator { o1, o2 ->
               compareMerchantIdDesc(o1, o2)
            })
            items.forEach { terminal ->
                try {
                    // A null merchantID throws here; the error is logged and that terminal is left
                    // out of the map, while the other terminals still go in.
                    val key = terminal.merchantID!!
                    val value = arrayListOf<EppTierVO>()
                    terminal.eppTierList.forEach { epp: EppTierVO ->
                        epp.description = "${terminal.merchantID}|${epp.planCode}"
                        value.add(epp)
                    }
                    // A repeated merchantID replaces the earlier terminal's tiers under the same
                    // key.
                    unsorted[key] = value
                } catch ( e: Exception ) {
                    AppInitializer.logger2.error("App Terminal sorting exception - ${e.message}")
                }
            }
            return unsorted
        }
        return null
    }

    // helpers
    /**
     * Compare merchantId in descending order
     * */
    private fun compareMerchantIdDesc(o1: ApplicationTerminalVO, o2: ApplicationTerminalVO): Int {
        // Compares merchantID strings by character and flips the sign: "200".compareTo("1000") is
        // positive, times -1 it is negative, so "200" sorts before "1000", which is not numeric
        // order.
        return try {
            val order = -1
            val v1 = o1.merchantID
            val v2 = o2.merchantID
            v1!!.compareTo(v2!!) * order
        } catch (nfe: NumberFormatException) {
            0
        }
    }

}
