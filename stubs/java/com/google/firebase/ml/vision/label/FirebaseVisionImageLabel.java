// Stand-in for Firebase ML Vision's image label (the stand-in labeler finds none).
package com.google.firebase.ml.vision.label;

public final class FirebaseVisionImageLabel {
	private String text;

	public String getText() {
		return text;
	}
}
