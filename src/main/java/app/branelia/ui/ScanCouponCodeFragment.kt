/*
 * Hosts a barcode scanner view and hands scanned coupon codes to the hosting activity through
 * ScanListener. onCreateView binds the activity as listener. onResume checks the camera permission
 * and either requests it or posts startScanning to the main thread, which makes this fragment the
 * scanner's delegate and starts the camera. onPause releases the preview and onDestroyView stops
 * it, while onDetach drops the listener so no code is delivered afterwards.
 */
package app.branelia.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.baiduri.tap2pay.R.id as ViewIds
import app.setup.AppInitializer
import barcode2.BarcodeType
import barcode2.ScanCallback
import com.baiduri.tap2pay.R
import util.MainThreadRunner
import app.device.PermissionUtil as PermissionUtils
import app.base.BaseFragment
import my.com.elnefen.SSMobileUIComponent.barcodescanner.SSBarcodeScannerView
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.ui.payment.PaymentMainActivity
import my.com.elnefen.mpos.ui.payment.qr.MMPQRPaymentActivity

class ScanCouponCodeFragment : BaseFragment(), ScanCallback {

    interface ScanListener {
        fun onCouponCodeScanned(couponCode: String)
    }

    companion object {
        fun create() = ScanCouponCodeFragment()
    }

    var listener: ScanListener? = null
    /**
     * onActivityResult restarts the scanner only when a result carries this code together with
     * RESULT_OK.
     */
    private val cameraRequestCode = 1
    var hostActivity: Activity? = null

    override fun onSuccess(result: String?) {}

    override fun onResults(results: ArrayList<String>?) {}


    override fun onScanStarted() {}

    override fun onBarcodeDetected(barcode: String?, type: BarcodeType?) {}


    override fun onError(message: String?) {}

    /**
     * Of the ScanCallback methods here, this is the only one that forwards a barcode to the
     * listener.
     */
    override fun onWarning(barcode: String?) {
        deliverBarcode(barcode)
    }

    fun attachListener(activity: Activity) {
        try {
            // A host that does not implement ScanListener makes this cast throw, and the exception
            // is rethrown with the activity in its message.
            this.listener = activity as ScanListener
            AppInitializer.logger2.info("mListener == null: $listener")
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString() + " must implement ScanRefundBarcodeFragmentListener")
        }


    }

    fun deliverBarcode(barcode: String?) {
        // A null barcode still reaches the listener, as the text "null" produced by toString on a
        // null value.
        listener?.onCouponCodeScanned(barcode.toString())
    }


    fun scheduleScanner() {
        // Posting defers the start to a later main-thread turn, after the current lifecycle
        // callback has returned.
        MainThreadRunner.post(Runnable {
            startScanning()
        })
    }

    private fun startScanning() {
        // requireView throws if the fragment has no view at the moment the posted task runs.
        with(requireView().findViewById<SSBarcodeScannerView>(ViewIds.scannerView)) {
            setDelegate(this@ScanCouponCodeFragment)
            startCameraSource2()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == cameraRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                scheduleScanner()
            }
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Throws if the fragment is not attached to an activity when the view is built.
        val activity: Activity = getActivity()!!
        attachListener(activity)

        val view = inflater.inflate(R.layout.fragment_scan_coupon_code, container, false)
        return view
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        requireView()
            .findViewById<SSBarcodeScannerView>(ViewIds.scannerView)
            .stopPreview()
    }

    override fun onDetach() {
        super.onDetach()
        this.listener = null
    }

    override fun onPause() {
        super.onPause()
        // The preview released here is started again by onResume once the permission check passes.
        requireView()
            .findViewById<SSBarcodeScannerView>(ViewIds.scannerView)
            .releasePreview()
    }

    override fun onResume() {
        super.onResume()

        // The cast must match the real host activity, otherwise it throws ClassCastException.
        hostActivity = if (SSMPOSApp.getActiveContext() is PaymentMainActivity) {
            getActivity() as PaymentMainActivity?
        } else {
            getActivity() as MMPQRPaymentActivity?
        }

        val permission = Manifest.permission.CAMERA
        if (ContextCompat.checkSelfPermission(
                hostActivity!!,
                permission
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // In this branch scanning is not started; it only begins on a later resume or through
            // onActivityResult.
            if (!PermissionUtils.hasPermission(SSMPOSApp.getActiveContext(), permission)) {
                ActivityCompat.requestPermissions(
                    getActivity() as Activity,
                    arrayOf(Manifest.permission.CAMERA),
                    10005
                )
            }
        } else {
            scheduleScanner()
        }


    }


}
