/*
 * Shows the terms of use from a raw HTML resource and mirrors the acceptance checkbox into
 * RegisterActivity, which reads privacyAccepted when it returns to step 3. Checking the box
 * enables the activity's next button and unchecking disables it.
 */
package com.dalronia.mapp.registration;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalronia.mapp.AppUtils;
import com.dalronia.mapp.R;

/**
 * Shows the terms of use and handles acceptance of the privacy statement
 */
public final class PrivacyStatementFragment extends Fragment {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.privacystatement_fragment, container, false);

        Typeface tfDinRegular = Typeface.createFromAsset(getActivity().getAssets(), "DINNextLTPro-Regular.otf");

        TextView termsOfUseView = view.findViewById(R.id.textViewTermsOfUse);
        // The raw resource is read as a string and rendered as HTML markup rather than shown as
        // plain text.
        termsOfUseView.setText(Html.fromHtml(AppUtils.readRawResource(this.getContext(), R.raw.termsofuse)));
        termsOfUseView.setTypeface(tfDinRegular);

        final android.widget.CheckBox cbAcceptTermsOfUse = view.findViewById(R.id.checkBoxAcceptConditions);
        cbAcceptTermsOfUse.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            public final void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {

                RegisterActivity registerActivity = ((RegisterActivity) PrivacyStatementFragment.this.getActivity());
                registerActivity.privacyAccepted = isChecked;

                if (isChecked == true) {

                    registerActivity.nextButton.setEnabled(true);
                } else {

                    registerActivity.nextButton.setEnabled(false);
                }
            }
        });

        Bundle bundle = this.getArguments();
        // Set after the listener is attached, so if the stored value changes the checked state the
        // listener runs and updates the activity and the next button again.
        cbAcceptTermsOfUse.setChecked(bundle.getBoolean("PrivacyStatementAccepted"));
        cbAcceptTermsOfUse.setTypeface(tfDinRegular);

        return view;
    }
}
