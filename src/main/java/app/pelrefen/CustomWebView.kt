/*
 * A FrameLayout that inflates a layout holding a web view, a progress bar and an error layout,
 * then loads a URL into the web view through a WebViewLoader that reports back through this
 * class's own callbacks. Those callbacks switch which of the three children is visible. A finished
 * page is shown only after a 1500 ms delay, and only if no cancel or new load has cleared the
 * pendingReveal flag in between. The owner gets load-started and load-finished notices through the
 * nested WebViewListener.
 */
package app.pelrefen

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.baiduri.tap2pay.R.id as ViewIds
import app.webview.WebViewLoader
import com.baiduri.tap2pay.R
import error.ReaderException

class CustomWebView(context: Context, url: String, delegate:WebViewListener) : FrameLayout(context), app.webview.WebViewListener {
    private var viewCache: MutableMap<Int, View?> = mutableMapOf()
    private val loader = WebViewLoader()
    private var hasError:Boolean = false
    /**
     * The nested listener: it gets only the start and finish notices, never errors.
     */
    private var listener:WebViewListener? = null
    private  var mainHandler = Handler(Looper.getMainLooper())
    private var pendingReveal = false
    private var url:String
    private var currentUrl:String? = null

    init {

        loader.setListener(this)
        listener = delegate
        this.url = url
        if (!url.startsWith("http")) {
            this.url = "http://$url"
        }

        // Must run before the lookup below, because the layout's views do not exist until this
        // inflation and the cast of a null result would throw.
        getUIElementVariables()

        currentUrl = this.url

        loader.loadWithMode(currentUrl, findCachedView(ViewIds.webView) as WebView, WebViewLoader.LoadMode.loadByURL)


    }

    companion object {
        // Shows the web view only while the error layout is hidden
        private fun revealWebViewIfReady(view: CustomWebView) {
            val errorLayout = (view.findCachedView(ViewIds.errorLayout) as LinearLayout)
            if (errorLayout.visibility == View.GONE) {
                (view.findCachedView(ViewIds.progressBar) as  ProgressBar).visibility = View.INVISIBLE
                (view.findCachedView(ViewIds.webView) as  WebView).visibility = View.VISIBLE
            }
        }
    }

    /**
     * A null result is not stored, so a lookup made before inflation is retried on the next call
     * instead of staying null.
     */
    fun findCachedView(id:Int):View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null)
                viewCache[id]=view
        }
        return view
    }
    /**
     * Passing false is the loading state: the spinner shows, and the web view stays INVISIBLE
     * until the delayed reveal sets it VISIBLE.
     */
    fun setErrorVisible(visible: Boolean) {

        if (visible) {
            (findCachedView(ViewIds.progressBar) as  ProgressBar).visibility = View.INVISIBLE
            (findCachedView(ViewIds.errorLayout) as LinearLayout).visibility = View.VISIBLE
            (findCachedView(ViewIds.webView) as  WebView).visibility = View.GONE
        } else {
            (findCachedView(ViewIds.progressBar) as  ProgressBar).visibility = View.VISIBLE
            (findCachedView(ViewIds.errorLayout) as LinearLayout).visibility = View.GONE
            (findCachedView(ViewIds.webView) as  WebView).visibility = View.INVISIBLE
        }

    }


    fun getUIElementVariables() {
        LayoutInflater.from(context).inflate(R.layout.view_custom_web_view, this )

    }



    override fun onUrlOverridden(view: WebView?, url: String?) {

    }

    override fun onPageStarted(view: WebView?) {
        listener?.onWebViewLoadStarted()
        (findCachedView(ViewIds.progressBar) as  ProgressBar).visibility = View.VISIBLE

    }

    override fun onPageFinished(view: WebView?) {
        listener?.onWebViewLoadFinished()
        // hasError is set only by onLoadCancelled and cleared by onLoadPreparing.
        if (!hasError) {
            pendingReveal = true
            // The reveal runs 1500 ms later and only shows the page if it is still pending and the
            // error layout is still hidden at that time.
            mainHandler.postDelayed({ if (pendingReveal) { pendingReveal = false; revealWebViewIfReady(this) } }, 1500)
        } else {
            pendingReveal = false
        }
    }
    /**
     * Runs at the start of a load. Clearing pendingReveal here turns any reveal already posted for
     * an earlier page into a no-op.
     */
    override fun onLoadPreparing() {
        setErrorVisible(false)
        pendingReveal = false
        hasError = false
    }
    override fun onLoadCancelled() {
        // Marks the load as failed so that a later onPageFinished does not schedule a reveal.
        hasError = true
        pendingReveal = false
        (findCachedView(ViewIds.webView) as WebView?)?.stopLoading()
    }

    override fun onError(view:WebView?, error : ReaderException?) {
        // setErrorVisible(true) already hides the progress bar.
        setErrorVisible(true)
        (findCachedView(ViewIds.progressBar) as  ProgressBar).visibility = View.INVISIBLE
        (findCachedView(ViewIds.webView) as WebView?)?.stopLoading()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the loader when the view leaves the window.
        loader.stopLoading()
    }

    interface WebViewListener {
        fun onWebViewLoadStarted()
        fun onWebViewLoadFinished()
    }
}
