/*
 * start opens the first camera with the wanted facing, sets its preview size and focus, and starts
 * the preview. stop closes the camera but keeps the frame processor; release also stops the
 * processor. Camera and processor are changed only under cameraLock. The preview callback reads
 * frameProcessor once per frame into a local, so a processor swapped mid-frame still receives that
 * frame whole. With no processor set, frames go straight back to the camera.
 */
package scanner;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

import my.com.elnefen.SSMobileUIComponent.barcodescanner.GraphicOverlay;

/**
 * The camera behind the barcode scanner: shows the preview on a surface and hands each preview
 * frame (NV21) to the frame processor. One frame buffer is in use at a time; a frame that arrives
 * while the processor is busy is dropped by the processor and the buffer is given back.
 */
@SuppressWarnings("deprecation")
public class BarcodeCameraSource {
    private final Context context;
    private final GraphicOverlay graphicOverlay;
    /**
     * Targets for closestPreviewSize; the camera may settle on another size.
     */
    private final int requestedWidth;
    private final int requestedHeight;
    private final int facing;
    /**
     * Guards camera and frameProcessor.
     */
    private final Object cameraLock = new Object();

    private Camera camera;
    /**
     * The size the camera agreed to, set on each open; zero before the first start.
     */
    private int previewWidth;
    private int previewHeight;
    private BarcodeScanningProcessor frameProcessor;

    public BarcodeCameraSource(Context context, GraphicOverlay graphicOverlay, int requestedWidth,
                               int requestedHeight, int facing) {
        this.context = context;
        this.graphicOverlay = graphicOverlay;
        this.requestedWidth = requestedWidth;
        this.requestedHeight = requestedHeight;
        this.facing = facing;
    }

    public void setFrameProcessor(BarcodeScanningProcessor frameProcessor) {
        synchronized (cameraLock) {
            // The replaced processor is stopped before the new one is kept.
            if (this.frameProcessor != null) {
                this.frameProcessor.stop();
            }
            this.frameProcessor = frameProcessor;
        }
    }

    /**
     * Opens the camera of the requested facing and starts the preview on the holder's surface.
     */
    public BarcodeCameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (cameraLock) {
            // A second start while the camera is open does nothing, and the surface stays as it
            // was.
            if (camera != null) {
                return this;
            }
            Camera opened = openCamera();
            try {
                opened.setPreviewDisplay(surfaceHolder);
                opened.startPreview();
            } catch (IOException | RuntimeException e) {
                // On failure the camera is released and camera stays null, so start can be tried
                // again.
                opened.setPreviewCallbackWithBuffer(null);
                opened.release();
                throw e;
            }
            camera = opened;
        }
        return this;
    }

    /**
     * Stops the preview and closes the camera; it can be started again.
     */
    public void stop() {
        synchronized (cameraLock) {
            if (camera != null) {
                camera.stopPreview();
                // The callback is cleared before release so no frame arrives on a released camera.
                camera.setPreviewCallbackWithBuffer(null);
                camera.release();
                camera = null;
            }
            if (graphicOverlay != null) {
                // Drawings from the last frames would otherwise stay on screen.
                graphicOverlay.clearGraphics();
            }
        }
    }

    /**
     * Stops the camera and the frame processor for good.
     */
    public void release() {
        synchronized (cameraLock) {
            // Java locks are reentrant, so stop can take cameraLock again here.
            stop();
            if (frameProcessor != null) {
                frameProcessor.stop();
                frameProcessor = null;
            }
        }
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public int getCameraFacing() {
        return facing;
    }

    /**
     * The current flash mode, or null while the camera is closed or has no flash.
     */
    public String getFlashMode() {
        synchronized (cameraLock) {
            if (camera == null) {
                return null;
            }
            return camera.getParameters().getFlashMode();
        }
    }

    public boolean setFlashMode(String mode) {
        synchronized (cameraLock) {
            if (camera == null) {
                return false;
            }
            Camera.Parameters parameters = camera.getParameters();
            List<String> modes = parameters.getSupportedFlashModes();
            // A camera with no flash has a null list; an unsupported mode leaves the settings
            // unchanged.
            if (modes == null || !modes.contains(mode)) {
                return false;
            }
            parameters.setFlashMode(mode);
            // getParameters returns a copy, so changes take effect only through setParameters.
            camera.setParameters(parameters);
            return true;
        }
    }

    private Camera openCamera() throws IOException {
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Takes the lowest-numbered camera with the wanted facing.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
                break;
            }
        }
        if (cameraId == -1) {
            throw new IOException("No camera facing " + facing);
        }
        Camera opened = Camera.open(cameraId);
        if (opened == null) {
            throw new IOException("Camera " + cameraId + " could not be opened");
        }
        Camera.Parameters parameters = opened.getParameters();
        // Null sizes leave the camera's default preview size.
        Camera.Size size = closestPreviewSize(parameters.getSupportedPreviewSizes());
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        opened.setParameters(parameters);
        // Read back, because these values size the frame buffer and are passed with every frame.
        Camera.Size chosen = opened.getParameters().getPreviewSize();
        previewWidth = chosen.width;
        previewHeight = chosen.height;

        // Portrait screens show the landscape sensor turned a quarter.
        boolean portrait = context.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_PORTRAIT;
        opened.setDisplayOrientation(portrait ? 90 : 0);

        // NV21 holds 12 bits a pixel.
        opened.addCallbackBuffer(new byte[previewWidth * previewHeight * 3 / 2]);
        // The camera fills only buffers handed to it; one buffer of width × height × 3 / 2 bytes,
        // so 640 × 480 needs 460800.
        opened.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera frameCamera) {
                // Read once so a processor cleared between check and call can't be used as null.
                BarcodeScanningProcessor processor = frameProcessor;
                if (processor == null) {
                    // Returning the buffer keeps frames coming; without it the preview stops
                    // delivering.
                    frameCamera.addCallbackBuffer(data);
                    return;
                }
                // The camera goes along so the processor can return the buffer when it is done.
                processor.process(data, previewWidth, previewHeight, frameCamera);
            }
        });
        return opened;
    }

    private Camera.Size closestPreviewSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (sizes == null) {
            return null;
        }
        for (Camera.Size size : sizes) {
            // With 1280 × 720 requested, 1280 × 960 scores 240 and 1920 × 1080 scores 1000, so
            // 1280 × 960 wins; on a tie the earlier size stays.
            int diff = Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }
}
