package com.dalronia.mapp.authorisation;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/*
 * Account authenticator for the app's account type.
 */
public final class AuthorisationAccountAuthenticator extends AbstractAccountAuthenticator {

    private Context context;

    public AuthorisationAccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    // Editing properties is not supported
    @Override
    public Bundle editProperties(AccountAuthenticatorResponse r, String s) {
        return null;
    }

    // The user has requested to add a new account to the system. We return an intent that launches the authorisation launcher activity.
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        // The returned intent carries the account type, an "addAccount" flag and the response to
        // the launcher activity; AccountManager starts it for the caller.
        Bundle reply = new Bundle();
        Intent i = new Intent(context, AuthorisationLauncherActivity.class);
        i.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);
        i.putExtra("addAccount", true);
        i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        reply.putParcelable(AccountManager.KEY_INTENT, i);

        return reply;
    }

    // Ignore attempts to confirm credentials
    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse r, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(final AccountAuthenticatorResponse response,
                               final Account account, String authTokenType,
                               final Bundle options) {
        final AccountManager am = AccountManager.get(context);

        // Only a token already cached by AccountManager is returned; nothing is fetched or created
        // here.
        String authToken = am.peekAuthToken(account, authTokenType);
        if (TextUtils.isEmpty(authToken)) {
            am.getPassword(account);
        }
        // If we get an authToken - we return it
        if (!TextUtils.isEmpty(authToken)) {
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            return result;
        }
        // If we get here, there is no token - so we need to re-prompt the user
        // for their credentials. We do that by creating an intent to display
        // the authorisation launcher activity.
        final Intent intent = new Intent(context, AuthorisationLauncherActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        // These literal keys have the same values as AccountManager.KEY_ACCOUNT_TYPE and
        // KEY_ACCOUNT_NAME.
        intent.putExtra("accountType", account.type);
        intent.putExtra("authAccount", account.name);
        intent.putExtra("tokenType", authTokenType);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;

    }

    // The same label is used for every token type
    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The label ignores the token type, so a null type gets "full" too.
        return "full";
    }

    // updateCredentials not implemented
    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse r, Account account, String authTokenType, Bundle options) {
        return null;
    }

    // No features are supported
    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse r, Account account, String[] features) {
        final Bundle result = new Bundle();
        // Answers false for any requested features, including an empty list.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
