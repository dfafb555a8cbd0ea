/*
 * Step 1 of registration: scans QR codes continuously with the ZXing-based camera view and hands
 * valid registration data to RegisterActivity. The scanning flag makes the callback ignore further
 * decodes while one result is being handled; it is cleared by the OK button of an error dialog or
 * by the cancel callback the activity runs when a submitted registration fails. A code carrying
 * only a registration code advances to the privacy statement, while one that also carries a
 * personal number submits the registration at once. Camera permission is requested through the
 * activity, so its result arrives in RegisterActivity.onRequestPermissionsResult under request
 * code 18.
 */
package com.dalronia.mapp.registration;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.dalronia.mapp.AppConfig;
import com.dalronia.mapp.AppLog;
import com.dalronia.mapp.R;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * QR Code scanner
 */
public final class QrCodeFragment extends Fragment implements ActivityCompat.OnRequestPermissionsResultCallback {

    private CompoundBarcodeView barcodeView;
    /**
     * TRUE while a decoded code is being processed or an error dialog is open; decodeContinuous
     * keeps delivering results, so without it every further decode would raise another dialog or
     * request.
     */
    Boolean scanning = Boolean.FALSE;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.qrcode_fragment, container, false);

        Typeface tfDinRegular = Typeface.createFromAsset(getActivity().getAssets(), "DINNextLTPro-Regular.otf");

        TextView infoView = view.findViewById(R.id.textViewQRCode_Hint);
        infoView.setTypeface(tfDinRegular);

        this.barcodeView = view.findViewById(R.id.barcode_scanner);
        // Starts delivering results to barcodeCallback; the camera itself runs only after resume()
        // below or in onResume.
        this.barcodeView.decodeContinuous(barcodeCallback);
        this.barcodeView.setStatusText("");

        final FragmentActivity fragmentActivity = this.getActivity();

        // Without camera permission the preview is not resumed here; a denial is reported to the
        // activity, whose onResume then moves on to manual code entry.
        if (ActivityCompat.checkSelfPermission(fragmentActivity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(fragmentActivity, Manifest.permission.CAMERA)) {

                // Provide an additional rationale to the user. This would happen if the user
                // denied
                // the request previously, but didn't check the "Don't ask again" checkbox.
                AlertDialog.Builder dlgAlertRegister = new AlertDialog.Builder(
                        fragmentActivity);
                dlgAlertRegister.setTitle(R.string.app_rights).
                        setMessage(R.string.app_camera_right_info).setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Camera permission has not been granted yet.
                                ActivityCompat.requestPermissions(QrCodeFragment.this.getActivity(),
                                        new String[]{Manifest.permission.CAMERA}, 18);
                            }
                        }).
                        setIcon(android.R.drawable.ic_dialog_info).show();
            } else {

                // Camera permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(fragmentActivity, new String[]{Manifest.permission.CAMERA},
                        18);
            }
        } else {
            this.barcodeView.resume();
        }

        return view;
    }

    @Override
    public final void onResume() {

        // Restarts the camera each time the fragment resumes; onPause stops it again while the
        // fragment is hidden.
        barcodeView.resume();
        super.onResume();
    }

    @Override
    public final void onPause() {
        barcodeView.pause();
        super.onPause();
    }

    /**
     * Callback called from barcodeView, fills next fragment with scanned data
     */
    public BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public final void barcodeResult(BarcodeResult result) {

            // Results with null text, and results arriving while a previous one is still being
            // handled, are dropped.
            if (QrCodeFragment.this.scanning == false && result.getText() != null) {
                QrCodeFragment.this.scanning = Boolean.TRUE;

                // The 11-character prefix is stripped below with substring(11).
                if (result.getText().startsWith("MAPPREGCODE")) {
                    try {
                        // Example: "MAPPREGCODE" followed by a 12-character code, ";" and "4711"
                        // leaves the code, the semicolon and the personal number.
                        String registrationCodeAndPers = result.getText().substring(11);

                        if (registrationCodeAndPers.contains(";")) {
                            // registration code and personal number separated by ';'

                            int pos = registrationCodeAndPers.indexOf(";");
                            // Split at the first semicolon; everything after it, including any
                            // further semicolons, becomes the personal number.
                            final String registrationCode = registrationCodeAndPers.substring(0, pos);
                            String personalNr = registrationCodeAndPers.substring(pos + 1);

                            // Accepted only with exactly 12 code characters and a personal number
                            // of 3 to 6 characters; a 2-digit number, for example, shows the error
                            // dialog. On success the code is stored without moving on, then
                            // setPersId submits the registration.
                            if (registrationCode.length() != 12 || personalNr.length() > 6 || personalNr.length() < 3) {
                                showError(QrCodeFragment.this.getString(R.string.qr_error_long));
                            } else {

                                ((RegisterActivity) QrCodeFragment.this.getActivity()).setRegistrationCode(registrationCode, false);

                                ((RegisterActivity) QrCodeFragment.this.getActivity()).setPersId(personalNr, true, new Callable() {
                                    // Passed to setPersId as the cancel callback: RegisterActivity
                                    // runs it when a failure dialog is confirmed, which lets the
                                    // scanner accept codes again.
                                    @Override
                                    public final Object call() {
                                        QrCodeFragment.this.scanning = Boolean.FALSE;
                                        return null;
                                    }
                                });
                            }
                        } else {
                            // registration code only

                            if (registrationCodeAndPers.length() == 12) {
                                ((RegisterActivity) QrCodeFragment.this.getActivity()).setRegistrationCode(result.getText().substring(11), true);
                            } else {
                                // Any other length after the prefix ends here; a 12-character
                                // remainder instead made the activity jump two steps ahead to the
                                // privacy statement, replacing this fragment without resetting
                                // scanning.
                                showError(QrCodeFragment.this.getString(R.string.qr_error_long));
                            }
                        }
                    } catch (Exception ex) {
                        // Failures while parsing or calling into the activity are logged and show
                        // no dialog.
                        AppLog.logException(ex);
                    }
                } else if (result.getText().startsWith(AppConfig.getWebUrl())) {
                    // A scanned link to the app's web address gets its own message instead of the
                    // generic one.
                    showError(QrCodeFragment.this.getString(R.string.qr_error_long_linkscanned));
                } else {
                    showError(QrCodeFragment.this.getString(R.string.qr_error_long));
                }
            }

        }

        // Builds a modal error dialog; its OK button is the only place here that clears scanning
        // after an error, so further scans stay ignored until the user confirms.
        private void showError(String error) {

            //Get the dialog builder
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(QrCodeFragment.this.getActivity());

            alertDialogBuilder.setIcon(android.R.drawable.ic_lock_lock);

            alertDialogBuilder.setTitle(R.string.qr_error);
            alertDialogBuilder.setMessage(error);

            alertDialogBuilder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int id) {
                            QrCodeFragment.this.scanning = Boolean.FALSE;
                        }
                    });

            alertDialogBuilder.show();
        }

        @Override
        public final void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };
}
