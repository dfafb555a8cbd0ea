/*
 * Displays a PDF in a horizontally swiping viewer with previous and next buttons and a page
 * counter. onCreate picks the source. With a "url" extra, Downloader fetches the file behind a
 * progress dialog, using that URL's cookies and the given user agent. Otherwise the pending Base64
 * text is decoded into a cache file. Both paths lead to loadPdf, whose load and page-change
 * handlers call updatePageIndicator to keep the buttons and counter in step with the current page.
 * A download or render error shows a dialog whose OK button closes the activity.
 */
package com.dalronia.mapp;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.dalronia.mapp.data.Downloader;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shows a PDF that is either downloaded from the "url" extra or written from the Base64 text in
 * AppUtils.pdfBase64. Either way the file is deleted by the handlers set in loadPdf.
 */
public class ActivityPDF extends AppCompatActivity {
    private PDFView pdfView;
    private Button previousButton;
    private Button nextButton;
    private TextView pageIndicator;

    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);
        AppUtils.applyScreenshotPolicy(this);

        // With neither extra there is nothing to show, so the activity closes before any view is
        // looked up; the return keeps the rest of onCreate from running after finish().
        if(! getIntent().hasExtra("pdf") && ! getIntent().hasExtra("url")) {
            finish();
            return;
        }

        pdfView = findViewById(R.id.pdf_page_container);

        previousButton = findViewById(R.id.btn_left);
        previousButton.setOnClickListener(v -> {
            // The guard keeps the jump from going below page 0.
            if(pdfView.getCurrentPage() > 0)
                pdfView.jumpTo(pdfView.getCurrentPage() - 1, true);
        });

        nextButton = findViewById(R.id.btn_right);
        nextButton.setOnClickListener(v -> {
            if(pdfView.getCurrentPage() < pdfView.getPageCount())
                pdfView.jumpTo(pdfView.getCurrentPage() + 1, true);
        });

        pageIndicator = findViewById(R.id.text_page_indicator);

        if(getIntent().hasExtra("url")) {
            // The dialog is indeterminate and cannot be cancelled, so the user waits until
            // onSuccess or onFailure dismisses it.
            progressDialog = ProgressDialog.show(this, getString(R.string.viewer_pdf_load), getString(R.string.viewer_pdf_load_summary), true, false);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            Downloader.DownloadTask task = new Downloader.DownloadTask(getIntent().getStringExtra("url"), getIntent().getStringExtra("savePath"), new Downloader.DownloadListener() {
                @Override
                public void onSuccess(String path) {
                    // The dialog is dismissed as soon as loadPdf returns, since loadPdf only sets
                    // up the viewer and starts loading; the page counter appears later, from the
                    // load handler.
                    loadPdf(path);

                    if(progressDialog != null) {
                        progressDialog.dismiss();
                        // Nulling the field marks the dialog as gone, so the null checks in both
                        // callbacks skip a second dismiss.
                        progressDialog = null;
                    }
                }

                @Override
                public void onFailure(String message) {
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    AlertDialog dialog = new AlertDialog.Builder(ActivityPDF.this).create();
                    dialog.setTitle(getString(R.string.viewer_pdf_error));
                    // Acknowledging the error closes the viewer, because there is no document to
                    // show.
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), (d1, which) -> finish());
                    dialog.setMessage(getString(R.string.viewer_pdf_error_summary));
                    dialog.show();
                }
            });
            // Cookie and user agent are set on the task before execute, so the download carries
            // the cookies that CookieManager holds for that same URL.
            task.cookie = CookieManager.getInstance().getCookie(getIntent().getStringExtra("url"));
            task.userAgent = getIntent().getStringExtra("userAgent");
            task.execute();
        } else {
            try {
                if (AppUtils.pdfBase64 != null) {
                    // The decoded bytes go to a fixed file name in the cache directory; append is
                    // false, so any earlier a.pdf is overwritten rather than extended.
                    FileOutputStream fos = new FileOutputStream(new File(getCacheDir() + File.separator + "a.pdf"), false);
                    byte[] data = Base64.decode(AppUtils.pdfBase64, Base64.DEFAULT);
                    fos.write(data);
                    fos.flush();
                    fos.close();

                    loadPdf(getCacheDir() + File.separator + "a.pdf");
                    // The shared field is cleared only after a successful write and load call, so
                    // a later launch without a URL finds null and loads nothing.
                    AppUtils.pdfBase64 = null;
                }
            } catch(Exception ex) {
                // A failed decode or write is only logged; the activity stays open with an empty
                // viewer.
                ex.printStackTrace();
            }
        }
    }

    private void loadPdf(String path) {
        // Swipes move horizontally one page at a time from page 0; the handlers below run only
        // after load() is called at the end, when the document finishes loading, fails or changes
        // page.
        final PDFView.Configurator configurator = pdfView.fromFile(new File(path));
        configurator.enableSwipe(true);
        configurator.enableDoubletap(true);
        configurator.defaultPage(0);
        configurator.swipeHorizontal(true);
        configurator.onLoad(new OnLoadCompleteListener() {
            @Override
            public void loadComplete(int pageCount) {
                updatePageIndicator(0, pageCount);

                new File(path).delete();
            }
        });
        configurator.onError(new OnErrorListener() {
            @Override
            public void onError(Throwable t) {
                AlertDialog dialog = new AlertDialog.Builder(ActivityPDF.this).create();
                dialog.setTitle(getString(R.string.viewer_pdf_error));
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), (d1, which) -> finish());
                dialog.setMessage(getString(R.string.viewer_pdf_error_summary));
                dialog.show();

                new File(path).delete();
            }
        });
        configurator.onPageChange(new OnPageChangeListener() {
            @Override
            public void onPageChanged(int page, int pageCount) {
                updatePageIndicator(page, pageCount);
            }
        });
        configurator.load();
    }

    // Shows the page indicator and hides the navigation buttons at the first and last page
    private void updatePageIndicator(int page, int pageCount) {
        findViewById(R.id.layout_indicator).setVisibility(View.VISIBLE);

        // For a one-page document page 0 is also pageCount - 1, so both buttons are disabled and
        // faded out together.
        if (page == 0) {
            previousButton.setEnabled(false);
            previousButton.animate().alpha(0f).setDuration(250);
        } else {
            previousButton.setEnabled(true);
            previousButton.animate().alpha(1f).setDuration(250);
        }

        if (page == pageCount - 1) {
            nextButton.setEnabled(false);
            nextButton.animate().alpha(0f).setDuration(250);
        } else {
            nextButton.setEnabled(true);
            nextButton.animate().alpha(1f).setDuration(250);
        }

        // The $1 and $2 placeholders get the one-based page and the total; for example, page index
        // 2 of 5 shows 3 and 5.
        pageIndicator.setText(getString(R.string.viewer_page_indicator).replace("$1", "" + (page + 1)).replace("$2", "" + pageCount));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The check runs in onResume rather than onCreate, so it is repeated each time the user
        // returns to the viewer.
        AppUtils.enforceNoUsbDebugging(this, true);
    }
}
