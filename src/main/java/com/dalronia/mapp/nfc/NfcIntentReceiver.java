/*
 * Writes a log message when an NDEF-discovered or tag-discovered NFC broadcast arrives and does
 * nothing else, reading no data from the tag itself.
 */
package com.dalronia.mapp.nfc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;

import com.dalronia.mapp.AppLog;

public class NfcIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // The two checks are independent, so each action gets its own message and any other action
        // is ignored.
        if(intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)){
            AppLog.logMessage("Receiver : ACTION_NDEF_DISCOVERED");
        }

        if(intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)){

            AppLog.logMessage("Reciever : ACTION_TAG_DISCOVERED ");

        }

    }
}
