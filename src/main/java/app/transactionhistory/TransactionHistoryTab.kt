package app.transactionhistory

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.baiduri.tap2pay.R
import my.com.elnefen.mpos.SSMPOSApp

/**
 * The history pages (card history, QR history, settlement history) of the history tab. The
 * title of a page follows the kind of its fragment.
 */
class TransactionHistoryTab(
    fm: FragmentManager
) : FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    enum class TransactionHistoryTabType {
        TransactionHistoryTabTypeTransactionHistory,
        TransactionHistoryTabTypeQR,
        TransactionHistoryTabTypeSettlementHistory
    }

    private val fragments = ArrayList<Fragment>()

    /**
     * index must be within 0..current count, or the list add throws.
     */
    fun addFragment(fragment: Fragment, index: Int) {
        this.fragments.add(index, fragment)
    }

    /**
     * -1 when the fragment is not one of the pages.
     */
    fun indexOfFragment(fragment: Fragment): Int {
        return fragments.indexOf(fragment)
    }

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getPageTitle(position: Int): CharSequence {
        val resources = SSMPOSApp.getActiveContext().resources
        return when (fragments[position]) {
            is QrTransactionHistoryFragment -> resources.getString(R.string.HOME_TAB_QR_PAYMENT)
            is SettlementHistoryFragment -> resources.getString(R.string.TRANSACTION_HISTORY_TAB_SETTLEMENT)
            else -> resources.getString(R.string.HOME_TAB_CARD_PAYMENT)
        }
    }
}
