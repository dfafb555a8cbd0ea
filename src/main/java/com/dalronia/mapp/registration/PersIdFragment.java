/*
 * Collects the personal number at step 4 of the registration flow and reports it to the hosting
 * RegisterActivity as the user types. Every edit is validated: an empty field or one under four
 * characters disables the next button, while a longer value is stored through setPersId and the
 * button state is recomputed from all required activity fields. A checkbox switches the keyboard
 * between text and numeric input. The field is pre-filled from the "PersonalNr" argument that
 * showStep puts into the bundle, and onResume forces the soft keyboard open once the view is
 * attached.
 */
package com.dalronia.mapp.registration;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalronia.mapp.R;

/**
 * Gets the pers id.
 */
public final class PersIdFragment extends Fragment {

    /**
     * Shows the validation message; it is cleared again for empty or long-enough input.
     */
    private TextView errorView;
    private EditText persIdInput;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.persid_fragment, container, false);

        Typeface tfDinRegular = Typeface.createFromAsset(getActivity().getAssets(), "DINNextLTPro-Regular.otf");

        TextView infoView = view.findViewById(R.id.textViewRegisterHint);
        infoView.setTypeface(tfDinRegular);

        this.errorView = view.findViewById(R.id.textViewError);
        this.errorView.setTypeface(tfDinRegular);

        this.persIdInput = view.findViewById(R.id.editTextPersId);
        // The watcher is registered before the argument value is set below, so a pre-filled number
        // passes through the same validation as typed text.
        this.persIdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().equals("")) {
                    PersIdFragment.this.errorView.setText("");
                    ((RegisterActivity) PersIdFragment.this.getActivity()).setNextEnabled(false);
                } else if (s.length() < 4) {
                    // One to three characters, e.g. "123", show the error and block next without
                    // calling setPersId, so the activity keeps the last value that was accepted.
                    PersIdFragment.this.errorView.setText(PersIdFragment.this.getString(R.string.pers_input_wrong));
                    ((RegisterActivity) PersIdFragment.this.getActivity()).setNextEnabled(false);
                } else {
                    // Four or more characters are stored without submitting; updateNextButton
                    // enables next only if the registration code and device id are also non-empty.
                    PersIdFragment.this.errorView.setText("");
                    ((RegisterActivity) PersIdFragment.this.getActivity()).setPersId(PersIdFragment.this.persIdInput.getText().toString(), false, null);
                    ((RegisterActivity) PersIdFragment.this.getActivity()).updateNextButton();
                }
            }
        });
        this.persIdInput.setTypeface(tfDinRegular);

        // CheckBox switches the input between text and numbers
        final android.widget.CheckBox cbTextInput = view.findViewById(R.id.cbKennung);
        cbTextInput.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            public final void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                // Checked means free text input, unchecked restricts the keyboard to digits.
                if (cbTextInput.isChecked()) {
                    PersIdFragment.this.persIdInput.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    PersIdFragment.this.persIdInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
            }
        });

        Bundle bundle = this.getArguments();
        // The value comes from the activity's persId, so returning to this step shows the last
        // accepted number.
        this.persIdInput.setText(bundle.getString("PersonalNr"));
        ((RegisterActivity) this.getActivity()).updateNextButton();
        this.persIdInput.requestFocus();
        return view;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Posted so it runs after the view is attached and has a window token; SHOW_FORCED keeps
        // the keyboard up until it is hidden explicitly, as showStep does for steps 0 and 3.
        this.persIdInput.post(new Runnable() {
            public final void run() {
                InputMethodManager imm = (InputMethodManager) PersIdFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInputFromWindow(PersIdFragment.this.persIdInput.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                PersIdFragment.this.persIdInput.requestFocus();
            }
        });
    }
}
