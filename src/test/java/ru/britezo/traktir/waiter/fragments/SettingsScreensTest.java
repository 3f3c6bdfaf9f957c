/*
 * Drives the settings screen, the welcome tour and the licence screen through the real activity
 * under Robolectric, then checks both the stored preferences and what the views show. Each test
 * gets a fresh AppDriver from setUp, which tearDown closes. Most tests sign in through signedIn
 * and then reach a screen by tapping its drawer row, so main must be set before any drawer helper
 * runs. The helpers simulate taps, popup picks, touch gestures and dialog answers, and most of
 * them call AppDriver.idle before the test asserts. Preferences are read and seeded through the
 * shared PrefManager that AppManager returns.
 */
package ru.britezo.traktir.waiter.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import ru.britezo.traktir.waiter.AppDriver;
import ru.britezo.traktir.waiter.AppManager;
import ru.britezo.traktir.waiter.MainActivity_;
import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.WelcomeTourActivity;
import ru.britezo.traktir.waiter.adapters.NavDrawerItem;
import ru.britezo.traktir.waiter.preferences.PrefManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The in-app settings screen (drawer row 8), the welcome tour and the licence screen, driven from
 * behind sign-in in MainActivity_.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * A new driver for every test; its main controller, server and sign-in helpers back every
     * scenario.
     */
    private AppDriver app;
    /**
     * The activity the helpers act on. signedIn or startMain sets it, and it is looked up again
     * after recreate, so drawer and dialog helpers must not run before it is set.
     */
    private MainActivity_ main;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver().load();
    }

    @After
    public void tearDown() {
        // Runs after every test, passed or failed, so one test's app and server state is not
        // carried into the next.
        app.close();
    }

    // ---- settings screen ----

    @Test
    public void checkRowsFlipThePreferencesTheAppReadsAndAreKept() throws Exception {
        signedIn();
        SettingsGuiFragment_ settings = openSettings();
        // The six toggle rows, in the same order as defaults and as the stored values asserted
        // below.
        int[] rows = {R.id.pref_rotation_sens_active, R.id.pref_quit_on_back, R.id.pref_show_guests_division,
                R.id.pref_add_with_multiplicity, R.id.pref_close_order_on_sync, R.id.pref_show_products_id};
        // Each row starts at its default and is clicked once, so the stored flags must be the
        // negation of these; for example, the rotation sensor starts true and is stored false.
        boolean[] defaults = {true, false, true, false, true, false};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(defaults[i], row(settings, rows[i]).isChecked());
            click(settings, rows[i]);
        }
        // Read back through the PrefManager getters, so the check covers the values the app itself
        // reads, not just the checked state of the views.
        assertArrayEquals(new boolean[] {false, true, false, true, false, true}, new boolean[] {
                prefs().isRotationSensorActive(), prefs().quitOnBack(), prefs().showGuests(),
                prefs().isAddWithMultiplicity(), prefs().isCloseOrderOnSync(), prefs().isProductsIdShowing()});
        // The activity follows the rotation switch once the settings broadcast reaches it.
        AppDriver.waitFor(() -> main.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        // Leaving for the orders screen and reopening settings means the rows checked next come
        // from the reopened screen, not the views that were clicked.
        drawerRow(TraktirFragment.CONTENT_TYPE_ORDERS);
        settings = openSettings();
        for (int i = 0; i < rows.length; i++) {
            // Every row now shows the opposite of its default, so the flips survived reopening.
            assertEquals(!defaults[i], row(settings, rows[i]).isChecked());
        }
    }

    @Test
    public void popupPickersStoreTheChoiceAndShowIt() {
        signedIn();
        SettingsGuiFragment_ settings = openSettings();

        // pick matches the popup entry by its displayed text, so the expected labels come from the
        // same string resources the app uses.
        pick(settings, R.id.pref_transfer_items_on_read_marker, string(R.string.manual));
        // Choosing the manual entry stores 2.
        assertEquals(2, prefs().getTransferItemsOnReadMarkers());
        assertEquals(string(R.string.transfer_items_on_read_marker, string(R.string.manual)),
                text(settings, R.id.pref_transfer_items_on_read_marker));

        // The entry labelled with the minutes string formatted with 15 stores a period of 15.
        pick(settings, R.id.pref_send_log_period, string(R.string.minutes, 15));
        assertEquals(15, prefs().getLogSendPollingPeriod());
        assertEquals(string(R.string.send_log_period, string(R.string.minutes, 15)), text(settings, R.id.pref_send_log_period));

        // Attempt counts are listed as plain numbers, so the entry text is the digit itself and
        // the row label formats the same integer.
        pick(settings, R.id.pref_sync_attempts_count, "5");
        assertEquals(5, prefs().getSyncAttempts());
        assertEquals(string(R.string.sync_attempts_count, 5), text(settings, R.id.pref_sync_attempts_count));

        pick(settings, R.id.pref_back_sync_attempts_count, "7");
        assertEquals(7, prefs().getBackSyncAttempts());
        assertEquals(string(R.string.back_sync_attempts_count, 7), text(settings, R.id.pref_back_sync_attempts_count));
    }

    @Test
    public void storedChoicesAreShownAndOffEntriesStoreZero() {
        // Seeded before sign-in so the screen reads these values when it first fills its rows; a
        // stored 1 is shown as the auto entry.
        prefs().setTransferItemsOnReadMarkers(1);
        prefs().setLogSendPollingPeriod(30);
        signedIn();
        SettingsGuiFragment_ settings = openSettings();
        assertEquals(string(R.string.transfer_items_on_read_marker, string(R.string.auto)),
                text(settings, R.id.pref_transfer_items_on_read_marker));

        // The disabled entry stores 0 for both pickers, and the log-period row then shows the
        // disabled label instead of a minutes count.
        pick(settings, R.id.pref_transfer_items_on_read_marker, string(R.string.disabled));
        pick(settings, R.id.pref_send_log_period, string(R.string.disabled));
        assertEquals(0, prefs().getTransferItemsOnReadMarkers());
        assertEquals(0, prefs().getLogSendPollingPeriod());
        assertEquals(string(R.string.send_log_period, string(R.string.disabled)), text(settings, R.id.pref_send_log_period));
    }

    @Test
    public void nfcSwitchFollowsTheAdapter() {
        // Declares NFC hardware before the activity starts, so the switch sees an adapter it can
        // use.
        nfcHardware();
        // With the adapter already on, a tap flips the switch directly, and no question dialog is
        // answered.
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        signedIn();
        SettingsGuiFragment_ settings = openSettings();

        click(settings, R.id.pref_use_nfc);
        assertTrue(row(settings, R.id.pref_use_nfc).isChecked());
        assertTrue(prefs().isNfcEnabled());
        click(settings, R.id.pref_use_nfc);
        assertFalse(prefs().isNfcEnabled());

        // Removing the hardware while the screen is open makes the next tap leave the switch off
        // and the flag cleared, so the check runs on each tap, not only when the screen opens.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        click(settings, R.id.pref_use_nfc);
        assertFalse(row(settings, R.id.pref_use_nfc).isChecked());
        assertFalse(prefs().isNfcEnabled());
    }

    @Test
    public void nfcSettingsScreenResultComesBackToTheSwitch() {
        nfcHardware();
        signedIn();
        // Stored as on after sign-in while the adapter is still off.
        prefs().setNfcEnabled(true);
        SettingsGuiFragment_ settings = openSettings();
        // A stored flag is dropped while the adapter is off.
        assertFalse(row(settings, R.id.pref_use_nfc).isChecked());
        assertFalse(prefs().isNfcEnabled());

        click(settings, R.id.pref_use_nfc);
        // With the adapter off, the tap asks a question first. Answering yes starts the wireless
        // settings screen for a result, and the flag stays off until that result comes back.
        Intent request = answerYes();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, request.getAction());
        assertFalse(prefs().isNfcEnabled());

        // The adapter is switched on before the result arrives. The code is RESULT_CANCELED, yet
        // the switch turns on, so the switch follows the adapter's state, not the result code.
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
        AppDriver.idle();
        assertTrue(row(settings, R.id.pref_use_nfc).isChecked());
        assertTrue(prefs().isNfcEnabled());
    }

    @Test
    public void ibeaconSwitchFollowsBluetoothLe() {
        // The BLE feature is present and the Bluetooth adapter is on, so the tap flips the switch
        // without asking.
        bluetoothLe(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        signedIn();
        SettingsGuiFragment_ settings = openSettings();

        click(settings, R.id.pref_use_ibeacon);
        assertTrue(row(settings, R.id.pref_use_ibeacon).isChecked());
        assertTrue(prefs().isIbeaconEnabled());
        click(settings, R.id.pref_use_ibeacon);
        assertFalse(prefs().isIbeaconEnabled());

        // Dropping the BLE feature while the screen is open keeps the next tap from turning the
        // switch on.
        bluetoothLe(false);
        click(settings, R.id.pref_use_ibeacon);
        assertFalse(row(settings, R.id.pref_use_ibeacon).isChecked());
        assertFalse(prefs().isIbeaconEnabled());
    }

    @Test
    public void bluetoothEnableResultComesBackToTheSwitch() {
        bluetoothLe(true);
        signedIn();
        prefs().setIbeaconEnabled(true);
        SettingsGuiFragment_ settings = openSettings();
        // As with NFC, the stored flag is cleared on opening because the Bluetooth adapter is off.
        assertFalse(row(settings, R.id.pref_use_ibeacon).isChecked());
        assertFalse(prefs().isIbeaconEnabled());

        click(settings, R.id.pref_use_ibeacon);
        // Answering yes asks the system to enable Bluetooth through ACTION_REQUEST_ENABLE, for a
        // result.
        Intent request = answerYes();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        // Enabled before the RESULT_OK result reaches the activity, so the switch comes on and the
        // flag is stored.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        AppDriver.idle();
        assertTrue(row(settings, R.id.pref_use_ibeacon).isChecked());
        assertTrue(prefs().isIbeaconEnabled());
    }

    @Test
    public void blockingSwitchesOnlyWithTheRestaurantKey() {
        signedIn();
        SettingsGuiFragment_ settings = openSettings();

        // Tapping the blocking row opens the key dialog in the settings fragment's child manager
        // instead of flipping the row.
        click(settings, R.id.pref_switch_block);
        // The key 999 is rejected and the dialog stays open; only cancel closes it, and the row
        // stays off.
        typeOnLock(settings, "999");
        assertNotNull(lockDialog(settings));
        lockDialog(settings).getView().findViewById(R.id.cancel).performClick();
        AppDriver.idle();
        assertNull(lockDialog(settings));
        assertFalse(row(settings, R.id.pref_switch_block).isChecked());
        assertFalse(prefs().isAnotherAppsBlocking());

        click(settings, R.id.pref_switch_block);
        // The key 101 is accepted, so the dialog closes and blocking is stored as on.
        typeOnLock(settings, "101");
        assertNull(lockDialog(settings));
        assertTrue(row(settings, R.id.pref_switch_block).isChecked());
        assertTrue(prefs().isAnotherAppsBlocking());

        // In demo mode the screen offers no blocking.
        prefs().setDemoMode(true);
        drawerRow(TraktirFragment.CONTENT_TYPE_ORDERS);
        // After reopening with the demo flag set, the blocking row is hidden with GONE.
        assertEquals(View.GONE, openSettings().getView().findViewById(R.id.pref_switch_block).getVisibility());
    }

    @Test
    public void lockDialogOutlastsTurningTheScreen() {
        signedIn();
        click(openSettings(), R.id.pref_switch_block);
        // Recreating twice checks that the open dialog survives more than one save and restore
        // cycle.
        app.main.recreate();
        app.main.recreate();
        AppDriver.idle();
        // recreate replaces the activity, so main and the settings fragment are both looked up
        // again from the controller.
        main = app.main.get();
        SettingsGuiFragment_ settings = (SettingsGuiFragment_) main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertNotNull(lockDialog(settings));
        // The restored dialog still accepts the key and stores the flag.
        typeOnLock(settings, "101");
        assertTrue(prefs().isAnotherAppsBlocking());
    }

    @Test
    public void vibrationRecordedInThePickerIsSaved() {
        signedIn();
        SettingsGuiFragment_ settings = openSettings();
        DialogFragment picker = vibroPicker(settings);
        // press holds the record button for 400 ms, and save then stores the recorded pattern.
        press(picker.getView().findViewById(R.id.vibro_button));
        picker.getView().findViewById(R.id.save).performClick();
        AppDriver.idle();

        // A leading pause, the press and the time since the release.
        long[] pattern = prefs().getVibroPattern();
        assertEquals(3, pattern.length);
        // Only the count and the zero leading pause are pinned; the exact press and gap lengths
        // are not checked.
        assertEquals(0, pattern[0]);
        // The picker is gone after save, so its tag no longer resolves.
        assertNull(settings.getChildFragmentManager().findFragmentByTag("vibro_picker_dialog"));
    }

    @Test
    public void vibrationRecordedDuringAPlaybackIsSaved() {
        // A stored four-entry pattern gives the play button something to play back.
        prefs().setVibroPattern(new long[] {0, 300, 200, 500});
        signedIn();
        DialogFragment picker = vibroPicker(openSettings());
        picker.getView().findViewById(R.id.play).performClick();
        // The playback holds the main thread for 450 ms before its first tick, as on a device.
        ShadowSystemClock.advanceBy(Duration.ofMillis(450));
        // Idling 200 ms of main-looper time after the clock jump lets the playback's due work run
        // before the press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        press(picker.getView().findViewById(R.id.vibro_button));
        picker.getView().findViewById(R.id.save).performClick();
        AppDriver.idle();
        // A press during playback still yields a new three-entry recording, not the four-entry
        // pattern being played.
        assertEquals(3, prefs().getVibroPattern().length);
    }

    @Test
    public void vibrationPickerStartsFromTheDefaultPatternWhenNoneIsKept() {
        signedIn();
        DialogFragment picker = vibroPicker(openSettings());
        picker.getView().findViewById(R.id.save).performClick();
        AppDriver.idle();
        // Saving with no press and nothing stored gives a zero pause, 1500 ms on and a zero tail.
        assertArrayEquals(new long[] {0, 1500, 0}, prefs().getVibroPattern());
    }

    @Test
    public void ringtonePickedIsKeptAndAnEmptyPickChangesNothing() {
        signedIn();
        SettingsGuiFragment_ settings = openSettings();
        click(settings, R.id.pref_new_message_ringtone);
        // The ringtone row starts the system ringtone picker for a result.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, request.getAction());

        // The URI is compared back only as a string, so any content URI works.
        Uri bell = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(main).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, bell));
        assertEquals(bell.toString(), prefs().getRingtoneUri());

        // A result with no picked-URI extra leaves the stored ringtone unchanged.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent());
        assertEquals(bell.toString(), prefs().getRingtoneUri());
    }

    @Test
    public void testMessagePostsTheMessageNotificationWithTheChosenSoundAndVibration() throws Exception {
        main = app.startMain();
        // Unlike signedIn, this test also starts the app's service between launch and sign-in.
        app.startService();
        app.signIn(AppDriver.ANNA_PIN);
        SettingsGuiFragment_ settings = openSettings();
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);

        // Nothing chosen yet: the device's own sound and vibration.
        click(settings, R.id.pref_test_message);
        // The notification does not appear at once, so the test waits for id 1001 to be posted.
        AppDriver.waitFor(() -> shadowOf(manager).getNotification(1001) != null);
        Notification notification = shadowOf(manager).getNotification(1001);
        assertEquals(string(R.string.test_message), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // With no pattern and no ringtone stored, the notification uses the default vibrate and
        // default sound flags.
        assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND, notification.defaults);

        // Stored after the screen is open, so the next tap must read them afresh.
        prefs().setVibroPattern(new long[] {0, 300, 200, 500});
        prefs().setRingtoneUri("content://media/internal/audio/media/7");
        click(settings, R.id.pref_test_message);
        // Waits until the notification posted under the same id carries an explicit vibrate array.
        AppDriver.waitFor(() -> shadowOf(manager).getNotification(1001).vibrate != null);
        notification = shadowOf(manager).getNotification(1001);
        assertArrayEquals(new long[] {0, 300, 200, 500}, notification.vibrate);
        assertEquals(Uri.parse("content://media/internal/audio/media/7"), notification.sound);
    }

    @Test
    public void reloadRunsResetDataTaskAgainstTheServer() throws Exception {
        signedIn();
        // Counts are taken after sign-in, so only the requests caused by the reload are measured.
        int registrations = app.server.getRequestCount("/trwaiter/device_registration");
        int brands = app.server.getRequestCount("/trwaiter/get_brand");

        click(openSettings(), R.id.pref_update_database);
        View screen = main.getWindow().getDecorView();
        // The reload is done once the completion text appears anywhere in the window; each
        // endpoint must then have exactly one more request.
        AppDriver.waitFor(() -> AppDriver.texts(screen).contains(string(R.string.connection_complete)));
        assertEquals(registrations + 1, app.server.getRequestCount("/trwaiter/device_registration"));
        assertEquals(brands + 1, app.server.getRequestCount("/trwaiter/get_brand"));
    }

    @Test
    public void reloadLeftWhileItRunsClosesItsDialogAndStillStoresTheRegistration() throws Exception {
        signedIn();
        SettingsGuiFragment_ settings = openSettings();
        // The port is reset to 0 so the wait below can tell when the reload has stored the port
        // the server reports.
        prefs().setWSPort(0);
        // The stand-in answers under its lock, held meanwhile, so the screen is left while the
        // task still runs.
        synchronized (app.server) {
            click(settings, R.id.pref_update_database);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // Pausing the activity while the task is still waiting dismisses its progress dialog.
            app.main.pause();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        // Once the lock is released the server answers, and the task still finishes and stores the
        // port from getWsPort.
        AppDriver.waitFor(() -> prefs().getWSPort() == app.server.getWsPort());
        app.main.resume();
    }

    // ---- welcome tour and licence screen ----

    @Test
    public void tourPagesSwipeWithTheIndicatorFollowing() {
        prefs().setDemoMode(true);
        signedIn();
        // Drains the tour that sign-in started, so the next call sees only the one the demo drawer
        // row starts.
        startedTour();
        drawerRow(TraktirFragment.CONTENT_TYPE_DEMO);
        Intent started = startedTour();
        assertNotNull(started);

        // Robolectric records started activities without launching them, so the tour is built from
        // the captured intent.
        WelcomeTourActivity tour = Robolectric.buildActivity(WelcomeTourActivity.class, started).setup().get();
        ViewPager pager = (ViewPager) tour.findViewById(R.id.showcasePager);
        CirclePageIndicator indicator = (CirclePageIndicator) tour.findViewById(R.id.indicator);
        assertTrue(shownPage(pager).contains(string(R.string.welcome_tour_title_1)));
        swipeLeft(pager);
        assertTrue(shownPage(pager).contains(string(R.string.welcome_tour_title_2)));
        // One swipe moves the indicator to page 1.
        assertEquals(1, indicatorPage(indicator));
        swipeLeft(pager);
        swipeLeft(pager);
        assertTrue(shownPage(pager).contains(string(R.string.welcome_tour_title_3)));
        // Three swipes in all leave the indicator at 2, so the last swipe does not move past the
        // third page.
        assertEquals(2, indicatorPage(indicator));

        tour.findViewById(R.id.imageExit).performClick();
        // The exit image finishes the tour activity.
        assertTrue(tour.isFinishing());
    }

    @Test
    public void tourShowsOnceAfterSignInAndOnlyInDemoMode() {
        signedIn();
        // Without demo mode there is no tour, and neither the demo row nor the licence row is in
        // the drawer.
        assertNull(startedTour());
        assertFalse(drawerPosition(TraktirFragment.CONTENT_TYPE_DEMO) >= 0);
        assertFalse(drawerPosition(TraktirFragment.CONTENT_TYPE_LICENCE) >= 0);

        prefs().setDemoMode(true);
        // The user row leads back to sign-in, so signing in again with demo mode on starts the
        // tour and adds the demo row.
        drawerRow(TraktirFragment.CONTENT_TYPE_USER);
        app.signIn(AppDriver.ANNA_PIN);
        assertNotNull(startedTour());
        assertTrue(drawerPosition(TraktirFragment.CONTENT_TYPE_DEMO) >= 0);

        drawerRow(TraktirFragment.CONTENT_TYPE_USER);
        app.signIn(AppDriver.ANNA_PIN);
        // A second sign-in in demo mode starts no tour.
        assertNull(startedTour());
    }

    @Test
    public void licenceScreenOpensFromTheDrawerInDemoMode() {
        prefs().setDemoMode(true);
        signedIn();
        Fragment licence = drawerRow(TraktirFragment.CONTENT_TYPE_LICENCE);
        // The licence row opens the licence request screen.
        assertTrue(licence instanceof LicenseRequestFragment_);

        // What the screen shows is what the app registered the device with.
        JsonObject device = app.server.getDevices().get(0).getAsJsonObject();
        String shown = AppDriver.texts(licence.getView());
        // The full screen text is the failure message, so a mismatch shows what was on screen.
        assertTrue(shown, shown.contains(device.get("device_hash").getAsString()));
        assertTrue(shown, shown.contains(device.get("device_name").getAsString()));

        // Back from the licence screen returns to the orders screen.
        main.onBackPressed();
        AppDriver.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof OrdersFragment);
    }

    // ---- helpers ----

    private static PrefManager prefs() {
        // One shared preferences object; tests may write it before sign-in to seed what the
        // screens read.
        return AppManager.getPrefs();
    }

    /** Starts the app and signs Анна in. */
    private void signedIn() {
        main = app.startMain();
        app.signIn(AppDriver.ANNA_PIN);
    }

    /**
     * Scans the drawer adapter for the content type and returns -1 when the row is absent, which
     * tests use to check that a row is hidden.
     */
    private int drawerPosition(int contentType) {
        ListView list = (ListView) main.findViewById(R.id.drawer_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((NavDrawerItem) list.getAdapter().getItem(i)).getContentType() == contentType) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the drawer row of a content type and returns what the screen then holds. */
    private Fragment drawerRow(int contentType) {
        ListView list = (ListView) main.findViewById(R.id.drawer_list);
        int position = drawerPosition(contentType);
        assertTrue("no drawer row " + contentType, position >= 0);
        // Clicks with the adapter's own view for that position, so the list's item-click listener
        // runs as on a tap.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppDriver.idle();
        // Read after AppDriver.idle, so the container holds the screen that the tap opened.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private SettingsGuiFragment_ openSettings() {
        // The cast fails if the settings row opens any other fragment.
        return (SettingsGuiFragment_) drawerRow(TraktirFragment.CONTENT_TYPE_SETTINGS);
    }

    private static CheckedTextView row(Fragment screen, int id) {
        // Toggle rows are CheckedTextViews; the cast fails at once on any other row type.
        return (CheckedTextView) screen.getView().findViewById(id);
    }

    private static void click(Fragment screen, int id) {
        screen.getView().findViewById(id).performClick();
        // Idles after every click, so work posted by the listeners is done before assertions.
        AppDriver.idle();
    }

    /** Taps a picker row and then the entry with the given text in the popup it opens. */
    private static void pick(Fragment screen, int id, String entry) {
        click(screen, id);
        // Picker rows open a PopupWindow, so the latest one that Robolectric recorded holds the
        // entries.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The list may be nested inside the popup's content, so it is searched depth-first.
        ListView list = findList(popup);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are compared by their String.valueOf text, for example "5" for a numeric
            // entry.
            if (entry.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                AppDriver.idle();
                return;
            }
        }
        // Fails with all the popup texts, so a missing entry shows what was offered.
        fail("no entry " + entry + " in " + AppDriver.texts(popup));
    }

    /**
     * Depth-first search that returns the first ListView, the view itself included, or null if
     * there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    private static String text(Fragment screen, int id) {
        return ((TextView) screen.getView().findViewById(id)).getText().toString();
    }

    private String string(int id, Object... args) {
        // Formats the resource with the arguments, for example string(R.string.minutes, 15).
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    private static void nfcHardware() {
        // Sets both the adapter shadow's hardware flag and the package feature for NFC.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    private static void bluetoothLe(boolean present) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, present);
    }

    /** Answers yes on the question the switch asks and returns the screen it then asks for. */
    private Intent answerYes() {
        // The latest alert dialog is the question the NFC or Bluetooth switch shows when its
        // adapter is off.
        AlertDialog question = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // getNextStartedActivityForResult removes the recorded request, so each request can be
        // read only once.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    private static DialogFragment vibroPicker(Fragment settings) {
        click(settings, R.id.pref_new_message_vibrate);
        // The picker is a child fragment of settings, found by its tag.
        return (DialogFragment) settings.getChildFragmentManager().findFragmentByTag("vibro_picker_dialog");
    }

    /**
     * Holds a finger on the view for 400 ms. As on a device, time passes before the main thread
     * gets to what the touch posted.
     */
    private static void press(View view) {
        // Both events share the down time t, and the up event is stamped t + 400.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A 5 ms step before idling mimics the time between the touch and the main thread running
        // what it posted.
        ShadowSystemClock.advanceBy(Duration.ofMillis(5));
        // idleFor moves the clock 400 ms and runs whatever falls due, which gives the press its
        // length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private static DialogFragment lockDialog(Fragment settings) {
        return (DialogFragment) settings.getChildFragmentManager().findFragmentByTag("pin_code_dialog");
    }

    /**
     * Each digit is tapped on the key whose tag is that digit character, then confirm is tapped.
     */
    private static void typeOnLock(Fragment settings, String key) {
        View root = lockDialog(settings).getView();
        for (char digit : key.toCharArray()) {
            root.findViewWithTag(String.valueOf(digit)).performClick();
        }
        root.findViewById(R.id.confirm).performClick();
        AppDriver.idle();
    }

    /** The tour started since the last look, or null. */
    private Intent startedTour() {
        Intent tour = null;
        Intent started;
        // Drains every started activity and keeps the last tour, so the queue is empty for the
        // next call.
        while ((started = shadowOf(main).getNextStartedActivity()) != null) {
            if (WelcomeTourActivity.class.getName().equals(started.getComponent().getClassName())) {
                tour = started;
            }
        }
        return tour;
    }

    /** The texts of the page the pager shows. */
    private static String shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The shown page is the child whose left edge matches the pager's scroll offset; if
            // none matches, the method returns an empty string.
            if (page.getLeft() == pager.getScrollX()) {
                return AppDriver.texts(page);
            }
        }
        return "";
    }

    /** Drags the pager a page's width to the left, as a finger does. */
    private static void swipeLeft(ViewPager pager) {
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        float from = pager.getWidth() * 0.9f;
        float to = pager.getWidth() * 0.1f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        // Ten moves 20 ms apart go from 90% to 10% of the width. At width 1000 the finger passes
        // 820, 740 and so on down to 100, then lifts at t + 220.
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, to, y, 0));
        // The pager settles while the window is drawn frame by frame.
        View window = pager.getRootView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // Draws 16 ms frames until the scroll reaches currentItem times width, stopping after at
        // most 100 frames so a pager that never settles cannot loop forever.
        for (int frame = 0; frame < 100 && pager.getScrollX() != pager.getCurrentItem() * pager.getWidth(); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(canvas);
        }
    }

    /** The page the indicator marks, as it keeps it in its saved state. */
    private static int indicatorPage(CirclePageIndicator indicator) {
        Parcel parcel = Parcel.obtain();
        indicator.onSaveInstanceState().writeToParcel(parcel, 0);
        // Reads the last four bytes of the parcel as an int, which is the last int the saved state
        // wrote and is taken to be the current page.
        parcel.setDataPosition(parcel.dataSize() - 4);
        int page = parcel.readInt();
        parcel.recycle();
        return page;
    }
}
