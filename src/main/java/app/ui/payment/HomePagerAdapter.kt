/*
 * Supplies the payment pager with fragments and tab titles. The titles come from a fixed list:
 * card payment, QR payment, then Rewards. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the
 * page that is currently shown.
 */
package app.ui.payment

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.baiduri.tap2pay.R
import my.com.elnefen.mpos.SSMPOSApp

class PaymentViewPagerAdapter(
    fm: FragmentManager
) : FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val fragments = ArrayList<Fragment>()
    private val titles = arrayOf(
        SSMPOSApp.getActiveContext().resources.getString(R.string.HOME_TAB_CARD_PAYMENT),
        SSMPOSApp.getActiveContext().resources.getString(R.string.HOME_TAB_QR_PAYMENT),
        "Rewards"
    ).asList()

    /**
     * The index must lie between 0 and the current size; ArrayList.add shifts the later fragments
     * one place right.
     */
    fun addFragment(fragment: Fragment, index: Int) {
        this.fragments.add(index, fragment)
    }


    override fun getCount(): Int {
        return fragments.size
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    /**
     * Titles are picked by position, so the order of added fragments has to match the title list.
     */
    override fun getPageTitle(position: Int): CharSequence {
        return titles[position]
    }


}
