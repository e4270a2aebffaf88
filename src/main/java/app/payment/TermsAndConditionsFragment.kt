package app.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.auth2.SessionState
import com.baiduri.tap2pay.R.id as ViewIds
import app.setup.AppInitializer
import app.base.BaseFragment
import app.webview.WebViewListener
import app.webview.WebViewLoader
import com.baiduri.tap2pay.R
import com.google.android.material.button.MaterialButton
import error.ReaderException
import my.com.elnefen.mpos.ui.payment.PaymentMainActivity

class TermsAndConditionsFragment : BaseFragment(), WebViewListener {
    
    private val webController: WebViewLoader = WebViewLoader()

    /**
     * Set at the start of each load and cleared by onError. onPageFinished shows content only
     * while this is still true, so a finish callback after an error leaves the error layout in
     * place.
     */
    private var noLoadError : Boolean = true

    private fun openTncSign(){
        // When the fragment is not hosted by PaymentMainActivity, the cast yields null and nothing
        // happens.
        val activity = this.context as? PaymentMainActivity

        activity?.let {
            activity.navigateWithOptions(PaymentMainActivity.FragmentType.FragmentRecurringPaymentTNCSign, true)
        }
    }

    private fun goBack(){
        val activity = this.context as? PaymentMainActivity
        activity?.handleBackNavigation()
    }

    /**
     * These handlers take a View so they match View.OnClickListener when passed as method
     * references.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun onSignClicked(view: View) {
        openTncSign()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onCancelClicked(view: View){
        goBack()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onRetryClicked(view: View){
        this.loadTncUrl()
    }

    override fun onUrlOverridden(view: WebView?, url: String?) {
        //nothing to do
    }

    override fun onError(view: WebView?, error: ReaderException?) {
        this.noLoadError = false
        this.showError()
    }

    override fun onLoadCancelled() {
        //nothing to do
    }

    override fun onLoadPreparing() {
        //nothing to do
    }

    private fun loadTncUrl() {
        // Resetting the flag here lets a retry after an error reach showContent.
        this.noLoadError = true
        this.showLoading()
        // When there is no T&C URL, an empty string is passed to the loader.
        val url = SessionState.getInstance().applicationResult?.tncUrl ?: ""
        this.webController.loadWithMode(url, requireView().findViewById(ViewIds.tncWebView), WebViewLoader.LoadMode.loadByURL)
    }

    /**
     * Each of showError, showLoading and showContent leaves exactly one of the progress bar, web
     * view and error layout visible.
     */
    private fun showError() {
        requireView().findViewById<ProgressBar>(ViewIds.tncProgressBar).visibility = View.GONE
        requireView().findViewById<WebView>(ViewIds.tncWebView).visibility = View.GONE
        requireView().findViewById<LinearLayout>(ViewIds.tncErrorLayout).visibility = View.VISIBLE
    }

    private fun showLoading() {
        requireView().findViewById<ProgressBar>(ViewIds.tncProgressBar).visibility = View.VISIBLE
        requireView().findViewById<WebView>(ViewIds.tncWebView).visibility = View.GONE
        requireView().findViewById<LinearLayout>(ViewIds.tncErrorLayout).visibility = View.GONE
    }

    private fun showContent() {
        requireView().findViewById<ProgressBar>(ViewIds.tncProgressBar).visibility = View.GONE
        requireView().findViewById<WebView>(ViewIds.tncWebView).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(ViewIds.tncErrorLayout).visibility = View.GONE
    }

    override fun onPageFinished(view: WebView?) {
        if (this.noLoadError) {
            // A successful load enables Accept even if the configuration check in onCreateView
            // left it disabled.
            requireView().findViewById<MaterialButton>(ViewIds.tncAcceptButton).isEnabled = true
            this.showContent()
        }
    }

    override fun onPageStarted(view: WebView?) {
        //nothing to do
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_payment_recurring_tnc, container, false).also {
            it.findViewById<TextView>(ViewIds.headerTitle).text = this.getString(R.string.PAYMENT_TERMS_AND_CONDITION_TITLE)
            it.findViewById<MaterialButton>(ViewIds.tncAcceptButton).setOnClickListener(this::onSignClicked)
            it.findViewById<Button>(ViewIds.tncCancelButton).setOnClickListener(this::onCancelClicked)
            it.findViewById<MaterialButton>(ViewIds.tncRetryButton).setOnClickListener(this::onRetryClicked)
            // At first, Accept is enabled only when recurring is enabled in the configuration.
            it.findViewById<MaterialButton>(ViewIds.tncAcceptButton).isEnabled = AppInitializer.configuration2.isRecurringEnabled
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener is registered before the first load, so callbacks from that load reach this
        // fragment.
        this.webController.setListener(this)
        this.loadTncUrl()
    }
}
