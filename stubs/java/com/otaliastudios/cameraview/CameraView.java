// Stand-in for CameraView 1.x (com.otaliastudios:cameraview, not served here): there is no camera, so it shows
// nothing and takes no picture.
package com.otaliastudios.cameraview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class CameraView extends View {
	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCropOutput(boolean cropOutput) {
		Log.i("CameraView", "crop output " + cropOutput);
	}

	public void addCameraListener(CameraListener listener) {
		Log.i("CameraView", "listener added");
	}

	public void start() {
		Log.i("CameraView", "start: no camera");
	}

	public void stop() {
		Log.i("CameraView", "stop");
	}

	public void destroy() {
		Log.i("CameraView", "destroy");
	}

	public void capturePicture() {
		Log.i("CameraView", "capture: no camera, no picture");
	}
}
