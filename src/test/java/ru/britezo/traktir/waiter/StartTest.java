/*
 * Drives the app's start through Robolectric, one fresh AppDriver per test, which owns the
 * launcher activity's controller and a test server at app.server. The settings tests reset the
 * stored connection values so the launcher opens SettingsActivity, type into its fields and wait
 * with AppDriver.waitFor for the asynchronous outcome: the screen finishing, an error text, or a
 * toast. The PIN and drawer tests start from a loaded restaurant, sign in or type a PIN through
 * the driver, then read the fragment in R.id.container, the stored person and the PIN dialog's
 * state. The drawer only moves when frames are drawn, so clickDrawerRow relies on slideDrawer.
 */
package ru.britezo.traktir.waiter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import ru.britezo.traktir.waiter.adapters.NavDrawerItem;
import ru.britezo.traktir.waiter.dialogs.PinCodeDialog;
import ru.britezo.traktir.waiter.fragments.TraktirFragment;
import ru.britezo.traktir.waiter.server.BindWaiterResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start as a user drives it: the first run's connection settings, which load the restaurant;
 * the PIN dialog, whose bind the stand-in refuses for want of a licence; and, from behind that
 * check, the orders screen, the drawer's sections and the logout.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Replaced before every test, so no test sees another's activity or server.
     */
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        // The driver brings up its server here; tests reach it through app.server.
        app = new AppDriver();
    }

    /**
     * Ends the launcher activity, whose receivers would otherwise hear the next test's broadcasts,
     * and stops the server before app.close() does, waiting for it a bounded time: Java-WebSocket
     * 1.3.0's server stop can deadlock with a connection that is closing at the same time.
     */
    @After
    public void tearDown() {
        // JUnit runs this after failing tests too, so a failed wait does not leave the activity or
        // server running.
        app.close();
    }

    /**
     * Resolves the text through the Robolectric application, so assertions compare with exactly
     * the string the app puts on screen.
     */
    private static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    /** Starts the app on its first run with nothing stored, and opens the settings it asks for. */
    private SettingsActivity settingsOnFirstRun() {
        // Empties every connection value first, so the settings screen opens blank whatever an
        // earlier step stored.
        AppManager.getPrefs().setRestaurantKey(0);
        AppManager.getPrefs().setBrandName("");
        AppManager.getPrefs().setBrandPassword("");
        AppManager.getPrefs().setLocalServer(false);
        AppManager.getPrefs().setServerUrl("");
        // With the first-run flag set, the launcher sends the user to the settings; the assertion
        // below checks that it did.
        AppManager.getPrefs().setFirstRun(true);
        MainActivity_ main = app.startMain();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // Builds the settings screen from the launcher's own intent, so any extras it added reach
        // the screen.
        return Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
    }

    /** Types the connection settings and saves them. */
    private static void saveSettings(SettingsActivity settings, String login, String password, String server) {
        ((EditText) settings.findViewById(R.id.restaurant_key)).setText("101");
        ((EditText) settings.findViewById(R.id.brand_name)).setText(login);
        ((EditText) settings.findViewById(R.id.brand_password)).setText(password);
        // A click toggles the box, so this turns local server on only when the box starts
        // unchecked, as settingsOnFirstRun leaves it.
        settings.findViewById(R.id.local_server).performClick();
        ((EditText) settings.findViewById(R.id.server_url)).setText(server);
        // Saving answers asynchronously; callers wait for its outcome with AppDriver.waitFor.
        settings.findViewById(R.id.save).performClick();
    }

    /** What the settings screen's fields hold: key|login|password|local server|address. */
    private static String fields(SettingsActivity settings) {
        return ((EditText) settings.findViewById(R.id.restaurant_key)).getText() + "|"
                + ((EditText) settings.findViewById(R.id.brand_name)).getText() + "|"
                + ((EditText) settings.findViewById(R.id.brand_password)).getText() + "|"
                + ((CheckBox) settings.findViewById(R.id.local_server)).isChecked() + "|"
                + ((EditText) settings.findViewById(R.id.server_url)).getText();
    }

    /**
     * The section shown is the fragment in R.id.container; tests read its getContentType to tell
     * which one is open.
     */
    private TraktirFragment screen() {
        return (TraktirFragment) app.main.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Clicks the drawer row of a content type, opening the drawer first with the home button. */
    private void clickDrawerRow(int contentType) {
        // Opens the drawer only when it is shut, so consecutive calls work whether or not
        // selecting a row closed it.
        if (!app.main.get().getNavDrawerFragment().isDrawerOpen()) {
            shadowOf(app.main.get()).clickMenuItem(android.R.id.home);
            slideDrawer(true);
            assertTrue(app.main.get().getNavDrawerFragment().isDrawerOpen());
        }
        // Searches the adapter, not the views, because rows are matched by content type rather
        // than by position.
        ListView list = (ListView) app.main.get().getNavDrawerFragment().getView().findViewById(R.id.drawer_list);
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            if (((NavDrawerItem) list.getAdapter().getItem(position)).getContentType() == contentType) {
                // A ListView holds child views only for visible rows, so the child index is the
                // position minus the first visible one: position 5 with row 2 first visible is
                // child 3.
                View row = list.getChildAt(position - list.getFirstVisiblePosition());
                assertNotNull(row);
                // performItemClick returns true only when an item-click listener handled it.
                assertTrue(list.performItemClick(row, position, list.getAdapter().getItemId(position)));
                // Lets the closing slide run out, so the next call or assertion sees the drawer
                // shut.
                slideDrawer(false);
                return;
            }
        }
        // Reached only when no adapter item has the requested content type.
        throw new AssertionError("no drawer row " + contentType);
    }

    /**
     * Runs frames on the main window until the drawer is open or shut as asked, for a second at
     * most: Robolectric's legacy graphics draws none by itself, and the drawer slides on frames.
     */
    private void slideDrawer(boolean open) {
        View window = app.main.get().getWindow().getDecorView();
        // A bitmap the size of the window, only for the draw calls below to paint into.
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // Stops as soon as the drawer matches the wanted state; at most 60 frames of 16 ms, about
        // 960 ms.
        for (int frame = 0; frame < 60 && app.main.get().getNavDrawerFragment().isDrawerOpen() != open; frame++) {
            // Advances the main looper by one frame, running the slide's posted callbacks before
            // the draw.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(canvas);
        }
    }

    private boolean pinDialogShown() {
        // Null when no PIN dialog was ever added; dismissed or detached dialogs count as not
        // shown.
        Fragment dialog = app.pinDialog();
        return dialog != null && dialog.isAdded() && !((PinCodeDialog) dialog).isDismissed();
    }

    @Test
    public void firstRunSettingsLoadTheRestaurant() throws Exception {
        final SettingsActivity settings = settingsOnFirstRun();
        // The flag is already cleared once the settings screen is open, before anything is saved.
        assertFalse(AppManager.getPrefs().isFirstRun());

        saveSettings(settings, "demo", "demo", app.server.getUrl());
        // Finishing is the screen's only sign of a successful save.
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return settings.isFinishing();
            }
        });
        assertEquals(text(R.string.connection_complete), ShadowToast.getTextOfLatestToast());
        // These values come from the server's restaurant, so they show that the brand was fetched
        // and stored.
        assertEquals("Чай", app.logic().getProductById("100011").name);
        assertEquals(100, app.logic().getMainLocationId());
        assertEquals("Анна", app.logic().getPersonByPinCode(AppDriver.ANNA_PIN, null).name);
    }

    @Test
    public void wrongPasswordKeepsTheSettingsOpen() throws Exception {
        final SettingsActivity settings = settingsOnFirstRun();

        saveSettings(settings, "demo", "wrong", app.server.getUrl());
        // A refused save keeps the screen open, so the wait is for the error text to appear in its
        // window.
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppDriver.texts(settings.getWindow().getDecorView()).contains(text(R.string.password_invalid));
            }
        });
        assertFalse(settings.isFinishing());
        // No restaurant is stored after the refused login.
        assertFalse(app.logic().isBrandLoaded());
    }

    @Test
    public void qrResultFillsTheFields() {
        SettingsActivity settings = settingsOnFirstRun();

        settings.findViewById(R.id.scan_qr).performClick();
        // The scan button starts the QR activity; receiveResult then hands the screen its answer
        // as if that activity had returned.
        Intent scan = shadowOf(settings).getNextStartedActivity();
        assertEquals(QRCaptureActivity_.class.getName(), scan.getComponent().getClassName());
        shadowOf(settings).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(QRCaptureActivity.EXTRA_RESULT, "7;bob;secret;1;10.0.0.1:81"));

        // The semicolon-separated result fills key, login, password, local-server box and address
        // in that order.
        assertEquals("7|bob|secret|true|10.0.0.1:81", fields(settings));
        // A scan fills the fields only; nothing is stored until the user saves.
        assertEquals("", AppManager.getPrefs().getServerUrl());
    }

    @Test
    public void knownPinIsRefusedForWantOfALicence() throws Exception {
        app.load();
        app.startMain();
        // The service must run for the PIN to reach the server as a bind request.
        app.startService();

        app.typePin(AppDriver.ANNA_PIN);
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                String toast = ShadowToast.getTextOfLatestToast();
                return toast != null && toast.contains(text(R.string.license_not_available));
            }
        });
        // Exactly one bind request reached the server for the one PIN typed.
        assertEquals(1, app.server.getRequestCount("/trwaiter/bind_waiter"));
        // The refused bind leaves no signed-in person and the PIN dialog open.
        assertFalse(AppManager.getPerson().isExist());
        assertTrue(pinDialogShown());
    }

    @Test
    public void unknownPinIsRefusedOnTheDialog() {
        app.load();
        app.startMain();

        // A PIN not found in the loaded restaurant is refused at once, so the toast is checked
        // without waiting.
        app.typePin("0000");
        assertEquals(text(R.string.message_no_pin), ShadowToast.getTextOfLatestToast());
        assertFalse(AppManager.getPerson().isExist());
        assertTrue(pinDialogShown());
    }

    @Test
    public void signInProgressTurnedWithTheScreenClosesOnTheAnswer() {
        app.load();
        app.startMain();
        app.typePin(AppDriver.ANNA_PIN);
        // Recreates the activity while the bind is pending, as a screen rotation does, before the
        // answer is delivered.
        app.main.recreate();
        AppDriver.idle();
        app.bindResult(BindWaiterResult.RESULT_OK);
        Fragment progress = app.main.get().getSupportFragmentManager().findFragmentByTag("progress_dialog_tag");
        // The progress dialog may be gone or merely hidden after recreation; either passes.
        assertTrue(progress == null || !((DialogFragment) progress).getDialog().isShowing());
    }

    @Test
    public void ordersOpenAndTheDrawerSwitchesSections() {
        app.load();
        app.startMain();
        app.signIn(AppDriver.ANNA_PIN);
        // After sign-in the section with content type 3 is shown and the drawer starts open.
        assertEquals(3, screen().getContentType());
        assertTrue(app.main.get().getNavDrawerFragment().isDrawerOpen());

        clickDrawerRow(2);
        assertEquals(2, screen().getContentType());
        // Picking a row closes the drawer, so later clicks reopen it with the home button.
        assertFalse(app.main.get().getNavDrawerFragment().isDrawerOpen());
        clickDrawerRow(1);
        assertEquals(1, screen().getContentType());
        clickDrawerRow(6);
        assertEquals(6, screen().getContentType());
    }

    @Test
    public void logoutFromTheDrawerBringsThePinDialogBack() {
        app.load();
        app.startMain();
        app.signIn(AppDriver.ANNA_PIN);
        assertFalse(pinDialogShown());

        // The drawer row with content type 12 signs the waiter out.
        clickDrawerRow(12);
        assertFalse(AppManager.getPerson().isExist());
        assertTrue(pinDialogShown());
    }
}
