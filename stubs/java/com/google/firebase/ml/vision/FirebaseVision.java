// Stand-in for Firebase ML Vision (firebase-ml-vision, not served here): on-device detectors; the labeler finds nothing,
// the text recognizer the text of the system property "firebasevision.text" where it is set.
package com.google.firebase.ml.vision;

import com.google.firebase.ml.vision.label.FirebaseVisionImageLabeler;
import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;

public final class FirebaseVision {
	private static final FirebaseVision INSTANCE = new FirebaseVision();

	public static FirebaseVision getInstance() {
		return INSTANCE;
	}

	public FirebaseVisionImageLabeler getOnDeviceImageLabeler() {
		return new FirebaseVisionImageLabeler();
	}

	public FirebaseVisionTextRecognizer getOnDeviceTextRecognizer() {
		return new FirebaseVisionTextRecognizer();
	}
}
