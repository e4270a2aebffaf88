/*
 * Frames enter through process, which either claims the busy flag or hands the buffer straight
 * back to the camera. A claimed frame is decoded on the single worker thread by decode, which runs
 * ZXing and turns its result into an ML Kit Barcode through formatCode and boundingBox. A found
 * barcode replaces whatever the overlay showed and then goes to the listener. The busy and stopped
 * flags and the one shared reader link these steps, and stop ends the worker, after which frames
 * are returned undecoded.
 */
package scanner;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import barcode2.BarcodeType;
import my.com.elnefen.SSMobileUIComponent.barcodescanner.GraphicOverlay;

/**
 * Looks for barcodes in the camera's preview frames (NV21) with ZXing, one frame at a time on its
 * own thread: a frame that arrives while one is being decoded is dropped. Each barcode found is
 * outlined on the overlay and handed to the listener.
 */
@SuppressWarnings("deprecation")
public class BarcodeScanningProcessor {
    private final GraphicOverlay graphicOverlay;
    private final BarcodeScanListener listener;
    private final Context context;
    /**
     * One reader serves every frame: its hints are set once in the constructor, and decode resets
     * it after each attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * True from the moment process claims a frame until the worker has finished it, so at most one
     * frame is queued or decoding at a time.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Volatile, so the worker thread sees a stop made on another thread.
     */
    private volatile boolean stopped = false;

    public BarcodeScanningProcessor(GraphicOverlay graphicOverlay, BarcodeScanListener listener, Context context) {
        this.graphicOverlay = graphicOverlay;
        this.listener = listener;
        this.context = context;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        List<com.google.zxing.BarcodeFormat> formats = new ArrayList<>();
        // Only BarcodeType entries with a ZXing format are offered to the reader; entries whose
        // format is null are left out of the hint.
        for (BarcodeType type : BarcodeType.values()) {
            if (type.getFormat() != null) {
                formats.add(type.getFormat());
            }
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    /**
     * Decodes the frame unless one is still being decoded; the buffer goes back to the camera
     * afterwards.
     */
    public void process(final byte[] data, final int width, final int height, final Camera camera) {
        // A dropped frame's buffer still goes back to the camera, since the camera delivers frames
        // only into buffers it has been given.
        if (stopped || !busy.compareAndSet(false, true)) {
            returnBuffer(camera, data);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Barcode barcode = decode(data, width, height);
                    // Stopped is checked again because stop may have come while the frame was
                    // being decoded.
                    if (barcode != null && !stopped) {
                        // Clearing first leaves only the newest barcode's box on the overlay.
                        graphicOverlay.clearGraphics();
                        graphicOverlay.addGraphic(new BarcodeGraphic(graphicOverlay, barcode));
                        listener.onBarcodeScanned(barcode);
                    }
                } finally {
                    busy.set(false);
                    returnBuffer(camera, data);
                }
            }
        });
    }

    /**
     * The barcode in the frame, or null when there is none.
     */
    public Barcode decode(byte[] data, int width, int height) {
        // The crop is the whole frame with no flip; the luminance source reads only the Y plane,
        // the first width×height bytes of an NV21 frame.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
                width, height, false);
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            // Runs on both a found and a failed decode, so no state carries over to the next
            // frame.
            reader.reset();
        }
        // The box may be null, and BarcodeGraphic then draws nothing.
        return new Barcode(result.getText(), formatCode(result.getBarcodeFormat()), boundingBox(result.getResultPoints()));
    }

    public void stop() {
        stopped = true;
        executor.shutdown();
    }

    /**
     * The first BarcodeType with the same format gives the code; a format matching no entry gives
     * FORMAT_UNKNOWN.
     */
    private static int formatCode(com.google.zxing.BarcodeFormat format) {
        for (BarcodeType type : BarcodeType.values()) {
            if (type.getFormat() == format) {
                return type.getCode();
            }
        }
        return Barcode.FORMAT_UNKNOWN;
    }

    /**
     * Points (10.7, 40), (90, 40) and (50, 5) give left 10, top 5, right 90 and bottom 40, each
     * truncated by the int cast. Left exceeds right only when every point is null.
     */
    private static Rect boundingBox(ResultPoint[] points) {
        if (points == null || points.length == 0) {
            return null;
        }
        float left = Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        float bottom = -Float.MAX_VALUE;
        for (ResultPoint point : points) {
            if (point == null) {
                continue;
            }
            left = Math.min(left, point.getX());
            top = Math.min(top, point.getY());
            right = Math.max(right, point.getX());
            bottom = Math.max(bottom, point.getY());
        }
        if (left > right) {
            return null;
        }
        return new Rect((int) left, (int) top, (int) right, (int) bottom);
    }

    private static void returnBuffer(Camera camera, byte[] data) {
        try {
            camera.addCallbackBuffer(data);
        } catch (RuntimeException released) {
            // The camera was closed while the frame was being decoded.
        }
    }
}
