/*
 * Hosts one SurfaceView child and starts a BarcodeCameraSource on that view's holder. start
 * records the request and the surface callback records that the surface exists. startIfReady runs
 * from start, from surfaceCreated and from every onLayout, and acts only when both conditions
 * hold, so whichever event comes last starts the camera. After a start it gives the overlay the
 * preview size, swapping width and height in portrait, and clears its graphics. stop and release
 * act on the held source; release also drops it, so start must be given a source again.
 */
package my.com.elnefen.SSMobileUIComponent.barcodescanner;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

import scanner.BarcodeCameraSource;
import uicomponent.ComponentLogger;

/**
 * Shows the scanner camera's preview on a surface that fills this view. The camera starts once
 * both a start was asked for and the surface exists, and the overlay is told the preview size
 * (turned for portrait) and the camera facing.
 */
public class CameraSourcePreview extends ViewGroup {
    private final SurfaceView surfaceView;
    /**
     * Stays true if cameraSource.start throws, so the next layout pass or surface creation tries
     * again.
     */
    private boolean startRequested;
    private boolean surfaceAvailable;
    private BarcodeCameraSource cameraSource;
    private GraphicOverlay overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    /**
     * A null source stops the previous one but does not release it; the overlay is stored even
     * then.
     */
    public void start(BarcodeCameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        this.overlay = overlay;
        if (cameraSource == null) {
            stop();
        }
        this.cameraSource = cameraSource;
        if (this.cameraSource != null) {
            startRequested = true;
            startIfReady();
        }
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            cameraSource.start(surfaceView.getHolder());
            if (overlay != null) {
                int width = cameraSource.getPreviewWidth();
                int height = cameraSource.getPreviewHeight();
                // Example: a 1280x720 preview in portrait reaches the overlay as width 720 and
                // height 1280.
                if (isPortrait()) {
                    overlay.setPreviewSizeAndFacing(height, width, cameraSource.getCameraFacing());
                } else {
                    overlay.setPreviewSizeAndFacing(width, height, cameraSource.getCameraFacing());
                }
                overlay.clearGraphics();
            }
            startRequested = false;
        }
    }

    private boolean isPortrait() {
        return getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            // Each child fills the whole view, sized right - left by bottom - top. Layout can
            // happen after the surface exists, so the start is retried here.
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
        try {
            startIfReady();
        } catch (IOException e) {
            ComponentLogger.getInstance().error("CameraSourcePreview - could not start camera source.", e);
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                ComponentLogger.getInstance().error("CameraSourcePreview - could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // Only the flag is cleared; nothing here stops the camera, which is left to stop or
            // release.
            surfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }
}
