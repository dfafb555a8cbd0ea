/*
 * Takes a photo with a CameraView, or picks one from the gallery, optionally checks it against
 * rules passed as a JSON string in the "json" intent extra, and returns it to the caller as a
 * Base64 JPEG. Camera permission is requested first, and only its grant callback parses the rules
 * and wires the camera listener and capture button, so nothing can be captured before that. A
 * capture goes through onPictureTaken and then either straight to processPicture or through
 * on-device image labeling (onLabelsDetected) and text recognition (onTextRecognized). Each of
 * those checks may reject the photo and ask for a retry. Accepted photos are scaled and compressed
 * on a background thread, and the shared result object travels back together with the request id.
 */
package com.dalronia.mapp;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.label.FirebaseVisionImageLabel;
import com.google.firebase.ml.vision.label.FirebaseVisionImageLabeler;
import com.google.firebase.ml.vision.text.FirebaseVisionText;
import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraUtils;
import com.otaliastudios.cameraview.CameraView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCamera extends AppCompatActivity {

    private CameraView cameraView;
    /**
     * Raw JPEG of the last capture, set in onPictureTaken and decoded again by processPicture, so
     * every capture path must store it before reaching processPicture.
     */
    byte[] pictureData;

    private ProgressDialog progressDialog;

    /**
     * Filter lists read from the JSON; a missing key leaves an empty array. Without a json extra
     * they stay null, but unfiltered then stays true, so onPictureTaken never reaches the code
     * that reads them.
     */
    String[] types;
    private String[] contains;
    private String[] equals;
    private String[] containsAll;
    private String[] equalsAll;

    /**
     * Stays true only when none of the five filter keys is present; captures then skip labeling
     * and text recognition entirely.
     */
    boolean unfiltered = true;

    /**
     * Echoed back as the "id" extra so the caller can match the result to its request; -1 when the
     * JSON has no id.
     */
    private int requestId = -1;

    private String waitTitle = "Wird verarbeitet";
    private String waitText = "Das Bild wird überprüft und verarbeitet";
    private String errorTitle = "Fehlerhafte Überprüfung";
    private String errorText = "Das Bild scheint nicht das erforderte Objekt zu sein";

    /**
     * With -1, rejections can repeat without limit; otherwise, once this many rejections have
     * happened, the next failing capture is sent anyway with requireCheck set. tries counts
     * rejections from both the label check and the text check.
     */
    private int triesBeforeSend = -1;
    private int tries = 0;

    private boolean crop = false;

    /**
     * Requested camera view size in dp, converted with toPixels; -1 keeps the layout size.
     */
    private int sourceWidth = -1, sourceHeight = -1;

    private String orientation = "";

    private String topHint = "", bottomHint = "";

    private CustomWebView topHintView, bottomHintView;

    /**
     * Collects requireCheck, lines and elements across attempts and is returned as the
     * "returnment" extra. It is never reset, so keys from an earlier attempt stay unless they are
     * overwritten.
     */
    private JSONObject result = new JSONObject();


    /**
     * Only sets the layout and asks for the camera permission with request code 18; all other
     * setup waits for onRequestPermissionsResult.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera);

        cameraView = findViewById(R.id.cameraView);

        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 18);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles two request codes: 18 (camera) sets up the whole screen, and 1 (storage) opens
        // the image picker.
        if (requestCode == 18)
        {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Without a json extra all defaults apply: unfiltered, no id, no crop, and no size
                // or orientation change.
                if (getIntent().hasExtra("json")) {
                    try {
                        JSONObject json = new JSONObject(getIntent().getStringExtra("json"));

                        if (json.has("type")) {
                            // Any filter key that is present, even with an empty array, clears
                            // unfiltered and sends the photo through recognition. With every array
                            // empty, the text check still passes any text.
                            unfiltered = false;
                            JSONArray array = json.getJSONArray("type");
                            types = new String[array.length()];
                            for (int i = 0; i < array.length(); i++) {
                                types[i] = array.getString(i);
                            }
                        }
                        else {
                            types = new String[]{};
                        }

                        if (json.has("contains")) {
                            unfiltered = false;
                            JSONArray array = json.getJSONArray("contains");
                            contains = new String[array.length()];
                            for (int i = 0; i < array.length(); i++) {
                                contains[i] = array.getString(i);
                            }
                        }
                        else {
                            contains = new String[]{};
                        }

                        if (json.has("equals")) {
                            unfiltered = false;
                            JSONArray array = json.getJSONArray("equals");
                            equals = new String[array.length()];
                            for (int i = 0; i < array.length(); i++) {
                                equals[i] = array.getString(i);
                            }
                        }
                        else {
                            equals = new String[]{};
                        }

                        if (json.has("contains_all")) {
                            unfiltered = false;
                            JSONArray array = json.getJSONArray("contains_all");
                            containsAll = new String[array.length()];
                            for (int i = 0; i < array.length(); i++) {
                                containsAll[i] = array.getString(i);
                            }
                        }
                        else {
                            containsAll = new String[]{};
                        }

                        if (json.has("equals_all")) {
                            unfiltered = false;
                            JSONArray array = json.getJSONArray("equals_all");
                            equalsAll = new String[array.length()];
                            for (int i = 0; i < array.length(); i++) {
                                equalsAll[i] = array.getString(i);
                            }
                        }
                        else {
                            equalsAll = new String[]{};
                        }

                        if (json.has("id")) {
                            requestId = json.getInt("id");
                        }
                        if (json.has("waitTitle")) {
                            waitTitle = json.getString("waitTitle");
                        }
                        if (json.has("waitText")) {
                            waitText = json.getString("waitText");
                        }
                        if (json.has("errorTitle")) {
                            errorTitle = json.getString("errorTitle");
                        }
                        if (json.has("errorText")) {
                            errorText = json.getString("errorText");
                        }
                        if (json.has("triesBeforeSend")) {
                            triesBeforeSend = json.getInt("triesBeforeSend");
                        }
                        if (json.has("crop")) {
                            crop = json.getBoolean("crop");
                        }
                        if (json.has("source_width")) {
                            // Sizes are given in dp; for example, 300 at density 3.0 becomes 900
                            // px on the view's layout params.
                            sourceWidth = json.getInt("source_width");
                            cameraView.requestLayout();
                            cameraView.getLayoutParams().width = toPixels(sourceWidth);
                        }
                        if (json.has("source_height")) {
                            sourceHeight = json.getInt("source_height");
                            cameraView.requestLayout();
                            cameraView.getLayoutParams().height = toPixels(sourceHeight);

                        }
                        if (json.has("orientation")) {
                            orientation = json.getString("orientation");

                            // Only "portrait" and "landscape" lock the orientation; any other
                            // value is stored but has no effect.
                            if (orientation.equals("portrait")) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            }
                            else if (orientation.equals("landscape")) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            }
                        }
                        if (json.has("tophint")) {
                            // Hints are HTML loaded with the API URL as base, so relative links
                            // and resources in them resolve against it.
                            topHint = json.getString("tophint");
                            topHintView = findViewById(R.id.wvTopHint);
                            topHintView.loadDataWithBaseURL(AppConfig.getApiUrl(), topHint, "text/html", "UTF-8", null);
                        }
                        if (json.has("bottomhint")) {
                            bottomHint = json.getString("bottomhint");
                            bottomHintView = findViewById(R.id.wvBottomHint);
                            bottomHintView.loadDataWithBaseURL(AppConfig.getApiUrl(), bottomHint, "text/html", "UTF-8", null);
                        }
                        // The gallery button stays hidden unless "storage" is true.
                        if (json.has("storage") && json.getBoolean("storage")) {
                            View v = findViewById(R.id.fab_gallery);
                            v.setVisibility(View.VISIBLE);
                            v.setOnClickListener(this::onGalleryClick);
                        }
                    }
                    catch (JSONException ex) {
                        // A malformed or mistyped value aborts setup. The camera is stopped and
                        // the activity finishes without setResult, so the caller receives the
                        // default RESULT_CANCELED with no extras.
                        cameraView.stop();
                        ex.printStackTrace();
                        finish();

                        return;
                    }
                }

                // Passes the crop flag (default false) to the camera before starting it, so the
                // first capture already uses it.
                cameraView.setCropOutput(crop);
                cameraView.start();
                cameraView.addCameraListener(new CameraListener() {
                    @Override
                    public void onPictureTaken(byte[] jpeg) {
                        super.onPictureTaken(jpeg);

                        // Stored before branching so processPicture can decode it again later at
                        // reduced size.
                        pictureData = jpeg;

                        if (unfiltered) {
                            processPicture();
                            return;
                        }

                        // Decoded asynchronously; routeBitmap continues the chain with the decoded
                        // bitmap.
                        CameraUtils.decodeBitmap(pictureData, this::routeBitmap);
                    }

                    private void routeBitmap(Bitmap bitmap) {
                        if (bitmap != null) {
                            // With no types the label step is skipped and text recognition decides
                            // alone; the progress message then stays at (1/2).
                            if (types.length == 0) {
                                recognizeText(bitmap);
                            }
                            else {
                                FirebaseVisionImage image = FirebaseVisionImage.fromBitmap(bitmap);
                                FirebaseVisionImageLabeler labeler = FirebaseVision.getInstance()
                                        .getOnDeviceImageLabeler();

                                // Labeling is asynchronous; its success or failure callback
                                // continues the chain.
                                labeler.processImage(image).addOnSuccessListener(list -> onLabelsDetected(bitmap, list)).addOnFailureListener(e -> onLabelFailed(e));
                            }
                        }
                    }

                });

                // The capture button is wired only after permission is granted and the listener is
                // attached.
                findViewById(R.id.fab).setOnClickListener(this::onCaptureClick);


            }
            else {
                // Denial ends the screen with RESULT_CANCELED and the error extra "nopermission".
                setResult(Activity.RESULT_CANCELED, new Intent().putExtra("error", "nopermission"));
                finish();
            }
            return;
        }
        if (requestCode == 1) {
            // Storage permission was requested by the gallery button. On grant, the picker opens
            // with request code 0, which onActivityResult handles.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent i = new Intent(Intent.ACTION_PICK);
                i.setType("image/*");
                startActivityForResult(i, 0);
            }
            else {
                // On denial only an informative dialog is shown, and the camera stays usable.
                AlertDialog dialog = new AlertDialog.Builder(ActivityCamera.this).create();
                dialog.setTitle(getString(R.string.app_rights));
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), ActivityCamera::onPermissionOkClick);
                dialog.setMessage(getString(R.string.permission_read_data));
                dialog.show();
            }
        }
    }

    /**
     * Converts dp to pixels with the display density, rounding to the nearest integer; for
     * example, 120 dp at density 2.625 gives 315 px.
     */
    private int toPixels(int dps) {
        float scale = getBaseContext().getResources().getDisplayMetrics().density;
        return Math.round(dps * scale);
    }

    private static void onPermissionOkClick(DialogInterface dialog, int which) {
        // The dialog closes itself; nothing else to do.
    }

    private void onGalleryClick(View v) {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                1);
    }

    /**
     * Starts the asynchronous capture and covers the screen with a non-cancelable progress dialog,
     * marked step 1 of 2, until a check or the compression step dismisses it.
     */
    private void onCaptureClick(View v) {
        cameraView.capturePicture();
        progressDialog = ProgressDialog.show(ActivityCamera.this, waitTitle, waitText + " (1/2)", true, false);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }


    @Override
    public void onDestroy() {
        if (cameraView != null) {
            cameraView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // When enforceNoUsbDebugging returns true, the camera is not restarted.
        if (AppUtils.enforceNoUsbDebugging(this, true)) {
            return;
        }

        if (cameraView != null) {
            cameraView.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (cameraView != null) {
            cameraView.stop();
        }
    }


    /**
     * Accepts the photo when any detected label equals any configured type, ignoring case; for
     * example, label "Dog" matches type "dog". The break leaves only the inner loop, so later
     * labels are still scanned, which does not change the outcome.
     */
    private void onLabelsDetected(Bitmap bitmap, List<FirebaseVisionImageLabel> labels) {

        boolean hasLabel = false;

        for (FirebaseVisionImageLabel label : labels) {
            String text = label.getText();

            for (String type : types) {
                if (text.toLowerCase().equals(type.toLowerCase())) {
                    hasLabel = true;
                    break;
                }
            }
        }


            // Rejection while retries remain. For example, with triesBeforeSend 2, the first two
            // failing captures show the error dialog, and the third goes on with requireCheck
            // true.
            if (!hasLabel && (triesBeforeSend == -1 || tries < triesBeforeSend)) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                showErrorDialog();
                tries++;
            }
            else {
                // Reached either after a match or once retries are used up; only the latter flags
                // the result for checking.
                if (!hasLabel) {
                    try {
                        result.put("requireCheck", true);
                    }
                    catch (JSONException ex) {

                    }
                }
                if (progressDialog != null) {
                    progressDialog.setMessage(waitText + " (2/2)");
                }
                // The bitmap still has to pass text recognition, which may reject it again and
                // count another try.
                recognizeText(bitmap);

            }

    }

    /**
     * Labeling failure only closes the progress dialog. The camera stays open for another capture,
     * and tries is not incremented.
     */
    private void onLabelFailed(Exception ex) {

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

    }


    /**
     * Runs the on-device text recognizer; completion goes to onTextRecognized or onTextFailed.
     */
    private void recognizeText(Bitmap bitmap) {
        FirebaseVisionImage image = FirebaseVisionImage.fromBitmap(bitmap);
        FirebaseVisionTextRecognizer recognizer = FirebaseVision.getInstance()
                .getOnDeviceTextRecognizer();

        recognizer.processImage(image)
                .addOnSuccessListener(text -> onTextRecognized(text))
                .addOnFailureListener(e -> onTextFailed(e));
    }

    /**
     * Walks every block, line and element once. Lines feed contains (case-sensitive substring) and
     * contains_all, while elements feed equals (exact match) and equals_all. Each required-all
     * entry is removed from its copy once seen, so an empty copy means all were found; for
     * example, contains_all ["AB","12"] with lines "AB-1" and "X 12" empties notContained.
     */
    private void onTextRecognized(FirebaseVisionText text) {

        boolean contains = false, equals = false;
        // Copies are made because removeIf mutates its list; the field arrays must stay intact for
        // later attempts.
        List<String> notContained = new ArrayList<>(Arrays.asList(this.containsAll));
        List<String> notEqualed = new ArrayList<>(Arrays.asList(this.equalsAll));
        JSONArray lines = new JSONArray();
        JSONArray elements = new JSONArray();

        try {
            for (FirebaseVisionText.TextBlock block : text.getTextBlocks()) {
                for (FirebaseVisionText.Line line : block.getLines()) {
                    String lineText = line.getText();
                    lines.put(lineText);

                    for (String contain : this.contains) {
                        if (lineText.contains(contain)) {
                            contains = true;
                            break;
                        }
                    }

                    notContained.removeIf(lineText::contains);

                    for (FirebaseVisionText.Element element : line.getElements()) {
                        String elementText = element.getText();
                        elements.put(elementText);

                        for (String equal : this.equals) {
                            if (elementText.equals(equal)) {
                                equals = true;
                                break;
                            }
                        }

                        notEqualed.removeIf(elementText::equals);
                    }
                }
            }

            // All recognized lines and words are returned to the caller, whether or not the checks
            // pass.
            result.put("lines", lines);
            result.put("elements", elements);
        }
        catch (JSONException ex) {

        }

        // When contains and equals are both empty, any text passes that part; the all-lists must
        // always be fully matched.
        if ((contains || equals || this.contains.length + this.equals.length == 0) && notContained.isEmpty() && notEqualed.isEmpty()) {
            processPicture();
        }
        else {
            // Same retry rule as the label step: show the error while tries remain, otherwise send
            // the photo flagged with requireCheck.
            if (triesBeforeSend == -1 || tries < triesBeforeSend) {
                showErrorDialog();
                tries++;
            }
            else {
                try {
                    result.put("requireCheck", true);
                }
                catch (JSONException ex) {

                }
                processPicture();
            }
        }

        // This runs right after processPicture starts its asynchronous decode, so the dialog may
        // close before compression finishes.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


    /**
     * Text failure behaves like label failure: the dialog closes, the camera stays open, and tries
     * is unchanged.
     */
    private void onTextFailed(Exception ex) {
        ex.printStackTrace();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


    final void processPicture() {
        // Decodes the stored JPEG with 500x500 as size bounds before compression; this uses
        // pictureData on every capture path.
        CameraUtils.decodeBitmap(pictureData, 500, 500, bitmap -> compressInBackground(bitmap));
    }

    private void compressInBackground(Bitmap bitmap) {
        // Runs scaling and encoding off the main thread.
        new Thread(() -> compressAndReturn(bitmap)).start();
    }


    /**
     * Scales so the longer side becomes exactly 500 px while keeping the ratio. For example,
     * 4000x3000 gives factor 8 and 500x375, while a smaller 300x200 bitmap is enlarged to 500x333
     * after truncation; squares always become 500x500.
     */
    private void compressAndReturn(Bitmap bitmap) {
        final float MAX_SIZE = 500;
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();

        float newWidth;
        float newHeight;

        int bitWidth = bitmap.getWidth();
        int bitHeight = bitmap.getHeight();

        if (bitWidth > bitHeight) {
            float factor = bitWidth / MAX_SIZE;
            newWidth = MAX_SIZE;
            newHeight = bitHeight / factor;
        }
        else if (bitHeight > bitWidth) {
            float factor = bitHeight / MAX_SIZE;
            newHeight = MAX_SIZE;
            newWidth = bitWidth / factor;
        }
        else {
            newHeight = MAX_SIZE;
            newWidth = MAX_SIZE;
        }


        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) newWidth, (int) newHeight, true);

        // JPEG at quality 80, then Base64 with DEFAULT flags, which insert line breaks into the
        // string.
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteOutput);

        byte[] imageBytes = byteOutput.toByteArray();
        String base64Image = Base64.encodeToString(imageBytes, Base64.DEFAULT);

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // The result intent carries the id, the Base64 image, and result as a JSON string under
        // "returnment".
        Intent intent = new Intent();
        intent.putExtra("id", requestId);
        intent.putExtra("base64", base64Image);
        intent.putExtra("returnment", result.toString());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Gallery picks skip every recognition check and go straight to compression, so result
        // holds only what earlier captures put into it.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && data != null) {
            Uri selectedImageUri = data.getData();
            if (selectedImageUri == null) {
                return;
            } else {
                // Resolves the picked URI to a file path through the MediaStore DATA column, then
                // decodes that file as ARGB_8888.
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                Cursor cursor = getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
                if (cursor == null) {
                    return;
                } else {
                    cursor.moveToFirst();
                    String filePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
                    // A file that cannot be decoded is ignored, and the activity stays open.
                    if (bitmap != null) {
                        compressInBackground(bitmap);
                    }
                    cursor.close();
                }
            }
        }
    }


    private void showErrorDialog() {
        // Uses errorTitle and errorText from the JSON when given; OK only closes the dialog so the
        // user can capture again.
        AlertDialog dialog = new AlertDialog.Builder(ActivityCamera.this).create();
        dialog.setTitle(errorTitle);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), ActivityCamera::onErrorOkClick);
        dialog.setMessage(errorText);
        dialog.show();
    }

    private static void onErrorOkClick(DialogInterface dialog, int which) {
        // The dialog closes itself; nothing else to do.
    }
}
