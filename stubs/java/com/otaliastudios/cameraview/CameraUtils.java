// Stand-in for CameraView 1.x's CameraUtils: decodes JPEG bytes with BitmapFactory and hands the bitmap back.
package com.otaliastudios.cameraview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class CameraUtils {
	public interface BitmapCallback {
		void onBitmapReady(Bitmap bitmap);
	}

	/**
	 * Calls back at once and ignores EXIF orientation; CameraView decodes in the background and
	 * applies it.
	 */
	public static void decodeBitmap(byte[] source, BitmapCallback callback) {
		callback.onBitmapReady(BitmapFactory.decodeByteArray(source, 0, source.length));
	}

	public static void decodeBitmap(byte[] source, int maxWidth, int maxHeight, BitmapCallback callback) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(source, 0, source.length, options);
		options.inSampleSize = 1;
		while (options.outWidth / options.inSampleSize > maxWidth || options.outHeight / options.inSampleSize > maxHeight) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		callback.onBitmapReady(BitmapFactory.decodeByteArray(source, 0, source.length, options));
	}
}
