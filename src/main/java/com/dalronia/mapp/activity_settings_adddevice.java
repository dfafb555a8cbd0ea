/*
 * Screen that fetches a registration code for adding another device and shows it both as text and
 * as a QR code. onCreate sets up the toolbar and screenshot policy, then a background thread
 * builds the JSON request from the stored person id, the device id and the password, and queues it
 * on the shared Volley queue. The listeners then either render the code or show a failure alert.
 * User interaction restarts the app's inactivity timer.
 */
package com.dalronia.mapp;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.dalronia.mapp.data.DataSync;

import org.json.JSONException;
import org.json.JSONObject;

public class activity_settings_adddevice extends AppCompatActivity {

	/**
	 * Each result path dismisses this dialog before updating the screen, when it is set.
	 */
	ProgressDialog progressDialog = null;
 TextView regCodeView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_adddevice);
		 // A tracking failure is ignored so the screen still opens.
		 try {
            ((MainApplication) this.getApplicationContext())
                    .trackScreenById(R.string.myaccount_addnewdevice);
		}
		catch (Exception ex) {

    }
    final Toolbar toolBar = findViewById(R.id.toolbar);
		toolBar.setTitle(R.string.myaccount_addnewdevice);
		toolBar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		toolBar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

    AppUtils.applyScreenshotPolicy(this);

    // The thread only builds the request and queues it. Volley runs the network call itself and
    // delivers both listeners on the main thread, so they can touch views.
    new Thread(new Runnable() {
			public void run() {
				final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				JSONObject jsonObject = new JSONObject();
				try {

					jsonObject.put("get", "regCode");
					// An empty string is sent when no person id is stored in the preferences.
					jsonObject.put("persid", settings.getString("persid", ""));
					jsonObject.put("deviceid", AppUtils.getAndroidId(getApplicationContext()));
					jsonObject.put("pwd", DataSync.getPassword(getApplicationContext()));
				} catch (JSONException ex) {
					AppLog.logMessage(ex.toString());
				}
				JsonRequestWithUserAgent jsObjRequest = new JsonRequestWithUserAgent(jsonObject, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONObject statusobj = response.getJSONObject("status");
							// The status code is matched by prefix, so "NOK" and any code starting
							// with it shows the server's msg in an alert. A code that starts with
							// neither "NOK" nor "OK" takes the last branch.
							if (statusobj.getString("code").startsWith("NOK")) {
								String errormsg = statusobj.getString("msg");

								if (progressDialog != null) {
									progressDialog.dismiss();
								}
								AlertDialog alertDialog = new AlertDialog.Builder(activity_settings_adddevice.this).create();
								alertDialog.setTitle(R.string.registration_failure);

								alertDialog.setIcon(android.R.drawable.ic_lock_lock);
								alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {

											}
										});
								alertDialog.setMessage(errormsg);
								alertDialog.show();
							} else if (statusobj.getString("code").startsWith("OK")) {

                                if (progressDialog != null)
                                    progressDialog.dismiss();

                                final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                // A response with status OK but no "registrationcode" throws
                                // JSONException, which is shown in the failure alert below.
                                String regCode = response.getString("registrationcode");
                                // The QR payload is the registration code, a semicolon and the
                                // person id, behind a fixed prefix. For code "A1B2" and person id
                                // "77", the encoded text is "MAPPREGCODEA1B2;77".
                                String text = regCode + ";" + settings.getString("persid", "");

                                WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
                                Display display = manager.getDefaultDisplay();
                                Point point = new Point();
                                display.getSize(point);

                                regCodeView = findViewById(R.id.textViewAddDeviceRegCode);

                                QRCodeWriter writer = new QRCodeWriter();
                                try {
                                    // Encodes a 500 x 500 module matrix. On a WriterException the
                                    // stack trace is printed and the image and text are left
                                    // unset.
                                    BitMatrix bitMatrix = writer.encode("MAPPREGCODE" + text, BarcodeFormat.QR_CODE, 500, 500);
                                    Bitmap bmp = toBitmap(bitMatrix);
                                    ImageView iv = findViewById(R.id.imageView_adddevice_qrcode);
                                    iv.setImageBitmap(bmp);
                                    // The text view is filled only after the QR code is encoded.
                                    regCodeView.setText(regCode);
                                } catch (WriterException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                String errormsg = statusobj.getString("msg");

                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                AlertDialog alertDialog = new AlertDialog.Builder(activity_settings_adddevice.this).create();
                                alertDialog.setTitle(R.string.registration_failure);

                                alertDialog.setIcon(android.R.drawable.ic_lock_lock);
                                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        });
                                alertDialog.setMessage(errormsg);
                                alertDialog.show();
                            }
                        } catch (JSONException e) {
                            String errormsg = e.toString();

                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            AlertDialog alertDialog = new AlertDialog.Builder(activity_settings_adddevice.this).create();
                            alertDialog.setTitle(R.string.registration_failure);

                            alertDialog.setIcon(android.R.drawable.ic_lock_lock);
                            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                            alertDialog.setMessage(errormsg);
                            alertDialog.show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error.networkResponse != null) {
                            // HTTP 500 gets the localized server error text and returns, so the
                            // generic alert below is skipped.
                            if (error.networkResponse.statusCode == 500) {
                                String errormsg = getString(R.string.server_error);

                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                AlertDialog alertDialog = new AlertDialog.Builder(
                                        activity_settings_adddevice.this).create();
                                alertDialog.setTitle(R.string.registration_failure);

                                alertDialog.setIcon(android.R.drawable.ic_lock_lock);
                                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        });
                                alertDialog.setMessage(errormsg);
                                alertDialog.show();
                                return;
                            }

                            // Any other HTTP status shows the response object's string form.
                            String errormsg = error.networkResponse.toString();

                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            AlertDialog alertDialog = new AlertDialog.Builder(activity_settings_adddevice.this)
                                    .create();
                            alertDialog.setTitle(R.string.registration_failure);

                            alertDialog.setIcon(android.R.drawable.ic_lock_lock);
                            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                int which) {

                                        }
                                    });
                            alertDialog.setMessage(errormsg);
                            alertDialog.show();
                        } else {
                            String errormsg = error.toString();

                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            AlertDialog alertDialog = new AlertDialog.Builder(activity_settings_adddevice.this)
                                    .create();
                            alertDialog.setTitle(R.string.registration_failure);

                            alertDialog.setIcon(android.R.drawable.ic_lock_lock);
                            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                int which) {

                                        }
                                    });
                            alertDialog.setMessage(errormsg);
                            alertDialog.show();
                        }
                    }

                });

                // The shared queue is fetched with the application context, so it is not tied to
                // this activity's lifetime.
                VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(jsObjRequest);
            }
        }).start();

    }

    @Override
    public void onUserInteraction() {
        ((MainApplication) getApplicationContext()).restartSessionTimer();
    }

    /**
     * Copies the matrix pixel by pixel: a set module becomes black and an unset one white, so a
     * 500 x 500 matrix takes 250000 setPixel calls. RGB_565 is used because only opaque black and
     * white are needed.
     */
    static Bitmap toBitmap(BitMatrix matrix) {

        int h = matrix.getHeight();
        int w = matrix.getWidth();
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);

        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                bmp.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }

        return bmp;
    }

	@Override
	public void onResume() {
		super.onResume();
		// Runs the USB debugging check each time the screen returns to the foreground.
		if (AppUtils.enforceNoUsbDebugging(this, true)) {
			return;
		}
	}
}
