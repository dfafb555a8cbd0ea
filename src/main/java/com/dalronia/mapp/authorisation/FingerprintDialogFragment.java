/*
 * A retained dialog that runs fingerprint authentication only while it is in the foreground.
 * onCreateView builds a FingerprintUiHelper around the layout's icon and status views, with this
 * fragment as its callback. onResume starts FingerprintManager.authenticate with a new
 * CancellationSignal, and onPause cancels it. The fragment writes the helper's cancellationSignal
 * and selfCancelled fields directly, so both objects share that state. On success the dialog is
 * dismissed and successCallback is passed to AppUtils.callQuietly; the cancel button only
 * dismisses.
 */
package com.dalronia.mapp.authorisation;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalronia.mapp.AppUtils;
import com.dalronia.mapp.R;

import java.util.concurrent.Callable;

public final class FingerprintDialogFragment extends DialogFragment implements TextView.OnEditorActionListener,
        FingerprintUiHelper.FingerprintAuthCallback {
    /**
     * Must be set by the caller before authentication succeeds, because onAuthenticated reads it
     * after scheduling the dismissal.
     */
    public Callable successCallback;
    FingerprintUiHelper.FingerprintManagerHolder fingerprintHolder;
    InputMethodManager inputMethodManager;
    private Button cancelButton;
    private View fingerprintContainer;
    private EditText passwordInput;
    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintUiHelper fingerprintHelper;
    private final Runnable showKeyboardRunnable = new Runnable() {
        @Override
        public final void run() {
            inputMethodManager.showSoftInput(passwordInput, 0);
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the same fragment instance, helper and callback across configuration changes
        // instead of recreating them.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_Light_Dialog);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(getString(R.string.userauthorisation));

        View v = inflater.inflate(R.layout.fingerprint_dialog_container, container, false);
        cancelButton = v.findViewById(R.id.cancel_button);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                dismiss();
            }
        });


        fingerprintHolder = new FingerprintUiHelper.FingerprintManagerHolder(getContext());

        fingerprintContainer = v.findViewById(R.id.fingerprint_container);

        if (fingerprintHolder != null) {
            ImageView fingerprintIcon = v.findViewById(R.id.fingerprint_icon);
            TextView fingerprintStatus = v.findViewById(R.id.fingerprint_status);

            this.fingerprintHelper = new FingerprintUiHelper(fingerprintHolder.fingerprintManager, fingerprintIcon,
                    fingerprintStatus, this);
        }

        setRetainInstance(true);
        // With outside taps ignored, the dialog closes only through the cancel button or a
        // successful authentication.
        getDialog().setCanceledOnTouchOutside(false);

        return v;
    }

    @Override
    public final void onResume() {
        super.onResume();

        FingerprintUiHelper helper = this.fingerprintHelper;
        // Only listen when a sensor exists and at least one fingerprint is enrolled
        if (helper.fingerprintManager.isHardwareDetected() && helper.fingerprintManager.hasEnrolledFingerprints()) {
            // A cancelled CancellationSignal cannot be reused, so each resume gets a fresh one,
            // and the flag is reset so it reflects only cancellations made by onPause.
            helper.cancellationSignal = new CancellationSignal();
            helper.selfCancelled = false;
            helper.fingerprintManager.authenticate(cryptoObject, helper.cancellationSignal, 0, helper, null);
            helper.icon.setImageResource(R.drawable.ic_fp_40px);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();

        FingerprintUiHelper helper = this.fingerprintHelper;
        // The null check makes a second pause harmless. selfCancelled is set before cancel() so
        // the helper can tell this cancellation apart from one raised by the system.
        if (helper.cancellationSignal != null) {
            helper.selfCancelled = true;
            helper.cancellationSignal.cancel();
            helper.cancellationSignal = null;
        }
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public final void onAuthenticated() {
        // The state-loss variant is used because the authentication callback can arrive after the
        // activity has saved its state.
        dismissAllowingStateLoss();
        AppUtils.callQuietly(successCallback);
    }

    @Override
    public final void onDestroyView() {
        Dialog dialog = getDialog();
        // For a retained dialog, clearing the dismiss message stops the view teardown during a
        // configuration change from reporting the dialog as dismissed.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only IME_ACTION_GO is consumed, and nothing else happens here.
        return actionId == EditorInfo.IME_ACTION_GO;
    }
}
