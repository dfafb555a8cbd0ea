/*
 * Robolectric tests for the NFCHost card-emulation service and for the app's NFC discovery
 * receiver. SELECT commands are answered from the ids that a data sync stores, followed by the
 * status bytes 90 00. Any other command, or a SELECT before any sync, gets 00 00.
 */
package com.dalronia.mapp.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Looper;


import com.dalronia.mapp.Host;
import com.dalronia.mapp.MainApplication;
import com.dalronia.mapp.data.DataSync;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class NFCHostTest {
	private MainApplication app;

	@Before
	public void setUp() throws Exception {
		app = (MainApplication) RuntimeEnvironment.getApplication();
		Host.start(app);
	}

	@After
	public void tearDown() {
		app.closeDatabase();
	}

	private static String answer(NFCHost host, String apdu) {
		return new String(host.processCommandApdu(HexFormat.of().parseHex(apdu), null), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void selectApdusAnswerWithTheSyncedCantinaAndAdinfoIdsAnythingElseWith0000() throws Exception {
		NFCHost host = Robolectric.setupService(NFCHost.class);
		// Before any sync the store holds no ids, so even a known SELECT gets 00 00.
		assertEquals("\0\0", answer(host, "00A404000FF84E45574D415050303272756C657A00"));

		// The server is needed only for syncData and is stopped right after, so the answers below
		// come from the local store.
		ApiServer server = Host.startServer();
		Host.register(app);
		assertEquals("ok", Host.sync((ok, error) -> DataSync.syncData(app, ok, error, "")));
		server.stop();

		// The first SELECT returns the synced cantina id. It also posts notification 0 on the
		// mapp_cantina channel confirming the NFC payment.
		assertEquals("K-1001\u0090\0", answer(host, "00A404000FF84E45574D415050303172756C657A00"));
		Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
		assertEquals("mapp_cantina", notification.getChannelId());
		assertEquals("Bestätigung", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Zahlung per NFC", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("EM1001@CORP.EXAMPLE\u0090\0", answer(host, "00A404000FF84E45574D415050303272756C657A00"));
		// A SELECT for another AID and a non-SELECT command both get 00 00.
		assertEquals("\0\0", answer(host, "00A4040007A0000002471001"));
		assertEquals("\0\0", answer(host, "00B0000000"));
	}

	@Test
	public void theReceiverLogsBothNfcDiscoveryActions() {
		// setPackage makes the broadcasts explicit to the app. The two log lines are matched
		// exactly as written, spelling and trailing space included.
		app.sendBroadcast(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setPackage(app.getPackageName()));
		app.sendBroadcast(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		List<String> logs = ShadowLog.getLogsForTag("mapp").stream().map(log -> log.msg).collect(Collectors.toList());
		assertTrue(logs.containsAll(List.of("Receiver : ACTION_NDEF_DISCOVERED", "Reciever : ACTION_TAG_DISCOVERED ")));
	}
}
