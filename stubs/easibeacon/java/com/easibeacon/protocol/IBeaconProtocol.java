// Stand-in for the easibeacon iBeacon library (com.easibeacon.protocol), which no registry serves:
// written from its callers (helpers/IbeaconsProcessor, fragments/SettingsGuiFragment,
// ru.britezo.nfcibeacon.SampleNFCActivity).
package com.easibeacon.protocol;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Scans for iBeacons with Android's Bluetooth LE scan for a given time and reports them to one
 * IBeaconListener on the main thread. One instance serves the whole app.
 */
public class IBeaconProtocol {

    public static final String ADAPTER_NOT_FOUND = "BT_LE_adapter_not_found";
    public static final String ADAPTER_DISABLED = "BT_LE_adapter_disabled";
    public static final String ADAPTER_READY = "BT_LE_adapter_ready";

    private static IBeaconProtocol instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private IBeaconListener listener;
    private boolean scanning;
    private boolean repeat;
    private int scanTime;
    /** Beacons seen in the current scan window, in the order found. */
    private final ArrayList<IBeacon> currentBeacons = new ArrayList<>();
    /** The beacons seen in the last finished window, by MAC address: the beacons in range. */
    private Map<String, IBeacon> inRange = new HashMap<>();

    private IBeaconProtocol(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized IBeaconProtocol getInstance(Activity activity) {
        if (instance == null) {
            instance = new IBeaconProtocol(activity);
        }
        return instance;
    }

    public void setListener(IBeaconListener listener) {
        this.listener = listener;
    }

    /**
     * True when the device has a Bluetooth adapter that can do LE (Android 4.3 and later).
     */
    public static boolean btleAdapterExists(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && BluetoothAdapter.getDefaultAdapter() != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean btleAdapterEnabled(Context context) {
        return btleAdapterExists(context) && BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    /**
     * @return ADAPTER_NOT_FOUND, ADAPTER_DISABLED or ADAPTER_READY
     */
    public static String btleAdapterState(Context context) {
        if (!btleAdapterExists(context)) {
            return ADAPTER_NOT_FOUND;
        }
        return BluetoothAdapter.getDefaultAdapter().isEnabled() ? ADAPTER_READY : ADAPTER_DISABLED;
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Starts a scan window of scanTimeMillis; at its end the scan stops and searchState reports
     * the result. With repeat the next window starts right after, until stopScan.
     */
    public void startScan(int scanTimeMillis, boolean repeat) {
        if (scanning) {
            return;
        }
        if (!btleAdapterEnabled(context)) {
            if (listener != null) {
                listener.operationError(IBeaconListener.ERROR_BLUETOOTH_DISABLED);
            }
            return;
        }
        this.scanTime = scanTimeMillis;
        this.repeat = repeat;
        if (!BluetoothAdapter.getDefaultAdapter().startLeScan(leScanCallback)) {
            if (listener != null) {
                listener.operationError(IBeaconListener.ERROR_SCAN_FAILED);
            }
            return;
        }
        scanning = true;
        if (listener != null) {
            listener.searchState(IBeaconListener.SEARCH_STARTED);
        }
        handler.postDelayed(scanTimeout, scanTimeMillis);
    }

    /**
     * Ends the current window now, with the same reports as at its end; no repeat follows.
     */
    public void stopScan() {
        repeat = false;
        handler.removeCallbacks(scanTimeout);
        finishScan();
    }

    /**
     * Forgets the beacons of the current window, so the next window reports them as found again.
     */
    public void reset() {
        currentBeacons.clear();
    }

    public ArrayList<IBeacon> getCurrentBeacons() {
        return currentBeacons;
    }

    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            finishScan();
            if (repeat) {
                reset();
                startScan(scanTime, true);
            }
        }
    };

    private void finishScan() {
        if (!scanning) {
            return;
        }
        scanning = false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.stopLeScan(leScanCallback);
        }
        Map<String, IBeacon> seen = new HashMap<>();
        for (IBeacon beacon : currentBeacons) {
            seen.put(beacon.getMacAddress(), beacon);
        }
        Map<String, IBeacon> before = inRange;
        inRange = seen;
        if (listener != null) {
            // Beacons of the last window that this window missed have gone out of range.
            for (Map.Entry<String, IBeacon> entry : before.entrySet()) {
                if (!seen.containsKey(entry.getKey())) {
                    listener.exitRegion(entry.getValue());
                }
            }
            listener.searchState(currentBeacons.isEmpty()
                    ? IBeaconListener.SEARCH_END_EMPTY : IBeaconListener.SEARCH_END_SUCCESS);
        }
    }

    /**
     * Called by the adapter, on a binder thread, for every advertisement received.
     */
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            final IBeacon beacon = IBeacon.parse(device.getAddress(), rssi, scanRecord);
            if (beacon != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onBeacon(beacon);
                    }
                });
            }
        }
    };

    private void onBeacon(IBeacon beacon) {
        if (!scanning) {
            return;
        }
        String mac = beacon.getMacAddress();
        for (IBeacon known : currentBeacons) {
            if (known.getMacAddress().equals(mac)) {
                // Seen again in this window: only its signal strength changes.
                known.setRssi(beacon.getRssi());
                return;
            }
        }
        currentBeacons.add(beacon);
        if (listener != null) {
            if (!inRange.containsKey(mac)) {
                listener.enterRegion(beacon);
            }
            listener.beaconFound(beacon);
        }
    }
}
