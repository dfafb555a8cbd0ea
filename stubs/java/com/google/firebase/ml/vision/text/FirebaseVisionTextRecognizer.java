// Stand-in for Firebase ML Vision's on-device text recognizer: logs the image and finds the text named by the system
// property "firebasevision.text" where it is set (the text in the picture), else no text.
package com.google.firebase.ml.vision.text;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.util.Collections;

public final class FirebaseVisionTextRecognizer {
	public Task<FirebaseVisionText> processImage(FirebaseVisionImage image) {
		String text = System.getProperty("firebasevision.text");
		Log.i("FirebaseVision", "text recognizer given " + image + ": " + (text != null ? text : "no text"));
		// The image is only logged, never read; Firebase's recognizer finds the text in the image
		// itself.
		return Tasks.forResult(new FirebaseVisionText(text != null
				? Collections.singletonList(new FirebaseVisionText.TextBlock(text))
				: Collections.<FirebaseVisionText.TextBlock>emptyList()));
	}
}
