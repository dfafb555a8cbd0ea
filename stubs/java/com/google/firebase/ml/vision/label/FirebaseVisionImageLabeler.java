// Stand-in for Firebase ML Vision's on-device image labeler: logs the image and finds no labels.
package com.google.firebase.ml.vision.label;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.util.Collections;
import java.util.List;

public final class FirebaseVisionImageLabeler {
	public Task<List<FirebaseVisionImageLabel>> processImage(FirebaseVisionImage image) {
		Log.i("FirebaseVision", "image labeler given " + image + ": no labels");
		return Tasks.forResult(Collections.<FirebaseVisionImageLabel>emptyList());
	}
}
