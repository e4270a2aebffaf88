/*
 * Gives screens a shared base layout with a toolbar, back and cancel buttons, and a content
 * container, and routes both system back presses and toolbar taps through one back-or-cancel
 * decision. onCreate installs the base layout first; later setContentView calls only fill its
 * content container, and setAppBarLeftButton decides which toolbar button is visible, which in
 * turn decides how onBackPressed behaves. Fragments are added to or revealed in one host container
 * with hide/show transactions, and each shown fragment pushes one back-stack entry. A map caches
 * view lookups by id for all of these methods.
 */
package my.com.elnefen.mpos.ui.base

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.baiduri.tap2pay.R.id as ViewIds
import app.setup.AppInitializer
import com.baiduri.tap2pay.R
import my.com.elnefen.mpos.common.Enums.AppFeature
import my.com.elnefen.mpos.common.Enums.LayoutFeature
import util.DisplayUtils

open class MPOSAppBaseActivity : AppBaseActivity() {

  /**
   * Read in onCreate and again in finish, so the opening slide uses whatever value it holds when
   * super.onCreate runs.
   */
  var transitionEnabled = true

  /**
   * When true, isBackAllowed reports true even while the back button is hidden.
   */
  private var forceBack = false

  /**
   * Entries are never removed, so a cached view stays returned for its id for the life of the
   * activity.
   */
  private val viewCache2: MutableMap<Int, View> = mutableMapOf()

  /**
   * A lookup that finds nothing returns null and is not cached, so it is retried next time, e.g.
   * before the base layout is set.
   */
  open fun findCachedView(id: Int): View? =
    viewCache2[id] ?: findViewById<View>(id)?.also { viewCache2[id] = it } // Cache the result

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    if (AppFeature.TransitionAnimation.isSupported() && transitionEnabled) {
      overridePendingTransition(R.anim.slide_right_to_left, R.anim.slide_left_to_right)
    } else {
      overridePendingTransition(0, 0)
    }

    // Runs before the base layout is inflated.
    DisplayUtils.applyScale(this, 1.0f)

    // Calls the inherited setContentView directly because the override below only inflates into
    // the content container, which does not exist until this layout is set.
    super.setContentView(R.layout.activity_mpos_app_base)

    val cancelButton = findCachedView(ViewIds.cancelButton) as ImageButton?
    cancelButton?.setOnClickListener { handleCancel() }

    val backButton = findCachedView(ViewIds.backButton) as ImageButton?
    backButton?.setOnClickListener { navigateBack() }

    setStatusBarColor2(R.color.colorStatusBar)

    // Shows build information in the version label when the configuration enables it.
    with(AppInitializer) {
      with(configuration2) {
        if (this.isDebugLabelShown) {
          (findCachedView(ViewIds.versionLabel) as TextView?)?.visibility = View.VISIBLE

          // The demo label carries fixed text only; otherwise the environment name and build
          // number fill the last two placeholders after a colon, as in "name_vX_env:build".
          if (this.isDemoMode) {
            (findCachedView(ViewIds.versionLabel) as TextView?)?.text =
              String.format(
                "[*DEMO*] %s_v%s",
                "demoBankProd",
                "1.0.6.48",
              )
          } else {
            (findCachedView(ViewIds.versionLabel) as TextView?)?.text =
              String.format(
                "%s_v%s_%s:%s",
                "demoBankProd",
                "1.0.6.48",
                environmentName,
                buildNumber,
              )
          }
        }
      }
    }
  }

  open fun setStatusBarColor2(colorStatusBar: Int) {
    window.statusBarColor = ContextCompat.getColor(this, colorStatusBar)
    // Assigns rather than adds the flag, so any other system UI visibility flags set earlier are
    // cleared.
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
  }

  override fun finish() {
    super.finish()

    if (AppFeature.TransitionAnimation.isSupported() && transitionEnabled) {
      overridePendingTransition(R.anim.slide_activity_left_in, R.anim.slide_activity_right_out)
    } else {
      overridePendingTransition(0, 0)
    }
  }

  /**
   * If neither the back button nor the cancel button is visible and back is not forced, the press
   * is ignored.
   */
  override fun onBackPressed() {
    if (isBackAllowed()) {
      navigateBack()
    } else if (isCancelButtonShown()) {
      handleCancel()
    }
  }

  fun isBackAllowed(): Boolean {
    val backButtonIconView = findCachedView(ViewIds.backButton) as ImageButton?
    return backButtonIconView?.visibility == View.VISIBLE || forceBack
  }

  fun isCancelButtonShown(): Boolean {
    val cancelButtonIconView = findCachedView(ViewIds.cancelButton) as ImageButton?
    return cancelButtonIconView?.visibility == View.VISIBLE
  }

  /**
   * With exactly one back-stack entry, which is what one showFragment call leaves, popping would
   * empty the container, so the activity finishes instead; any other count, including zero, goes
   * to the inherited back handling.
   */
  open fun navigateBack() {
    if (supportFragmentManager.backStackEntryCount == 1) {
      finish()
    } else {
      super.onBackPressed()
    }
  }

  open fun handleCancel() {
    if (supportFragmentManager.backStackEntryCount == 1) {
      finish()
    } else {
      super.onBackPressed()
    }
  }

  /**
   * Counts fragments currently held by the manager, including hidden ones, not back-stack entries.
   */
  fun getFragmentCount(): Int {
    return supportFragmentManager.fragments.size
  }

  fun popBackStackIfAny() {
    if (supportFragmentManager.backStackEntryCount > 0) {
      supportFragmentManager.popBackStack()
    }
  }

  fun setForceBackEnabled(forceBack: Boolean) {
    this.forceBack = forceBack
  }

  /**
   * Inflates with the container as root, which attaches the new views to it; if the container is
   * missing they are inflated but not attached.
   */
  override fun setContentView(layoutResID: Int) {
    layoutInflater.inflate(
      layoutResID,
      findCachedView(ViewIds.contentContainer) as FrameLayout?,
    )
  }

  /**
   * The non-null cast throws if the base layout has no content container.
   */
  fun setContentViewWithView(view: View) {
    (findCachedView(ViewIds.contentContainer) as FrameLayout).addView(view)
  }

  open fun setAppBarColor(colorRes: Int) {
    if (LayoutFeature.CustomAppBarColor.isSupported()) {
      // Throws if the feature is supported but no toolbar is found.
      val appBarToolbar = findCachedView(ViewIds.toolbar) as Toolbar
      appBarToolbar.setBackgroundColor(ContextCompat.getColor(this, colorRes))
    }
  }

  fun setAppBarLeftButton(appBarLeftButton: AppBarLeftButton) {
    // BACK is the only case that also hides the extra button; the other cases leave it as it was.
    when (appBarLeftButton) {
      AppBarLeftButton.BACK -> {
        val backButtonIconView = findCachedView(ViewIds.backButton) as ImageButton?
        backButtonIconView?.visibility = View.VISIBLE

        val cancelButtonIconView = findCachedView(ViewIds.cancelButton) as ImageButton?
        cancelButtonIconView?.visibility = View.GONE

        val toolbarView = findCachedView(ViewIds.toolbar) as Toolbar?
        toolbarView?.visibility = View.VISIBLE

        (findCachedView(ViewIds.extraButton) as AppCompatButton?)?.visibility = View.GONE
      }
      AppBarLeftButton.CANCEL -> {
        val backButtonIconView = findCachedView(ViewIds.backButton) as ImageButton?
        backButtonIconView?.visibility = View.GONE

        val cancelButtonIconView = findCachedView(ViewIds.cancelButton) as ImageButton?
        cancelButtonIconView?.visibility = View.VISIBLE

        val toolbarView = findCachedView(ViewIds.toolbar) as Toolbar?
        toolbarView?.visibility = View.VISIBLE
      }
      AppBarLeftButton.HIDE -> {
        val backButtonIconView = findCachedView(ViewIds.backButton) as ImageButton?
        backButtonIconView?.visibility = View.INVISIBLE

        val cancelButtonIconView = findCachedView(ViewIds.cancelButton) as ImageButton?
        cancelButtonIconView?.visibility = View.INVISIBLE

        val toolbarView = findCachedView(ViewIds.toolbar) as Toolbar?
        toolbarView?.visibility = View.INVISIBLE // Keep the toolbar in place
      }
      AppBarLeftButton.NONE -> {
        val backButtonIconView = findCachedView(ViewIds.backButton) as ImageButton?
        backButtonIconView?.visibility = View.GONE

        val cancelButtonIconView = findCachedView(ViewIds.cancelButton) as ImageButton?
        cancelButtonIconView?.visibility = View.GONE

        val toolbarView = findCachedView(ViewIds.toolbar) as Toolbar?
        toolbarView?.visibility = View.GONE // Hide the toolbar completely
      }
      else -> {}
    }
  }

  fun showStatusBar() {
    // From API 30 only the status bar is shown; below that the compat controller shows all system
    // bars, which also covers the navigation bar.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      window.insetsController?.show(
        android.view.WindowInsets.Type.statusBars()
      )
    } else {
      val windowInsetsController = androidx.core.view.ViewCompat.getWindowInsetsController(window.decorView)
      windowInsetsController?.show(
        androidx.core.view.WindowInsetsCompat.Type.systemBars()
      )
    }
  }

  fun hideStatusBar() {
    // As in showStatusBar, the pre-30 branch hides all system bars, not just the status bar.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      window.insetsController?.hide(
        android.view.WindowInsets.Type.statusBars()
      )
    } else {
      val windowInsetsController = androidx.core.view.ViewCompat.getWindowInsetsController(window.decorView)
      windowInsetsController?.hide(
        androidx.core.view.WindowInsetsCompat.Type.systemBars()
      )
    }
  }

  /**
   * A null fragment begins a transaction that is never committed, so nothing changes.
   */
  fun showFragment(fragment: Fragment?) {
    if (!isFinishing) {
      val fragmentTransaction: FragmentTransaction =
        supportFragmentManager.beginTransaction()

      if (AppFeature.TransitionAnimation.isSupported()) {
        fragmentTransaction.setCustomAnimations(
          R.anim.slide_fragment_enter,
          R.anim.slide_fragment_exit,
          R.anim.slide_fragment_popenter,
          R.anim.slide_fragment_popexit
        )
      } else {
        fragmentTransaction.setCustomAnimations(0, 0)
      }

      fragment?.let {
        // The tag is the class's simple name, so a second instance of the same class is not added;
        // the fragment already under that tag is shown instead and the passed instance is dropped.
        val tag = it.javaClass.simpleName
        val existingFragment = supportFragmentManager.findFragmentByTag(tag)
        if (existingFragment != null) {
          // Hide other fragments
          supportFragmentManager.fragments.forEach { existing ->
            if (existing != existingFragment) {
              fragmentTransaction.hide(existing)
            }
          }
          fragmentTransaction.show(existingFragment) // Show existing fragment
        } else {
          // Hide all and add new fragment
          supportFragmentManager.fragments.forEach { existing ->
            fragmentTransaction.hide(existing)
          }
          fragmentTransaction.add(R.id.main_content, it, tag)
        }
        // Every call, even one that re-shows an existing fragment, adds a back-stack entry, and
        // that count drives navigateBack and handleCancel.
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
      }
    }
  }


  fun showFragmentWithAnimation(
    fragment: Fragment?,
    animation: Boolean,
    isHome: Boolean = false
  ) {
    if (!isFinishing) {
      val fragmentTransaction: FragmentTransaction = supportFragmentManager.beginTransaction()

      if (animation && AppFeature.TransitionAnimation.isSupported()) {
        if (!isHome) {
          fragmentTransaction.setCustomAnimations(
            R.anim.slide_fragment_enter,
            R.anim.slide_fragment_exit,
            R.anim.slide_fragment_popenter,
            R.anim.slide_fragment_popexit
          )
        } else {
          // The home variant gives only enter and exit animations, so popping back from it runs
          // without a custom pop animation.
          fragmentTransaction.setCustomAnimations(
            R.anim.slide_fragment_left_in,
            R.anim.slide_fragment_right_out
          )
        }
      } else {
        fragmentTransaction.setCustomAnimations(0, 0)
      }

      // Same hide/show-or-add flow as showFragment; only the animation choice above differs.
      fragment?.let {
        val tag = it.javaClass.simpleName
        val existingFragment = supportFragmentManager.findFragmentByTag(tag)
        if (existingFragment != null) {
          supportFragmentManager.fragments.forEach { existing ->
            if (existing != existingFragment) {
              fragmentTransaction.hide(existing)
            }
          }
          fragmentTransaction.show(existingFragment)
        } else {
          supportFragmentManager.fragments.forEach { existing ->
            fragmentTransaction.hide(existing)
          }
          fragmentTransaction.add(R.id.main_content, it, tag)
        }
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
      }
    }
  }


  /**
   * Consumed by setAppBarLeftButton; the visible button then decides whether onBackPressed calls
   * navigateBack or handleCancel.
   */
  enum class AppBarLeftButton {
    CANCEL,
    BACK,
    HIDE, //buttons and toolbar are invisible but keep their space
    NONE //buttons and toolbar are gone
  }
}
