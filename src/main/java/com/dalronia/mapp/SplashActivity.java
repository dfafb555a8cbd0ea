/*
 * Entry screen that forwards straight to MainActivity, passing an article id when the launching
 * intent carries certain categories, and then closes itself.
 */
package com.dalronia.mapp;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

	@Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_DeviceDefault_NoActionBar);
		Intent nextActivity = new Intent(this, MainActivity.class);
		try {
			// getCategories() returns null when the intent has no categories, and the resulting
			// exception is swallowed, so MainActivity still starts without an article id.
			if(getIntent().getCategories().contains(Notification.INTENT_CATEGORY_NOTIFICATION_PREFERENCES)) {
				nextActivity.putExtra("article_id", 1928L);
			}
			// If both categories are present, this second putExtra replaces the first value.
			if(getIntent().getCategories().contains(Intent.CATEGORY_BROWSABLE)) {
				nextActivity.putExtra("article_id", 24L);
			}
		}
		catch(Exception ex) {
		}
		startActivity(nextActivity);
		finish();
  }

}
