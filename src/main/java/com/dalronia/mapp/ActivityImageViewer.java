/*
 * Shows one image, named by the "img" extra, in a zoomable web view and finishes immediately when
 * the extra is missing. Addresses starting with "http" are first downloaded to the "savePath"
 * extra, using the web view's cookies for that address and the caller's user agent. The image is
 * then shown from the local file, while other values are shown directly. A progress dialog covers
 * the download, and any download or connectivity failure ends in a dialog whose OK closes the
 * screen.
 */
package com.dalronia.mapp;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dalronia.mapp.data.Downloader;

public class ActivityImageViewer extends AppCompatActivity {

    private ProgressDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        AppUtils.applyScreenshotPolicy(this);

        if (!getIntent().hasExtra("img")) {
            finish();
            return;
        }

        // The prefix check covers both http and https; anything else, such as a local path, is
        // shown without download.
        if (getIntent().getStringExtra("img").startsWith("http")) {

            ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            boolean hasInternet;

            // Without a connectivity service the device is treated as offline, which leads to the
            // connection error dialog.
            if (manager != null) {
                NetworkInfo netInfo = manager.getActiveNetworkInfo();
                hasInternet = netInfo != null && netInfo.isConnected();
            } else {
                hasInternet = false;
            }

            if (hasInternet) {
                loadingDialog = ProgressDialog.show(this, getString(R.string.viewer_img_load),
                        getString(R.string.viewer_img_load_summary), true, false);

                loadingDialog.setCancelable(false);
                loadingDialog.setCanceledOnTouchOutside(false);
                loadingDialog.show();

                Downloader.DownloadTask downloadTask = new Downloader.DownloadTask(getIntent().getStringExtra("img"),
                        getIntent().getStringExtra("savePath"), new Downloader.DownloadListener() {
                    @Override
                    public void onSuccess(String filePath) {
                        showImage("file://" + filePath);
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        AlertDialog dialog = new AlertDialog.Builder(ActivityImageViewer.this).create();
                        dialog.setTitle(getString(R.string.viewer_pdf_error));
                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        dialog.setMessage(getString(R.string.viewer_pdf_error_summary));
                        dialog.show();
                    }
                });
                // Sends the cookies the web view holds for the image address, so the download
                // shares the web session.
                downloadTask.cookie = CookieManager.getInstance().getCookie(getIntent().getStringExtra("img"));
                downloadTask.userAgent = getIntent().getStringExtra("userAgent");
                downloadTask.execute();
            } else {
                AlertDialog dialog = new AlertDialog.Builder(ActivityImageViewer.this).create();
                dialog.setTitle(getString(R.string.connection_error_title));
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                dialog.setMessage(getString(R.string.connection_error));
                dialog.show();
            }
        } else {
            showImage(getIntent().getStringExtra("img"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (AppUtils.enforceNoUsbDebugging(this, true)) {
            return;
        }
    }

    private void showImage(String url) {
        // Escape the URL so it cannot break out of the src attribute
        String safeUrl = url.replace("&", "&amp;").replace("\"", "&quot;");
        // Builds a minimal page in which the image is limited to the viewport size and centered
        // with a translate transform.
        String data = "<html><head><title>Bildanzeige</title>" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"></head>" +
                "<body style=\"height:100%;width:100%;position:relative;overflow:hidden;padding:0;margin:0\">" +
                "<img src=\"" + safeUrl + "\" style=\"position:absolute;max-width:100%;max-height:100%;" +
                "top:50%;left:50%;transform:translate(-50%,-50%);-webkit-transform:translate(-50%,-50%)" +
                "\"></body></html>";
        ZoomableWebView view = findViewById(R.id.img_page_container);
        // Pinch zoom is enabled, but the on-screen zoom buttons are hidden.
        view.getSettings().setSupportZoom(true);
        view.getSettings().setBuiltInZoomControls(true);
        view.getSettings().setDisplayZoomControls(false);
        Uri uri = Uri.parse(url);
        // Logs only the host, which is empty or null for file URLs.
        AppLog.logMessage(uri.getHost());
        // A downloaded image is a local file, which only a page of a file base URL may show.
        view.loadDataWithBaseURL("file".equals(uri.getScheme()) ? url : uri.getHost(), data, "text/html; charset=UTF-8", null, null);
    }
}
