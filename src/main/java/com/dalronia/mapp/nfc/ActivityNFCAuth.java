/*
 * Checks an NFC tag, then a nearby Bluetooth beacon and the last known location, and turns what it
 * found into one hashed JSON result. Without developerMode, the tag arrives in the launch or new
 * intent, and onResume passes it to readNfcTag. If the tag text is valid, checkPermissionsAndStart
 * begins a beacon and location scan of at most 15 s. The first matching beacon
 * (didRangeBeaconsInRegion) or the timer then calls finishAuth. With developerMode, onResume
 * routes tags to onNewIntent: the first tag is written with "mappauth:" plus the developer ID, and
 * the next tag is read as above.
 */
package com.dalronia.mapp.nfc;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.dalronia.mapp.AppUtils;
import com.dalronia.mapp.FullscreenArticleView;
import com.dalronia.mapp.HashUtil;
import com.dalronia.mapp.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("FieldCanBeLocal")
public class ActivityNFCAuth extends AppCompatActivity implements BeaconConsumer, RangeNotifier {

  /**
   * Read by the scan and by finishAuth and onDestroy, which switch Bluetooth on and back off.
   */
  private BluetoothAdapter bluetoothAdapter;
  private BeaconManager beaconManager;
  /**
   * Shared result built in steps: readNfcTag replaces it with an "nfc" object,
   * didRangeBeaconsInRegion adds "bluetooth", and finishAuth adds "gps" and "hash".
   */
  private JSONObject result;
  /**
   * Non-null only while a scan runs; finishAuth sets it back to null, and checkPermissionsAndStart
   * uses it to avoid starting a second scan.
   */
  private CountDownTimer scanTimer;
  /**
   * Set in onBeaconServiceConnect and needed again to stop ranging, so teardown must not run
   * before it is set if ranging has started.
   */
  private Region region;
  /**
   * Filled asynchronously by setLocation; stays null if no last location is known, and then the
   * result has no "gps" object.
   */
  private Location location = null;
  // True until a scan records what it found, so that only Bluetooth that a scan switched on is switched off.
  private boolean bluetoothWasEnabled = true;
  /**
   * Switches between the write-then-read flow and the read-only flow; it also decides whether back
   * navigation is allowed and where finishAuth sends the result.
   */
  private boolean developerMode = false;
  /**
   * Becomes true after the first successful write; from then on, developer-mode tags are read
   * instead of written, and reading may start the scan.
   */
  private boolean nfcWritten = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_nfc);

    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    // Only developer mode needs NFC for writing, so the support and enabled checks run only here.
    developerMode = getIntent().getBooleanExtra("developerMode", false);
    if (developerMode) {

      ((TextView) findViewById(R.id.text_nfc)).setText(getString(R.string.nfc_auth_1));

      // Without an adapter, OK, cancel and dismiss all finish the activity, so the user cannot
      // stay on this screen.
      if (NfcAdapter.getDefaultAdapter(this) == null) {
        AlertDialog dialog = new AlertDialog.Builder(ActivityNFCAuth.this).create();
        dialog.setTitle("NFC");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), this::onNfcUnsupportedOk);
        dialog.setOnCancelListener((d) -> onNfcUnsupportedCancel());
        dialog.setOnDismissListener((d) -> onNfcUnsupportedDismiss());
        dialog.setMessage(getString(R.string.nfc_support));
        dialog.show();

        return;
      } else {
        // NFC present but off only gets an informational dialog; its OK does nothing and the
        // activity stays open.
        if (!NfcAdapter.getDefaultAdapter(this).isEnabled()) {
          AlertDialog dialog = new AlertDialog.Builder(ActivityNFCAuth.this).create();
          dialog.setTitle("NFC");
          dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), ActivityNFCAuth::ignoreNfcDisabledOk);
          dialog.setMessage(getString(R.string.nfc_disabled));
          dialog.show();
        }
      }
    }
  }

  private void onNfcUnsupportedOk(DialogInterface dialog, int which) {
    ActivityNFCAuth.this.finish();
  }

  private void onNfcUnsupportedCancel() {
    ActivityNFCAuth.this.finish();
  }

  private void onNfcUnsupportedDismiss() {
    ActivityNFCAuth.this.finish();
  }

  private static void ignoreNfcDisabledOk(DialogInterface dialog, int which) {
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // The write branch needs all three: a first tag, developer mode, and the "nfcMessage" extra
    // that onResume puts on the dispatch intent. Only the extra's presence is checked, not its
    // value.
    if (!nfcWritten && developerMode && intent.hasExtra("nfcMessage")) {
      // Nachricht (Developer-ID) auf NFC schreiben
      Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
      if (tag == null) {
        return;
      }
      final String lang = Locale.ENGLISH.getLanguage();
      try {
        byte[] langBytes = lang.getBytes("UTF-8");
        // getIntent() is still the launch intent here, because developer mode never calls
        // setIntent, so "developerID" comes from the original start.
        byte[] textBytes = ("mappauth:" + getIntent().getStringExtra("developerID")).getBytes("UTF-8");
        final int utf16 = 0;
        // Builds the NDEF Text status byte: bit 7 clear means UTF-8, and the low bits hold the
        // language code length. For "en", status is 0x02 and the payload is 0x02, "en",
        // "mappauth:<id>", which readNfcTag parses back.
        int utfBit = ((utf16 & 0x1) << 7);
        int status = utfBit + (langBytes.length & 0x1F);

        ByteArrayOutputStream dataOut = new ByteArrayOutputStream(1 + langBytes.length + textBytes.length);
        dataOut.write((byte) status);
        dataOut.write(langBytes, 0, langBytes.length);
        dataOut.write(textBytes, 0, textBytes.length);
        byte[] data = dataOut.toByteArray();

        // Text record with an empty id; readNfcTag matches text records by TNF and type only.
        NdefRecord textRecord = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], data);
        // The second record names this package, so the text record stays first when the tag is
        // read back.
        NdefRecord applicationRecord = NdefRecord.createApplicationRecord(getPackageName());

        NdefMessage message = new NdefMessage(new NdefRecord[]{textRecord, applicationRecord});

        // Try Ndef first
        Ndef ndef = Ndef.get(tag);
        if (ndef != null) {
          // The tag must stay connected from the writability check through the write. Any
          // IOException or FormatException here lands in the catch below and shows the error
          // dialog.
          ndef.connect();
          if (!ndef.isWritable()) {
            AlertDialog dialog = new AlertDialog.Builder(ActivityNFCAuth.this).create();
            dialog.setTitle("NFC Tag");
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), this::onNfcNotWritableOk);
            dialog.setOnCancelListener((d) -> onNfcNotWritableCancel());
            dialog.setOnDismissListener((d) -> onNfcNotWritableDismiss());
            dialog.setMessage("Das NFC Tag ist nicht beschreibbar.");
            dialog.show();
            return;
          }
          ndef.writeNdefMessage(message);
          ndef.close();
        } else {
          // try NdefFormatable
          NdefFormatable formatable = NdefFormatable.get(tag);
          if (formatable == null) {
            AlertDialog dialog = new AlertDialog.Builder(ActivityNFCAuth.this).create();
            dialog.setTitle("NFC Tag");
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), this::onNfcFormatFailOk);
            dialog.setOnCancelListener((d) -> onNfcFormatFailCancel());
            dialog.setOnDismissListener((d) -> onNfcFormatFailDismiss());
            dialog.setMessage("Das NFC Tag ist nicht beschreibbar.");
            dialog.show();
            return;
          }

          // Tags that are not yet NDEF get formatted and receive the message in the same step.
          formatable.connect();
          formatable.format(message);
          formatable.close();
        }

        ((TextView) findViewById(R.id.text_nfc)).setText(getString(R.string.nfc_auth_2));
        // Set only after a write without exception, so a failed write leaves the next tag in the
        // write branch.
        nfcWritten = true;
      } catch (Exception e) {
        e.printStackTrace();
        AlertDialog dialog = new AlertDialog.Builder(ActivityNFCAuth.this).create();
        dialog.setTitle("NFC Tag");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), this::onWriteErrorOk);
        dialog.setOnCancelListener((d) -> onWriteErrorCancel());
        dialog.setOnDismissListener((d) -> onWriteErrorDismiss());
        dialog.setMessage("Beim Schreiben des NFC Tags ist ein Fehler unterlaufen.");
        dialog.show();
      }
    } else if (developerMode) {
      ((TextView) findViewById(R.id.text_nfc)).setText(getString(R.string.nfc_auth));
      // Developer mode after a successful write: this tag is read, and because nfcWritten is true,
      // readNfcTag goes on to the scan.
      Tag detectedTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
      readNfcTag(detectedTag);
    } else {
      // Replaces the stored intent so that the onResume that follows onNewIntent reads the newly
      // delivered tag.
      setIntent(intent);
    }
  }

  private void onNfcNotWritableOk(DialogInterface dialogInterface, int i) {
    ActivityNFCAuth.this.finish();
  }

  private void onNfcNotWritableCancel() {
    ActivityNFCAuth.this.finish();
  }

  private void onNfcNotWritableDismiss() {
    ActivityNFCAuth.this.finish();
  }

  private void onNfcFormatFailOk(DialogInterface dialogInterface, int i) {
    ActivityNFCAuth.this.finish();
  }

  private void onNfcFormatFailCancel() {
    ActivityNFCAuth.this.finish();
  }

  private void onNfcFormatFailDismiss() {
    ActivityNFCAuth.this.finish();
  }

  private void onWriteErrorOk(DialogInterface dialogInterface, int i) {
    ActivityNFCAuth.this.finish();
  }

  private void onWriteErrorCancel() {
    ActivityNFCAuth.this.finish();
  }

  private void onWriteErrorDismiss() {
    ActivityNFCAuth.this.finish();
  }

  /**
   * Starts the scan only once location permission is granted; otherwise it shows the permission
   * layout and waits for the button.
   */
  private void checkPermissionsAndStart() {
    // The onResume after the permission request reads the tag again while the scan runs.
    if (scanTimer != null)
      return;

    // Check permissions first
    if((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
      || (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

      // Ask for permissions
      ActivityNFCAuth.this.findViewById(R.id.layout_permission).setVisibility(View.VISIBLE);
      // The request result comes back through onRequestPermissionsResult, which calls this method
      // again. A denial therefore just shows the layout again.
      ActivityNFCAuth.this.findViewById(R.id.button_permission).setOnClickListener(this::requestLocationPermissions);
      ActivityNFCAuth.this.findViewById(R.id.cancel_button).setOnClickListener(this::onCancelClicked);
      return;
    }

    findViewById(R.id.layout_permission).setVisibility(View.GONE);
    // Start Beacon and GPS scan

    bluetoothWasEnabled = bluetoothAdapter.isEnabled();

    // Timer anschalten
    scanTimer = new CountDownTimer(15000, 1000) {

      public final void onTick(long millisUntilFinished) {
        // Do nothing
      }

      // If no matching beacon was seen within 15 s, finishAuth runs with whatever result holds,
      // which may be NFC data only.
      public final void onFinish() {
        finishAuth();
      }
    };

    scanTimer.start();

    // Bluetooth einschalten
    if(!bluetoothWasEnabled)
      //noinspection ResultOfMethodCallIgnored
      bluetoothAdapter.enable();
    // Last known location only, with no fresh fix. It may arrive after finishAuth has already
    // built the result, and then it is left out.
    FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

    fusedLocationClient.getLastLocation()
      .addOnSuccessListener(this::setLocation);


    beaconManager = BeaconManager.getInstanceForApplication(getApplicationContext());
    // The ranging filter in didRangeBeaconsInRegion accepts only beacons whose service UUID
    // (0xfeaa) and type code (0x10) match this first layout. The second, "x" layout supplies the
    // extra data fields merged into those beacons.
    beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=10,p:3-3:-41,i:4-21v"));
    beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15"));
    // A 1100 ms scan with no pause between scans gives ranging callbacks about every 1.1 s.
    beaconManager.setForegroundScanPeriod(1100L);
    beaconManager.setForegroundBetweenScanPeriod(0L);
    // Binding is asynchronous; ranging begins in onBeaconServiceConnect.
    beaconManager.bind(this);
  }

  private void requestLocationPermissions(View view) {
    ActivityCompat.requestPermissions(
      this,
      new String [] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
      0);
  }

  private void onCancelClicked(View view) {
    finish();
  }

  private void setLocation(Location location) {
    this.location = location;
  }

  /**
   * Ends the scan in any case: it stops ranging, cancels the timer, completes and hashes the
   * result, and hands it on. It can be reached from readNfcTag, the timer or the first matching
   * beacon.
   */
  private void finishAuth() {
    if(beaconManager != null) {
      try {
        beaconManager.stopRangingBeaconsInRegion(region);
        beaconManager.removeAllMonitorNotifiers();
        beaconManager.removeAllRangeNotifiers();
      } catch (RemoteException ignored) {
      }
      beaconManager.unbind(this);
      beaconManager = null;
    }

    if(scanTimer != null) {
      scanTimer.cancel();
      scanTimer = null;
    }

    if(!bluetoothWasEnabled)
      //noinspection ResultOfMethodCallIgnored
      bluetoothAdapter.disable();

    try {
      // Null only when no valid tag text was read, e.g. a tag without the "mappauth:" prefix. The
      // result is then {"bluetooth":{"error":true}}, and computeHash returns "" for it because the
      // keys it needs are missing.
      if (result == null)
        result = new JSONObject("{\"bluetooth\":{\"error\":true}}");
      if(location != null) {
        JSONObject gps = new JSONObject();
        gps.put("latitude", location.getLatitude());
        gps.put("longitude", location.getLongitude());
        result.put("gps", gps);
      }
      result.put("hash", computeHash(result));
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // Developer mode returns the JSON to the calling activity; the normal flow opens the article
    // view with the JSON as "parameter".
    if(developerMode)
      setResult(Activity.RESULT_OK, new Intent().putExtra("parameter", result.toString()));
    else {
      Intent intent = new Intent(ActivityNFCAuth.this, FullscreenArticleView.class);
      intent.putExtra("parameter", result.toString());
      intent.putExtra("id", 2466L);

      startActivity(intent);
    }
    finish();
  }

  /**
   * Joins beacon manufacturer, address, id_1, tag id, tag text, beacon iid and the signing
   * certificate digest, in that fixed order with no separators, and hashes the joined string. If
   * any key is missing, e.g. no beacon was seen, the method returns "".
   */
  private String computeHash(JSONObject result) {
    String toHash;
    try {
      toHash = result.getJSONObject("bluetooth").getInt("manufacturer") +
        result.getJSONObject("bluetooth").getString("address") +
        result.getJSONObject("bluetooth").getInt("id_1") +
        result.getJSONObject("nfc").getString("id") +
        result.getJSONObject("nfc").getString("text") +
        result.getJSONObject("bluetooth").getString("iid") +
        getCertificateHash();
      return HashUtil.hashString(toHash);
    } catch (JSONException e) {
      return "";
    }
  }

  /**
   * SHA-1 over the DER encoding of the app's first signing certificate, as hex via HashUtil. It
   * ties the hash to the signing key of the installed package.
   */
  private String getCertificateHash() {
    PackageInfo packageInfo = null;
    PackageManager packageManager = getPackageManager();
    try {
      packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    byte[] cert= packageInfo.signatures[0].toByteArray();
    InputStream input = new ByteArrayInputStream(cert);
    CertificateFactory cf = null;
    try {
      cf = CertificateFactory.getInstance("X509");
    } catch (CertificateException e) {
      e.printStackTrace();
    }
    X509Certificate c = null;
    try {
      c = (X509Certificate) cf.generateCertificate(input);
    } catch (CertificateException e) {
      e.printStackTrace();
    }
    String hexString = null;
    try {
      MessageDigest md = MessageDigest.getInstance("SHA1");
      byte[] certificateDigest = md.digest(c.getEncoded());
      hexString = HashUtil.toHexString(certificateDigest);
    } catch (NoSuchAlgorithmException | CertificateEncodingException e1) {
      e1.printStackTrace();
    }

    return hexString;
  }

  @Override
  public void onBeaconServiceConnect() {
    // Null identifiers match every beacon; filtering happens in didRangeBeaconsInRegion.
    region = new Region("all-beacons-region", null, null, null);
    beaconManager.addRangeNotifier(this);
    try {
      beaconManager.startRangingBeaconsInRegion(region);
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {

    for (Beacon b : collection) {
      // Only the first beacon of a matching type in a callback is used, because finishAuth and
      // break follow it.
      if (b.getServiceUuid() == 0xfeaa && b.getBeaconTypeCode() == 0x10) {
        if (result == null) {
          result = new JSONObject();
        }
        try {
          JSONObject bluetooth = new JSONObject();
          bluetooth.put("manufacturer", b.getManufacturer());
          bluetooth.put("address", b.getBluetoothAddress());
          // Keeps two decimals, e.g. 3.14159 m becomes 3.14.
          bluetooth.put("distance", Math.round(b.getDistance() * 100.0) / 100.0);
          bluetooth.put("name", b.getBluetoothName());
          if (b.getIdentifiers().size() > 0) {
            // Stores the identifier's hashCode as a decimal string; computeHash later reads id_1
            // back through getInt, which parses that string.
            bluetooth.put("id_1", "" + b.getId1().hashCode());
          }
          if (b.getIdentifiers().size() >= 2) {
            bluetooth.put("id_2", "" + b.getId2().hashCode());
          }
          if (b.getIdentifiers().size() >= 3) {
            bluetooth.put("id_3", "" + b.getId3().hashCode());
          }
          // Sum of all data and extra data fields, e.g. data [3, 4] and extra [10, 250, 7] give
          // iid 274.
          long iid = 0;
          List<Long> dataFields = b.getDataFields();
          List<Long> extraDataFields = b.getExtraDataFields();
          if (dataFields != null) {
            for (long i : dataFields) {
              iid += i;
            }
          }
          if (extraDataFields != null) {
            for(long i : extraDataFields) {
              iid += i;
            }
          }
          bluetooth.put("iid", iid);
          // The battery value is the second extra data field, or -1 when the beacon has none.
          if (b.getExtraDataFields().size() > 0) {
            bluetooth.put("battery", b.getExtraDataFields().get(1));
          } else {
            bluetooth.put("battery", -1);
          }
          result.put("bluetooth", bluetooth);
        } catch (JSONException e) {
          // Do nothing
        }
        // Any JSONException leaves "bluetooth" out, and finishAuth still runs.
        finishAuth();
        break;
      }
    }
  }

  @Override
  public void onBackPressed() {
    // Without developer mode, back is ignored, so the flow can only end through finishAuth or the
    // permission cancel button.
    if(developerMode)
      super.onBackPressed();
  }

  @Override
  public void onRequestPermissionsResult(
    int requestCode,
    String permissions[],
    int[] grantResults
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Runs again whatever the user chose; checkPermissionsAndStart checks the grant itself.
    checkPermissionsAndStart();
  }


  @Override
  public void onResume() {
    super.onResume();
    AppUtils.enforceNoUsbDebugging(this, true);

    Intent intent = getIntent();
    // Developer mode arms foreground dispatch on every resume unless the activity was itself
    // started by an NDEF tag.
    if(developerMode && (intent.getAction() == null || !intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED))) {
      // Enable NFC listener

      NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);

      // SINGLE_TOP delivers tags to this instance through onNewIntent. The "nfcMessage" extra is
      // what sends the first tag to the write branch.
      Intent newIntent = new Intent(this, ActivityNFCAuth.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      newIntent.putExtra("nfcMessage", getIntent().getStringExtra("developerID"));
      PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);

      IntentFilter[] filters = new IntentFilter[]{
        new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
        new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED)
      };

      if (nfcAdapter != null)
        nfcAdapter.enableForegroundDispatch(this, pendingIntent, filters, null);
    }
    else if(intent.getAction() != null && intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
      // Normal flow: the tag from the launch intent, or from the intent set in onNewIntent, is
      // read on each resume.
      Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
      readNfcTag(tag);
    }
  }

  /**
   * Reads the tag id and the prefixed text, then either starts the scan or ends at once through
   * finishAuth.
   */
  private void readNfcTag(Tag tag) {

    // Each signed byte is appended in decimal, e.g. bytes 0x04, 0xA1 give "4-95".
    byte[] uid = tag.getId();
    StringBuilder tagId = new StringBuilder();
    for (byte b : uid) {
      tagId.append(b);
    }

    String text = null;

    String[] techList = tag.getTechList();
    String ndefTag = Ndef.class.getName();

    // Only the Ndef tech is examined, and the loop stops after it.
    for (String aTechList : techList) {
      if (ndefTag.equals(aTechList)) {
        Ndef ndef = Ndef.get(tag);
        // Uses the message cached when the tag was discovered; no new read from the tag is made.
        if (ndef != null && ndef.getCachedNdefMessage() != null) {
          NdefRecord[] records = ndef.getCachedNdefMessage().getRecords();
          for (NdefRecord record : records) {
            // Every text record is decoded, so the last text record decides: one without the
            // prefix sets text back to null.
            if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
              try {
                byte[] payload = record.getPayload();
                final int languageCodeMask = 0x3F;
                final int textEncodingMask = 0x80;

                // Get the Text Encoding
                String textEncoding = ((payload[0] & textEncodingMask) == 0) ? "UTF-8" : "UTF-16";

                // Get the Language Code
                int languageCodeLength = payload[0] & languageCodeMask;
                // Skips the status byte and the language code, e.g. status 0x02 means the text
                // starts at offset 3.
                text = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
                if (text.startsWith("mappauth:")) {
                  text = text.replace("mappauth:", "");
                } else {
                  text = null;
                }
              } catch (UnsupportedEncodingException e) {
                // Do nothing
              }
            }
          }
        }
        break;
      }
    }

    if (text != null) {
      try {
        // A new object replaces any earlier result, so a second read drops data from a previous
        // scan.
        result = new JSONObject();
        JSONObject nfc = new JSONObject();
        nfc.put("text", text);
        nfc.put("id", tagId.toString());
        result.put("nfc", nfc);

        // In developer mode, the scan starts only after this activity has written a tag.
        if(!developerMode || nfcWritten) {
          checkPermissionsAndStart();
        }
      } catch (JSONException ignored) {
      }

    } else {
      // No valid text ends the flow at once, with the error result.
      finishAuth();
    }
  }

  /**
   * Repeats finishAuth's teardown so that leaving mid-scan still stops ranging and switches off
   * Bluetooth that the scan switched on.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    if(beaconManager != null) {
      try {
        beaconManager.stopRangingBeaconsInRegion(region);
        beaconManager.removeAllMonitorNotifiers();
        beaconManager.removeAllRangeNotifiers();
      } catch (RemoteException ignored) {
      }
      beaconManager.unbind(this);
      beaconManager = null;
    }

    if(scanTimer != null) {
      scanTimer.cancel();
    }

    if (!bluetoothWasEnabled) {
      //noinspection ResultOfMethodCallIgnored
      bluetoothAdapter.disable();
    }
  }


}
