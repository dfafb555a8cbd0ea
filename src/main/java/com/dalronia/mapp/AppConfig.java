/*
 * Static build settings: the public flavor string picks the app id, web URL and API URL, where
 * only "mapp" selects the first set and any other value, including the default, selects the
 * second.
 */
package com.dalronia.mapp;

public final class AppConfig {

	/**
	 * Public and not final, and each getter reads it on every call, so changing it at runtime
	 * changes what later calls return.
	 */
	public static String flavor = "meinenew";

	public static String getAppId() {
		if ("mapp".equals(flavor))
			return "de.new_energie.meinenew";
		else
			return "com.dalronia.mapp";
	}

	public static String getWebUrl() {
		if ("mapp".equals(flavor))
			return "https://customer-portal.example";
		else
			return "https://mobile-portal.example";
	}

	public static String getApiUrl() {
		if ("mapp".equals(flavor))
			return "https://customer-portal.example";
		else
			return "https://mobile-portal.example";
	}

	public static String getLoginUrl() {
		if ("mapp".equals(flavor)) {
		}
		return "https://login.microsoftonline.com/TENANT_ID/oauth2/authorize";
	}

	public static String getClientId() {
		if ("mapp".equals(flavor)) {
		}
		return "YOUR_CLIENT_ID";
	}
}
