package app.webview

import android.webkit.WebView
import error.ReaderException

/**
 * What a WebViewLoader reports about the page it loads: a load about to start, its start and
 * finish, a link the page follows, a load stopped half-way and a failed load.
 */
interface WebViewListener {
    fun onLoadPreparing()
    fun onPageStarted(view: WebView?)
    fun onPageFinished(view: WebView?)
    fun onUrlOverridden(view: WebView?, url: String?)
    fun onLoadCancelled()
    fun onError(view: WebView?, error: ReaderException?)
}
