/*
 * Runs repeated Bluetooth LE iBeacon scans and turns each beacon it finds into a known Location.
 * All locations seen so far are published on the EventBus, ordered by proximity value. startListen
 * posts a runnable on a Handler; the runnable starts a timed scan and, while mActive stays true,
 * posts itself again after the same delay. stopListen clears the flag and removes the pending
 * runnable. Of the IBeaconListener callbacks only beaconFound does work: it moves to the UI
 * thread, looks up the beacon's MAC address as a marker and updates the shared mLocations map.
 */
package ru.britezo.traktir.waiter.helpers;

import android.app.Activity;
import android.os.Handler;

import com.easibeacon.protocol.IBeacon;
import com.easibeacon.protocol.IBeaconListener;
import com.easibeacon.protocol.IBeaconProtocol;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.britezo.traktir.waiter.database.TraktirLogic;
import ru.britezo.traktir.waiter.database.entity.Entity;
import ru.britezo.traktir.waiter.database.entity.Location;
import ru.britezo.traktir.waiter.database.helpers.Markers;

public class IbeaconsProcessor implements IBeaconListener {
    public final static int IBEACON_SEARCH_DELAY_MILLIS = 3000;

	/**
	 * There is one instance per process. The Activity given on the first getInstance call is kept,
	 * and activities passed on later calls are ignored.
	 */
	private static IbeaconsProcessor mInstance;
	private static IBeaconProtocol mIBP;
	private Activity mActivity;

	private HashMap<Location, Integer> mLocations = new HashMap<>();
	private boolean mActive = false;
    /**
     * A Handler built without a Looper binds to the constructing thread's Looper, so getInstance
     * must run on a thread that has one.
     */
    private Handler mIbpHandler = new Handler();

    /**
     * Each run starts a 3000 ms scan and posts itself again 3000 ms later, so scans follow one
     * another back to back while listening.
     */
    private Runnable findIbeacons = new Runnable() {
        @Override
        public void run() {
            scanBeacons(IBEACON_SEARCH_DELAY_MILLIS);
            if (mActive) {
                mIbpHandler.postDelayed(findIbeacons, IBEACON_SEARCH_DELAY_MILLIS);
            }
        }
    };

	private IbeaconsProcessor(Activity activity) {
		this.mActivity = activity;
		mIBP = IBeaconProtocol.getInstance(mActivity);
		mIBP.setListener(this);
	}

	public static synchronized IbeaconsProcessor getInstance(Activity activity) {
		if (mInstance == null) {
			mInstance = new IbeaconsProcessor(activity);
		}
		return mInstance;
	}

	public void startListen() {
		// The check stops a second startListen from posting a second runnable, which would double
		// the scan rate.
		if (!mActive) {
			mIbpHandler.post(findIbeacons);
		}
		mActive = true;
	}

	public void stopListen() {
		mActive = false;
		mIbpHandler.removeCallbacks(findIbeacons);
	}

	private void scanBeacons(int scantime_ms) {
		// When the Bluetooth LE adapter is off, the tick does nothing and only the next post
		// follows.
		if (mIBP != null && IBeaconProtocol.btleAdapterEnabled(mActivity)) {
			if (mIBP.isScanning()) mIBP.stopScan();
			mIBP.reset();
			mIBP.startScan(scantime_ms, false);
		}
	}

	@Override
	public void enterRegion(IBeacon iBeacon) {
	}

	@Override
	public void exitRegion(final IBeacon iBeacon) {
	}

	@Override
	public void beaconFound(final IBeacon iBeacon) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only iBeacon markers that map to a Location are kept. Unknown MACs and markers
				// of other entity types are dropped.
				Entity entity = TraktirLogic.getInstance(mActivity).getEntityByMarker(iBeacon.getMacAddress(), Markers.TYPE_IBEACON);
				if (entity != null && entity.getTableName().equals(Location.TABLE)) {
					// A location seen again keeps a single entry with its latest proximity.
					// Entries are never removed, so a location whose beacon has gone away stays
					// listed.
					mLocations.put((Location) entity, iBeacon.getProximity());
					// After this call, entries with proximities 3, 1 and 2 are held in the order
					// 1, 2, 3.
					mLocations = sortByValues(mLocations);
					// Each event carries its own copy, so the map it carries is not changed
					// afterwards.
					EventBus.getDefault().post(new iBeaconsFoundEvent(new LinkedHashMap<>(mLocations)));
				}
			}
		});
	}

	@Override
	public void operationError(int errorCode) {
	}

	@Override
	public void searchState(int state) {
	}

	/**
	 * Sorts the entries by the natural order of their values, ascending, then rebuilds them in a
	 * LinkedHashMap, which keeps that order when iterated. Values must be non-null and mutually
	 * Comparable, or the cast or compareTo throws.
	 */
	private static HashMap sortByValues(HashMap map) {
		List list = new LinkedList(map.entrySet());
		// Custom comparator ordering entries by value
		Collections.sort(list, new Comparator() {
			public int compare(Object o1, Object o2) {
				return ((Comparable) ((Map.Entry) (o1)).getValue())
						.compareTo(((Map.Entry) (o2)).getValue());
			}
		});

		// Copy the sorted list into a LinkedHashMap to preserve the insertion order
		HashMap sortedHashMap = new LinkedHashMap();
		for (Iterator it = list.iterator(); it.hasNext(); ) {
			Map.Entry entry = (Map.Entry) it.next();
			sortedHashMap.put(entry.getKey(), entry.getValue());
		}
		return sortedHashMap;
	}

    public class iBeaconsFoundEvent {
        public HashMap<Location, Integer> locations;

        public iBeaconsFoundEvent(HashMap<Location, Integer> locations) {
            this.locations = locations;
        }
    }
}
