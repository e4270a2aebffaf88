package scanner;

import android.content.Context;

import my.com.elnefen.SSMobileUIComponent.barcodescanner.GraphicOverlay;

/**
 * Builds the scanner's camera source: the camera of the given facing (Camera.CameraInfo's back or
 * front), at a preview size that suits the codes looked for (dense PDF417 codes need the larger one).
 */
public final class SessionHandler {
    private SessionHandler() {
    }

    public static BarcodeCameraSource createCameraSource(Context context, GraphicOverlay graphicOverlay,
                                                         boolean pdf417Filter, int facing) {
        int width = pdf417Filter ? 1920 : 1280;
        int height = pdf417Filter ? 1080 : 720;
        return new BarcodeCameraSource(context, graphicOverlay, width, height, facing);
    }
}
