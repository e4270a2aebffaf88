/*
 * Shows a swipeable tutorial made of full images, with the title and pages picked by a menu item
 * passed in the launching intent. onCreate sets the layout, readMenuItem stores the item, and
 * setupContent then builds an ordered list of drawable ids. That list goes to a
 * TutorialPagerAdapter on the ViewPager, and the TabLayout is linked to the pager as page dots.
 * readMenuItem must run before setupContent, or menuItem stays null, the empty else branch is
 * taken and the pager gets zero pages.
 */
package my.com.elnefen.mpos.ui.settings

import android.os.Bundle
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.baiduri.tap2pay.R
import com.google.android.material.tabs.TabLayout
import my.com.elnefen.SSMobileUIComponent.widget.textView.AutoResizeTextView
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity
import util.DisplayUtils
import app.config2.UserSession
import com.baiduri.tap2pay.R.id as ViewIds
import app.setup.AppInitializer
import mpos.model.AppConfig

class TutorialActivity : MPOSAppBaseActivity() {

    private var menuItem: Enums.MenuItem? = null
    private var titleView: AutoResizeTextView? = null
    private var viewPager: ViewPager? = null
    private var tabLayout: TabLayout? = null
    /**
     * Read once when the activity is built. It is only compared with the Tyro identifier in the
     * home branch.
     */
    private var appId = AppConfig.getInstance().getApplicationIdentifier()

    fun readMenuItem() {
        // A missing extra or missing extras give null, which leads to an empty tutorial. A value
        // of another type makes this cast throw.
        menuItem = intent.extras?.get("Tutorial_Menu_Item_Enum") as Enums.MenuItem?
    }

    fun setupContent() {
        titleView = findViewById(ViewIds.tutorialTitleText)
        viewPager = findViewById(ViewIds.tutorialViewPager)
        tabLayout = findViewById(ViewIds.tutorialTabLayout)

        // The 15dp minimum is turned into pixels, so at a density of 2 the text never shrinks
        // below 30px.
        titleView?.setMinTextSize(DisplayUtils.dpToPx(this, 15F).toInt())

        val imageList = ArrayList<Int>()

        // Pages are shown in the order their drawables are added, so the order inside each listOf
        // is the order the user swipes through.
        when (menuItem) {
            Enums.MenuItem.SettingTutorialHome -> {
                titleView?.text = getString(R.string.SETTINGS_TUTORIAL_HOME_PAGE_TITLE)

                if (UserSession.getInstance().isFastTapSupported()) {
                    // The payment-type page is never shown on this path, whatever the payment
                    // method count.
                    if (appId == my.com.elnefen.mpos.common.Enums.ApplicationIdentifier.Tyro.value) {
                        if (Enums.AppFeature.UnmatchedRefund.isSupported()) {
                            imageList.addAll(listOf(R.drawable.img_tutorial_landing_internet,
                                    R.drawable.img_tutorial_landing_more_option,
                                    R.drawable.img_tutorial_landing_navigation,
                                    R.drawable.img_tutorial_landing_start_payment))

                        } else {
                            imageList.addAll(listOf(R.drawable.img_tutorial_landing_internet,
                                    R.drawable.img_tutorial_landing_navigation,
                                    R.drawable.img_tutorial_landing_start_payment))

                        }
                    } else {
                        // More than one payment method adds the payment-type page. With one or
                        // none, three pages are shown.
                        if (SSMPOSApp.getPaymentMethodList().size > 1) {
                            // When the flag is on, the internet page is dropped and the
                            // payment-type page moves to the end.
                            if (!my.com.elnefen.mpos.common.Enums.AppFeature.HideInternetAndReaderImage.isSupported()) {
                                imageList.addAll(listOf(R.drawable.img_tutorial_landing_internet,
                                        R.drawable.img_tutorial_landing_navigation,
                                        R.drawable.img_tutorial_landing_payment_type,
                                        R.drawable.img_tutorial_landing_start_payment))
                            } else {
                                imageList.addAll(listOf(R.drawable.img_tutorial_landing_navigation,
                                        R.drawable.img_tutorial_landing_start_payment,
                                        R.drawable.img_tutorial_landing_payment_type))
                            }
                        } else {
                            imageList.addAll(listOf(R.drawable.img_tutorial_landing_internet,
                                    R.drawable.img_tutorial_landing_navigation,
                                    R.drawable.img_tutorial_landing_start_payment))
                        }
                    }
                } else {
                    if (SSMPOSApp.getPaymentMethodList().size > 1) {
                        if (Enums.AppFeature.UnmatchedRefund.isSupported()) {
                            imageList.addAll(listOf(R.drawable.img_tutorial_landing_internet,
                                    R.drawable.img_tutorial_landing_more_option,
                                    R.drawable.img_tutorial_landing_navigation,
                                    R.drawable.img_tutorial_landing_payment_type,
                                    R.drawable.img_tutorial_landing_start_payment))
                        } else {
                            imageList.addAll(listOf(R.drawable.img_tutorial_landing_internet,
                                    R.drawable.img_tutorial_landing_navigation,
                                    R.drawable.img_tutorial_landing_payment_type,
                                    R.drawable.img_tutorial_landing_start_payment))
                        }
                    } else {
                        if (Enums.AppFeature.UnmatchedRefund.isSupported()) {
                            imageList.addAll(listOf(R.drawable.img_tutorial_landing_internet,
                                    R.drawable.img_tutorial_landing_more_option,
                                    R.drawable.img_tutorial_landing_navigation,
                                    R.drawable.img_tutorial_landing_start_payment))
                        } else {
                            imageList.addAll(listOf(R.drawable.img_tutorial_landing_internet,
                                    R.drawable.img_tutorial_landing_navigation,
                                    R.drawable.img_tutorial_landing_start_payment))
                        }
                    }
                }
            }

            // Always a single page, so only one tab dot is created and no margin is added.
            Enums.MenuItem.SettingTutorialPayment -> {
                titleView?.text = getString(R.string.SETTINGS_TUTORIAL_PAYMENT_TITLE)

                imageList.addAll(listOf(R.drawable.img_tutorial_payment_desc))
            }

            Enums.MenuItem.SettingTutorialTransactionHistory -> {
                titleView?.text = getString(R.string.SETTINGS_TUTORIAL_TRANSACTION_HISTORY_TITLE)

                // Enabling settlement adds a second page after the shortcut page.
                if (AppInitializer.configuration2.isSettlementEnabled) {
                    imageList.addAll(listOf(
                            R.drawable.img_tutorial_trx_history_shortcut,
                            R.drawable.img_tutorial_trx_history_settlement))
                } else {
                    imageList.addAll(listOf(
                            R.drawable.img_tutorial_trx_history_shortcut))
                }
            }

            else -> {
            }
        }

        // The adapter holds on to this list, so page count and content are fixed once setup
        // finishes.
        viewPager?.adapter = TutorialPagerAdapter(imageList)
        // One tab is created per page, using the count the adapter reports.
        tabLayout?.setupWithViewPager(viewPager)

        // Add end margin to every tab indicator except the last one
        if ((tabLayout?.tabCount ?: 0) > 0)
            // The guard turns a null tabLayout into zero, so the !! here is only reached when
            // tabLayout is set. The range leaves out the last tab: with 4 pages, tabs 0 to 2 get
            // the 20dp end margin and tab 3 gets none.
            for (i in 0 until tabLayout?.tabCount!! - 1) {
                // The TabLayout's first child is treated as the container of the tab views, and
                // its child i as tab i.
                val tab = (tabLayout?.getChildAt(0) as ViewGroup).getChildAt(i)
                val layoutParams = tab?.layoutParams as ViewGroup.MarginLayoutParams?
                layoutParams?.setMarginEnd(DisplayUtils.dpToPx(SSMPOSApp.getActiveContext(), 20F).toInt())
                tab?.layoutParams = layoutParams
            }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must come before setupContent, since findViewById there returns null without this
        // layout.
        setContentView(R.layout.activity_tutorial)

        setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.BACK)

        readMenuItem()
        setupContent()
    }
}
