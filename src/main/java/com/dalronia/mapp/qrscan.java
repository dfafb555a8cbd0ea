/*
 * Shows a camera preview through a CompoundBarcodeView set to decode a single code. The first
 * decoded text is put into the result intent and the activity finishes. Without the camera
 * permission it asks once, and finishes with no result when the request is refused.
 */
package com.dalronia.mapp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.util.List;

/**
 * Scans one QR code for an article page and returns its text as extra "code" (RESULT_OK).
 */
public class qrscan extends AppCompatActivity {

    /**
     * Bound in onCreate and then used by the lifecycle methods to start and stop the camera.
     */
    private CompoundBarcodeView barcodeView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrscan);

        barcodeView = findViewById(R.id.barcode_scanner);
        // decodeSingle delivers one result and then stops decoding, so the callback finishes the
        // activity only once.
        barcodeView.decodeSingle(barcodeCallback);
        // Clears the view's default status text under the preview.
        barcodeView.setStatusText("");

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 18 is not checked in the answer, so any permission result takes the
            // same branch.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 18);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults means the request was interrupted, and it is treated like a
        // refusal. Finishing without setResult leaves RESULT_CANCELED, so the caller gets no code.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            barcodeView.resume();
        else
            finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the preview each time the activity comes back to the foreground; onPause stops
        // it again.
        barcodeView.resume();
    }

    @Override
    public void onPause() {
        // The camera is released before the activity itself pauses.
        barcodeView.pause();
        super.onPause();
    }

    private final BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            Intent data = new Intent();
            // Only the decoded text is returned, under the key "code".
            data.putExtra("code", result.getText());
            setResult(RESULT_OK, data);
            // Finishing right after setResult sends the answer to the caller at once.
            finish();
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };
}
