/*
 * Wraps a ZXing decorated barcode view that decodes QR, Code 39 and Code 128 continuously and
 * turns each decoded result into a call on a ScanCallback delegate. Each call is posted to the UI
 * thread of the Activity the view was built with. Code 39 goes to onError and Code 128 to
 * onSuccess. QR codes run through a multi-part collector that keeps texts, part numbers and a
 * target count across calls until enough parts arrive. startCameraSource must run first, since
 * startCamera installs the decoder and registers this view as the continuous callback. Final
 * outcomes post the delegate call together with resetState in one task.
 */
package my.com.elnefen.SSMobileUIComponent.barcodescanner;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import com.journeyapps.barcodescanner.camera.CameraSettings;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import app.codec.TextUtil;

import barcode2.BarcodeType;
import barcode2.ExtendedScanCallback;
import barcode2.ScanCallback;

import app.device.PermissionUtil;

import uicomponent.ComponentLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SSBarcodeScannerViewZXing extends DecoratedBarcodeView implements BarcodeCallback {

    public final String logTag = "SSBarcodeScannerViewZXing - ";

    /**
     * Texts of the distinct QR parts collected in the current multi-part scan; handed to onResults
     * on completion and cleared by resetState.
     */
    public ArrayList<String> scannedCodes;
    public final int defaultCount = 1;
    /**
     * Part numbers parsed from the text before '-' in each collected part, used to spot a
     * different code that claims a number already seen.
     */
    public ArrayList<Integer> scannedNumbers;
    /**
     * Total of the previous QR, compared with the new one so that a code from another set restarts
     * collection.
     */
    public int lastTarget;
    /**
     * Parts needed to finish; forced to 1 for any QR that is not multi-part.
     */
    public int qrTarget;
    public int qrCount;
    public String lastQr;
    public int missCount;
    /**
     * True while the latest new QR carried a usable part number and total.
     */
    public boolean qrMode;
    public String currentValue;
    public boolean started = false;
    public int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    public boolean torchOn = false;
    /**
     * Only used to log the milliseconds between accepted scans.
     */
    public long lastScanTime = 0;

    /**
     * Shared by the decoder factory in startCamera and the format check in barcodeResult, so a
     * format must be listed here to be both decoded and handled.
     */
    public List formats =
            new ArrayList() {{
                add(BarcodeType.QR_CODE.getFormat());
                add(BarcodeType.CODE_39.getFormat());
                add(BarcodeType.CODE_128.getFormat());
            }};
    /**
     * Cast to Activity for every runOnUiThread, so the view must be created with an Activity
     * context.
     */
    public Context context;
    public ScanCallback delegate = null;

    public SSBarcodeScannerViewZXing(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // The lists are created here; resetState clears them and depends on this having run.
        initData();
    }

    /**
     * Callers check that delegate is an ExtendedScanCallback before posting this, since the cast
     * would otherwise throw.
     */
    private void notifyDuplicateReset()
    {
        ((ExtendedScanCallback) delegate).onComplete();
    }

    private void notifyProgress()
    {
        ((ExtendedScanCallback) delegate).onProgress(scannedNumbers, qrTarget);
    }

    /**
     * Returns all multi-part QR state to its start; torch, started flag, delegate and formats are
     * left untouched.
     */
    public final void resetState()
    {
        lastQr = null;
        scannedCodes.clear();
        qrCount = 0;
        qrTarget = 0;
        missCount = 0;
        qrMode = false;
        scannedNumbers.clear();
        lastTarget = 0;
    }

    public void startCameraSource() {
        ComponentLogger.getInstance().debug(logTag + "startCameraSource()");
        // Drops any partial QR collection, then sets up the camera only on first start or after
        // stopScanning; resume runs every time.
        resetState();

        if (!started) {
            ensureCameraPermission();
        }
        resume();
    }

    public boolean toggleTorch() {
        if (torchOn) {
            setTorchOff();
        } else {
            setTorchOn();
        }
        // Returns the new state, e.g. false becomes true after setTorchOn.
        return torchOn = !torchOn;
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        // Cleared first so a result with no text or an unlisted format leaves no value behind.
        currentValue = null;

        if (result.getText() != null && formats.contains(result.getBarcodeFormat())) {
            ComponentLogger.getInstance().debug(logTag + "Barcode Format :: " + BarcodeType.fromFormat(result.getBarcodeFormat()).name() + "  value :: " + result.getText() + " time: " + String.valueOf(Calendar.getInstance().getTimeInMillis() - lastScanTime) + "(ms)");
            lastScanTime = Calendar.getInstance().getTimeInMillis();
            currentValue = result.getText();

            if (this.currentValue != null) {
                // Code 39 is reported through onError and Code 128 through onSuccess, each
                // followed by a reset in the same task.
                if (result.getBarcodeFormat() == BarcodeFormat.CODE_39) {
                    if (this.delegate != null) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                delegate.onError(currentValue);
                                resetState();
                            }
                        });
                    }
                } else if (result.getBarcodeFormat() == BarcodeFormat.CODE_128) {

                    if (this.delegate != null) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                delegate.onSuccess(currentValue);
                                resetState();
                            }
                        });
                    }
                } else if (result.getBarcodeFormat() == BarcodeFormat.QR_CODE) {

                    // A QR equal to the previous one, ignoring case, counts as a repeat and goes
                    // to the else branch instead of being recorded.
                    if (!this.currentValue.equalsIgnoreCase(lastQr)) {
                        ComponentLogger.getInstance().debug(logTag + "Recorded :: " + this.currentValue);
                        missCount = 0;

                        String[] codes = null;
                        // Splits on '|' and, only when that gives exactly two fields, splits the
                        // first on '-'; e.g. "3-5|abc" gives pairs ["3-5","abc"] and codes
                        // ["3","5"].
                        String[] pairs = this.currentValue.split("\\|");

                        if (pairs.length == 2)
                            codes = pairs[0].split("-");

                        qrTarget = 0;
                        if (codes != null && codes.length == 2) {
                            // Multi-part mode starts only when both pieces pass the
                            // TextUtil.isNullOrEmpty check, and the second piece is then parsed as
                            // the total.
                            if (TextUtil.isNullOrEmpty(codes[0]) && TextUtil.isNullOrEmpty(codes[1])) {
                                qrMode = true;
                                qrTarget = Integer.parseInt(codes[1]);
                                ComponentLogger.getInstance().debug(logTag + "qrCapturedTotalTarget = " + qrTarget);
                            }
                        }

                        // A QR without a usable total is handled as a single code with target 1,
                        // outside multi-part mode.
                        if (qrTarget == 0) {
                            qrTarget = 1;
                            qrMode = false;
                        }

                        if (qrMode) {
                            // Restarts collection if a code with a different total arrives after
                            // parts were collected, or if a new text reuses a recorded part
                            // number; an ExtendedScanCallback hears this through onComplete and
                            // the scan is dropped.
                            if ((scannedCodes.size() > 0 && qrTarget != lastTarget) || (!scannedCodes.contains(currentValue) && scannedNumbers.contains(Integer.valueOf(codes[0])))) {
                                resetState();

                                if ((delegate != null) && (delegate instanceof ExtendedScanCallback)) {
                                    ((Activity) context).runOnUiThread(() -> notifyDuplicateReset());
                                }
                                return;
                            }

                            // A new text is stored with its part number and reported through
                            // onProgress; a text already stored is only logged.
                            if (scannedCodes.size() == 0 || !scannedCodes.contains(currentValue)) {
                                scannedCodes.add(this.currentValue);
                                qrCount++;
                                scannedNumbers.add(Integer.valueOf(codes[0]));

                                if ((delegate != null) && (delegate instanceof ExtendedScanCallback)) {
                                    ((Activity) context).runOnUiThread(() -> notifyProgress());
                                }

                            } else {
                                ComponentLogger.getInstance().debug(logTag + "Duplicated QR. Drop this... ");
                            }

                            // Checked after both new and duplicate parts; e.g. with target 3 the
                            // third distinct part sends all three texts to onResults, and
                            // resetState then clears that same list once onResults returns.
                            if (qrCount >= qrTarget) {
                                if (this.delegate != null) {
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            delegate.onResults(scannedCodes);
                                            resetState();

                                        }
                                    });
                                }
                                return;
                            }
                        } else {
                            // qrTarget is 1 here and missCount was just zeroed, so the first
                            // single QR raises onWarning at once.
                            if (++missCount >= qrTarget) {
                                if (this.delegate != null) {
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            delegate.onWarning(currentValue);
                                            resetState();
                                        }
                                    });
                                }
                                return;
                            }
                        }
                    } else {
                        // A repeat of the last QR counts toward a warning only outside multi-part
                        // mode; in multi-part mode it just refreshes lastQr and lastTarget below.
                        if (!qrMode) {
                            if (++missCount >= qrTarget) {
                                if (this.delegate != null) {
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            delegate.onWarning(currentValue);
                                            resetState();
                                        }
                                    });
                                }
                                return;
                            }
                        }
                    }

                    // Reached only when no final outcome ended this call, so later repeat and
                    // total checks compare against a QR that left collection open.
                    lastQr = currentValue;
                    lastTarget = qrTarget;

                } else {
                    // Any format added to the list beyond the three above is passed on with its
                    // BarcodeType.
                    if (this.delegate != null) {
                        final BarcodeFormat format = result.getBarcodeFormat();
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                delegate.onBarcodeDetected(currentValue, BarcodeType.fromFormat(format));
                                resetState();

                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> list) {

    }

    /**
     * Reads the torch state first so the camera restarts with the torch on if it was on. Without
     * the camera permission the status is broadcast with 10005 and no camera starts, and
     * exceptions from that check are swallowed.
     */
    public final void ensureCameraPermission() {
        boolean t = torchOn;
        if (PermissionUtil.isRuntimePermissionRequired()) {
            PermissionUtil.PermissionResult isCameraGranted = PermissionUtil.checkPermission(context, Manifest.permission.CAMERA);
            try {
                if (isCameraGranted != PermissionUtil.PermissionResult.GRANT) {
                    PermissionUtil.broadcastPermissionStatus(context, 10005, isCameraGranted);
                } else {
                    startCamera(true, t);
                }
            } catch (Exception ignored) {

            }
        } else {
            startCamera(true, t);
        }
    }

    public void setCameraFacing(int facing) {
        this.cameraFacing = facing;
    }

    public void setDelegate(ScanCallback delegate) {
        this.delegate = delegate;
    }

    public void stopScanning()
    {
        // Clearing started makes the next startCameraSource repeat the permission check and camera
        // setup.
        this.started = false;
        pauseScanning();
    }

    public final void startCamera(boolean autofocus, boolean switchTorch) {
        this.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
        // Set up from an empty Intent, so the view's defaults apply.
        initializeFromIntent(new Intent());
        // Hides the status text and viewfinder overlay, leaving only the preview.
        getStatusView().setVisibility(GONE);
        getViewFinder().setVisibility(GONE);
        if (switchTorch) setTorchOn();
        CameraSettings cSettings = getCameraSettings();
        cSettings.setAutoFocusEnabled(autofocus);
        // cameraFacing is passed as the requested camera id, so setCameraFacing must be called
        // before this to take effect.
        cSettings.setRequestedCameraId(cameraFacing);
        setCameraSettings(cSettings);
        // Registers for every decoded result rather than one, which is why barcodeResult keeps
        // state across calls.
        decodeContinuous(this);
        started = true;
    }

    /**
     * Unlike stopScanning this leaves started true, so startCameraSource only resumes.
     */
    public void pauseScanning() {
        pause();
    }


    public final void initData() {
        ComponentLogger.getInstance().debug(logTag + "initData()");
        this.scannedCodes = new ArrayList<>();
        this.qrCount = 0;
        this.lastQr = null;
        this.scannedNumbers = new ArrayList<>();
    }

    public void pauseView() {
        pause();
    }
}
