/*
 * Provides a base activity whose screens sit under a collapsing app bar, with a header and a
 * bottom border that react to the collapse, a content area whose view can be swapped with a
 * cross-fade, and optional back and cancel buttons that also take over the system back key.
 * onCreate sets the shared base layout, and initViews looks the needed views up into fields.
 * Subclasses then call setContentLayoutRes to place their own layout in the scroll container, or
 * in the frame container if setUseFrameContainer(true) was called first. AppBarLayout offset
 * callbacks feed updateTitleVisibility and updateAnimationBorder, each guarded by a boolean so an
 * animation starts only when its state flips. setCustomExpandableView turns collapsing on or off;
 * the on case defers to updateScrollFlags, which checks whether the content can scroll.
 */
package my.com.elnefen.mpos.ui.base

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import com.baiduri.tap2pay.R.id as ViewIds
import app.setup.AppInitializer
import com.baiduri.tap2pay.R
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import util.DisplayUtils
import util.MainThreadRunner
import my.com.elnefen.mpos.common.Enums.LayoutFeature
import kotlin.math.abs

@Suppress("LocalVariableName", "PrivatePropertyName")
open class CustomExpandableUIAppBaseActivity : AppBaseActivity(), AppBarLayout.OnOffsetChangedListener {


    /**
     * Maps view ids to views already found; entries are never removed, so later lookups of an id
     * return the first view found.
     */
    private var viewCache: MutableMap<Int, View> = mutableMapOf()
    /**
     * Duration in milliseconds of the content cross-fade in swapContentView.
     */
    private val ANIMATION_DURATION = 400
    /**
     * Read once; swapContentView uses the animated path only when this is 12 or higher.
     */
    private var sdkVersion = Build.VERSION.SDK_INT
    /**
     * This flag and the next hold the last requested button state; onBackPressed reads them to
     * route the back key.
     */
    private var backButtonHidden = true
    private var cancelButtonHidden = true
    /**
     * True once the border has been faded in, so fadeView runs only when the state changes.
     */
    private var bottomBarVisibility = false
    /**
     * When false, onOffsetChanged ignores offsets, so the header and border stay as they are.
     */
    private var bannerExpandable = true
    /**
     * Read by setContentLayoutRes; once true, contentContainer is switched to the frame container
     * and never switched back here.
     */
    private var useFrameContainer = false
    private var headerLayout: LinearLayout? = null
    private var animationBorderLayout: LinearLayout? = null
    private var backButton: ImageButton? = null
    private var cancelButton: ImageButton? = null
    /**
     * Starts as the NestedScrollView from initViews; it becomes the frame layout when
     * useFrameContainer is set.
     */
    private var contentContainer: ViewGroup? = null
    private var currentContentView: View? = null
    private var previousContentView: View? = null


    /**
     * Caches only non-null results, so an id missing from the layout is looked up again on every
     * call.
     */
    private fun findCachedView(id: Int): View? {
        return viewCache[id] ?: findViewById<View>(id)?.also { viewCache[id] = it }
    }


    /************************************************************************************/
    //      Bottom bar
    /************************************************************************************/
    private fun updateAnimationBorder(offset: Float) {


        // Check if animation border should be shown based on the offset
        if (offset >= 0.9f) {
            // Show animation border
            if (!bottomBarVisibility) {
                // offset is the collapsed fraction, 0 to 1. For example, 0.95 while hidden fades
                // the border in over 200 ms and sets the flag, so a later 0.97 does nothing.
                fadeView(animationBorderLayout, 200, View.VISIBLE)
                bottomBarVisibility = true
            }
        } else {
            // Hide animation border
            if (bottomBarVisibility) {
                // INVISIBLE keeps the border's space. A border set to GONE by initViews keeps
                // GONE, because fadeView leaves GONE views alone.
                fadeView(animationBorderLayout, 200, View.INVISIBLE)
                bottomBarVisibility = false
            }
        }
    }


    /**
     * Starts true to match an app bar that begins fully expanded.
     */
    private var titleExpanded = true
    /**
     * verticalOffset is 0 when fully expanded and falls to -totalScrollRange when fully collapsed.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        if (bannerExpandable) {
            val totalScrollRange = appBarLayout.totalScrollRange
            // For example, an offset of -150 with a range of 300 gives 0.5: the header scales out
            // and the border stays hidden.
            val scrollRangePercentage = abs(verticalOffset).toFloat() / totalScrollRange

            // Scale the header out/in based on scroll position
            updateTitleVisibility(scrollRangePercentage)

            // Fade in/out animation border based on scroll position
            updateAnimationBorder(scrollRangePercentage)
        }
    }


    /**
     * Past 30% collapse the header scales to nothing in 100 ms; below 30% it scales back in over
     * 200 ms, once per crossing.
     */
    private fun updateTitleVisibility(scrollRangePercentage: Float) {
        if (scrollRangePercentage >= 0.3f) {
            // Scale the LinearLayout out
            if (titleExpanded) {
                scaleView(headerLayout, 100, View.INVISIBLE)
                titleExpanded = false
            }
        } else {
            // Scale the LinearLayout back in
            if (!titleExpanded) {
                scaleView(headerLayout, 200, View.VISIBLE)
                titleExpanded = true
            }

        }

    }

    /************************************************************************************/
    //      Activity Fragment/View Controllers
    /************************************************************************************/
    open fun setToolbarTitle(title: String) {
        // overridden
        (findCachedView(ViewIds.toolbarTitle) as TextView?)?.visibility = View.VISIBLE
        (findCachedView(ViewIds.toolbarTitle) as TextView?)?.text = title
    }

    /**
     * false sets the collapsing toolbar's scroll flags to 0, which pins the app bar, and also
     * makes onOffsetChanged skip updates. true requests a layout, then updateScrollFlags runs 250
     * ms later and picks flags based on whether the content can scroll once laid out.
     */
    fun setCustomExpandableView(expanded: Boolean) {
        bannerExpandable = expanded
        if (!expanded) {
            // unscrollable
            ((findCachedView(ViewIds.collapsingToolbar) as CollapsingToolbarLayout?)?.layoutParams
                    as? AppBarLayout.LayoutParams)?.scrollFlags = 0
            contentContainer?.overScrollMode = View.OVER_SCROLL_NEVER
        } else {
            // scrollable
            AppInitializer.logger2.debug("setBannerExpandable - true")

            // Immediately request layout refresh
            contentContainer?.requestLayout()
            // Post delayed scrollFlags update
            MainThreadRunner.postDelayed({ updateScrollFlags(this) }, 250)
        }
    }

    /**
     * Inflating with a null parent means the root's layout_ attributes are not turned into layout
     * params.
     */
    fun setContentLayoutRes(resource: Int, animate: Boolean) {
        if (useFrameContainer) {
            val frameLayout = findCachedView(ViewIds.frameContent)
                    as FrameLayout?
            contentContainer = frameLayout
            frameLayout?.visibility = View.VISIBLE
        }

        val inflater = layoutInflater
        val view = inflater?.inflate(resource, null)

        swapContentView(view, animate)
    }


    /**
     * Without animation, or in a NestedScrollView, the container is cleared first and then the new
     * view is added. With animation in a frame container, the new view fades in from alpha 0 over
     * 400 ms while the old one fades out and is removed when its fade ends.
     */
    private fun swapContentView(contentView: View?, animate: Boolean) {
        // A NestedScrollView can host only one child, so it cannot keep the old view during a
        // cross-fade.
        if (!animate || sdkVersion < 12 || contentContainer is NestedScrollView) {
            contentContainer?.removeAllViews()
        }

        if (animate && sdkVersion >= 12) {
            contentView?.alpha = 0f

            // Adding the view again to reverse- ensure that the view is being added
            if (currentContentView === contentView) {
                // Passing the current view again removes it first, because addView throws for a
                // view that already has a parent.
                contentContainer?.removeView(currentContentView)
                currentContentView = null
            }
            contentContainer?.addView(contentView)

            contentView?.animate()?.alpha(1f)?.duration = ANIMATION_DURATION.toLong()
            // Clears a removal listener this view's animator may still hold from when it was faded
            // out as the previous view.
            contentView?.animate()?.setListener(null)
        } else {
            contentContainer?.addView(contentView)
        }

        // Animate out/remove the old view
        if (currentContentView != null) {
            previousContentView = currentContentView
            currentContentView = contentView

            if (animate && sdkVersion >= 12) {
                previousContentView?.animate()?.alpha(0f)?.duration = ANIMATION_DURATION.toLong()
                previousContentView?.animate()
                    ?.setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            contentContainer?.removeView(previousContentView)
                        }
                    })
            } else {
                contentContainer?.removeView(previousContentView)
            }
        } else {
            currentContentView = contentView
        }
    }

    /**
     * Must be called before setContentLayoutRes to take effect.
     */
    fun setUseFrameContainer(useFrameContainer: Boolean) {
        this.useFrameContainer = useFrameContainer
    }


    /************************************************************************************/
    //      Back Button
    /************************************************************************************/
    open fun btnBackOnClicked(view: View?) {
        // overridden
    }

    /**
     * GONE lets the toolbar reclaim the button's space; both values of animate set the same icon.
     */
    fun setBackButtonHidden(hidden: Boolean, animate: Boolean) {
        backButtonHidden = hidden

        backButton?.visibility = if (hidden) View.GONE else View.VISIBLE
        if (!hidden) {
            if (animate) {
                backButton?.setImageResource(R.drawable.icn_back)
            } else {
                backButton?.setImageResource(R.drawable.icn_back)
            }
        }
    }


    /************************************************************************************/
    //      Cancel Button
    /************************************************************************************/
    open fun btnCancelOnClicked(view: View?) {
        // overridden
    }


    fun setCancelButtonHidden(hidden: Boolean, animate: Boolean) {
        cancelButtonHidden = hidden

        cancelButton?.visibility = if (hidden) View.GONE else View.VISIBLE
        if (!hidden) {
            if (animate) {
                cancelButton?.setImageResource(R.drawable.icn_cancel)
            } else {
                cancelButton?.setImageResource(R.drawable.icn_cancel)
            }
        }
    }


    /************************************************************************************/
    //      Collapsing Toolbar Layout Style Control
    /************************************************************************************/
    fun setExpandedTitleStyle(style: Int) {
        (findCachedView(ViewIds.collapsingToolbar)
                as CollapsingToolbarLayout?)?.setExpandedTitleTextAppearance(style)
    }



    /************************************************************************************/
    //      Fade/Scale Animation
    /************************************************************************************/
    private fun fadeView(view: View?, duration: Long, visibleState: Int) {
        val fadeAnimation: Animation
        // VISIBLE fades alpha from 0 to 1; any other state fades from 1 to 0.
        fadeAnimation = if (visibleState == View.VISIBLE) {
            AlphaAnimation(0f, 1f)
        } else {
            AlphaAnimation(1f, 0f)
        }
        fadeAnimation.duration = duration
        // visibleState picks the direction and is applied to a view that is not GONE. fillAfter
        // keeps the end state drawn.
        fadeAnimation.fillAfter = true
        if (view?.visibility != View.GONE) {
            view?.visibility = visibleState
        }
        view?.startAnimation(fadeAnimation)
    }

    private fun scaleView(view: View?, duration: Long, visibleState: Int) {
        // Scales both axes between 0 and 1 about the view's centre, since both pivots are 0.5
        // relative to itself.
        val scaleAnimation: Animation = if (visibleState == View.VISIBLE) {
            ScaleAnimation(
                0f, 1f, 0f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
            )
        } else {
            ScaleAnimation(
                1f, 0f, 1f, 0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
            )
        }
        scaleAnimation.duration = duration
        // Keeps the scaled-out header drawn at zero size. scaleView never changes visibility, so
        // visibleState only picks the direction.
        scaleAnimation.fillAfter = true
        view?.startAnimation(scaleAnimation)
    }


    private fun applySlideInTransition() {

        // slide-in/slide-out transition
        overridePendingTransition(R.anim.slide_activity_left_in, R.anim.slide_activity_right_out)
    }


    /**
     * Sets the slide transition before the new intent is delivered.
     */
    override fun onNewIntent(intent: Intent) {

        applySlideInTransition()
        super.onNewIntent(intent)
    }

    /**
     * overridePendingTransition takes effect on the exit only when called right after finish.
     */
    override fun finish() {
        super.finish()

        applySlideInTransition()
    }

    /**
     * The back button takes precedence, then cancel, and only then the default behaviour. The base
     * btnBackOnClicked does nothing, so a visible back button with no override makes the back key
     * do nothing.
     */
    override fun onBackPressed() {
        if (!backButtonHidden) {
            btnBackOnClicked(null)
        } else if (!cancelButtonHidden) {
            btnCancelOnClicked(null)
        } else {
            super.onBackPressed()
        }
    }


    private fun applyRightToLeftTransition() {
        // slide-in/slide-out transition
        overridePendingTransition(R.anim.slide_right_to_left, R.anim.slide_left_to_right)
    }

    /**
     * Order matters: the window styling and entry transition come first, then the base layout is
     * set, and initViews runs last because it needs that layout's views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // Overriding System Settings
        this.window!!.statusBarColor = ContextCompat.getColor(
            this, R.color.colorStatusBar
        )

        // The light status bar flag asks for dark status bar icons over the status bar colour.
        this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        applyRightToLeftTransition()

        super.setContentView(R.layout.activity_custom_expandable_ui_base)


        this.initViews()
    }

    /**
     * The app bar cast is non-null, so the base layout must contain appBar; the other lookups
     * tolerate absence.
     */
    private fun initViews() {
        // Collapsable/Expandable LinearLayout Implementation
        (findCachedView(ViewIds.appBar)
                as AppBarLayout).addOnOffsetChangedListener(this)
        headerLayout = findCachedView(ViewIds.headerLayout)
                as LinearLayout?
        contentContainer = findCachedView(ViewIds.scrollContent)
                as NestedScrollView?


        animationBorderLayout = findCachedView(ViewIds.animationBorder)
                as LinearLayout?

        // Buttons
        backButton = findCachedView(ViewIds.btnBack)
                as ImageButton?
        cancelButton = findCachedView(ViewIds.btnCancel)
                as ImageButton?
        setBackButtonHidden(true, false)
        // Both buttons start hidden, so the back key keeps its default behaviour until a subclass
        // shows one.
        setCancelButtonHidden(true, false)

        // Style
        setExpandedTitleStyle(R.style.TextStyle_MainHeading)

        // INVISIBLE lets updateAnimationBorder fade the border in later, while GONE keeps it off
        // for good.
        if(LayoutFeature.AnimationBorder.isSupported()) {
            animationBorderLayout?.visibility = View.INVISIBLE
        } else {
            animationBorderLayout?.visibility = View.GONE
        }
    }


    /**
     * The collapsing toolbar shows the title as stored by super, read back through getTitle.
     */
    override fun setTitle(title: CharSequence?) {
        super.setTitle(title)
        (findCachedView(ViewIds.collapsingToolbar)
                as CollapsingToolbarLayout?)?.title = super.getTitle()

        // A null title adds a 70 dp top margin to the header; a later non-null title does not
        // remove it.
        if (title == null) {
            // adjust the top margin for the header title ...
            val linearLp = headerLayout?.layoutParams
                    as? CollapsingToolbarLayout.LayoutParams
            linearLp?.setMargins(0, DisplayUtils.dpToPx(applicationContext, 70.0f).toInt(), 0, 0)
            headerLayout?.layoutParams = linearLp
        }
    }

    companion object {
        /**
         * Both canScrollVertically calls false means the content fits on screen, so collapsing is
         * disabled. Otherwise SCROLL, EXIT_UNTIL_COLLAPSED and SNAP let the bar collapse down to
         * its minimum height and settle fully open or closed on release.
         */
        private fun updateScrollFlags(activity: CustomExpandableUIAppBaseActivity) {

            val customContentView = activity.contentContainer

            // Check if the content view cannot be scrolled
            if (customContentView != null && !customContentView.canScrollVertically(-1) && !customContentView.canScrollVertically(
                    1
                )
            ) {
                AppInitializer.logger2.debug("customContentView not scrollable")

                // Update the collapsing toolbar's scroll flags to disable scrolling (disable expand/collapse)
                val appBarLayout = activity.findCachedView(ViewIds.collapsingToolbar)
                        as CollapsingToolbarLayout?
                val params = appBarLayout?.layoutParams
                        as? AppBarLayout.LayoutParams
                // Reassigning layoutParams below makes the layout pick up the changed flags.
                params?.scrollFlags = 0

                // Disable overscroll effects
                activity.contentContainer?.overScrollMode = View.OVER_SCROLL_NEVER

                // Apply the updated layout parameters to the collapsing toolbar
                appBarLayout?.layoutParams = params

                // Request layout update for the contentContainer
                activity.contentContainer?.requestLayout()
            } else {
                AppInitializer.logger2.debug("customContentView scrollable")

                // Update the collapsing toolbar's scroll flags to enable scrolling
                val appBarLayout = activity.findCachedView(ViewIds.collapsingToolbar)
                        as CollapsingToolbarLayout?
                val params = appBarLayout?.layoutParams
                        as? AppBarLayout.LayoutParams
                // EXIT_UNTIL_COLLAPSED keeps the collapsed toolbar on screen instead of scrolling
                // it away.
                params?.scrollFlags =
                    AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP

                // Disable overscroll effects
                activity.contentContainer?.overScrollMode = View.OVER_SCROLL_NEVER

                // Apply the updated layout parameters to the collapsing toolbar
                appBarLayout?.layoutParams = params

                // Request layout update for the contentContainer
                activity.contentContainer?.requestLayout()
            }
        }
    }

}
