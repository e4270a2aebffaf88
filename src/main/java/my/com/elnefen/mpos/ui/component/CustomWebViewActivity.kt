/*
 * Shows a URL in a WebView through WebViewLoader and drives the progress bar, error layout and
 * WebView visibility from the loader's listener callbacks. The URL and optional title come from
 * the intent extras; the retry button reloads the same URL, and onResume reloads after a cancelled
 * load. After a page finishes without error, the WebView is revealed 1500 ms later, but only if
 * the error layout is still hidden at that moment. isWaitingForLoad and hasLoadError together
 * decide whether a resume must reload. Back returns an optional result code taken from the extras.
 */
package my.com.elnefen.mpos.ui.component

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.baiduri.tap2pay.R.id as ViewIds
import app.webview.WebViewListener
import app.webview.WebViewLoader
import com.baiduri.tap2pay.R
import com.google.android.material.button.MaterialButton
import error.ReaderException
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity

class CustomWebViewActivity : MPOSAppBaseActivity(), WebViewListener {
    /**
     * True from a successful onPageFinished until the next onLoadPreparing.
     */
    private var isWaitingForLoad = false
    /**
     * Set only by onLoadCancelled and cleared by onLoadPreparing.
     */
    private var hasLoadError = false
    /**
     * Assigned only when extras exist; without extras, the read in onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var strURL: String
    private var currentUrl: String? = null
    private var backResultCode: Int? = null
    /**
     * Limits the reload on empty content to once for the life of the activity.
     */
    private var hasReloadedEmpty = false

    val webLoader = WebViewLoader()

    /**
     * Runs the delayed reveal; onDestroy clears its queue.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_custom_web_view)
        setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.BACK)
        (findCachedView(ViewIds.loadButton) as MaterialButton).setOnClickListener { view ->
            this.loadButtonClicked(view)
        }


        webLoader.setListener(this)
        val extras = intent.extras

        if (extras != null) {
            strURL = extras.getString("Webview_Url").orEmpty()
            if(!strURL.startsWith("http")) {
                strURL = "http://$strURL"
            }
            val title = extras.getString("Webview_Title")
            title?.let {
                if(it.isNotEmpty()) {
                    val titleView = findCachedView(ViewIds.titleView) as TextView
                    titleView.text = it
                }
            }

            // Without the key, back finishes without setting a result.
            if(extras.containsKey("Back_To_Registration")) {
                backResultCode = extras.getInt("Back_To_Registration")
            }
        }


        currentUrl = strURL
        webLoader.loadWithMode(strURL, findCachedView(ViewIds.webView) as WebView, WebViewLoader.LoadMode.loadByURL)
    }

    private fun loadButtonClicked(view: View) {
        // Retries the URL loaded in onCreate.
        webLoader.loadWithMode(strURL, findCachedView(ViewIds.webView) as WebView, WebViewLoader.LoadMode.loadByURL)
    }

    private fun setErrorVisible(bool: Boolean) {
        // false shows the progress bar and keeps the WebView INVISIBLE until showWebViewIfReady
        // reveals it; true hides the WebView completely.
        if (bool) {
            (findCachedView(ViewIds.progressBar) as ProgressBar).visibility = View.INVISIBLE
            (findCachedView(ViewIds.errorLayout) as LinearLayout).visibility = View.VISIBLE
            (findCachedView(ViewIds.webView) as WebView).visibility = View.GONE
        } else {
            (findCachedView(ViewIds.progressBar) as ProgressBar).visibility = View.VISIBLE
            (findCachedView(ViewIds.errorLayout) as LinearLayout).visibility = View.GONE
            (findCachedView(ViewIds.webView) as WebView).visibility = View.INVISIBLE
        }
    }

    override fun onError(view: WebView?, exception: ReaderException?) {
        setErrorVisible(true)
        (findCachedView(ViewIds.progressBar) as ProgressBar).visibility = View.INVISIBLE
        findCachedView(ViewIds.webView)?.let { webView ->
            (webView as WebView).stopLoading()
        }
    }

    override fun onLoadCancelled() {
        // Marks the load as failed so onResume reloads it.
        hasLoadError = true
        findCachedView(ViewIds.webView)?.let { view ->
            (view as WebView).stopLoading()
        }
    }

    override fun onLoadPreparing() {
        setErrorVisible(false)
        isWaitingForLoad = false
        hasLoadError = false
    }

    override fun onPageStarted(view: WebView?) {
        (findCachedView(ViewIds.progressBar) as ProgressBar).visibility = View.VISIBLE
    }

    override fun onPageFinished(view: WebView?) {

        if (!hasLoadError) {
            isWaitingForLoad = true
            // If an error shows within the 1500 ms, the check in showWebViewIfReady keeps the
            // WebView hidden.
            mainHandler.postDelayed({ showWebViewIfReady(this) }, 1500)
            // If the first finish has contentHeight 0, the page is reloaded once; a second empty
            // finish is revealed as it is.
            if (view != null && view.contentHeight == 0 && !hasReloadedEmpty) {
                hasReloadedEmpty = true
                view.reload()
            }
        } else {
            isWaitingForLoad = false
        }
    }

    override fun onUrlOverridden(view: WebView?, url: String?) {
        (findCachedView(ViewIds.progressBar) as ProgressBar).visibility = View.VISIBLE
    }

    override fun onBackPressed() {
        // super is not called, so the result code is the only step before finishing.
        if(backResultCode!=null) {
            setResult(backResultCode!!)
        }
        finish()
    }

    override fun onPause() {
        super.onPause()
        webLoader.stopLoading()
    }

    override fun onResume() {
        super.onResume()
        // Means Error happened here.
        if (!isWaitingForLoad && hasLoadError) {
            webLoader.loadWithMode(currentUrl, findCachedView(ViewIds.webView) as WebView, WebViewLoader.LoadMode.loadByURL)
        }
    }

    override fun onDestroy() {
        // Drops the pending reveal so it never runs against a destroyed activity.
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    companion object {

        private fun showWebViewIfReady(activity: CustomWebViewActivity) {
            // The error layout's visibility is the only test: GONE means no error was shown since
            // the last onLoadPreparing.
            if ((activity.findCachedView(ViewIds.errorLayout) as LinearLayout).getVisibility() == View.GONE) {
                (activity.findCachedView(ViewIds.progressBar) as ProgressBar).setVisibility(View.INVISIBLE)
                (activity.findCachedView(ViewIds.webView) as WebView).setVisibility(View.VISIBLE)
            }
        }
    }
}
