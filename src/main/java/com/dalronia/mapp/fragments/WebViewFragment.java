/*
 * Shows the HTML passed in the "content" argument inside a WebView with its scrolling disabled.
 * Every resource request goes to DataSync.interceptRequest first, and the default WebViewClient
 * loading is used only when that returns null. Missing arguments or a missing "content" key load
 * an empty page.
 */
package com.dalronia.mapp.fragments;

import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.dalronia.mapp.R;
import com.dalronia.mapp.web.WebViewHelper;
import com.dalronia.mapp.data.DataSync;

import java.nio.charset.StandardCharsets;

public final class WebViewFragment extends Fragment {
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_webview, container, false);

        final Bundle args = getArguments();

        final WebView webView = view.findViewById(R.id.webViewFragmentWebView);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollContainer(false);

        WebViewHelper.configure(webView, null);
        webView.setWebViewClient(new WebViewClient() {
            public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // From Lollipop on, the WebResourceRequest overload below does the interception,
                // so this string overload only defers. Below Lollipop the platform calls only this
                // overload, which routes through DataSync itself.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    return super.shouldInterceptRequest(view, url);
                } else {
                    WebResourceResponse resp = DataSync.interceptRequest(view, url);
                    if (resp == null) {
                        return super.shouldInterceptRequest(view, url);
                    }
                    return resp;
                }
            }

            // The platform calls this overload from API 21 on. A null from DataSync falls back to
            // default loading.
            public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                WebResourceResponse resp = DataSync.interceptRequest(view, request);
                if (resp == null) {
                    return super.shouldInterceptRequest(view, request);
                }
                return resp;
            }
        });

        // The data goes as base64, so a '#' or '%' in the HTML stays as it is. The charset comes from the MIME type.
        String content = args != null ? args.getString("content", "") : "";
        webView.loadData(Base64.encodeToString(content.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=UTF-8", "base64");

        return view;
    }
}
