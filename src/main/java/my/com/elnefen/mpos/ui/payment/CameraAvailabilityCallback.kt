/*
 * Both camera availability callbacks are empty, so availability changes are received and ignored.
 */
package my.com.elnefen.mpos.ui.payment

import android.hardware.camera2.CameraManager

class CameraAvailabilityCallback : CameraManager.AvailabilityCallback() {
    override fun onCameraAvailable(cameraID: String) {
    }

    override fun onCameraUnavailable(cameraID: String) {
    }
}
