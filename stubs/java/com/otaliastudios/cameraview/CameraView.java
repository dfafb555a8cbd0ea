// Stand-in for CameraView 1.x (com.otaliastudios:cameraview, not served here). A camera is a device: a capture hands
// the listeners a JPEG, the file named by the system property "cameraview.picture" where it is set, else a plain
// one-colour picture of the view's size.
package com.otaliastudios.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends View {
	private final List<CameraListener> listeners = new ArrayList<>();

	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only logged, so pictures are never cropped; CameraView crops its output to the view's aspect
	 * ratio when this is true.
	 */
	public void setCropOutput(boolean cropOutput) {
		Log.i("CameraView", "crop output " + cropOutput);
	}

	public void addCameraListener(CameraListener listener) {
		listeners.add(listener);
	}

	/**
	 * No camera is opened here, unlike CameraView.
	 */
	public void start() {
		Log.i("CameraView", "start");
	}

	public void stop() {
		Log.i("CameraView", "stop");
	}

	public void destroy() {
		listeners.clear();
	}

	/** Takes the picture; like a camera, it reaches the listeners later on the UI thread. */
	public void capturePicture() {
		byte[] jpeg;
		String file = System.getProperty("cameraview.picture");
		try {
			jpeg = file != null ? Files.readAllBytes(Paths.get(file)) : plainPicture();
		} catch (IOException e) {
			Log.e("CameraView", "cannot read " + file, e);
			return;
		}
		post(() -> {
			for (CameraListener listener : new ArrayList<>(listeners)) {
				listener.onPictureTaken(jpeg);
			}
		});
	}

	private byte[] plainPicture() {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GRAY);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
