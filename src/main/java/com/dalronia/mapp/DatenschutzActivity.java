/*
 * Shows the data protection statement and its footer, each read from a raw HTML resource into a
 * WebView, under a toolbar with a back arrow. A check box mirrors the "tracking" preference, which
 * defaults to true, and writes each change back at once. The box stays hidden until the statement
 * page has finished loading. Links in the statement open through an ACTION_VIEW intent instead of
 * inside the WebView. The screen is reported to the application for tracking, and each resume
 * repeats the USB debugging check.
 */
package com.dalronia.mapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

public class DatenschutzActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_datenschutz);

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = settings.edit();
        final boolean trackingEnabled = settings.getBoolean("tracking", true);

        final CheckBox box = findViewById(R.id.cbAnalytics);
        box.setVisibility(View.GONE);
        // The checked state is set before the listener is attached, so this initial value is not
        // written back to the preferences as a change.
        box.setChecked(trackingEnabled);
        box.setOnCheckedChangeListener((buttonView, isChecked) -> {
            editor.putBoolean("tracking", isChecked);
            editor.apply();
        });

        final WebView wvStatement = findViewById(R.id.tvDataprotectionStatement);
        wvStatement.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Showing the box only once the statement has loaded makes it appear together with
                // the text rather than before it.
                box.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Open all links in a new activity instead of the WebView
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                // Returning true stops the WebView from loading the link itself.
                return true;
            }
        });

        wvStatement.loadData(AppUtils.readRawResource(getBaseContext(), R.raw.dataprotectionstatement), "text/html; charset=UTF-8", null);

        ((WebView) findViewById(R.id.tvDataprotectionStatementFooter)).loadData(AppUtils.readRawResource(getBaseContext(), R.raw.dataprotectionstatementfooter), "text/html; charset=UTF-8", null);

        // Any failure while reporting the screen, including a failed cast if the application is
        // not a MainApplication, is ignored so that the screen still opens.
        try {
            ((MainApplication) getApplicationContext()).trackScreen(getString(R.string.datenschutz));
        } catch (Exception ignored) {}
    }

    @Override
    public void setContentView(int layoutResID) {
        // Every layout is wrapped in the settings frame. The toolbar container is inflated without
        // being attached, the requested layout is inflated into its content_wrapper, and the whole
        // tree becomes the window content. The throwaway LinearLayout only supplies layout params
        // for the first inflation.
        ViewGroup container = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.activity_settings, new LinearLayout(this), false);
        Toolbar toolbar = container.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(v -> finish());
        toolbar.setTitle(getString(R.string.datenschutz));
        ViewGroup contentArea = container.findViewById(R.id.content_wrapper);
        LayoutInflater.from(this).inflate(layoutResID, contentArea, true);
        getWindow().setContentView(container);
    }

    @Override
    public void onResume() {
        super.onResume();

        AppUtils.enforceNoUsbDebugging(this, true);
    }
}
