/*
 * Returns the text of one scanned DataMatrix code to its caller as the scanned_data extra, or else
 * a cancelled result. When AppUtils.isFeatureDisabled() is true no camera is used:
 * SelectToSimulateScanActivity is started and its result passed on. Otherwise onCreate builds the
 * capture context, camera, scanner and overlay. onResume then checks the camera permission and
 * starts scanning, and onPause stops it. The first recognised code stops scanning, is decoded byte
 * by byte and finishes the activity.
 */
package com.cynorex.papp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import app.capture.BarcodeImage;
import app.util.AppLog;
import app.util.AppUtils;

import com.belritra.datacapture.barcode.data.Symbology;
import com.belritra.datacapture.core.source.CameraPosition;
import com.belritra.datacapture.core.source.FrameSourceState;

import control.CaptureControl;

import framesource.CameraConfig;
import framesource.CameraSlots;

import scanning.BarcodeScanner;
import scanning.ScanListener;
import scanning.ScanResult;
import scanning.ScanSettings;

import barcode.Barcode;

import overlay.CaptureOverlay;

import ui.CaptureView;

public class ScanActivity extends Activity implements ScanListener {
    private final int scanMode;
    /**
     * Set after a refused request, so later resumes show the rationale toast instead of asking
     * again.
     */
    private boolean permissionDenied;
    /**
     * True outside the resumed state; a permission grant starts scanning only when this is false.
     */
    private boolean stopped;

    private CameraSlots camera;
    private BarcodeScanner barcodeCapture;
    private BarcodeImage dataCaptureContext;

    /**
     * Each byte is checked against the listed accented and fraction characters by their Latin-1
     * byte value, and a match appends that character. Any other byte is cast straight to a char;
     * for example, byte 0xE4 becomes 'ä'.
     */
    public static String decodeScanData(Barcode barcode) {
        byte[] rawData = barcode.getData();
        StringBuilder decoded = new StringBuilder();
        for (byte b : rawData) {
            boolean isUnicodeChar = false;
            for (char c : new char[]{'ä', 'ö', 'ü', 'ß', 'Ä', 'Ö', 'Ü', 'é', 'è', 'É', 'È', '½', '¼', '¾'})
                if (b == (byte) c) { // nonunicode umlauts (latin-1)
                    decoded.append(c);
                    isUnicodeChar = true;
                    break;
                }
            if (!isUnicodeChar) { // regular char
                decoded.append((char) b);
            }
        }
        return decoded.toString();
    }

    public ScanActivity() { // default constructor
        scanMode = 0;
        permissionDenied = false;
        stopped = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Same request code as passed to startActivityForResult in onCreate; a null result counts
        // as cancelled, and the activity finishes either way.
        if (requestCode == 666) {
            if (resultData == null)
                this.setResult(RESULT_CANCELED);
            else {
                Bundle b = resultData.getExtras();
                String scannedData = b.getString("scanned_data");
                Intent data = new Intent();
                data.putExtra("scanned_data", scannedData);
                this.setResult(RESULT_OK, data);
            }
            this.finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Stops the scanner and camera before returning a cancelled result.
        this.stopScanning();
        this.setResult(RESULT_CANCELED);
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logOnCreate(this.getClass().getSimpleName());
        // In this mode no scanner or camera is ever created, so onPause and onResume return early
        // because stopScanning and startScanning use the scanner.
        if (AppUtils.isFeatureDisabled()) {
            Intent intent = new Intent(this, SelectToSimulateScanActivity.class);
            startActivityForResult(intent, 666);
        } else {
            dataCaptureContext =
                    BarcodeImage.createWithLicense(
                            "YOUR_BELRITRA_LICENSE_KEY");
            this.setupScanner();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (AppUtils.isFeatureDisabled()) {
            return;
        }
        this.stopScanning();
        this.stopped = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // Request code 0 is the one used in checkCameraPermission, and an empty grant array, as
        // after an interrupted request, is treated as a refusal.
        if (requestCode == 0 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.permissionDenied = false;
            if (!this.stopped) {
                startScanning();
            }
        } else if (requestCode == 0) {
            this.permissionDenied = true;
            Toast.makeText(this, R.string.rationale_camera, Toast.LENGTH_LONG)
                    .show();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AppUtils.isFeatureDisabled()) {
            return;
        }
        this.stopped = false;
        // Before Android 6.0 the camera permission is granted at install, so scanning starts
        // directly.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            this.checkCameraPermission();
        } else {
            this.startScanning();
        }
    }

    private void checkCameraPermission() {
        // If not granted, only the rationale toast is shown after a refusal; otherwise the system
        // dialog is requested and its answer arrives in onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (this.permissionDenied) {
                Toast.makeText(this, R.string.rationale_camera, Toast.LENGTH_LONG)
                        .show();
            } else {
                requestPermissions(new String[] { Manifest.permission.CAMERA }, 0);
            }
        } else {
            this.startScanning();
        }
    }

    private void returnResult(Barcode barcode) {
        String scanData = decodeScanData(barcode);
        Intent data = new Intent();
        //noinspection HardCodedStringLiteral
        data.putExtra("scanned_data", scanData);
        this.setResult(RESULT_OK, data);
        this.finish();
    }

    /**
     * Starts scanning.
     */
    private void startScanning() {
        this.barcodeCapture.setEnabled(true);
        // The camera is null when CameraSlots.forPosition returned none, and then only the scanner
        // is toggled.
        if (this.camera != null) {
            this.camera.switchToDesiredState(FrameSourceState.ON);
        }
    }

    private void stopScanning() {
        this.barcodeCapture.setEnabled(false);
        if (this.camera != null) {
            this.camera.switchToDesiredState(FrameSourceState.OFF);
        }
    }

    @Override
    public void onSessionUpdated(BarcodeScanner barcodeCapture,
                                 ScanResult session,
            com.belritra.datacapture.core.data.FrameData data) {
    }

    @Override
    public void onObservationStarted(BarcodeScanner barcodeCapture) {
    }

    @Override
    public void onObservationStopped(BarcodeScanner barcodeCapture) {
    }

    @Override
    public void onBarcodeScanned(BarcodeScanner barcodeCapture,
                                 ScanResult session,
            com.belritra.datacapture.core.data.FrameData data) {
        // Scanning stops before the result is returned, so no later frame reports another code.
        // Only the first barcode in the session is used, so the session must hold at least one.
        stopScanning();
        Barcode barcode = session.getBarcodes().get(0);
        this.returnResult(barcode);
    }

    public void setupScanner() {
        // The fullscreen flags and the no-title request are set before setContentView below, as
        // Android requires for window features.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        {
            // no title bar
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        {
            ScanSettings scanSettings = new ScanSettings();
            // Only DM barcodes must be scanned.
            scanSettings.enableSymbology(Symbology.DATA_MATRIX, true);
            CaptureView dataCaptureView = CaptureView.create(this, this.dataCaptureContext);
            dataCaptureView.addControl(new CaptureControl(this));
            setContentView(dataCaptureView);

            CameraConfig cameraSettings = BarcodeScanner.createCameraSettings();
            // Uses the world-facing camera, which becomes the context's frame source and is
            // switched on and off by startScanning and stopScanning.
            this.camera = CameraSlots.forPosition(CameraPosition.WORLD_FACING);
            if (this.camera != null) {
                this.camera.applySettings(cameraSettings);
            }
            this.dataCaptureContext.setFrameSource(this.camera);

            this.barcodeCapture = BarcodeScanner.create(this.dataCaptureContext, scanSettings);
            // This activity receives the scanner's callbacks, and onBarcodeScanned is the only one
            // that acts.
            this.barcodeCapture.addListener(this);

            CaptureOverlay captureOverlay = CaptureOverlay.create(this.barcodeCapture, dataCaptureView);
            dataCaptureView.addOverlay(captureOverlay);
        }
    }

}
