/*
 * loadWithMode stores the view, tells the listener a load is being prepared, turns on JavaScript
 * and DOM storage, installs its own client and then starts the load. The client's callbacks
 * forward to whatever listener is set when they fire, and they keep the loading flag that
 * stopLoading reads to decide whether a cancel is reported. setListener can therefore be called
 * before or after loadWithMode. stopLoading does nothing until a view has been given.
 */
package app.webview

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import error.ErrorType
import error.ReaderException

/**
 * Loads a page into a WebView and tells its listener how the load goes. A load stopped while the
 * page is still loading is reported as cancelled; a failure of the page itself (not of one of its
 * resources) as an error.
 */
class WebViewLoader {
    enum class LoadMode {
        loadByURL
    }

    private var listener: WebViewListener? = null
    private var webView: WebView? = null
    /**
     * Set when a page starts and cleared when it finishes or fails, so a stop after the finish
     * reports no cancel.
     */
    private var loading = false

    fun setListener(listener: WebViewListener?) {
        this.listener = listener
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun loadWithMode(url: String?, view: WebView, mode: LoadMode) {
        webView = view
        listener?.onLoadPreparing()
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        view.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                loading = true
                listener?.onPageStarted(view)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                loading = false
                listener?.onPageFinished(view)
            }

            // Returning false lets the WebView follow the link itself; the listener is only told
            // about it.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                listener?.onUrlOverridden(view, request?.url?.toString())
                return false
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // A null request is treated like a main-frame failure, so it is reported as well.
                if (request == null || request.isForMainFrame) {
                    loading = false
                    val description = error?.description?.toString()
                    listener?.onError(
                        view,
                        ReaderException(description, ErrorType.SSErrorTypeApplication, error?.errorCode?.toString(), null, description, null, request?.url?.toString())
                    )
                }
            }
        }
        when (mode) {
            // A null url loads the empty string.
            LoadMode.loadByURL -> view.loadUrl(url.orEmpty())
        }
    }

    fun stopLoading() {
        val view = webView ?: return
        view.stopLoading()
        if (loading) {
            loading = false
            listener?.onLoadCancelled()
        }
    }
}
