/*
 * Screen for entering a voucher code. It shows the stored value in an all-caps field. On save, it
 * sends an analytics click event when tracking is allowed, stores the uppercased and trimmed text
 * in the settings store, and closes. Back and the previous button close the screen without saving.
 */
package com.dalronia.mapp;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class activity_preference_vouchercode extends AppCompatActivity {

    @Override
	    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferencevouchercode);
        // A tracking failure is ignored so the screen still opens.
        try {
            ((MainApplication) this.getApplicationContext())
                    .trackScreenById(R.string.gutschein);
        }
        catch (Exception ex) {

        }
        AppUtils.applyScreenshotPolicy(this);

        Toolbar toolBar = findViewById(R.id.toolbar);
        toolBar.setTitle(R.string.gutschein);
        toolBar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        final EditText voucherCodeView = findViewById(R.id.editTextVoucherCode);
        // getDatabase reopens the store if needed. The field is empty when no code has been saved.
        voucherCodeView.setText(((MainApplication) getApplicationContext()).getDatabase().getSettingOrDefault("vouchercode", ""));
        // Puts the cursor after the loaded text so typing appends to it.
        voucherCodeView.setSelection(voucherCodeView.getText().length());
        // The filter uppercases only what the user types or pastes. The loaded text is uppercased
        // again when saved.
        voucherCodeView.setFilters(new InputFilter[] { new InputFilter.AllCaps() });

        final Button prevBtn = findViewById(R.id.preference_vouchercode_button_prev);
        prevBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        final Button nextBtn = findViewById(R.id.preference_vouchercode_button_next);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tracking sits in its own try so any failure there still lets the code be saved
                // and the screen closed.
                try{
                    MainApplication app = ((MainApplication) getApplicationContext());
                    // The same checks as trackScreen are repeated here because this event goes to
                    // the tracker directly.
                    if(!AppUtils.isTestEnvironment() && PreferenceManager.getDefaultSharedPreferences(app).getBoolean("tracking", true)) {
                        // Send Tracking-Event.
                        Tracker t = app.getTracker(MainApplication.TrackerId.APP_TRACKER);
                        t.send(new HitBuilders.EventBuilder()
                                .setAction("click")
                                .setLabel("Speichern")
                                .build());
                    }
                }
                catch(Exception ex) {
                }
                ((MainApplication) getApplicationContext()).getDatabase().setSettings("vouchercode", voucherCodeView.getText().toString().toUpperCase().trim());
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AppUtils.enforceNoUsbDebugging(this, true)) {
            return;
        }
    }
}
