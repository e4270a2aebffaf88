/*
 * Hosts a camera preview and graphic overlay inflated from a layout, builds a barcode camera
 * source whose frame processor reports each detection to onBarcodeScanned, and passes outcomes to
 * a ScanCallback delegate on the UI thread. Code 39, Code 128 and other non-QR formats are
 * reported at once, while QR codes are gathered into a multi-part set in qrList, prefixes, qrCount
 * and qrTarget until the target count is reached. Capture state is guarded by the view's monitor
 * and cleared by clearCaptureState at start, on reset and after each delivery. The constructor
 * must inflate the views before startCameraSource2 lazily creates the source and starts the
 * preview.
 */
package my.com.elnefen.SSMobileUIComponent.barcodescanner;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.google.mlkit.vision.barcode.common.Barcode;

import app.codec.TextUtil;

import barcode2.BarcodeType;
import barcode2.ExtendedScanCallback;
import barcode2.ScanCallback;

import util.ConnectivityChecker;
import util.DisplayUtils;
import util.MainThreadRunner;
import app.device.PermissionUtil;

import uicomponent.Layouts;
import uicomponent.ComponentLogger;
import com.baiduri.tap2pay.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import scanner.BarcodeCameraSource;
import scanner.BarcodeGraphic;
import scanner.BarcodeScanListener;
import scanner.BarcodeScanningProcessor;
import scanner.SessionHandler;

public class SSBarcodeScannerView extends FrameLayout implements BarcodeScanListener {

    public final String logTag = "SSBarcodeScannerView - ";
    public CameraSourcePreview preview;
    public GraphicOverlay<BarcodeGraphic> graphicOverlay;

    public Context context;
    public ArrayList<String> qrList;
    public int qrCount;
    public String lastQr;
    public String currentQr;
    public int qrTarget;
    public int qrFailCount;
    public boolean qrCaptured;
    public ArrayList<Integer> prefixes;
    public int lastTarget;
    public BarcodeCameraSource cameraSource;
    public final int scanMode = 1;
    /**
     * Read only when the camera source is built, so a change applies only once a new source is
     * created.
     */
    public int cameraFacing = 0;
    /**
     * -1 marks a cached edge as unset; while any of the four is -1, the filter region comes from
     * the preview's on-screen rectangle.
     */
    public int cachedTop = -1;
    public int cachedBottom = -1;
    public int cachedLeft = -1;
    public int cachedRight = -1;
    public long lastScanTime = 0;
    /**
     * Double-brace initialisation makes an anonymous ArrayList subclass; the check in
     * onBarcodeScanned compares each barcode's boxed format int against these codes.
     */
    public List allowedFormats = new ArrayList() {
        {
            add(BarcodeType.QR_CODE.getCode());
            add(BarcodeType.CODE_39.getCode());
            add(BarcodeType.CODE_128.getCode());
        }
    };

    public ScanCallback delegate = null;

    /**
     * Runs on the scanner's callback thread and is synchronized with clearCaptureState, so a reset
     * posted to the UI thread cannot interleave with a scan's updates to the QR fields.
     */
    @Override
    public synchronized void onBarcodeScanned(Barcode barcode) {

        // Cleared first so a dropped barcode leaves currentQr null rather than holding the
        // previous value.
        currentQr = null;
        if(barcode.getRawValue()==null || !allowedFormats.contains(barcode.getFormat()))
            return;

        ComponentLogger.getInstance().debug(logTag + "Barcode Format :: " + BarcodeType.fromCode(barcode.getFormat()).name() +
                "  value :: " + barcode.getRawValue() + " time: " + String.valueOf(Calendar.getInstance().getTimeInMillis() - lastScanTime) + "(ms)");
        // Stamped after logging, so the logged time is the gap since the previous accepted scan;
        // on the first scan it is measured from zero.
        lastScanTime = Calendar.getInstance().getTimeInMillis();

        currentQr = barcode.getRawValue();
        if(currentQr == null)
            return;
        final String scannedQr = currentQr;

        // The context must be an Activity or the cast throws. Each runnable uses the value
        // captured when it was posted.
        if(barcode.getFormat() == Barcode.FORMAT_CODE_39 ){
            // Code 39 values go to onError and then capture state is cleared; with no delegate the
            // value is dropped.
            if(delegate!=null) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getDelegate(SSBarcodeScannerView.this).onError(scannedQr);
                        resetCapture(SSBarcodeScannerView.this);
                    }
                });
            }
            return;

        }

        // Code 128 values go to onSuccess, followed by the same reset.
        if(barcode.getFormat() == Barcode.FORMAT_CODE_128){
            if(delegate!=null) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getDelegate(SSBarcodeScannerView.this).onSuccess(scannedQr);
                        resetCapture(SSBarcodeScannerView.this);
                    }
                });
            }
            return;

        }

        // Any other non-QR format reaches the delegate through onBarcodeDetected together with its
        // BarcodeType.
        if (barcode.getFormat() != Barcode.FORMAT_QR_CODE) {

            if(delegate!=null) {
                final int format = barcode.getFormat();
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getDelegate(SSBarcodeScannerView.this).onBarcodeDetected(scannedQr, BarcodeType.fromCode(format));
                        resetCapture(SSBarcodeScannerView.this);
                    }
                });
            }

            return;
        }

        //===== For QR codes, which may be one part of a multi-part set
        if (!currentQr.equalsIgnoreCase(lastQr)) {

            // lastQr is null after a reset and equalsIgnoreCase(null) is false, so the first QR
            // after a reset always takes this branch.
            ComponentLogger.getInstance().debug(logTag + "Recorded :: " + currentQr);
            qrFailCount = 0;
            // For example, "1-3|data" splits into "1-3" and "data", and the header then splits
            // into "1" and "3"; any other piece count leaves parsedValues null.
            String[] values = currentQr.split("\\|");
            String[] parsedValues = null;
            if(values.length== 2) {
                parsedValues = values[0].split("-");
            }
            // The target is cleared for each new code and is set only when the header passes the
            // check below.
            qrTarget = 0;
            if (parsedValues != null && parsedValues.length == 2) {
                if (TextUtil.isNullOrEmpty(parsedValues[0]) && TextUtil.isNullOrEmpty(parsedValues[1])) {
                    qrCaptured = true;
                    qrTarget = Integer.parseInt(parsedValues[1]);
                    ComponentLogger.getInstance().debug(logTag + "qrCapturedTotalTarget = " + qrTarget);
                }
            }
            // A code with no usable target is treated as a single, unstructured QR: target 1 and
            // not part of a set.
            if (qrTarget == 0) {
                qrTarget = 1;
                qrCaptured = false;
            }

            // Part of a multi-part set: the part number (first header piece) is recorded in
            // prefixes, and the set is complete when qrCount reaches qrTarget.
            if (qrCaptured) {

                //QR new captured request, target collected no equal to current request target , reset again
                if ((qrList.size() > 0 && qrTarget != lastTarget) || (!qrList.contains(currentQr) && prefixes.contains(Integer.parseInt(parsedValues[0])))) {
                    // State is cleared and the method returns without storing lastQr, so the next
                    // scan is treated as new.
                    clearCaptureState();

                    //Notify the callback that capture has been reset
                    if(delegate!=null && (delegate instanceof ExtendedScanCallback)) {
                        ((Activity)context).runOnUiThread(this::notifyQrCaptured);
                    }
                    return;
                }

                // Only unseen codes are counted, so rereading the same part cannot inflate
                // qrCount.
                if (qrList.size() == 0 || !qrList.contains(currentQr)) {
                    qrList.add(currentQr);
                    qrCount++;
                    prefixes.add(Integer.parseInt(parsedValues[0]));
                    //emit callback to queue
                    if(delegate!=null && (delegate instanceof ExtendedScanCallback)) {
                        ((Activity)context).runOnUiThread(this::notifyQrProgress);
                    }
                }
                else {
                    ComponentLogger.getInstance().debug(logTag + "Duplicated QR. Drop this... ");
                }

                // Delivery runs under the view's monitor so the scan thread cannot change qrList
                // while onResults reads it and the reset clears it.
                if (qrCount >= qrTarget) {
                    if(delegate!=null) {
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (SSBarcodeScannerView.this) {
                                    getDelegate(SSBarcodeScannerView.this).onResults(getQrList(SSBarcodeScannerView.this));
                                    resetCapture(SSBarcodeScannerView.this);
                                }
                            }
                        });
                    }
                    return;
                }
            }
            else {
                // Here qrTarget is always 1, so qrFailCount goes from 0 to 1 and the first
                // unstructured QR triggers onWarning at once.
                qrFailCount++;
                if (qrFailCount >= qrTarget) {
                    if(delegate!=null) {
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getDelegate(SSBarcodeScannerView.this).onWarning(scannedQr);
                                resetCapture(SSBarcodeScannerView.this);
                            }
                        });
                    }
                    return;
                }
            }

        } else {

            // The same code read again: an unstructured QR counts toward the warning again, while
            // a repeated part of a set needs no action.
            if(!qrCaptured) {
                qrFailCount++;
                if (qrFailCount >= qrTarget) {
                    if (delegate != null) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getDelegate(SSBarcodeScannerView.this).onWarning(scannedQr);
                                resetCapture(SSBarcodeScannerView.this);
                            }
                        });
                    }
                    return;
                }
            }
        }

        // Stored only when no branch returned, so the duplicate test and the total comparison use
        // the last code that was kept.
        lastQr = currentQr;
        lastTarget = qrTarget;

    }

    public SSBarcodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initData();
    }

    /**
     * While permission is being requested no source is created, and startCameraSource2 starts
     * nothing. It must be called again after permission is granted.
     */
    public final void createCameraSource() {

        //Checking permission
        if (PermissionUtil.isRuntimePermissionRequired()) {
            // Without the grant, the status is broadcast with request code 10005 and no source is
            // created; exceptions from either path are swallowed.
            PermissionUtil.PermissionResult permissionResult = PermissionUtil.checkPermission(context, Manifest.permission.CAMERA);
            try {
                if (permissionResult != PermissionUtil.PermissionResult.GRANT) {
                    PermissionUtil.broadcastPermissionStatus(context, 10005, permissionResult);
                }
                else {
                    createCameraSource2(true, false);
                }
            }
            catch (Exception e) {
            }
        }
        else {
            // Where runtime permissions do not apply, the source is created directly with live
            // mode on and the PDF417 filter off.
            createCameraSource2(true, false);
        }
    }


    /**
     * Needs preview and graphicOverlay from initData; sets the overlay's detector region in screen
     * coordinates before building the source.
     */
    public final void createCameraSource2(boolean barcodeLiveMode, boolean pdf417Filter) {

        //---- Generate the graphic overlay region
        if(cachedTop==-1 || cachedBottom==-1 || cachedLeft==-1 || cachedRight==-1) {
            Rect rect = new Rect();
            preview.getGlobalVisibleRect(rect);

            float l = rect.left;
            float t = rect.top;

            // w and h are used only in the log line below.
            float w = DisplayUtils.getScreenDimension(ComponentLogger.getAppContext(), 1400);
            float h = DisplayUtils.getScreenDimension(ComponentLogger.getAppContext(), 1500);
            ComponentLogger.getInstance().debug(logTag + "createCameraSource() - screenSize in px :: " + "width: " + w + " height : " + h);
            ComponentLogger.getInstance().debug(logTag + "createCameraSource() - mPreview :: " + preview.getMeasuredWidth() + " : " + preview.getMeasuredHeight());
            ComponentLogger.getInstance().debug(logTag + "createCameraSource() - mPreview :: " + "left " + l + " top: " + t + " right: " + rect.right + " bottom: " + rect.bottom);
            // Arguments follow the overlay's order: top, bottom, left, right.
            graphicOverlay.setFilterDetectorRegion(rect.top,rect.bottom,rect.left,rect.right);
        }
        else {
            graphicOverlay.setFilterDetectorRegion(cachedTop,cachedBottom,cachedLeft,cachedRight);
        }


        cameraSource = SessionHandler.createCameraSource(context, graphicOverlay, pdf417Filter, cameraFacing);
        // This view is passed as the BarcodeScanListener, which is how detections reach
        // onBarcodeScanned.
        cameraSource.setFrameProcessor(new BarcodeScanningProcessor(graphicOverlay, this, context));
    }

    /**
     * Inflates into this FrameLayout and looks up both child views by id; called from the
     * constructor, since later methods dereference preview and graphicOverlay.
     */
    public final void initData() {

        ComponentLogger.getInstance().debug(logTag + "initData()");
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = layoutInflater.inflate(Layouts.barcodeScannerView, this);
        preview = v.findViewById(R.id.cameraPreview);
        graphicOverlay = v.findViewById(R.id.graphicOverlay);
        qrList = new ArrayList<>();
        qrCount = 0;
        lastQr = null;
        prefixes = new ArrayList<>();
    }

    public void startCameraSource2() {

        ComponentLogger.getInstance().debug(logTag + "startCameraSource()");
        // Cleared first so each start begins a fresh capture with no leftover parts.
        clearCaptureState();
        // When the dialog is shown, the camera is not started and onScanStarted is delivered only when
        // the dialog is cancelled.
        if (ConnectivityChecker.showPlayServicesErrorIfNeeded((Activity) context, true, new Runnable() {
            @Override
            public void run() {
                ((Activity)getContext2(SSBarcodeScannerView.this)).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getDelegate(SSBarcodeScannerView.this) != null)
                            getDelegate(SSBarcodeScannerView.this).onScanStarted();
                    }
                });
            }
        })) {
            // While the dialog is showing the camera is not started; the delegate gets
            // onScanStarted only from the dialog's cancel runnable.
            return;
        }

        if (cameraSource == null) {
            createCameraSource();
        }

        // Still null if the camera permission is missing, in which case nothing starts.
        if (cameraSource != null) {
            try {
                preview.start(cameraSource, graphicOverlay);
            } catch (IOException e) {
                ComponentLogger.getInstance().error(logTag + "Unable to start camera source.", e);
                cameraSource.release();
                // Released and nulled so the next start builds a new source instead of reusing the
                // failed one.
                cameraSource = null;
            }
        }
    }

    /**
     * Posted to the main thread; the preview is read again through getPreview when the runnable
     * runs.
     */
    public void stopPreview() {
        if (preview != null) {
            MainThreadRunner.post(new Runnable() {
                @Override
                public void run() {
                    getPreview(SSBarcodeScannerView.this).stop();
                }
            });
        }
    }

    public void releasePreview() {
        if (preview != null) {
            MainThreadRunner.post(new Runnable() {
                @Override
                public void run() {
                    getPreview(SSBarcodeScannerView.this).release();
                }
            });
        }
    }

    /**
     * Synchronized with onBarcodeScanned so a reset from the UI thread never leaves the multi-part
     * fields half-cleared.
     */
    public final synchronized void clearCaptureState()
    {
        lastQr = null;
        qrList.clear();
        qrCount = 0;
        qrTarget = 0;
        qrFailCount = 0;
        qrCaptured = false;
        prefixes.clear();
        lastTarget = 0;
    }

    /**
     * Returns true only when this call turned the torch on; turning it off, or a missing source or
     * flash mode, returns false.
     */
    public boolean toggleTorch() {
        if (cameraSource != null && cameraSource.getFlashMode() != null) {
            if (!cameraSource.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                return true;
            }
            else
                cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
        return false;
    }

    public void setDelegate(ScanCallback delegate) {
        this.delegate = delegate;
    }

    public static void resetCapture(SSBarcodeScannerView view) {
        view.clearCaptureState();
    }

    /**
     * Callers post this only after checking that the delegate is an ExtendedScanCallback.
     */
    private void notifyQrCaptured() {
        ((ExtendedScanCallback)delegate).onComplete();
    }
    /**
     * Synchronized so prefixes and qrTarget are read together; the list passed is the live one,
     * which a later reset clears.
     */
    private synchronized void notifyQrProgress() {
        ((ExtendedScanCallback)delegate).onProgress(prefixes, qrTarget);
    }

    /**
     * Takes effect only when a new source is created, that is, when cameraSource is null at the
     * next start.
     */
    public void setCameraFacing(int cameraFacing){
        this.cameraFacing = cameraFacing;
    }

    public static ArrayList<String> getQrList(SSBarcodeScannerView view) {
        return view.qrList;
    }

    /**
     * Static accessors let the posted runnables read the view's current fields when they run, not
     * when they were posted.
     */
    public static ScanCallback getDelegate(SSBarcodeScannerView view) {
        return view.delegate;
    }

    public static String getCurrentQr(SSBarcodeScannerView view) {
        return view.currentQr;
    }

    public static Context getContext2(SSBarcodeScannerView view) {
        return view.context;
    }

    public static CameraSourcePreview getPreview(SSBarcodeScannerView view) {
        return view.preview;
    }

}
