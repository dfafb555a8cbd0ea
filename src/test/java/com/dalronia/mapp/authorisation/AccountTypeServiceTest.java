/*
 * Binds AccountTypeService with the authenticator action and wraps the returned binder as
 * IAccountAuthenticator, so each test calls addAccount or getAuthToken as AccountManager would.
 * Answers come back through the response stub, which keeps the latest result bundle in result[0].
 * Errors are ignored, so a call that gives no answer shows up as a failure when result[0] is read.
 */
package com.dalronia.mapp.authorisation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The authenticator as AccountManager reaches it: through the binder of the bound AccountTypeService. */
@RunWith(RobolectricTestRunner.class)
public class AccountTypeServiceTest {
	/**
	 * A one-element array lets the anonymous stub write the answer the test reads; each onResult
	 * overwrites it.
	 */
	private final Bundle[] result = new Bundle[1];
	private final IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
		@Override public void onResult(Bundle value) { result[0] = value; }
		@Override public void onRequestContinued() { }
		@Override public void onError(int errorCode, String errorMessage) { }
	};
	private Application app;
	private IAccountAuthenticator authenticator;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// ACCOUNT_MANAGER is granted because the framework's authenticator transport checks it
		// before passing calls on.
		shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
		authenticator = IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(AccountTypeService.class).create().get()
				.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
	}

	@Test
	public void addAccountAnswersWithTheLauncherActivityWhichOpensTheAppsStart() throws Exception {
		// addAccount answers with an intent, not an account: it names
		// AuthorisationLauncherActivity, which starts the app's launcher activity and finishes.
		authenticator.addAccount(response, "com.dalronia.mapp", null, null, new Bundle());
		Intent intent = result[0].getParcelable(AccountManager.KEY_INTENT);
		assertEquals(AuthorisationLauncherActivity.class.getName(), intent.getComponent().getClassName());

		AuthorisationLauncherActivity activity = Robolectric.buildActivity(AuthorisationLauncherActivity.class, intent).setup().get();
		Intent start = shadowOf(activity).getNextStartedActivity();
		assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(), start.getComponent());
		assertTrue(start.hasCategory(Intent.CATEGORY_LAUNCHER));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void getAuthTokenAnswersWithTheCachedTokenElseWithTheLauncherActivity() throws Exception {
		Account account = new Account("1001", "com.dalronia.mapp");
		// The account is added without a token first, so getAuthToken finds none and answers with
		// the launcher-activity intent, carrying the account name.
		AccountManager.get(app).addAccountExplicitly(account, null, null);
		authenticator.getAuthToken(response, account, "full", new Bundle());
		Intent intent = result[0].getParcelable(AccountManager.KEY_INTENT);
		assertEquals(AuthorisationLauncherActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("1001", intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));

		// Once a token is stored for the "full" type, it is returned directly together with the
		// account name.
		AccountManager.get(app).setAuthToken(account, "full", "token-4711");
		authenticator.getAuthToken(response, account, "full", new Bundle());
		assertEquals("token-4711", result[0].getString(AccountManager.KEY_AUTHTOKEN));
		assertEquals("1001", result[0].getString(AccountManager.KEY_ACCOUNT_NAME));
	}
}
