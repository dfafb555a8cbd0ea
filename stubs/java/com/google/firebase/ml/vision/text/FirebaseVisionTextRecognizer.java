// Stand-in for Firebase ML Vision's on-device text recognizer: logs the image and finds no text.
package com.google.firebase.ml.vision.text;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.util.Collections;

public final class FirebaseVisionTextRecognizer {
	public Task<FirebaseVisionText> processImage(FirebaseVisionImage image) {
		Log.i("FirebaseVision", "text recognizer given " + image + ": no text");
		return Tasks.forResult(new FirebaseVisionText(Collections.<FirebaseVisionText.TextBlock>emptyList()));
	}
}
