/*
 * Hosts a camera barcode scanner view, shows the QR type name and icon of the current payment
 * option, and reports the first scan outcome to a host that must implement ScanQrListener. The
 * lifecycle drives the camera: onResume checks the camera permission and starts the scanner,
 * onPause pauses the view, and onDestroyView pauses scanning. The scanner calls back into this
 * fragment as its ScanCallback delegate. Success, error and warning all go to onQrScanned, gated
 * by resultSent, which onScanStarted resets. The torch and camera-switch buttons act on the same
 * scanner view, which is looked up by id each time, and cameraFacing is the shared state that
 * startCamera reads.
 */
package app.refund.qrscan

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.auth2.SessionState
import app.pelrefen.setOnSafeClickListener
import com.baiduri.tap2pay.R.id as ViewIds
import app.setup.AppInitializer
import app.setup.PaymentSelection
import barcode2.BarcodeType
import barcode2.ScanCallback
import com.baiduri.tap2pay.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import app.device.PermissionUtil as PermissionUtils
import app.base.BaseFragment
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType
import my.com.elnefen.SSMobileUIComponent.barcodescanner.SSBarcodeScannerViewZXing
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums

class ScanQrFragment : BaseFragment(), ScanCallback {
    private val cameraRequestCode = 1

    /**
     * Set from the host in onAttach and cleared in onDetach; every outcome and every cancel goes
     * through it, so nothing is delivered while it is null.
     */
    var listener: ScanQrListener? = null
    /**
     * Set after the first success, error or warning, so the listener hears at most one outcome
     * until onScanStarted clears it.
     */
    var resultSent: Boolean = false
    /**
     * Shown unchanged in txtDescription2 when the views are bound.
     */
    var initialValue: String? = null
    /**
     * Read by startCamera on every start; defaults to the back camera, but newInstance overwrites
     * it with whatever value it is given, null included.
     */
    var cameraFacing: Int? = Enums.CameraSource.CameraFacingBack.value

    interface ScanQrListener {
        fun onQrScanned(qrValue: String)
        fun onCancel3()
    }

    companion object Factory {
        fun newInstance(initialValue: String?, cameraFacing: Int?): ScanQrFragment {
            val frag = ScanQrFragment()

            frag.initialValue = initialValue
            frag.cameraFacing = cameraFacing

            return frag
        }
    }

    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val main = inflater.inflate(R.layout.fragment_merchant_scan_qr_code, container, false)
        return main
    }

    /**
     * Binding happens here, after onCreateView has returned the inflated layout, so every lookup
     * runs against the created view.
     */
    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
    }

    private fun bindViews(main: View) {
        val actionTorch = main.findViewById<FloatingActionButton>(ViewIds.actionTorch)
        actionTorch.setOnClickListener(this::onTorchClicked)

        val cancelButton = main.findViewById<MaterialButton>(ViewIds.btnCancel)
        cancelButton.setOnSafeClickListener() { dispatchCancel() }

        val btnSwitchCamera = main.findViewById<FloatingActionButton>(ViewIds.scan_barcode_switch_camera_button)
        btnSwitchCamera.setOnSafeClickListener() { switchCamera() }

        val lblDescription = main.findViewById<TextView>(ViewIds.lblDescription)
        val description = AppInitializer.configuration2.label
        lblDescription.setText(description)

        val description2 = main.findViewById<TextView>(ViewIds.txtDescription2)
        description2.setText(initialValue)

        // The QR type name and icon both come from the session's payment selection; with no
        // selection, both are null.
        val paymentOption: PaymentSelection? = SessionState.getInstance().paymentSession
        val paymentOptionName = paymentOption?.qrType?.qrType
        val lblQrType = main.findViewById<TextView>(ViewIds.lblQrType)
        lblQrType.setText(paymentOptionName)

        val qrTypeImageView = main.findViewById<ImageView>(R.id.cardView_payment_imgViewQRType)
        qrTypeImageView.setImageDrawable(sendQRIcon(paymentOption?.qrType))
    }

    /**
     * Maps each listed QR type to a drawable by a fixed resource id; null or any other type
     * returns null, which leaves the image view empty.
     */
    private fun sendQRIcon(qrType: SSMobileCoreEnumType.QRType?): Drawable? {
        when (qrType) {
            SSMobileCoreEnumType.QRType.QRTypeAliPay ->
                return ContextCompat.getDrawable(requireContext(), 2131231017)
            SSMobileCoreEnumType.QRType.QRTypeDuitNow ->
                return ContextCompat.getDrawable(requireContext(), 2131231023)
            SSMobileCoreEnumType.QRType.QRTypeTouchNGo ->
                return ContextCompat.getDrawable(requireContext(), 2131231040)
            SSMobileCoreEnumType.QRType.QRTypeBoost ->
                return ContextCompat.getDrawable(requireContext(), 2131231020)
            SSMobileCoreEnumType.QRType.QRTypeFasspay ->
                return ContextCompat.getDrawable(requireContext(), 2131231024)
            SSMobileCoreEnumType.QRType.QRTypeGrabPay ->
                return ContextCompat.getDrawable(requireContext(), 2131231025)
            SSMobileCoreEnumType.QRType.QRTypeMaybank ->
                return ContextCompat.getDrawable(requireContext(), 2131231027)
            SSMobileCoreEnumType.QRType.QRTypeMCash ->
                return ContextCompat.getDrawable(requireContext(), 2131231028)
            SSMobileCoreEnumType.QRType.QRTypeWeChatPayCN ->
                return ContextCompat.getDrawable(requireContext(), 2131231044)
            SSMobileCoreEnumType.QRType.QRTypeAeon ->
                return ContextCompat.getDrawable(requireContext(), 2131231016)
            SSMobileCoreEnumType.QRType.QRTypeUnionPay ->
                return ContextCompat.getDrawable(requireContext(), 2131231041)
            SSMobileCoreEnumType.QRType.QRTypeJoyWallet ->
                return ContextCompat.getDrawable(requireContext(), 2131231032)
            SSMobileCoreEnumType.QRType.QRTypeShopeePay ->
                return ContextCompat.getDrawable(requireContext(), 2131231039)
            SSMobileCoreEnumType.QRType.QRTypeAAPocket ->
                return ContextCompat.getDrawable(requireContext(), 2131231015)
            SSMobileCoreEnumType.QRType.QRTypeSakuPay ->
                return ContextCompat.getDrawable(requireContext(), 2131231038)
            SSMobileCoreEnumType.QRType.QRTypeATLAS ->
                return ContextCompat.getDrawable(requireContext(), 2131231018)
            else -> {
            }
        }
        return null
    }

    private fun onTorchClicked(v: View) {
        toggleTorch()
    }

    /**
     * Ignored, like onResults; the listener hears only from onSuccess, onError and onWarning.
     */
    @Override
    override fun onBarcodeDetected(barcode: String?, barcodeType: BarcodeType?) {
    }

    @Override
    override fun onError(error: String?) {
        // Errors use the same onQrScanned call as successes, and a null error text arrives as an
        // empty string.
        if (!resultSent) listener?.onQrScanned(error.orEmpty())
        // Set even when no listener is attached, so an outcome in that state is dropped, not held
        // for later.
        resultSent = true
    }

    @Override
    override fun onSuccess(barcodeResult: String?) {
        if (!resultSent) listener?.onQrScanned(barcodeResult.orEmpty())
        resultSent = true
    }

    @Override
    override fun onWarning(warning: String?) {

        if (!resultSent) listener?.onQrScanned(warning.orEmpty())
        resultSent = true
    }

    @Override
    override fun onResults(results: ArrayList<String?>?) {
        // Do nothing
    }

    @Override
    override fun onScanStarted() {
        resultSent = false
    }

    /**
     * The permission is checked on every resume, so the camera starts on any resume where the
     * permission is already granted.
     */
    override fun onResume() {
        super.onResume()

        // Check camera permission
        val status = ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA)

        // Not granted
        if (status != PackageManager.PERMISSION_GRANTED) {
            // The request is raised only if PermissionUtils, checking SSMPOSApp's active context,
            // also reports the permission missing; if it reports it present, nothing is requested
            // or started.
            if (!PermissionUtils.hasPermission(SSMPOSApp.getActiveContext(), Manifest.permission.CAMERA)) {
                // Prompt from Android's permission system
                ActivityCompat.requestPermissions(activity as Activity, arrayOf(Manifest.permission.CAMERA), 10005)
            }
        } else {
            // Start camera
            startCamera()
        }
    }



    private fun dispatchCancel() {
        listener?.onCancel3()
    }

    @Override
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The hosting context must implement ScanQrListener; any other context fails attach with a
        // RuntimeException.
        if (context is ScanQrListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement ScanQRFragmentListener")
        }

    }



    /**
     * Makes this fragment the scanner's callback, applies cameraFacing and opens the camera
     * source; the !! requires cameraFacing to be non-null, which it always is after any
     * switchCamera call.
     */
    private fun startCamera() {
        val ctx = requireView()
        val scanner = ctx.findViewById<SSBarcodeScannerViewZXing>(ViewIds.barcodeZXing)
        scanner.setDelegate(this)
        scanner.setCameraFacing(cameraFacing!!)
        scanner.startCameraSource()
    }


    @Override
    override fun onPause() {
        super.onPause()
        val ctx = requireView()
        val scanner = ctx.findViewById<SSBarcodeScannerViewZXing>(ViewIds.barcodeZXing)
        // Only the view is paused here; the next onResume calls startCamera again.
        scanner.pauseView()
    }


    /**
     * The scanner's toggleTorch returns the new state: on sets the icn_torchlight_off icon, and
     * off sets icn_torchlight.
     */
    private fun toggleTorch() {
        val ctx = requireView()
        val button = ctx.findViewById<FloatingActionButton>(ViewIds.actionTorch)
        val scanner = ctx.findViewById<SSBarcodeScannerViewZXing>(ViewIds.barcodeZXing)
        scanner.let{
            val isOn = scanner.toggleTorch()
            if (isOn) {
                button?.setImageResource(R.drawable.icn_torchlight_off)
            } else {
                button?.setImageResource(R.drawable.icn_torchlight)
            }
        }
    }


    private fun switchCamera() {
        // Any value other than back, including null or front, becomes back, and back becomes
        // front.
        if (cameraFacing != Enums.CameraSource.CameraFacingBack.value) {
            cameraFacing = Enums.CameraSource.CameraFacingBack.value
        } else {
            cameraFacing = Enums.CameraSource.CameraFacingFront.value
        }

        val ctx = requireView()
        val scanner = ctx.findViewById<SSBarcodeScannerViewZXing>(ViewIds.barcodeZXing)
        scanner.let{
            // Scanning stops first, then startCamera reapplies the new facing and restarts the
            // source.
            scanner.stopScanning()
            startCamera()
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only cameraRequestCode with RESULT_OK starts the camera; every other result does nothing
        // after the base call.
        if (requestCode == cameraRequestCode) {
            if (resultCode == Activity.RESULT_OK) {

                startCamera()
            }
        }
    }


    @Override
    override fun onDestroyView() {
        super.onDestroyView()
        val ctx = requireView()
        val scanner = ctx.findViewById<SSBarcodeScannerViewZXing>(ViewIds.barcodeZXing)
        scanner.pauseScanning()
    }


    @Override
    override fun onDetach() {
        super.onDetach()
        // Once this runs, scanner callbacks reach no listener until the fragment is attached
        // again.
        listener = null
    }
}
