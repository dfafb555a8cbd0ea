/*
 * Only inflates the welcome layout, with no state or listeners.
 */
package com.dalronia.mapp.registration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dalronia.mapp.R;

/**
 * Step 0 of the registration: the welcome text.
 */
public final class StartFragment extends Fragment {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.start_fragment, container, false);
    }
}
