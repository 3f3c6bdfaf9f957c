// Stand-in for the easibeacon iBeacon library (com.easibeacon.protocol), which no registry serves:
// written from its callers (helpers/IbeaconsProcessor, fragments/SettingsGuiFragment,
// ru.britezo.nfcibeacon.SampleNFCActivity).
package com.easibeacon.protocol;

/**
 * Receives what IBeaconProtocol finds. Every call arrives on the main thread.
 */
public interface IBeaconListener {

    /** searchState: a scan window has started. */
    int SEARCH_STARTED = 1;
    /** searchState: a scan window has ended and found no beacon. */
    int SEARCH_END_EMPTY = 2;
    /** searchState: a scan window has ended and found at least one beacon. */
    int SEARCH_END_SUCCESS = 3;

    /** operationError: Bluetooth LE is missing or off, so no scan runs. */
    int ERROR_BLUETOOTH_DISABLED = 1;
    /** operationError: the adapter refused to start the scan. */
    int ERROR_SCAN_FAILED = 2;

    /**
     * A beacon came into range: it is seen now and was not seen in the previous scan window.
     */
    void enterRegion(IBeacon ibeacon);

    /**
     * A beacon left range: it was seen in the previous scan window and not in the one just ended.
     */
    void exitRegion(IBeacon ibeacon);

    /**
     * A beacon is seen for the first time in the current scan window.
     */
    void beaconFound(IBeacon ibeacon);

    /**
     * One of SEARCH_STARTED, SEARCH_END_EMPTY, SEARCH_END_SUCCESS.
     */
    void searchState(int state);

    /**
     * One of ERROR_BLUETOOTH_DISABLED, ERROR_SCAN_FAILED.
     */
    void operationError(int status);
}
