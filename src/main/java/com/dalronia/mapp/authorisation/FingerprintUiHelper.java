/*
 * Acts as the FingerprintManager callback for one attempt. A success shows a check icon and the
 * success text and then calls onAuthenticated. Failures, help hints and errors all go through
 * showError with an alert icon. The selfCancelled flag is set from outside the class and decides
 * whether an error reaches the screen.
 */
package com.dalronia.mapp.authorisation;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalronia.mapp.R;

/**
 * Receives the results of one fingerprint attempt that FingerprintDialogFragment starts, shows
 * them in the dialog's icon and status text and reports a match to the callback.
 */
public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {
    /**
     * This class never reads fingerprintManager or cancellationSignal itself; both are left
     * package-private for other code.
     */
    FingerprintManager fingerprintManager;
    CancellationSignal cancellationSignal;
    // Set when the dialog itself cancels the attempt, so that the cancellation is not shown as an
    // error.
    boolean selfCancelled;
    ImageView icon;
    private final TextView status;
    private final FingerprintAuthCallback callback;

    public interface FingerprintAuthCallback {
        void onAuthenticated();
    }

    /**
     * getSystemService returns null where the device offers no fingerprint service, so the held
     * manager may be null.
     */
    public static class FingerprintManagerHolder {
        FingerprintManager fingerprintManager;

        FingerprintManagerHolder(Context context) {
            fingerprintManager = context.getSystemService(FingerprintManager.class);
        }
    }

    FingerprintUiHelper(FingerprintManager fingerprintManager, ImageView icon, TextView status, FingerprintAuthCallback callback) {
        this.fingerprintManager = fingerprintManager;
        this.icon = icon;
        this.status = status;
        this.callback = callback;
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // The icon and text are set before the callback runs, so the success state is shown even
        // if the callback closes the dialog at once.
        icon.setImageResource(android.R.drawable.checkbox_on_background);
        status.setText(R.string.fingerprint_success);
        callback.onAuthenticated();
    }

    @Override
    public void onAuthenticationFailed() {
        // Called for a readable finger that does not match. The sensor keeps listening, so this is
        // shown as a hint to try again.
        showError(status.getContext().getString(R.string.fingerprint_not_recognized));
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        // The system supplies the help text, for example when the finger moved too fast, and it is
        // shown unchanged.
        showError(helpString);
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // Otherwise every error is shown with the alert icon, including one that ends the attempt
        // for good.
        if (!selfCancelled) {
            showError(errString);
        }
    }

    /**
     * Shared by all failure paths so they look the same: the alert icon plus the given text.
     */
    private void showError(CharSequence message) {
        icon.setImageResource(android.R.drawable.ic_dialog_alert);
        status.setText(message);
    }
}
