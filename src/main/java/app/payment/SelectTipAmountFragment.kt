/*
 * Shows two lists of tip choices for a base amount: a manual-entry row and a set of percentage
 * rows, both built from options read when the view is created and again whenever the fragment is
 * shown after being hidden. Factory.create or withAmount supplies the base amount, which must be
 * set before a percentage row is clicked. A manual row click passes its option text straight to
 * the listener. A percentage row click first computes the tip from the base amount, saves it
 * padded to the configured decimals in SessionState, and then notifies the listener.
 */
package app.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.auth2.SessionState
import app.config2.UserSession
import com.baiduri.tap2pay.R.id as ViewIds
import app.setup.AppInitializer
import adapter.BaseRecyclerAdapter
import app.list.RowViewHolder
import app.base.BaseFragment
import com.baiduri.tap2pay.R
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums.RecyclerViewSelectionRowButton
import my.com.elnefen.mpos.model.vo.SingleRowModelVO
import ui.viewholder.SingleRowViewHolder

class SelectTipAmountFragment: BaseFragment() {

    /**
     * Tells the listener whether the chosen string is a manual-entry option or a percentage
     * option.
     */
    enum class AmountSelectionType{
        ManualAmountSelectionType,
        PreselectAmountSelectionType;
    }

    interface AmountSelectionListener {
        /**
         * Notifies the recipient that an amount is selected
         *
         * @param [amount] the option of the clicked row
         * @param [type] the selection type
         */
        fun onAmountSelected(amount: String?, type: AmountSelectionType)
    }

    private var baseAmount : String? = null
    /**
     * Tip in the same whole units as baseAmount, recomputed on each percentage click.
     */
    private var selectedAmount : Long = 0L
    /**
     * Null means that section is hidden; populateOptions only ever assigns a list to these fields
     * and never clears them.
     */
    private var manualOptions : ArrayList<String>? = null
    private var percentageOptions : ArrayList<String>? = null
    private var listener : AmountSelectionListener? = null

    private var manualRows = ArrayList<SingleRowModelVO>()
    private var percentageRows = ArrayList<SingleRowModelVO>()


    companion object Factory{
        fun create(strAmount: String, delegate: AmountSelectionListener) : SelectTipAmountFragment{
            val fragment = SelectTipAmountFragment()
            fragment.baseAmount = strAmount
            fragment.listener = delegate

            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_select_tip_amount, container, false)
        // populateOptions must run first because setupRecyclerViews builds its rows from the
        // option lists it fills.
        this.populateOptions(view)
        this.setupRecyclerViews(view)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * When the fragment is shown again, this re-reads the title and option lists and rebuilds the
     * rows and adapters in setupRecyclerViews.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            this.populateOptions(this.requireView())
            this.setupRecyclerViews(this.requireView())
        }
    }

    /**
     * When the compact amount format is on with 2 decimal places, "150" becomes "15000". With the
     * format off or 0 decimal places the string comes back unchanged, and null stays null.
     */
    private fun padToDecimals(s: String?): String? {
        return if (AppInitializer.configuration2.isCompactAmountFormat && AppInitializer.configuration2.decimalPlaces.toInt() > 0) {
            val zeroes =  "0".repeat(AppInitializer.configuration2.decimalPlaces.toInt())
            s?.plus(zeroes)
        } else {
            s
        }
    }

    fun withAmount(strAmount: String) : SelectTipAmountFragment{
        this.baseAmount = strAmount
        return this
    }

    private fun setupRecyclerViews(view: View){
        // Manual Tip UI
        manualRows = ArrayList<SingleRowModelVO>()
        view.findViewById<RecyclerView>(ViewIds.manualTipRecyclerView).layoutManager = LinearLayoutManager(SSMPOSApp.getActiveContext())
        view.findViewById<RecyclerView>(ViewIds.manualTipRecyclerView).itemAnimator = DefaultItemAnimator()
        manualOptions?.forEach {
            manualRows.add(SingleRowModelVO(false, RecyclerViewSelectionRowButton.RightArrowButton, null, it, 0, false))
        }

        val manualAdapter = object : BaseRecyclerAdapter<SingleRowModelVO>(manualRows){
            override fun createRowViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder<SingleRowModelVO> {
                return SingleRowViewHolder(this, parent, true)
            }

            override fun onRowSelectionChanged(rowObject: SingleRowModelVO, selected: Boolean) {
                /* selection changes are not handled, only row clicks are
                 */
            }

            override fun onRowClicked(rowObject: SingleRowModelVO) {
                // The row's rowIndex selects the matching option string, which is passed on
                // unchanged.
                listener?.onAmountSelected(manualOptions?.get(rowObject.rowIndex), AmountSelectionType.ManualAmountSelectionType)
            }

        }
        view.findViewById<RecyclerView>(ViewIds.manualTipRecyclerView).adapter = manualAdapter

        // Preselect UI
        percentageRows = ArrayList<SingleRowModelVO>()
        view.findViewById<RecyclerView>(ViewIds.percentageTipRecyclerView).layoutManager = LinearLayoutManager(SSMPOSApp.getActiveContext())
        view.findViewById<RecyclerView>(ViewIds.percentageTipRecyclerView).itemAnimator = DefaultItemAnimator()
        percentageOptions?.forEach {
            percentageRows.add(SingleRowModelVO(false, RecyclerViewSelectionRowButton.NoButton, null, it, 0, false))
        }

        val percentageAdapter = object : BaseRecyclerAdapter<SingleRowModelVO>(percentageRows){
            override fun createRowViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder<SingleRowModelVO> {
                return SingleRowViewHolder(this, parent, true)
            }

            override fun onRowSelectionChanged(rowObject: SingleRowModelVO, selected: Boolean) {
                /* selection changes are not handled, only row clicks are
                 */
            }

            override fun onRowClicked(rowObject: SingleRowModelVO) {
                // Both strings must parse as whole numbers or toLong throws. The product is
                // divided by 100 with truncation, so a base of 1050 at 15 gives 15750 / 100 = 157.
                selectedAmount = ((baseAmount as String).toLong() * (percentageOptions?.get(rowObject.rowIndex) as String).toLong()) / 100L
                // Saved before notifying the listener, so the stored amount is already in
                // SessionState when the listener runs.
                saveSelectedAmount()
                listener?.onAmountSelected(percentageOptions?.get(rowObject.rowIndex), AmountSelectionType.PreselectAmountSelectionType)
            }

        }
        view.findViewById<RecyclerView>(ViewIds.percentageTipRecyclerView).adapter = percentageAdapter
    }

    private fun populateOptions(view: View){
        view.findViewById<TextView>(ViewIds.selectTipTitle).text = resources.getString(R.string.SELECT_TIP_AMOUNT_TITLE)

        if (UserSession.getInstance().isDebugPrint) {
            // The manual option exists only when the session's isDebugPrint flag is set; without
            // it the manual section is hidden.
            manualOptions = arrayListOf(requireActivity().resources.getString(R.string.SELECT_TIP_AMOUNT_ENTER_MANUAL_AMOUNT))
        }
        if (manualOptions == null) {
            view.findViewById<LinearLayout>(ViewIds.manualTipLayout).visibility = View.GONE
        }

        if (UserSession.getInstance().tippingByPercentage != null) {
            // Splits the comma-separated setting and trims each part, so "10, 15 ,20" yields the
            // options 10, 15 and 20.
            percentageOptions = arrayListOf(*UserSession.getInstance().tippingByPercentage.split(",").map { it.trim() }.toTypedArray())
        }
        if (percentageOptions == null) {
            view.findViewById<LinearLayout>(ViewIds.percentageTipLayout).visibility = View.GONE
        }
    }

    private fun saveSelectedAmount(){
        // Stores the padded tip string on the shared SessionState singleton.
        SessionState.getInstance().email = padToDecimals(selectedAmount.toString())
    }
}
