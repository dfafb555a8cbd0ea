/*
 * Answers NFC readers as an emulated card by handling ISO 7816 SELECT commands and returning data
 * followed by the status 9000. One fixed SELECT returns the identifier from the stored "cantina"
 * data, or a one-time URL held on MainApplication, and also posts a notification. A second fixed
 * SELECT returns an account name built from the stored "adinfo" data. Everything else gets
 * SW_FAILURE. The hex helpers let commands be matched as uppercase strings.
 */
package com.dalronia.mapp.nfc;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.cardemulation.HostApduService;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.dalronia.mapp.AppLog;
import com.dalronia.mapp.MainActivity;
import com.dalronia.mapp.MainApplication;
import com.dalronia.mapp.R;

import org.json.JSONObject;

public class NFCHost extends HostApduService {
  /**
   * Appended after the payload of every successful response.
   */
  private static final byte[] SW_SUCCESS = fromHex("9000");
  /**
   * The whole response for unknown commands, missing data or errors.
   */
  private static final byte[] SW_FAILURE = fromHex("0000");

  /**
   * Called if the connection to the NFC card is lost, in order to let the application know the
   * cause for the disconnection (either a lost link, or another AID being selected by the
   * reader).
   *
   * @param reason Either DEACTIVATION_LINK_LOSS or DEACTIVATION_DESELECTED
   */
  @Override
  public void onDeactivated(int reason) {
  }

  /**
   * This method will be called when a command APDU has been received from a remote device. The
   * response APDU is provided directly by returning a byte-array in this method.
   *
   * @param commandApdu The APDU that received from the remote device
   * @param extras A bundle containing extra data. May be null.
   * @return a byte-array containing the response APDU
   */
  @Override
  public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
    // If the APDU is a SELECT command, answer with the data for the selected AID,
    // followed by a status trailer (0x9000).
    boolean isSelectApdu = commandApdu.length >= 2 && commandApdu[0] == (byte) 0x00 && commandApdu[1] == (byte) 0xa4;

    // Only CLA 0x00 and INS 0xA4 are checked here; the full command is then matched byte for byte.
    if (isSelectApdu) {
      String apduHex = toHex(commandApdu);
      switch (apduHex) {
        // Any difference in any byte, including the command length, falls through to the default
        // branch.
        case "00A404000FF84E45574D415050303172756C657A00":

          String title;
          String message;
          title = "Bestätigung";
          message = "Zahlung per NFC";
          String identifier;

          try {
            // Title and message keep their defaults unless "acknowledge" is present. A missing
            // "identifier" or bad JSON makes the identifier "Fehler!", which is still sent with
            // the success status.
            String data = ((MainApplication) getApplicationContext()).getDatabase().getData("cantina");
            JSONObject article = new JSONObject(data);
            if (article.has("acknowledge")) {
              JSONObject ack = article.getJSONObject("acknowledge");
              title = ack.getString("title");
              message = ack.getString("message");
            }
            identifier = article.getString("identifier");
          } catch (Exception e) {
            AppLog.logException(e);
            identifier = "Fehler!";
          }

          // Temporäre URL verwenden
          if (((MainApplication) getApplicationContext()).currentUrl != null) {
            // A pending URL takes precedence and is cleared here, so it is answered only once.
            identifier = ((MainApplication) getApplicationContext()).currentUrl;
            ((MainApplication) getApplicationContext()).currentUrl = null;
          }


          PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 1);
          NotificationManager notificationManager = (NotificationManager) getSystemService(
            Context.NOTIFICATION_SERVICE);
          // Notification channels exist only from API 26, and the builder below posts to channel
          // "mapp_cantina".
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Kantine";
            String description = "Sie können in der App individuell einstellen welche Benachrichtigungen sie erhalten wollen.";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel("mapp_cantina", name, importance);
            mChannel.setDescription(description);
            mChannel.setBypassDnd(true);
            mChannel.setLightColor(getColor(R.color.NEW_Standard));
            try {
              // Removes any channel group with the same id before the channel is created; errors
              // from this are ignored.
              notificationManager.deleteNotificationChannelGroup("mapp_cantina");
            } catch (Exception ignored) {
            }
            notificationManager.createNotificationChannel(mChannel);
          }
          NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "mapp_cantina")
            .setContentTitle(getString(R.string.notification))
            .setSmallIcon(R.drawable.ic_stat_small_notification_icon_sw)
            .setContentTitle(title);
          builder.setPriority(NotificationCompat.PRIORITY_MAX);
          builder.setColor(getResources().getColor(R.color.NEW_Standard));
          builder.setContentText(message);
          // The fixed id 0 makes each new SELECT replace the previous notification instead of
          // adding another.
          notificationManager.notify(0, builder.build());
          try {
            ((MainApplication) getApplicationContext()).trackScreen("Use NFC");
          } catch (Exception ignored) {
          }
          // Uses the platform default charset; the reader gets these bytes followed by 90 00.
          byte[] responseBytes = identifier.getBytes();

          byte[] result = new byte[responseBytes.length + 2];

          System.arraycopy(responseBytes, 0, result, 0, responseBytes.length);
          System.arraycopy(SW_SUCCESS, 0, result, responseBytes.length, 2);

          return result;

        // A second fixed SELECT answers with directory account data instead.
        case "00A404000FF84E45574D415050303272756C657A00":
          return getAdInfoResponse();
        default:
          AppLog.logMessage("APDU not recognized:" + toHex(commandApdu));
          return SW_FAILURE;
      }
    } else {
      AppLog.logMessage("Unknown Command APDU:" + toHex(commandApdu));
      // Return unknown
      return SW_FAILURE;
    }
  }

  /**
   * Returns "kennung" plus a fixed suffix and 9000. No data, no "kennung" or any exception gives
   * SW_FAILURE.
   */
  private byte[] getAdInfoResponse() {
    try {
      String data = ((MainApplication) getApplicationContext()).getDatabase().getData("adinfo");
      if (data == null || data.length() == 0) {
        AppLog.logMessage("No AD Info!");
        return SW_FAILURE;
      }
      JSONObject adInfo = new JSONObject(data);
      if (adInfo.has("kennung")) {
        String kennung = adInfo.getString("kennung");

        byte[] responseBytes = (kennung + "@CORP.EXAMPLE").getBytes();
        byte[] result = new byte[responseBytes.length + 2];

        System.arraycopy(responseBytes, 0, result, 0, responseBytes.length);
        System.arraycopy(SW_SUCCESS, 0, result, responseBytes.length, 2);

        return result;
      } else {
        AppLog.logMessage("No AD Info!");
        return SW_FAILURE;
      }
    } catch (Exception e) {
      AppLog.logException(e);
      e.printStackTrace();
    }
    return SW_FAILURE;
  }

  /**
   * Utility method to convert a byte array to a hexadecimal string.
   *
   * @param bytes Bytes to convert
   * @return String, containing hexadecimal representation.
   */
  private static String toHex(byte[] bytes) {
    // Uppercase digits are needed because processCommandApdu compares against uppercase case
    // labels.
    char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    char[] hexChars = new char[bytes.length * 2];
    for ( int j = 0; j < bytes.length; j++ ) {
      // Masking removes sign extension, e.g. byte 0xA4 (-92) becomes 164, then "A4".
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = hexArray[v >>> 4];
      hexChars[j * 2 + 1] = hexArray[v & 0x0F];
    }
    return new String(hexChars);
  }

  /**
   *
   * Utility method to convert a hexadecimal string to a byte string.
   *
   * <p>Behavior with input strings containing non-hexadecimal characters is undefined.
   *
   * @param s String containing hexadecimal characters to convert
   * @return Byte array generated from input
   * @throws IllegalArgumentException if input length is incorrect
   */
  private static byte[] fromHex(String s) {
    int len = s.length();
    // An odd length cannot form whole bytes, so it is rejected.
    if (len % 2 == 1) {
      throw new IllegalArgumentException("Hex string must have even number of characters");
    }
    byte[] data = new byte[len / 2]; // Allocate 1 byte per 2 hex characters
    // Each pair of digits forms one byte, e.g. "9000" gives 0x90, 0x00.
    for (int i = 0; i < len; i += 2) {
      // Convert each character into a integer (base-16), then bit-shift into place
      data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i+1), 16));
    }
    return data;
  }

}
