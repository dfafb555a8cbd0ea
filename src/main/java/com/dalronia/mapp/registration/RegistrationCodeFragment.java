/*
 * Inflates an edit field for the registration code, fills it from the "RegistrationCode" argument,
 * and reports every edit to RegisterActivity.setRegistrationCode.
 */
package com.dalronia.mapp.registration;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.dalronia.mapp.R;

/**
 * Step 2 of the registration: the 12-character registration code, typed in. Each change goes to
 * the activity, which enables next for a complete code.
 */
public final class RegistrationCodeFragment extends Fragment {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.registrationcode_fragment, container, false);

        EditText codeInput = view.findViewById(R.id.editTextRegistrationCode);
        // The field is filled before the watcher is added, so the prefilled code is not reported.
        // The fragment needs arguments: without them getArguments returns null and this line
        // throws.
        codeInput.setText(this.getArguments().getString("RegistrationCode"));
        // Only afterTextChanged acts; the other two callbacks are required by TextWatcher and do
        // nothing. Its cast means the fragment works only inside RegisterActivity, and it passes
        // false along with every edit.
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                ((RegisterActivity) RegistrationCodeFragment.this.getActivity()).setRegistrationCode(s.toString(), false);
            }
        });
        return view;
    }
}
