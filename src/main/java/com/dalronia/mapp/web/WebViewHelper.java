/*
 * Sets shared WebView settings and empties the process-wide cookie store; the helpers keep no
 * state of their own.
 */
package com.dalronia.mapp.web;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

public final class WebViewHelper {

	/**
	 * The settings every WebView of the app shares: JavaScript, DOM storage and zoom, and the
	 * given user agent when there is one.
	 */
	public static void configure(WebView webView, String userAgent) {
		WebSettings settings = webView.getSettings();
		// JavaScript is turned on for every WebView configured here.
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setSupportZoom(true);
		// A null user agent keeps the WebView's default string.
		if (userAgent != null)
			settings.setUserAgentString(userAgent);
	}

	/**
	 * Removes the WebView's cookies before url is loaded, so the page starts a new session.
	 */
	public static void clearCookies(Context context, String url) {
		CookieManager cookieManager = CookieManager.getInstance();
		// CookieManager is one store for the whole process, so the cookies of every site are
		// removed. With a null callback, nothing is told when the removal ends.
		cookieManager.removeAllCookies(null);
		// flush writes the now-empty store to disk.
		cookieManager.flush();
	}
}
