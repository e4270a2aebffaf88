/*
 * Builds the payment screen from the app's payment method list, showing each method as a page in
 * one of two ways. onCreateView inflates a layout chosen by the RevampPaymentTab feature, turns
 * the method list into fragments, then hosts them either as rows of a RecyclerView (tablet with
 * the feature off) or as ViewPager pages with tabs. In the revamp pager, card and QR pages are
 * reusable fragments kept in fields, added only when a matching method exists. The host context
 * must implement PaymentTabListener, which the non-revamp pager notifies when the selected page
 * changes.
 */
package app.ui.payment

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.baiduri.tap2pay.R
import com.google.android.material.tabs.TabLayout
import adapter.BaseRecyclerAdapter
import app.list.RowViewHolder
import com.baiduri.tap2pay.R.id as ViewIds
import app.setup.PaymentSelection
import app.base.BaseFragment
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums.AppFeature
import my.com.elnefen.mpos.common.Enums.LayoutFeature
import my.com.elnefen.mpos.model.vo.PaymentMethodVO
import util.DisplayUtils

class PaymentTabFragment : BaseFragment() {
    /**
     * Called from onDestroyView, so cached views are dropped together with the view hierarchy.
     */
    override fun clearViews() {
        viewCache.clear()
    }

    private var viewPager: ViewPager? = null
    private var tabLayout: TabLayout? = null
    private var listener: PaymentTabListener? = null
    /**
     * Filled by loadPaymentMethods and stays null when the method list is empty; getFragmentList
     * exposes this same list to the non-revamp pager adapter.
     */
    private var fragments: ArrayList<Fragment>? = null
    /**
     * One pane per entry in fragments, at the same index; each pane's id (index + 1) is the
     * container id PaymentPageHolder commits its fragment into.
     */
    private var pageLayouts: ArrayList<FrameLayout>? = null

    private var recyclerView: RecyclerView? = null

    private val viewCache: MutableMap<Int, View> = mutableMapOf()

    fun getFragmentList() = fragments

    private var paymentMethods: List<PaymentMethodVO>? = null

    interface PaymentTabListener { //custom call back for pass data to other fragment
        fun onPaymentTypeSelected(paymentMethodType: SSMobileCoreEnumType.PaymentMethodType?)
    }

    /**
     * Kept across setupViewPager calls so a recreated view adds the same card and QR instances
     * instead of new ones.
     */
    private var cardFragment: Fragment? = null
    private var qrFragment: Fragment? = null

    /**
     * Each method's mode id comes from its first payment mode, falling back to the first QR type's
     * id when the mode id is null, and is empty when there are no modes; returns true at the first
     * card match.
     */
    fun hasCardPaymentMethod(): Boolean {
        for(paymentMethod in SSMPOSApp.getPaymentMethodList()) {
            val modeId = if (paymentMethod.paymentModeList?.size ?: 0 > 0) paymentMethod.paymentModeList!![0].paymentModeId
                ?: paymentMethod.paymentModeList!![0].qrTypeList!![0].paymentModeId!!
            else ""
            val paymentMethodType = SSMobileCoreEnumType.PaymentMethodType.fromPaymentModeId(modeId)

            if (paymentMethodType == SSMobileCoreEnumType.PaymentMethodType.PaymentMethodTypeCardPayment) {
                return true
            }
        }
        return false
    }
    /**
     * Uses the same mode id derivation as hasCardPaymentMethod, but matches the QR method type.
     */
    fun hasQrPaymentMethod(): Boolean =
        SSMPOSApp.getPaymentMethodList().any {
            val modeId = if (it.paymentModeList?.size ?: 0 > 0) it.paymentModeList!![0].paymentModeId ?: it.paymentModeList!![0].qrTypeList!![0].paymentModeId!!
            else ""
            SSMobileCoreEnumType.PaymentMethodType.fromPaymentModeId(modeId) ==
                    SSMobileCoreEnumType.PaymentMethodType.PaymentMethodTypeQRPayment
        }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement the callback; any other context fails at attach time with a
        // RuntimeException.
        if (context is PaymentTabListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement TabBasePaymentFragmentListener")
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val isTablet = resources.getBoolean(R.bool.is_tablet)
        // Only tablets switch layout orientation on rotation; phone layouts don't use the
        // RecyclerView path set up here.
        if (isTablet) {
            recyclerView?.layoutManager = createLayoutManager(newConfig.orientation)
        }
    }

    /**
     * Reuses the RecyclerView's current LinearLayoutManager when there is one, otherwise makes a
     * new one; vertical unless landscape, so in landscape the panes sit side by side, matching the
     * half-width sizing in setupPageLayouts.
     */
    private fun createLayoutManager(orientation: Int): LinearLayoutManager {
        val layoutManager = recyclerView?.layoutManager as? LinearLayoutManager
            ?: LinearLayoutManager(SSMPOSApp.getActiveContext())

        layoutManager.orientation = LinearLayoutManager.VERTICAL

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        }

        return layoutManager
    }

    private fun bindViews(view: View) {
        viewPager = view.findViewById(ViewIds.revampViewPager)
        tabLayout = view.findViewById(ViewIds.revampTabLayout)
    }

    /**
     * For each method with modes, a first mode with its own id (or CustomPaymentFragment support)
     * yields a mode-based selection, while a first mode that only has QR types yields a QR-based
     * one; methods without modes get no fragment.
     */
    private fun loadPaymentMethods() {
        paymentMethods = SSMPOSApp.getPaymentMethodList()
        if (paymentMethods?.isNotEmpty() == true) {
            fragments = ArrayList()
            for (paymentMethod in paymentMethods!!) {
                val modeId = if (paymentMethod.paymentModeList?.size ?: 0 > 0) paymentMethod.paymentModeList!![0].paymentModeId
                    ?: paymentMethod.paymentModeList!![0].qrTypeList!![0].paymentModeId!!
                else ""

                val paymentSelectionObject = PaymentSelection()
                paymentSelectionObject.paymentMethodType =
                    SSMobileCoreEnumType.PaymentMethodType.fromPaymentModeId(modeId)

                if (paymentMethod.paymentModeList.isNullOrEmpty().not()) {
                    var refKey: String? = null
                    if (paymentMethod.paymentModeList?.get(0)?.paymentModeId.isNullOrEmpty()
                            .not() || LayoutFeature.CustomPaymentFragment.isSupported()
                    ) {
                        // The same selection object may carry a QR type from nothing else here,
                        // but the field is reset so a mode-based selection never has one.
                        paymentSelectionObject.qrType = null //clear previous qr value
                        refKey =
                            paymentMethod.paymentModeList?.get(0)?.paymentModeId
                        paymentSelectionObject.paymentModeType =
                            SSMobileCoreEnumType.PaymentModeType.fromModeId(refKey)
                        paymentSelectionObject.reference = refKey

                        // On a phone with the revamp tab, or with CustomPaymentFragment, the list
                        // ends up holding only this one PaymentMethodFragment, because the return
                        // ends the whole loop.
                        if ((AppFeature.RevampPaymentTab.isSupported() && !resources.getBoolean(R.bool.is_tablet)) || LayoutFeature.CustomPaymentFragment.isSupported()) {
                            fragments?.add(
                                PaymentMethodFragment.newInstance(paymentSelectionObject)
                            )
                            return // stop after adding the first payment method
                        }
                        fragments?.add(
                            PaymentFragment.newInstance(
                                paymentSelectionObject,
                                paymentMethod.paymentModeList
                            )
                        )
                    } else if (paymentMethod.paymentModeList?.get(0)?.qrTypeList.isNullOrEmpty()
                            .not()
                    ) {
                        // Here the reference comes from the first QR type, and the method type set
                        // above is recomputed from it, along with mode and QR type.
                        refKey = paymentMethod.paymentModeList?.get(0)?.qrTypeList?.get(0)?.paymentModeId
                        paymentSelectionObject.reference = refKey
                        paymentSelectionObject.paymentMethodType =
                            SSMobileCoreEnumType.PaymentMethodType.fromPaymentModeId(
                                paymentSelectionObject.reference
                            )
                        paymentSelectionObject.paymentModeType =
                            SSMobileCoreEnumType.PaymentModeType.fromModeId(
                                paymentSelectionObject.reference
                            )
                        paymentSelectionObject.qrType =
                            SSMobileCoreEnumType.QRType.fromPaymentModeId(
                                paymentSelectionObject.reference
                            )

                        // QR pages are skipped on a phone with the revamp tab; with that feature
                        // on, onCreateView always takes the revamp pager branch, which builds its
                        // own QR page.
                        if ((AppFeature.RevampPaymentTab.isSupported() && !resources.getBoolean(R.bool.is_tablet)).not()) {
                            fragments?.add(
                                PaymentFragment.newInstance(
                                    paymentSelectionObject,
                                    paymentMethod.paymentModeList
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates one pane per fragment, then resizes all panes whenever the RecyclerView's layout
     * changes.
     */
    private fun setupPageLayouts(view: View) {
        fragments?.let {
            pageLayouts = ArrayList()
            for (index in it.indices) {
                pageLayouts?.let { panes ->
                    val frameLayout = FrameLayout(SSMPOSApp.getActiveContext())
                    frameLayout.id = index + 1
                    panes.add(frameLayout)
                }
            }
        }

        view.findViewById<RecyclerView>(ViewIds.paymentRecyclerView)?.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            val isSinglePage = (pageLayouts?.size ?: 0) == 1
            pageLayouts?.forEach { layout ->
                val layoutParams = layout.layoutParams
                // In portrait two panes each take half the height; a single pane takes 70%, e.g.
                // 560 px of an 800 px list.
                if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    layoutParams?.height = v.height / 2
                    layoutParams?.width = v.width

                    if (isSinglePage) {
                        layoutParams?.height = 7 * v.height / 10
                        layout.setPadding(0, 0, 0, 0)
                    }
                } else if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    layoutParams?.height = v.height
                    layoutParams?.width = v.width / 2

                    if (isSinglePage) {
                        layoutParams?.width = v.width
                        val horizontal = v.width / 4
                        layout.setPadding(horizontal, 0, horizontal, 0)
                    }
                }
                // Reassigned in a post so the new size is requested after the current layout pass
                // rather than during it.
                layout.post {
                    layout.layoutParams = layoutParams
                }
            }
        }
    }

    private fun setupRecyclerView(view: View) {

        recyclerView = view.findViewById(ViewIds.paymentRecyclerView)
        val adapter = object :
            BaseRecyclerAdapter<Fragment>(fragments) {

            // Using the position as view type makes createRowViewHolder wrap the pane with that
            // index, so a holder is never reused for another position.
            override fun getItemViewType(position: Int): Int {
                return position
            }

            override fun createRowViewHolder(vg: ViewGroup, viewType: Int): RowViewHolder<Fragment> {
                // A null pageLayouts gives the holder a null view.
                val layout = pageLayouts?.get(viewType)
                return PaymentPageHolder(layout)
            }

            override fun onRowClicked(item: Fragment) {
            }

            override fun onRowSelectionChanged(item: Fragment, changed: Boolean) {
            }


        }
        recyclerView?.apply {
            layoutManager = createLayoutManager(this@PaymentTabFragment.resources.configuration.orientation)
            this.adapter = adapter
        }
    }

    /**
     * The revamp branch builds a card page then a QR page as available; the other branch pages
     * through the fragments built by loadPaymentMethods.
     */
    private fun setupViewPager(view: View) {
        if(AppFeature.RevampPaymentTab.isSupported()) {
            paymentMethods = SSMPOSApp.getPaymentMethodList()
            var pagerIndex = 0// default index for viewpager to first added
            viewPager?.adapter = PaymentViewPagerAdapter(childFragmentManager)
            // A limit of 2 keeps both pages alive, so switching tabs does not recreate them.
            viewPager?.offscreenPageLimit = 2
            if (hasCardPaymentMethod()) {
                (viewPager?.adapter as PaymentViewPagerAdapter).addFragment(cardFragment ?: NewCardPaymentFragment().also { cardFragment = it }, pagerIndex)
                // The QR page goes at index 1 after a card page, or at 0 when there is no card
                // method.
                pagerIndex++
            }
            if(hasQrPaymentMethod()) {
                (viewPager?.adapter as PaymentViewPagerAdapter).addFragment(qrFragment ?: QrPaymentFragment().also { qrFragment = it }, pagerIndex)
            }

            // Tabs are hidden only for exactly one page; with zero pages the visibility is left as
            // is.
            if ((viewPager?.adapter as PaymentViewPagerAdapter).count == 1) {
                tabLayout?.visibility = View.GONE
            }

            (viewPager?.adapter as PaymentViewPagerAdapter).notifyDataSetChanged()
            tabLayout?.setupWithViewPager(viewPager)

            tabLayout?.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // Switching tabs hides the keyboard so input from the previous page does not
                    // stay open.
                    DisplayUtils.hideKeyboard(activity)
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {}

                override fun onTabReselected(tab: TabLayout.Tab?) {}

            })
        } else {
            view.findViewById<ViewPager>(ViewIds.paymentViewPager)?.apply {
                adapter = object : FragmentPagerAdapter(childFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                    override fun getCount(): Int {
                        return getFragmentList()?.size ?: 0
                    }

                    override fun getItem(position: Int): Fragment {
                        // getCount returns 0 when the list is null, so the pager never asks for an
                        // item then.
                        return getFragmentList()?.get(position)!!
                    }
                }

            }
            view.findViewById<TabLayout>(ViewIds.paymentTabLayout)?.setupWithViewPager(view.findViewById<ViewPager>(ViewIds.paymentViewPager))
            if (view.findViewById<TabLayout>(ViewIds.paymentTabLayout)?.tabCount ?: 0 > 0) {
                // Stops before the last tab, so the 20 dp end margin only spaces tabs apart; e.g.
                // with 3 tabs, tabs 0 and 1 get it. Child 0 of the TabLayout is the strip that
                // holds the tab views.
                for (i in 0 until view.findViewById<TabLayout>(ViewIds.paymentTabLayout)?.tabCount!! - 1) {
                    val tab = ((view.findViewById<TabLayout>(ViewIds.paymentTabLayout))?.getChildAt(0) as ViewGroup).getChildAt(i)
                    val p = tab?.layoutParams as ViewGroup.MarginLayoutParams?
                    p?.marginEnd =
                        DisplayUtils.dpToPx(SSMPOSApp.getActiveContext(), 20f).toInt()
                    tab?.layoutParams = p
                }
            }
            view.findViewById<ViewPager>(ViewIds.paymentViewPager)?.addOnPageChangeListener(object :
                ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    if (getFragmentList().isNullOrEmpty().not()) {
                        // Pages that are not a PaymentFragment, such as PaymentMethodFragment,
                        // report a null type to the listener.
                        listener?.onPaymentTypeSelected((getFragmentList()!![position] as? PaymentFragment)?.paymentMethod?.paymentMethodType)
                    }
                }
            })
        }


    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(
            if(AppFeature.RevampPaymentTab.isSupported()) R.layout.fragment_new_payment_view_pager else R.layout.fragment_payment_main,
            container, false
        )
        // Views are bound and fragments loaded before setup, because the pager and RecyclerView
        // paths both read those fields.
        bindViews(view)
        loadPaymentMethods()
        // The RecyclerView path is taken only when the revamp tab is off and the device is a
        // tablet.
        val isTablet = (AppFeature.RevampPaymentTab.isSupported()
            .not() && resources.getBoolean(R.bool.is_tablet))
        if (isTablet) {
            setupPageLayouts(view)
            setupRecyclerView(view)
        } else {
            setupViewPager(view)
        }
        return view
    }

    /**
     * Puts its fragment into the pane through the active activity's supportFragmentManager, using
     * the pane id as container; if the active context isn't a FragmentActivity, bind does nothing.
     * commitAllowingStateLoss lets the commit go ahead even after the state has been saved.
     */
    class PaymentPageHolder(view: FrameLayout?) : RowViewHolder<Fragment>(null, view, false) {
        override fun bind(items: Fragment, adapterPosition: Int, itemViewType: Int) {
            val fragmentActivity = SSMPOSApp.getActiveContext() as? FragmentActivity

            fragmentActivity?.supportFragmentManager?.beginTransaction()?.replace(itemView.id, items)
                ?.commitAllowingStateLoss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

}
