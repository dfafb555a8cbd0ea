// Stand-in for AndroidPdfViewer's PDFView (its pdfium renderer is native and does not run here): counts the page
// objects written plainly in the file, keeps the current page and draws nothing.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {
	private int currentPage;
	private int pageCount;
	private OnPageChangeListener onPageChangeListener;

	public PDFView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Configurator fromFile(File file) {
		return new Configurator(file);
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void jumpTo(int page, boolean withAnimation) {
		currentPage = Math.max(0, Math.min(page, pageCount - 1));
		onPageChangeListener.onPageChanged(currentPage, pageCount);
	}

	public class Configurator {
		private final File file;
		private int defaultPage;
		private OnLoadCompleteListener onLoadCompleteListener;
		private OnErrorListener onErrorListener;

		private Configurator(File file) {
			this.file = file;
		}

		/**
		 * Swipe, double-tap and horizontal swipe options are ignored here and only the default
		 * page and listeners are kept.
		 */
		public Configurator enableSwipe(boolean enableSwipe) {
			return this;
		}

		public Configurator enableDoubletap(boolean enableDoubletap) {
			return this;
		}

		public Configurator defaultPage(int defaultPage) {
			this.defaultPage = defaultPage;
			return this;
		}

		public Configurator swipeHorizontal(boolean swipeHorizontal) {
			return this;
		}

		public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
			this.onLoadCompleteListener = onLoadCompleteListener;
			return this;
		}

		public Configurator onError(OnErrorListener onErrorListener) {
			this.onErrorListener = onErrorListener;
			return this;
		}

		public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
			PDFView.this.onPageChangeListener = onPageChangeListener;
			return this;
		}

		/**
		 * Runs synchronously and calls the load or error listener before returning, unlike
		 * AndroidPdfViewer, which decodes the file on a background task and reports later.
		 */
		public void load() {
			String text;
			try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
				byte[] data = new byte[(int) in.length()];
				in.readFully(data);
				text = new String(data, StandardCharsets.ISO_8859_1);
				if (!text.startsWith("%PDF")) {
					throw new IOException(file + " is no PDF");
				}
			} catch (IOException e) {
				Log.i("PDFView", "cannot load " + file, e);
				onErrorListener.onError(e);
				return;
			}
			pageCount = 0;
			Matcher page = Pattern.compile("/Type\\s*/Page\\b").matcher(text);
			while (page.find()) {
				pageCount++;
			}
			Log.i("PDFView", file + ": " + pageCount + " pages");
			currentPage = defaultPage;
			onLoadCompleteListener.loadComplete(pageCount);
		}
	}
}
