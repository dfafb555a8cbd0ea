// Stand-in for Firebase ML Vision's image: holds the bitmap it was made from.
package com.google.firebase.ml.vision.common;

import android.graphics.Bitmap;

public final class FirebaseVisionImage {
	private final Bitmap bitmap;

	private FirebaseVisionImage(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public static FirebaseVisionImage fromBitmap(Bitmap bitmap) {
		return new FirebaseVisionImage(bitmap);
	}

	@Override
	public String toString() {
		return "bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight();
	}
}
