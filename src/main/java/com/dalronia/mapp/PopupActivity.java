package com.dalronia.mapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.dalronia.mapp.web.WebViewHelper;

public class PopupActivity extends AppCompatActivity {
	String userAgent = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popup);

		try {
			Intent intent = getIntent();
			// The extra may be absent; userAgent is then passed on as null.
			userAgent = intent.getStringExtra("useragent");
		} catch (Exception ex) {
			AppLog.logException(ex);
		}

		WebView webViewContent = findViewById(R.id.popup_webViewContent);
		WebViewHelper.configure(webViewContent, userAgent);
		// Returning false keeps every link loading inside this popup WebView.
		webViewContent.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
		});

		MainApplication mainApplication = (MainApplication)getApplicationContext();
		Message pending = mainApplication.pendingMessage;
		mainApplication.pendingMessage = null;
		// obj must hold a WebViewTransport; attaching this view and sending the message hands it
		// to the opener as the new window. A popup created again (e.g. on rotation) finds the
		// message already sent.
		if (pending != null) {
			WebView.WebViewTransport transport = (WebView.WebViewTransport) pending.obj;
			transport.setWebView(webViewContent);
			pending.sendToTarget();
		}
	}
}
