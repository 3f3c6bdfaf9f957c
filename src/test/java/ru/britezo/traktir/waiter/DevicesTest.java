/*
 * Robolectric tests that drive the waiter app from simulated device input: NFC tag intents
 * delivered to the main activity, clipboard text that acts as a barcode scan, LE scan callbacks
 * that carry an iBeacon record, and an activity-manager task list that puts a foreign app in
 * front. Each test gets an AppDriver loaded in setUp and closed in tearDown, turns on the matching
 * preference, starts the main screen or the service, and then checks the outcome through the app's
 * logic, the OrderItem provider, the shown fragment, dialogs or popup menus. The input helpers
 * idle the main looper afterwards, so any work the app queued has run before the assertions. The
 * beaconEvents field is shared state that onEvent fills only while this test instance is
 * registered on the EventBus.
 */
package ru.britezo.traktir.waiter;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.easibeacon.protocol.IBeaconProtocol;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import ru.britezo.nfcibeacon.SampleNFCActivity;
import ru.britezo.traktir.waiter.content.BroadcastManager;
import ru.britezo.traktir.waiter.database.SmartCursor;
import ru.britezo.traktir.waiter.database.entity.Brand;
import ru.britezo.traktir.waiter.database.entity.Order;
import ru.britezo.traktir.waiter.database.entity.OrderItem;
import ru.britezo.traktir.waiter.database.entity.Person;
import ru.britezo.traktir.waiter.dialogs.PinCodeDialog;
import ru.britezo.traktir.waiter.fragments.OrderFragment;
import ru.britezo.traktir.waiter.helpers.IbeaconsProcessor;
import ru.britezo.traktir.waiter.preferences.TransferItemsPref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs that start at a device: NFC tags, scanned codes, iBeacons, the NFC/iBeacon sample screen
 * and the blocking of other apps. The device's part is made by the test, the app does the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    /** Table 101's tag: its id bytes 01 02 03 04 read as the marker 0067305985. */
    private static final byte[] TABLE_101_TAG = {1, 2, 3, 4};
    /** A tag that the test gives Анна: 05 06 07 08 reads as 0134678021. */
    private static final byte[] ANNA_TAG = {5, 6, 7, 8};
    /**
     * This must equal what ANNA_TAG reads as, so that the NFC sign-in test and the scanned-code
     * sign-in test find the same waiter through the one marker stored by giveAnnaAMarker.
     */
    private static final String ANNA_MARKER = "0134678021";
    /** A tag bound to nothing: 0A 0B 0C 0D reads as 0218893066. */
    private static final byte[] UNKNOWN_TAG = {10, 11, 12, 13};
    /** Table 102's iBeacon. */
    private static final String TABLE_102_BEACON = "D0:39:72:A4:1B:7E";

    /**
     * This is recreated for every test, so no test sees another test's screens or data.
     */
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        // load registers the device and loads the restaurant before each test. Tests that need the
        // main screen still call startMain themselves, and they set preferences before that call.
        app = new AppDriver().load();
    }

    @After
    public void tearDown() {
        // @After runs even when a test fails, so the driver is always closed.
        app.close();
    }

    /** Android hands a tag read with the activity in front to its onNewIntent. */
    private void readTag(byte[] id) {
        // The ActivityController delivers the intent through onNewIntent, as Android does for a
        // resumed activity. The tag's id bytes go under EXTRA_ID, the only extra that the test
        // supplies.
        app.main.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, id));
        // The app's reaction (opening an order, showing a dialog) is posted to the looper, so it
        // has to run before callers inspect the screen.
        AppDriver.idle();
    }

    /** A barcode scanner app pastes the code with its terminator into the clipboard. */
    private static void scan(String code) {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label plays no part in the tests. Text without a trailing newline is not acted
        // on, as scannedTableCodeOpensTheTable shows.
        clipboard.setPrimaryClip(ClipData.newPlainText("scan", code));
        AppDriver.idle();
    }

    private Fragment screen() {
        // The fragment in R.id.container is what these tests treat as the screen being shown.
        return app.main.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private Order shownOrder() {
        // On failure the message is the fragment's toString, which names whatever screen is shown
        // instead of OrderFragment.
        assertTrue(String.valueOf(screen()), screen() instanceof OrderFragment);
        return ((OrderFragment) screen()).getCurrentOrder();
    }

    private String shownTexts() {
        return AppDriver.texts(app.main.get().getWindow().getDecorView());
    }

    private List<Order> openOrders(long table) {
        // The table number is looked up as a location id before its open orders are fetched.
        return app.logic().getOpenedOrdersByLocation(app.logic().getLocationById(table));
    }

    private List<OrderItem> items(long orderId) {
        // Rows are read straight from the OrderItem provider and sorted by ROWID, so index 0 is
        // the first item added. For example, get(1) after adding "100011" and then "100012" is the
        // "100012" item.
        SmartCursor cur = new SmartCursor(RuntimeEnvironment.getApplication().getContentResolver().query(
                OrderItem.CONTENT_URI, null, "ord_items_order_id=" + orderId, null, "ROWID"));
        List<OrderItem> items = new ArrayList<>();
        while (cur.moveToNext()) {
            items.add((OrderItem) new OrderItem().setBy(cur));
        }
        // The cursor is closed here because the list holds copies built with setBy.
        cur.close();
        return items;
    }

    /** The restaurant's data has no waiter marker: the test binds one to Анна through the app. */
    private void giveAnnaAMarker() {
        // The waiter is fetched by PIN, then marker id and type are set and written back. The
        // where clause on pers_tr_id limits the update to that waiter's row.
        Person anna = app.logic().getPersonByPinCode(AppDriver.ANNA_PIN, null);
        anna.markerId = ANNA_MARKER;
        anna.markerType = "NFC";
        app.logic().update(anna, "pers_tr_id=" + anna.trId, null, "_id");
    }

    private boolean pinDialogShows() {
        PinCodeDialog dialog = (PinCodeDialog) app.pinDialog();
        // This is false both when no PIN dialog was ever created and when it was dismissed.
        return dialog != null && !dialog.isDismissed();
    }

    private static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    @Test
    public void tableTagOpensOrCreatesTheTableOrder() {
        // Without this setting, tags are ignored, as
        // unknownTagElsewhereIsReportedUnboundAndTagsWaitForTheSetting shows.
        AppManager.getPrefs().setNfcEnabled(true);
        app.startMain();
        app.signIn(AppDriver.ANNA_PIN);

        readTag(TABLE_101_TAG);
        Order created = shownOrder();
        assertEquals(101, created.location);
        assertEquals(1, openOrders(101).size());

        // Going back leaves the order screen, so the second read starts from elsewhere and must
        // find the existing order rather than add a second one.
        app.main.get().onBackPressed();
        AppDriver.idle();
        readTag(TABLE_101_TAG);
        assertEquals(created.id, shownOrder().id);
        assertEquals(1, openOrders(101).size());
    }

    /** An order of Анна's at the table with the given products, opened as a click on the table does. */
    private Order openOrder(long table, String... products) throws Exception {
        // The order is made through the logic layer and not the UI, and its products are added by
        // id. Only the final click goes through the main activity.
        Order order = app.logic().createOrder();
        order.location = table;
        app.logic().addOrder(order);
        for (String product : products) {
            app.logic().addProductToOrder(app.logic().getProductById(product), order.id);
        }
        // A click on a table that already has an open order shows that order. The assertion below
        // relies on this.
        app.main.get().onClickLocation(app.logic().getLocationById(table));
        AppDriver.idle();
        assertEquals(order.id, shownOrder().id);
        return order;
    }

    @Test
    public void tableTagOnAnOrderMovesItsPlainItemsThereWhenSoSet() throws Exception {
        AppManager.getPrefs().setNfcEnabled(true);
        AppManager.getPrefs().setTransferItemsOnReadMarkers(TransferItemsPref.MANUAL_SEND);
        app.startMain();
        app.signIn(AppDriver.ANNA_PIN);
        Order order = openOrder(103, "100011", "100012");
        // With ROWID order, index 1 is the second product. Its status is set to 30, the value
        // MainServiceTest reads after an item has reached the server, so this item should stay
        // behind.
        OrderItem sent = items(order.id).get(1);
        assertEquals("100012", sent.productId);
        app.logic().setOrderItemStatus(sent, 30);

        // Table 101's tag is read while table 103's order is shown. Under MANUAL_SEND only the
        // item with default status moves to a new order at 101, which becomes the shown screen.
        readTag(TABLE_101_TAG);
        Order target = shownOrder();
        assertEquals(101, target.location);
        List<OrderItem> moved = items(target.id);
        assertEquals(1, moved.size());
        assertEquals("100011", moved.get(0).productId);
        List<OrderItem> left = items(order.id);
        assertEquals(1, left.size());
        assertEquals(sent.uniqId, left.get(0).uniqId);
    }

    @Test
    public void tableTagWithAutoSendHasTheMovedItemsSentAtOnce() throws Exception {
        AppManager.getPrefs().setNfcEnabled(true);
        AppManager.getPrefs().setTransferItemsOnReadMarkers(TransferItemsPref.AUTO_SEND);
        app.startMain();
        app.signIn(AppDriver.ANNA_PIN);
        Order order = openOrder(103, "100011");
        // The receiver stands in for the sync service and records the Brand parcelled under
        // extra_brand. It must be registered before readTag, because the broadcast is sent while
        // the tag is handled.
        final List<Brand> syncs = new ArrayList<>();
        BroadcastReceiver service = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                syncs.add((Brand) intent.getParcelableExtra("extra_brand"));
            }
        };
        BroadcastManager.registerLocalReceiver(service, "broadcast_start_sync");

        readTag(TABLE_101_TAG);
        // It is unregistered at once so that later broadcasts cannot add entries to syncs.
        BroadcastManager.unregisterLocalReceiver(service);
        // Under AUTO_SEND the screen stays on the original order, which is now empty. The moved
        // item shows up only in the synced brand, in an order located at 101.
        assertEquals(order.id, shownOrder().id);
        assertTrue(items(order.id).isEmpty());
        assertEquals(1, syncs.size());
        Order sent = syncs.get(0).orders.get(0);
        assertEquals(101, sent.location);
        assertEquals(1, sent.items.size());
        assertEquals("100011", sent.items.get(0).productId);
    }

    @Test
    public void waiterTagSignsInOnlyWhileThePinDialogShows() {
        // The marker must be stored before startMain so that the tag can be matched to a waiter.
        giveAnnaAMarker();
        AppManager.getPrefs().setNfcEnabled(true);
        app.startMain();
        // Without signIn, starting the main screen leaves the PIN dialog up. This is the state in
        // which a waiter tag is accepted.
        assertTrue(pinDialogShows());

        readTag(ANNA_TAG);
        assertEquals(AppDriver.ANNA_HASH, AppManager.getPerson().pinHash);
        assertFalse(pinDialogShows());
        app.bindResult(1);

        // A different waiter (PIN 5678) is set directly, so no PIN dialog is showing. The same tag
        // then must not switch the signed-in waiter.
        AppManager.setPerson(app.logic().getPersonByPinCode("5678", null));
        readTag(ANNA_TAG);
        assertEquals("Борис", AppManager.getPerson().name);
    }

    @Test
    public void unknownTagOnAnOrderIsOfferedAsItsClientMarker() {
        AppManager.getPrefs().setNfcEnabled(true);
        app.startMain();
        app.signIn(AppDriver.ANNA_PIN);
        // A table tag is read first so that an order is on screen when the unknown tag arrives.
        // Its id is kept to reload the order afterwards.
        readTag(TABLE_101_TAG);
        long orderId = shownOrder().id;

        readTag(UNKNOWN_TAG);
        // ShadowAlertDialog returns the most recently created AlertDialog. Its message identifies
        // it as the offer to attach the tag to the order.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(offer);
        assertEquals(text(R.string.message_add_nfc_to_order), shadowOf(offer).getMessage());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();

        Order order = app.logic().getOrderById(orderId);
        // The stored marker is UNKNOWN_TAG's reading, with type "NFC", the same type used for the
        // waiter marker.
        assertEquals("0218893066", order.clientMarkerId);
        assertEquals("NFC", order.clientMarkerType);
    }

    @Test
    public void unknownTagElsewhereIsReportedUnboundAndTagsWaitForTheSetting() {
        // NFC is still off here, so table 101's tag creates no order. The setting is turned on
        // only afterwards, without restarting the screen.
        app.startMain();
        app.signIn(AppDriver.ANNA_PIN);
        readTag(TABLE_101_TAG);
        assertTrue(openOrders(101).isEmpty());

        AppManager.getPrefs().setNfcEnabled(true);
        readTag(UNKNOWN_TAG);
        // The text is searched across the whole view tree, so any view that shows the not-bound
        // message passes.
        assertTrue(shownTexts(), shownTexts().contains(text(R.string.nfc_tag_not_bound)));
    }

    @Test
    public void scannedTableCodeOpensTheTable() {
        app.startMain();
        app.signIn(AppDriver.ANNA_PIN);

        // This is TABLE_101_TAG's marker. Without the newline terminator nothing happens; with it,
        // the table's order opens.
        scan("0067305985");
        assertTrue(openOrders(101).isEmpty());
        scan("0067305985\n");
        assertEquals(101, shownOrder().location);
    }

    @Test
    public void scannedWaiterCodeSignsInAtThePinDialog() {
        giveAnnaAMarker();
        app.startMain();
        assertTrue(pinDialogShows());

        // Scanning the marker with its terminator while the PIN dialog shows signs the waiter in,
        // just as the NFC tag does.
        scan(ANNA_MARKER + "\n");
        assertEquals(AppDriver.ANNA_HASH, AppManager.getPerson().pinHash);
        assertFalse(pinDialogShows());
    }

    /** Bluetooth LE present and on, as the device reports it. */
    private static void bluetoothOn() {
        // Both the LE feature flag and the adapter state are set, since the app may check either
        // before it scans.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The adapter receives an iBeacon advertisement from the given sender. */
    private static void beaconAdvertises(String mac, int rssi) {
        // The 30-byte record has a fixed head, 16 bytes of consecutive values, then major, minor
        // and measured power.
        byte[] record = new byte[30];
        byte[] head = {0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        for (int i = 0; i < 16; i++) {
            record[6 + i] = (byte) (0xE2 + i);
        }
        record[22] = 0;
        record[23] = 1; // major 1
        record[24] = 0;
        record[25] = 2; // minor 2
        record[26] = (byte) -59; // measured power
        // getSingleLeScanCallback expects exactly one registered callback, so a scan must already
        // be running when this is called.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback()
                .onLeScan(ShadowBluetoothDevice.newInstance(mac), rssi, record);
        AppDriver.idle();
    }

    @Test
    public void beaconOfATableIsOfferedInTheMenuAndOpensIt() {
        bluetoothOn();
        AppManager.getPrefs().setIbeaconEnabled(true);
        app.startMain();
        app.signIn(AppDriver.ANNA_PIN);
        // Before any beacon is heard, the locations menu item is absent or hidden.
        View before = app.main.get().findViewById(R.id.menu_locations);
        assertTrue(before == null || !before.isShown());

        beaconAdvertises(TABLE_102_BEACON, -65);
        View locations = app.main.get().findViewById(R.id.menu_locations);
        assertNotNull(locations);
        assertTrue(locations.isShown());
        locations.performClick();
        AppDriver.idle();

        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Only the table whose beacon was heard is offered, under its display title.
        assertEquals(1, popup.getMenu().size());
        assertEquals("Стол 2", popup.getMenu().getItem(0).getTitle().toString());
        // The popup's listener is called with the item, as a tap on it would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        AppDriver.idle();
        assertEquals(102, shownOrder().location);
    }

    @Test
    public void sampleScreenLogsTagsAndBeacons() {
        bluetoothOn();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SampleNFCActivity.class);
        // This fails early if the manifest does not declare the sample activity.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(start, 0));
        // setup takes the activity through create, start and resume, so its scanning and NFC
        // handling are active.
        ActivityController<SampleNFCActivity> sample = Robolectric.buildActivity(SampleNFCActivity.class, start).setup();
        AppDriver.idle();

        sample.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, TABLE_101_TAG));
        // The RSSI here equals the measured power written into the record. The expected distance
        // text in the log is checked below.
        beaconAdvertises(TABLE_102_BEACON, -59);
        String log = ((TextView) sample.get().findViewById(ru.britezo.nfc.R.id.my_toolbar)).getText().toString();
        // The activity is torn down before the assertions, so scanning and NFC are released even
        // if an assertion fails.
        sample.pause().stop().destroy();

        // The tag id appears as hex of the four bytes 01 02 03 04, giving "01020304".
        assertTrue(log, log.contains("NFC tag id 01020304 found"));
        assertTrue(log, log.contains("iBeacon with MAC " + TABLE_102_BEACON + " found, distance 100, 1 at all"));
    }

    private static void idleFor(long millis) {
        // This advances the main looper's clock and runs every delayed task that falls due within
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * A new test instance is created for each test, so this count starts at zero in the pacing
     * test.
     */
    private int beaconEvents;

    /** The beacons found, as the main screen is told of them. */
    public void onEvent(IbeaconsProcessor.iBeaconsFoundEvent event) {
        // This method is found by EventBus through the onEvent name while the instance is
        // registered, and is called for each beacons-found event.
        beaconEvents++;
    }

    /** A quick pause and resume of the main screen leaves one beacon scan each 3 s, not two. */
    @Test
    public void beaconScansKeepTheirPaceAfterAQuickPauseAndResume() {
        bluetoothOn();
        AppManager.getPrefs().setIbeaconEnabled(true);
        app.startMain();
        // The library has one listener, which the sample screen takes while it runs.
        IBeaconProtocol.getInstance(app.main.get()).setListener(IbeaconsProcessor.getInstance(app.main.get()));
        // One second passes before the quick pause and resume, so a scan is already scheduled when
        // the resume happens.
        idleFor(1000);
        app.main.pause().resume();
        EventBus.getDefault().register(this);
        // There are 12 adverts 500 ms apart, which is 6 s. One scan every 3 s yields 2 events; a
        // duplicated scan loop would report more.
        for (int i = 0; i < 12; i++) {
            beaconAdvertises(TABLE_102_BEACON, -65);
            idleFor(500);
        }
        EventBus.getDefault().unregister(this);
        assertEquals(2, beaconEvents);
    }

    private static boolean scanning() {
        // Any registered LE callback counts as scanning.
        return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
    }

    /**
     * The sample screen scans on and on only while it is started; Bluetooth switched off is asked
     * for once, and scanning goes on once it is back; NFC switched on meanwhile lets it pause.
     */
    @Test
    public void sampleScreenScansWhileStartedAndAsksOnceForBluetooth() {
        bluetoothOn();
        // The NFC feature is declared so that the NFC adapter used at the end of the test can be
        // obtained.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<SampleNFCActivity> sample = Robolectric.buildActivity(SampleNFCActivity.class).setup();
        AppDriver.idle();
        // Bluetooth is turned off after start. The 9 s that follow cover several scan attempts,
        // yet exactly one enable request must be started.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        idleFor(9000);
        Intent request = shadowOf(sample.get()).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertNull(shadowOf(sample.get()).getNextStartedActivityForResult());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The request is answered as granted after Bluetooth is turned back on, and scanning must
        // resume within 4 s.
        shadowOf(sample.get()).receiveResult(request, Activity.RESULT_OK, null);
        idleFor(4000);
        assertTrue(scanning());

        // After pause and stop, no scan callback may stay registered.
        sample.pause().stop();
        idleFor(4000);
        assertFalse(scanning());
        // Restart and resume must start scanning again without any extra wait.
        sample.restart().resume();
        AppDriver.idle();
        assertTrue(scanning());

        // NFC is switched on while the screen runs. The test only requires that the later pause,
        // stop and destroy complete without error.
        shadowOf(NfcAdapter.getDefaultAdapter(sample.get())).setEnabled(true);
        sample.pause().stop().destroy();
    }

    /** Another app is in front, as the activity manager reports it. */
    private static void otherAppInFront(String packageName) {
        // The activity manager will report a single running task whose top activity belongs to the
        // given package.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    private PincodeActivity lockScreenStarted() throws Exception {
        // A one-element array lets the anonymous Callable hand the found intent back to this
        // method.
        final Intent[] started = new Intent[1];
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Each poll takes one started intent off the queue and keeps it only if it targets
                // PincodeActivity. Any other started intents are discarded.
                Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (intent != null && PincodeActivity.class.getName().equals(intent.getComponent().getClassName())) {
                    started[0] = intent;
                }
                return started[0] != null;
            }
        });
        // The lock screen is built from the captured intent, so it gets whatever extras the
        // service put there.
        return Robolectric.buildActivity(PincodeActivity.class, started[0]).setup().get();
    }

    private static void typeKey(PincodeActivity lock, String key) {
        View root = lock.findViewById(R.id.root);
        for (char digit : key.toCharArray()) {
            // Digit buttons are found by a tag equal to the digit character.
            root.findViewWithTag(String.valueOf(digit)).performClick();
        }
        // The entry is sent by the confirm button after the digits.
        root.findViewById(R.id.confirm).performClick();
        AppDriver.idle();
    }

    @Test
    public void anotherAppInFrontIsLockedUntilTheRestaurantKey() throws Exception {
        // Blocking is enabled and the foreign app put in front before the service starts, so its
        // first check finds the app.
        AppManager.getPrefs().setBlockAnotherApps(true);
        otherAppInFront("ru.britezo.devicestest.game");
        app.startService();
        PincodeActivity lock = lockScreenStarted();

        // A wrong key leaves the lock open and does not record the app as temporarily unblocked.
        typeKey(lock, "999");
        assertFalse(lock.isFinishing());
        assertNotEquals("ru.britezo.devicestest.game", app.logic().getTempUnblockApp());

        // A long press on backspace clears the wrong entry before the next attempt.
        lock.findViewById(R.id.backspace).performLongClick();
        // The right key finishes the lock screen and records the foreign package as the one
        // temporarily unblocked.
        typeKey(lock, "101");
        assertTrue(lock.isFinishing());
        assertEquals("ru.britezo.devicestest.game", app.logic().getTempUnblockApp());
    }
}
