/*
 * Bound service that hands the system the binder of a new AuthorisationAccountAuthenticator each
 * time a client binds.
 */
package com.dalronia.mapp.authorisation;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AccountTypeService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        AuthorisationAccountAuthenticator authenticator = new AuthorisationAccountAuthenticator(this);

        return authenticator.getIBinder();
    }
}
