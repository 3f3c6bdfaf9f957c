/*
 * Static NFC helpers. nfcAdapterState sorts the device into one of three state strings. The enable
 * and disable methods check that state first, then turn foreground dispatch of tag-discovered
 * intents on or off for an activity. getTagId turns a tag's id bytes into uppercase hex. The
 * adapter, pending intent and filter from the last enable call stay in static fields.
 */
package ru.britezo.nfcibeacon;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;

/**
 * Binder class contains NFC logic in application.</br>
 * NFC - Near Field Communication
 */
public class NFCBinder {
	public final static String ADAPTER_NOT_FOUND = "nfc_adapter_not_found";
	public final static String ADAPTER_DISABLED = "nfc_adapter_disabled";
	public final static String ADAPTER_READY = "nfc_adapter_ready";

	private static NfcAdapter mNfcAdapter;
	private static IntentFilter[] mNdefExchangeFilters;
	private static PendingIntent mNfcPendingIntent;

	public static interface onNfcTagDetected {
		void onNewIntent(Intent intent);

		void onResume();

		void onPause();
	}

	/**
	 * Check if detected intent is NFC intent
	 */
	public static boolean isNfcIntent(Intent intent) {

		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
			return true;
		}
		return false;
	}

	public static void enableNFCForegroundMode(Activity activity) {
		if (activity != null){
			// Reference comparison works here because nfcAdapterState returns these same constant
			// objects. Nothing happens unless the adapter exists and is on.
			if (ADAPTER_READY == nfcAdapterState(activity)){
				
				mNfcAdapter = NfcAdapter.getDefaultAdapter(activity);
				// Relaunches the same activity class with SINGLE_TOP, so a running instance gets
				// the tag through onNewIntent.
				mNfcPendingIntent = PendingIntent.getActivity(activity, 0,
						new Intent(activity, activity.getClass())
								.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
				mNdefExchangeFilters = new IntentFilter[] { new IntentFilter(
						NfcAdapter.ACTION_TAG_DISCOVERED) };
				mNfcAdapter.enableForegroundDispatch(activity,
						mNfcPendingIntent, mNdefExchangeFilters, null);				
				
			}
		}
	}

	public static void disableNFCForegroundMode(Activity activity) {
		if (activity != null){
			if (ADAPTER_READY == nfcAdapterState(activity)){
				NfcAdapter.getDefaultAdapter(activity).disableForegroundDispatch(activity);
			}
		}
	}

	public static String nfcAdapterState(Activity activity) {
		// A null activity is reported as having no adapter.
		if (activity != null){
			if (NfcAdapter.getDefaultAdapter(activity) == null) {
				return ADAPTER_NOT_FOUND;
			}
			if (NfcAdapter.getDefaultAdapter(activity).isEnabled()) {
				return ADAPTER_READY;
			} else {
				return ADAPTER_DISABLED;
			}
		} else {
			return ADAPTER_NOT_FOUND;
		}
	}

	public static String getTagId(Intent intent) {
		if (intent != null) {
			byte[] tagId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
			if (tagId != null) {
				return getHexString(tagId);
			}
		}
		// Null when the intent or its id extra is missing.
		return null;
	}

	private static final char[] HEX = { '0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	private static String getHexString(byte[] data) {
		StringBuffer result = new StringBuffer(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			for (int j = 1; j >= 0; j--) {
				// The high nibble comes first, then the low one, and the mask drops sign
				// extension. For byte -91 (0xA5), (-91>>4)&0xF gives 10, which is 'A', and -91&0xF
				// gives 5, so the result is "A5".
				result.append(HEX[(data[i] >> (4 * j)) & 0xF]);
			}
		}
		return result.toString();
	}
}
