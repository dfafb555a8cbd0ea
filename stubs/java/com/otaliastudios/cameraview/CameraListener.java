// Stand-in for CameraView 1.x's CameraListener: the callbacks the app overrides.
package com.otaliastudios.cameraview;

public abstract class CameraListener {
	public void onPictureTaken(byte[] jpeg) {
	}
}
