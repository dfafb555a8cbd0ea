package com.dalronia.mapp.authorisation;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

// Activity started by the account authenticator.
public class AuthorisationLauncherActivity extends AppCompatActivity {

    // Brings the user into the app as the launcher does; the app's own start asks for what is missing.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
        finish();
    }
}
