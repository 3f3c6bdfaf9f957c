package ru.britezo.nfcibeacon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.Toast;

import com.easibeacon.protocol.IBeacon;
import com.easibeacon.protocol.IBeaconListener;
import com.easibeacon.protocol.IBeaconProtocol;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.britezo.nfc.R;

public class SampleNFCActivity extends Activity implements NFCBinder.onNfcTagDetected,
		IBeaconListener {

	private static IBeaconProtocol mIBP;
	private static final int SCAN_DURATION = 3000;
	private static final int REQUEST_BLUETOOTH_ENABLE = 1;

	/*
	 * Thread & Handler for iBeacon search
	 */
	Handler executor = new Handler();
	/**
	 * Reposts itself every SCAN_DURATION ms while Bluetooth is on, so one 3000 ms scan window is
	 * followed by the next.
	 */
	private Runnable startScanBTLE = new Runnable() {

		@Override
		public void run() {
			scanBeacons(SCAN_DURATION);
			if (IBeaconProtocol.btleAdapterEnabled(SampleNFCActivity.this))
				executor.postDelayed(startScanBTLE, SCAN_DURATION);
		}
	};

	/*
	 * This is just show example of NFC&iBeacon usage.
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.abc_action_bar_title_item);
		// The switch compares strings with equals. A state not listed here does nothing.
		switch (NFCBinder.nfcAdapterState(SampleNFCActivity.this)) {
		case NFCBinder.ADAPTER_DISABLED:
			showEnableNfcDialog();
			break;
		case NFCBinder.ADAPTER_READY:
			Toast.makeText(getApplicationContext(),
					"Ready to detect NFC tag", Toast.LENGTH_LONG).show();
			break;
		case NFCBinder.ADAPTER_NOT_FOUND:
			Toast.makeText(
					getApplicationContext(),
					"Bad news! NFC chip not found, and tag never to be detected at this device",
					Toast.LENGTH_LONG).show();

			break;
		}

		// A state not listed here matches no case, and no scan is set up.
		switch (IBeaconProtocol.btleAdapterState(SampleNFCActivity.this)) {
		case IBeaconProtocol.ADAPTER_NOT_FOUND:
			Toast.makeText(this,
					"Bad news! BLUETOOTH LE not supported at this device. Unable to detect iBeacons :-(",
					Toast.LENGTH_SHORT).show();
			break;
		case IBeaconProtocol.ADAPTER_READY:
			mIBP = IBeaconProtocol.getInstance(this);
			mIBP.setListener(this);
			// Scanning starts here only when the adapter is ready. Otherwise it starts from
			// onActivityResult after the user enables Bluetooth.
			executor.post(startScanBTLE);
			break;
		case IBeaconProtocol.ADAPTER_DISABLED:
			Toast.makeText(getApplicationContext(),
					"Let's enable Bluetooth for iBeacon! :-)",
					Toast.LENGTH_LONG).show();
			showEnableBluetoothDialog();
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Stopped/Resumed activity - enable ForegroundMode
		NFCBinder.enableNFCForegroundMode(SampleNFCActivity.this);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Only ACTION_TAG_DISCOVERED is handled, which is the same action registered in the
		// foreground dispatch filter.
		if (NFCBinder.isNfcIntent(intent)) {
			// Null when the intent has no tag id, and then appears as "null" in the text.
			String id = NFCBinder.getTagId(intent);
			Toast.makeText(getApplicationContext(),
					"Detected NFC tag " + id, Toast.LENGTH_SHORT).show();
			TextView tl = (TextView) findViewById(R.id.my_toolbar);
			tl.append(getCurrentTimeFormat("HH:mm:ss") + " - NFC tag id " + id
					+ " found\n");
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// paused/stopped activity - disable ForegroundMode
		NFCBinder.disableNFCForegroundMode(SampleNFCActivity.this);
	}

	@Override
	protected void onStop() {
		// Stops the current scan and the repeating one when the activity is no longer visible;
		// onRestart starts them again.
		executor.removeCallbacks(startScanBTLE);
		if (mIBP != null)
			mIBP.stopScan();
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (mIBP != null)
			executor.post(startScanBTLE);
	}

	/*
	 * Start iBeacon scan
	 */
	private void scanBeacons(int scanDuration) {
		// A running scan is stopped and reset before restarting, so each window starts over.
		if ((mIBP != null) && IBeaconProtocol.btleAdapterEnabled(this)) {
			if (mIBP.isScanning()) {
				mIBP.stopScan();
			}
			mIBP.reset();
			mIBP.startScan(scanDuration, false);
		} else {
			// Also reached from the repeating runnable, which then stops, so the prompt comes up
			// once; onActivityResult starts it again.
			Toast.makeText(getApplicationContext(), "Bluetooth is disabled :-(",
					Toast.LENGTH_LONG).show();
			showEnableBluetoothDialog();
		}
	}

	/*
	 * Called when we entered in one of the previously started regions.
	 * 
	 * @see
	 * com.easibeacon.protocol.IBeaconListener#enterRegion(com.easibeacon.protocol
	 * .IBeacon)
	 */
	@Override
	public void enterRegion(IBeacon region) {

	}

	/*
	 * Called when we exit one of the previously started regions.
	 * 
	 * @see
	 * com.easibeacon.protocol.IBeaconListener#exitRegion(com.easibeacon.protocol
	 * .IBeacon)
	 */
	@Override
	public void exitRegion(IBeacon region) {
		final String MAC = region.getMacAddress();

		Toast.makeText(getApplicationContext(), "exit region! iBeacon " + MAC,
				Toast.LENGTH_LONG).show();
		TextView tl = (TextView) findViewById(R.id.my_toolbar);
		tl.append(getCurrentTimeFormat("HH:mm:ss") + " - exit region! iBeacon "
				+ MAC + ", distance " + region.getProximity() + "\n");
	}

	/*
	 * When a new beacon found - this method is called
	 * 
	 * @see
	 * com.easibeacon.protocol.IBeaconListener#beaconFound(com.easibeacon.protocol
	 * .IBeacon)
	 */
	@Override
	public void beaconFound(IBeacon region) {
		final String MAC = region.getMacAddress();

		// Toasts and view changes are posted to the UI thread, since this callback may arrive on
		// another thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(),
						"iBeacon with MAC " + MAC, Toast.LENGTH_LONG).show();

				TextView tl = (TextView) findViewById(R.id.my_toolbar);
				tl.append(getCurrentTimeFormat("HH:mm:ss")
						+ " - iBeacon with MAC " + MAC + " found, distance "
						+ region.getProximity() + ", "
						+ mIBP.getCurrentBeacons().size() + " at all" + "\n");
			}
		});

	}

	/*
	 * Method info scanning process state
	 * 
	 * @see
	 * com.easibeacon.protocol.IBeaconListener#searchState(int)
	 */
	@Override
	public void searchState(int state) {
		// SEARCH_STARTED replaces this prefix, and the two end states append the beacon count to
		// it. Any other value keeps the plain "finished" text.
		String message = " iBeacon search finished ";

		switch (state) {
		case IBeaconListener.SEARCH_STARTED:
			message = " iBeacon search started";
			break;
		case IBeaconListener.SEARCH_END_EMPTY:
			message = message + "nothing found, "
					+ mIBP.getCurrentBeacons().size() + " at all";
			break;
		case IBeaconListener.SEARCH_END_SUCCESS:
			message = message + "successfull, "
					+ mIBP.getCurrentBeacons().size() + " at all";
			break;
		}

		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG)
				.show();
		TextView tl = (TextView) findViewById(R.id.my_toolbar);
		tl.append(getCurrentTimeFormat("HH:mm:ss") + message + "\n");

	}

	/*
	 * Called when an unrecoverable error occured (i.e Bluetooth disabled).
	 * 
	 * @see
	 * com.easibeacon.protocol.IBeaconListener#operationError(int)
	 */
	@Override
	public void operationError(int errorCode) {

	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// Only a successful enable request gets the protocol instance, sets the listener and starts
		// the repeating scan.
		if (requestCode == REQUEST_BLUETOOTH_ENABLE
				&& resultCode == Activity.RESULT_OK) {
			mIBP = IBeaconProtocol.getInstance(this);
			mIBP.setListener(this);
			executor.post(startScanBTLE);
		}
	}
	
	/*
	 * Show dialog for Bluetooth enabling
	 */
	private void showEnableBluetoothDialog() {
		final Intent enableBtIntent = new Intent(
				BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(enableBtIntent, REQUEST_BLUETOOTH_ENABLE);
	}
	
	/*
	 * Show dialog for NFC chip enabling
	 */
	@SuppressWarnings("deprecation")
	private void showEnableNfcDialog() {
		new AlertDialog.Builder(this)
				.setMessage("NFC disabled!")
				.setPositiveButton("Please Enable NFC",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startActivity(new Intent(
										Settings.ACTION_WIRELESS_SETTINGS));
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the dialog, for example with back, closes the activity. The
						// positive button opens wireless settings instead.
						SampleNFCActivity.this.finish();
					}
				}).create().show();
	}

	@SuppressLint("SimpleDateFormat")
	private String getCurrentTimeFormat(String format) {
		// A new formatter is built on each call, using the default locale.
		SimpleDateFormat df = new SimpleDateFormat(format);
		Calendar c = Calendar.getInstance();
		return df.format(c.getTime());
	}
	
}
