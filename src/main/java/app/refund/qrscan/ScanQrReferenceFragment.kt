/*
 * Runs a camera barcode scanner inside QRMainActivity and passes its outcomes to the host through
 * ScanRefundBarcodeFragmentListener, which onAttach requires the host to implement. onResume
 * starts the scanner once camera permission is granted, and onActivityResult can start it as well.
 * The scanner view calls back into this fragment as its ScanCallback, and only onSuccess and
 * onError forward anything. onPause releases the preview. On tablets an orientation listener
 * releases and restarts the preview whenever the display rotation changes. Buttons switch the
 * torch and open the manual QR entry screen.
 */
package app.refund.qrscan

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.auth2.SessionState
import com.baiduri.tap2pay.R.id as ViewIds
import barcode2.BarcodeType
import barcode2.ScanCallback
import app.base.BaseFragment
import com.baiduri.tap2pay.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import my.com.elnefen.SSMobileUIComponent.barcodescanner.SSBarcodeScannerView
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.ui.qr.QRMainActivity
import app.device.PermissionUtil as PermissionUtils

class ScanQrReferenceFragment : BaseFragment(), ScanCallback {

    // last display rotation, used to restart the camera preview on tablets
    private var lastRotation: Int? = null
    private var orientationListener: OrientationEventListener? = null
    /**
     * Set in each onResume from the host; the cast there fails if the host is not a
     * QRMainActivity.
     */
    private var activity: QRMainActivity? = null

    private var listener: ScanRefundBarcodeFragmentListener? = null

    private val RESULT_REQUEST_CODE = 1 // request code used to identify the callback

    //----------------------------------------------------------------------------------
    // Views and Layout
    //----------------------------------------------------------------------------------
    private fun bindMoreOption(rootView: View) {
        // If the payment session or its option type is missing, the More Options label gets null
        // text.
        val paymentSesion = SessionState.getInstance().paymentSession

        rootView.findViewById<TextView>(ViewIds.txtMoreOption)?.let {
            it.text = paymentSesion?.moreOptionType?.optionName // bind the text for "More Options" button
        }

        rootView.findViewById<Button>(ViewIds.btnEnterQr)?.let {
            it.setOnClickListener { v -> onEnterQrClicked(v) }
        }
    }

    companion object {
        fun newInstance(): ScanQrReferenceFragment {
            return ScanQrReferenceFragment()
        }
    }

    //----------------------------------------------------------------------------------
    // Event Handlers
    //----------------------------------------------------------------------------------
    //region Event Handlers

    fun onEnterQrClicked(view: View) {
        openEnterQrScreen()
    }

    /**
     * Relies on the fragment's context being a QRMainActivity, whose showFragment is asked for the
     * manual entry fragment with the flag set to true.
     */
    private fun openEnterQrScreen() {
        (context as QRMainActivity).showFragment(
            QRMainActivity.FragmentType.FragmentEnterQRRef,
            true
        )
    }

    fun onFlashClicked(view: View) {
        toggleTorch()
    }

    private fun toggleTorch() {
        // The scanner view's toggleTorch returns a boolean: true swaps in the torch-off icon and
        // false the torch icon.
        if (requireView().findViewById<SSBarcodeScannerView>(ViewIds.barcodeScannerView).toggleTorch()) {
            requireView().findViewById<FloatingActionButton>(ViewIds.btnTorch).setImageResource(R.drawable.icn_torchlight_off)
        } else {
            requireView().findViewById<FloatingActionButton>(ViewIds.btnTorch).setImageResource(R.drawable.icn_torchlight)
        }
    }

    override fun onResults(results: java.util.ArrayList<String>?) {

    }

    override fun onBarcodeDetected(barcode: String?, type: BarcodeType?) {

    }

    override fun onScanStarted() {
    }

    override fun onSuccess(message: String?) {
        // message.toString() turns a null message into the text "null" before it reaches the
        // listener.
        listener?.onBarcodeResult(message.toString())
    }

    override fun onWarning(message: String?) {
    }

    override fun onError(message: String?) {
        // Error messages go out through the same onBarcodeResult call as successful scans.
        listener?.onBarcodeResult(message.toString())
    }

    //----------------------------------------------------------------------------------
    // Support Methods
    //----------------------------------------------------------------------------------
    private fun startScanner() {
        // set delegate, then start
        requireView().findViewById<SSBarcodeScannerView>(ViewIds.barcodeScannerView).let {
            // Reached from onResume, from onActivityResult and from each tablet rotation change,
            // so it can run several times on the same view.
            it.setDelegate(this)
            it.startCameraSource2()
        }
    }
    //endregion

    //----------------------------------------------------------------------------------
    // Activity Events
    //----------------------------------------------------------------------------------
    //region Activity Events

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RESULT_REQUEST_CODE) { // check request code
            if (resultCode == Activity.RESULT_OK) { // RESULT_OK is the constant of -1 in the platform
                startScanner()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throwing here makes a host without the listener fail at attach time rather than when a
        // scan finishes.
        if (context is ScanRefundBarcodeFragmentListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement ScanRefundBarcodeFragmentListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_scan_qr_reference, container, false)

        return  rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        requireView().findViewById<SSBarcodeScannerView>(ViewIds.barcodeScannerView).stopPreview()
        orientationListener?.disable()
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so that scanner callbacks arriving after detach reach no listener.
        listener = null
    }

    override fun onPause() {
        super.onPause()
        // Frees the camera while paused; onResume starts it again through the permission check.
        requireView().findViewById<SSBarcodeScannerView>(ViewIds.barcodeScannerView).releasePreview()

    }

    override fun onResume() {
        super.onResume()
        // super.getActivity() is needed because the private activity field shadows the inherited
        // getter.
        this.activity = super.getActivity() as QRMainActivity?

        // camera permission check
        if (ContextCompat.checkSelfPermission(this.activity!!, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {

            // When permission is not granted, the request is made only if PermissionUtils also
            // reports it missing. It uses code 10005, which onActivityResult does not check.
            if (PermissionUtils.hasPermission(SSMPOSApp.getActiveContext(), Manifest.permission.CAMERA)) {
                // Do nothing
            } else {
                ActivityCompat.requestPermissions(super.getActivity() as Activity, arrayOf(
                    Manifest.permission.CAMERA), 10005)
            }
        } else {
            startScanner()
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindMoreOption(view)

        // The lambda's view parameter shadows the onViewCreated parameter; it is the clicked torch
        // button.
        requireView().findViewById<FloatingActionButton>(ViewIds.btnTorch).setOnClickListener { view -> onFlashClicked(view) }

        // hide the torch button if the camera has no flash
        if (super.getActivity()?.packageManager!!.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            // Has Flash
        } else {
            // No Flash
            requireView().findViewById<FloatingActionButton>(ViewIds.btnTorch).hide()
        }

        if (resources.getBoolean(R.bool.is_tablet)) {
            // restart the camera preview whenever the display rotation changes
            orientationListener = object : OrientationEventListener(SSMPOSApp.getActiveContext()) {
                override fun onOrientationChanged(orientation: Int) {
                    val rotation = requireActivity().windowManager.defaultDisplay.rotation
                    // lastRotation starts null, so the first orientation event always restarts the
                    // preview. After that, a rotation of 0 followed by 1 restarts it once, and
                    // further events at 1 do nothing. Events that arrive while the fragment is not
                    // resumed are ignored and leave lastRotation unchanged.
                    if (isResumed && (lastRotation == null || lastRotation != rotation)) {
                        lastRotation = rotation
                        requireView().findViewById<SSBarcodeScannerView>(ViewIds.barcodeScannerView).releasePreview()
                        startScanner()
                    }
                }
            }
            // On devices that cannot detect orientation, the listener is created but never
            // enabled, so no rotation restarts happen.
            if (orientationListener!!.canDetectOrientation()) {
                orientationListener!!.enable()
            }
        }
    }


    interface ScanRefundBarcodeFragmentListener {
        fun onBarcodeResult(barcode: String)
    }
}
