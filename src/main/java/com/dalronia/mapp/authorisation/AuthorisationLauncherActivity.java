package com.dalronia.mapp.authorisation;

import androidx.appcompat.app.AppCompatActivity;

// Activity started by the account authenticator.
public class AuthorisationLauncherActivity extends AppCompatActivity {
}
