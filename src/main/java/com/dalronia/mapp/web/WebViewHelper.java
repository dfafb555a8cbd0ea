package com.dalronia.mapp.web;

import android.webkit.WebSettings;
import android.webkit.WebView;

public final class WebViewHelper {

	/**
	 * The settings every WebView of the app shares: JavaScript, DOM storage and zoom, and the
	 * given user agent when there is one.
	 */
	public static void configure(WebView webView, String userAgent) {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setSupportZoom(true);
		if (userAgent != null)
			settings.setUserAgentString(userAgent);
	}
}
