/*
 * Holds the WebView of one list item and sets it up once per holder: inside-overlay scrollbars, a
 * software layer, the shared WebViewHelper setup and zoom turned off. Its WebViewClient gives
 * DataSync the first chance to answer each resource request. When DataSync returns null, it falls
 * back to the default WebView loading.
 */
package com.dalronia.mapp.data;

import android.os.Build;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.recyclerview.widget.RecyclerView;

import com.dalronia.mapp.R;
import com.dalronia.mapp.web.WebViewHelper;

public final class ArticleViewHolder extends RecyclerView.ViewHolder {
    public WebView webView;

    public ArticleViewHolder(View itemView) {
        super(itemView);

        webView = itemView.findViewById(R.id.article_content);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        WebViewHelper.configure(webView, null);

        // Set after WebViewHelper.configure, so it overrides any zoom setting that call makes.
        webView.getSettings().setSupportZoom(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

                WebResourceResponse response = DataSync.interceptRequest(view, request);
                if (response == null) {
                    response = super.shouldInterceptRequest(view, request);
                }
                return response;
            }

            @SuppressWarnings("deprecation")
        	@Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // From API 21 the WebView calls the WebResourceRequest overload, whose default
                // implementation calls this URL overload; returning super here keeps DataSync from
                // being asked twice for the same request.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    return super.shouldInterceptRequest(view, url);
                } else {
                    WebResourceResponse response = DataSync.interceptRequest(view, url);
                    if (response == null) {
                        response = super.shouldInterceptRequest(view, url);
                    }
                    return response;
                }
            }
        });
    }
}
