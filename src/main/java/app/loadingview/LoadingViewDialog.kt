/*
 * Shows one full-width, non-cancellable loading overlay with a progress bar above a message.
 * Callers go through the companion: show or showWithMessage fetch or build the one shared
 * instance. The dialog appears only when the given context is an Activity that is not finishing;
 * otherwise the instance is dropped so the next call builds a fresh one. The shared instance is
 * cleared on dismiss and in onStop, so the next display after either creates a new dialog bound to
 * that call's context. backPressEnabled is reset on each show and dismiss and decides whether back
 * presses reach the active activity.
 */
package app.loadingview

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import app.setup.AppInitializer
import util.DisplayUtils
import com.baiduri.tap2pay.R
import my.com.elnefen.mpos.SSMPOSApp
import org.junit.Assert

class LoadingViewDialog private constructor(context: Context) : Dialog(context, R.style.MPOSLoadingViewDialogTheme) {
    /**
     * Animation resource applied in onStart, so it must be assigned before show() to take effect.
     */
    private var windowAnimations: Int = 0
    private val loadingView: LoadingView

    init {
        // This JUnit assertion throws an AssertionError if a second dialog is built while one is
        // still registered; getOrCreate constructs only when instance is null.
        Assert.assertTrue("Duplication of singleton instance", instance == null)
        setCancelable(false)
        // Window features must be requested before setContentView adds content, so this call stays
        // ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window = window
        // Widens the window to the full parent width; the !! throws if the dialog has no window.
        val params = window!!.attributes
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        window!!.attributes = params
        loadingView = LoadingView(context)
        setContentView(loadingView)

        // Lets the window lay out beyond the screen's limits.
        getWindow()?.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
    }

    override fun onBackPressed() {
        // When the flag is false, the back press is swallowed and the dialog stays up.
        if (backPressEnabled) {
            (SSMPOSApp.getActiveContext() as Activity).onBackPressed()
            // Companion dismiss, which also clears the shared instance and resets
            // backPressEnabled.
            LoadingViewDialog.dismiss()
        }
    }

    protected override fun onStart() {
        super.onStart()
        val window = window
        // Applied here rather than at construction, so the value set just before show() is the one
        // used.
        window?.setWindowAnimations(windowAnimations)
    }

    protected override fun onStop() {
        super.onStop()
        // Any stop, not only a call to dismiss, unregisters this dialog.
        instance = null
    }

    private fun showLoading(context: Context, windowAnimations: Int) {
        // A dialog that is already showing is left untouched, including its animation.
        if (!getOrCreate(context).isShowing) {
            // A non-Activity or finishing context skips show(); the caller then sees isShowing as
            // false and drops the instance.
            if ((context is Activity) && !context.isFinishing()) {
                getOrCreate(context).windowAnimations = windowAnimations
                getOrCreate(context).show()
            }
        }
    }

    private fun showLoadingWithMessage(context: Context, windowAnimations: Int, message: String) {
        if ((context is Activity) && !context.isFinishing()) {
            val dialog: LoadingViewDialog = getOrCreate(context)
            // The message is set in both branches, so a second call changes the text of a visible
            // dialog without showing it again.
            if (dialog.isShowing) {
                dialog.loadingView.messageView?.text = message
            } else {
                dialog.loadingView.messageView?.text = message

                dialog.windowAnimations = windowAnimations
                dialog.show()
            }
        }
    }

    /**
     * @class LoadingView
     * A view to handle the display of a circular progress bar.
     */
    private inner class LoadingView(context: Context) : RelativeLayout(context) {
        /**
         * Written only inside LoadingView; setupViews fills it during construction, and the dialog
         * sets its text through this reference.
         */
        var messageView: TextView? = null
            private set
        private var progressBar: ProgressBar? = null
        private var context: Context? = context

        private fun setupViews() {
            var params: RelativeLayout.LayoutParams
            layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            gravity = Gravity.CENTER
            setBackgroundColor(Color.parseColor("#98000000"))

            params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            params.addRule(RelativeLayout.CENTER_HORIZONTAL)
            params.addRule(RelativeLayout.CENTER_VERTICAL)
            // Id 1001 is the anchor for the progress bar's ABOVE rule below, so the two values
            // must stay equal.
            messageView = TextView(context)
            (messageView as TextView?)!!.setId(1001)
            (messageView as TextView?)?.setLayoutParams(params)
            (messageView as TextView?)?.setText(SSMPOSApp.getActiveContext().getResources().getString(R.string.LOADING_VIEW_MSG_DEFAULT_LOADING))
            (messageView as TextView?)?.setTextColor(Color.WHITE)
            (messageView as TextView?)?.setTypeface(null, Typeface.BOLD)
            (messageView as TextView?)?.setTextSize(15.0f)
            addView((messageView as TextView?))

            // The progress bar sits above the message
            params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            params.addRule(RelativeLayout.ABOVE, 1001)
            params.addRule(RelativeLayout.CENTER_HORIZONTAL)
            // Leaves 25 dp, converted to pixels, between the progress bar and the message.
            params.setMargins(0, 0, 0, DisplayUtils.dpToPx(context!!, 25F).toInt())
            // Uses the normal spinner style when the dimension DisplayUtils reports for 1300 is
            // below 360, and the large style otherwise.
            if (DisplayUtils.getScreenDimension(context!!, 1300) < 360) {
                progressBar = ProgressBar(context, null, android.R.attr.progressBarStyle)
            } else {
                progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleLarge)
            }
            (progressBar as ProgressBar?)!!.setLayoutParams(params)
            addView((progressBar as ProgressBar?))
        }

        init {
            // Runs after the property initialisers above, so context is already set when
            // setupViews reads it.
            setupViews()
        }
    }

    companion object {
        /**
         * Singleton instance of object
         */
        private var instance: LoadingViewDialog? = null

        /**
         * backPressEnabled is false by default, then back pressed events are consumed by this dialog.
         * When set to true, a back press is passed on to the current activity and the dialog is dismissed.
         */
        var backPressEnabled: Boolean = false

        /**
         * Returns the existing instance whatever context is passed; a new context takes effect
         * only after the instance has been cleared.
         */
        fun getOrCreate(context: Context): LoadingViewDialog {
            if (instance == null) {
                instance = LoadingViewDialog(context)
            }

            return instance!!
        }

        fun show(context: Context, animResource: Int) {
            // Each show starts with back presses consumed; set backPressEnabled after this call to
            // let them through.
            backPressEnabled = false
            val dialog: LoadingViewDialog = LoadingViewDialog.getOrCreate(context)
            dialog.showLoading(context, animResource)
            // Example: called with an application Context, nothing is shown, so the instance is
            // dropped instead of lingering unshown.
            if (!dialog.isShowing) {
                instance = null
            }
        }

        fun showWithMessage(context: Context, animResource: Int, message: String) {
            backPressEnabled = false
            val dialog: LoadingViewDialog = LoadingViewDialog.getOrCreate(context)
            dialog.showLoadingWithMessage(context, animResource, message)
            if (!dialog.isShowing) {
                instance = null
            }
        }

        fun dismiss() {
            backPressEnabled = false
            try {
                if (instance != null) {
                    // instance is non-null here, so getOrCreate returns it and does not build a
                    // new dialog from the active context.
                    val dialog: LoadingViewDialog = getOrCreate(SSMPOSApp.getActiveContext())
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                    instance = null
                }
            } catch (e: Exception) {
                instance = null
                if (e.message != null) {
                    AppInitializer.logger2.error("MPOSLoadingViewDialog CATCH Exception ! " + e.message)
                }
            }
        }
    }
}
