/*
 * Hosts the waiter's main screen: one content fragment in R.id.container next to a navigation
 * drawer, with taps from fragments, NFC tags, scanned codes, iBeacon events and local broadcasts
 * all turned into fragment swaps or order operations through TraktirLogic. onCreate wires the
 * drawer, registers the broadcast receiver and builds the scanner recognizer. onResume and onPause
 * start and stop NFC foreground mode, beacon listening with its EventBus registration,
 * ServerChecker and clipboard scanning, so the two must stay paired. Login runs as a chain:
 * checkPerson opens PinCodeDialog, onPinCodeResult sets the person and broadcasts
 * "broadcast_user_authorized", and the receiver's "broadcast_user_bind" case finishes it by
 * opening orders or resetting the person. mIbeaconFoundLocations is shared by the options menu,
 * its popup and openTableByName.
 */
package ru.britezo.traktir.waiter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.sharedpreferences.Pref;

import ru.britezo.nfc.NFCBinder;
import ru.britezo.scanner.ScannerListener;
import ru.britezo.scanner.ScannerRecognizer;
import ru.britezo.traktir.waiter.adapters.PersonsAdapter;
import ru.britezo.traktir.waiter.content.BroadcastManager;
import ru.britezo.traktir.waiter.database.TraktirLogic;
import ru.britezo.traktir.waiter.database.entity.Entity;
import ru.britezo.traktir.waiter.database.entity.Location;
import ru.britezo.traktir.waiter.database.entity.Message;
import ru.britezo.traktir.waiter.database.entity.Order;
import ru.britezo.traktir.waiter.database.entity.Person;
import ru.britezo.traktir.waiter.database.entity.Product;
import ru.britezo.traktir.waiter.database.helpers.OrderSendEventType;
import ru.britezo.traktir.waiter.dialogs.PinCodeDialog;
import ru.britezo.traktir.waiter.dialogs.ProgressDialogFragment;
import ru.britezo.traktir.waiter.dialogs.ProgressDialogFragment_;
import ru.britezo.traktir.waiter.fragments.LicenseRequestFragment_;
import ru.britezo.traktir.waiter.fragments.LocationsFragment;
import ru.britezo.traktir.waiter.fragments.MainDrawerFragment;
import ru.britezo.traktir.waiter.fragments.MainDrawerFragment_;
import ru.britezo.traktir.waiter.fragments.MessagesFragment;
import ru.britezo.traktir.waiter.fragments.OrderFragment;
import ru.britezo.traktir.waiter.fragments.OrderFragment_;
import ru.britezo.traktir.waiter.fragments.OrdersFragment;
import ru.britezo.traktir.waiter.fragments.ProductsFragment;
import ru.britezo.traktir.waiter.fragments.ProductsSliderFragment;
import ru.britezo.traktir.waiter.fragments.ShippingFragment;
import ru.britezo.traktir.waiter.fragments.TraktirFragment;
import ru.britezo.traktir.waiter.helpers.FragmentSwitcher;
import ru.britezo.traktir.waiter.helpers.IbeaconsProcessor;
import ru.britezo.traktir.waiter.helpers.NfcProcessor;
import ru.britezo.traktir.waiter.helpers.ToastMessage;
import ru.britezo.traktir.waiter.helpers.Utils;
import ru.britezo.traktir.waiter.layouts.InterceptDrawerLayout;
import ru.britezo.traktir.waiter.preferences.TransferItemsPref;
import ru.britezo.traktir.waiter.preferences.WaiterGuiPrefs_;
import ru.britezo.traktir.waiter.server.BindWaiterResult;
import ru.britezo.traktir.waiter.server.ServerChecker;

/**
 * AndroidAnnotations generates the MainActivity_ subclass, whose EXTRA_START_CONTENT key
 * onNewIntent reads, and injects mPrefs; the implemented interfaces let fragments, dialogs, the
 * NFC processor and the scanner report back here.
 */
@EActivity
public class MainActivity extends TraktirActivity implements
        MainDrawerFragment.NavDrawerCallback,
        PinCodeDialog.Callback,
        MessagesFragment.Callback,
        LocationsFragment.Callback,
        OrdersFragment.Callback,
        ProductsFragment.Callback,
        OrderFragment.Callback,
        TraktirFragment.Callback,
        ShippingFragment.Callback,
        ActionBar.OnNavigationListener,
        NFCBinder.onNfcTagDetected,
        NfcProcessor.Callbacks,
        ScannerListener {

    /**
     * Intent extra key whose int value is a TraktirFragment content type; onNewIntent swaps in
     * that fragment when the value is above 0.
     */
    public static String EXTRA_START_CONTENT = "extra_start_content";

    /**
     * Injected preference holder, read and written only in onAuthorizationSuccess for the one-time
     * tour flag.
     */
    @Pref
    WaiterGuiPrefs_ mPrefs;

    /**
     * Request code given to PinCodeDialog and checked in onPinCodeResult and onSetSettings, so
     * results carrying any other code are ignored.
     */
    private static final int PIN_CODE_REQUEST = 101;
    /**
     * onPinCodeResult shows the authorization progress dialog under this tag, and the receiver
     * looks it up by the same tag to dismiss it.
     */
    private static final String PROGRESS_DIALOG_TAG = "progress_dialog_tag";
    private MainDrawerFragment_ navDrawerFragment;
    /**
     * Created lazily by restoreActionBar and then reused; onNavigationItemSelected maps spinner
     * positions back to persons through it.
     */
    private PersonsAdapter personsNavAdapter;
    private TraktirLogic logic;
    /**
     * Last menu handed to onPrepareOptionsMenu; stays null until the menu is first prepared, which
     * is why onResume checks it before hiding the locations item.
     */
    private Menu mMenu;
    /**
     * Locations from the latest beacon event; its size decides whether the locations menu item
     * shows and its keys fill the popup.
     */
    private HashMap<Location, Integer> mIbeaconFoundLocations = new HashMap<>();
    /**
     * Built in onCreate, started in onResume and stopped in onPause; decoded strings come back
     * through onDecode.
     */
    private ScannerRecognizer scannerRecognizer;

    /**
     * Reads the shared ServerChecker, which only runs between onResume and onPause.
     */
    public boolean isServerAvailable() {
        return ServerChecker.get().isServerAvailable();
    }

    /**
     * Divides the checker's raw duration by 1000, keeping two decimals and rounding toward
     * positive infinity: 1234 becomes 1.24, 1200 becomes 1.20.
     */
    public BigDecimal getRequestDuration() {
        BigDecimal requestDuration = new BigDecimal(ServerChecker.get().getRequestDuration());
        BigDecimal ms = new BigDecimal(1000);
        return requestDuration.divide(ms, 2, BigDecimal.ROUND_CEILING);
    }

    /**
     * Alert-styled Crouton tied to this activity, shown for 1250 ms.
     */
    private void showErrorToast(String message) {
        Configuration conf = new Configuration.Builder().setDuration(1250).build();
        Crouton.makeText(this, message, Style.ALERT).setConfiguration(conf).show();
    }

    @SuppressLint("StringFormatMatches")
    private void showNewMessagesToast(final int messagesCount) {
        final Configuration conf = new Configuration.Builder().setDuration(2250).build();
        // The inflated TextView is the Crouton's whole view, so its text and click listener are
        // set on it directly after the Crouton is made.
        final TextView view = (TextView) getLayoutInflater().inflate(R.layout.notification_new_messages, null);
        final Crouton crouton = Crouton.make(this, view).setConfiguration(conf);
        view.setText(getString(R.string.new_messages, messagesCount));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the notice pushes the messages screen onto the back stack and cancels
                // the Crouton before its 2250 ms run ends.
                replaceMainFragment(FragmentSwitcher.getFragment(TraktirFragment.CONTENT_TYPE_MESSAGES, getApplicationContext()), true);
                crouton.cancel();
            }
        });
        crouton.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // TraktirLogic is fetched with the application context and kept for every order, person
        // and product operation below.
        logic = TraktirLogic.getInstance(this.getApplicationContext());

        // The service is started only when it reports itself inactive, so recreating the activity
        // does not start it again.
        if (!MainService.isActive()) {
            startService(new Intent(this, MainService.class));
        }

        // Set up the drawer.
        navDrawerFragment = (MainDrawerFragment_) getSupportFragmentManager().
                findFragmentById(R.id.navigation_drawer);
        // The drawer gets its own view and the layout; setNavigationDrawer stores it for the
        // getNavigationDrawer calls used by back handling, NFC and login.
        navDrawerFragment.setup(
                findViewById(R.id.navigation_drawer),
                (InterceptDrawerLayout) findViewById(R.id.drawer_layout));
        setNavigationDrawer(navDrawerFragment);
        // Registered here and unregistered only in onDestroy, so broadcasts are still handled
        // while the activity is paused.
        BroadcastManager.registerLocalReceiver(broadcastReceiver,
                "broadcast_database_updated",
                "broadcast_new_messages_received",
                "broadcast_user_bind",
                "broadcast_settings_updated");
        initRotationSettings();
        scannerRecognizer = new ScannerRecognizer("\n");
    }

    @Override
    public MainDrawerFragment_ getNavDrawerFragment() {
        return navDrawerFragment;
    }

    /**
     * NFC intents go to NfcProcessor only when the NFC preference is on; any other intent with a
     * missing or 0 content extra leaves the current fragment in place.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (AppManager.getPrefs().isNfcEnabled() && NFCBinder.isNfcIntent(intent)) {
            NfcProcessor.process(this, intent);
        } else {
            int newContent = intent.getIntExtra(MainActivity_.EXTRA_START_CONTENT, 0);
            if (newContent > 0) {
                replaceMainFragment(FragmentSwitcher.getFragment(newContent, getApplicationContext()), true);
            }
        }
        super.onNewIntent(intent);
    }

    /**
     * Closes the drawer first so the result is visible. With an order open and item transfer not
     * DISABLED, the tag moves items to that table; otherwise it names the table and opens it as if
     * tapped.
     */
    @Override
    public void onNfcTableFound(Location location) {
        if (getNavigationDrawer().isDrawerOpen()) {
            getNavigationDrawer().closeDrawer();
        }
        final TraktirFragment curFragment = getMainFragment();

        boolean isTransferItems = AppManager.getPrefs().getTransferItemsOnReadMarkers() != TransferItemsPref.DISABLED;
        if (curFragment instanceof OrderFragment && isTransferItems) {
            Order currentOrder = ((OrderFragment) curFragment).getCurrentOrder();
            transferOrderItems(currentOrder, location);
        } else {
            Configuration conf = new Configuration.Builder().setDuration(1250).build();
            Crouton.makeText(this, getString(R.string.nfc_tag_found) + " " +
                    location.name, Style.INFO).setConfiguration(conf).show();
            // Order matters: this makes the locations list the new root, and onClickLocation then
            // pushes the table's order above it, so back returns to the list.
            onNavItemSelected(TraktirFragment.CONTENT_TYPE_LOCATIONS);
            onClickLocation(location);
        }
    }

    /**
     * The target is the table's first open order, or a new one when the person may add one; when
     * adding is refused, an error shows and nothing is moved.
     */
    private void transferOrderItems(Order currentOrder, Location location) {
        List<Order> orders = logic.getOpenedOrdersByLocation(location);
        Order newOrder = null;
        if (Utils.isEmpty(orders)) {
            final boolean isOrderAddPossible = logic.isOrderAddPossible(AppManager.getPerson(), location.trId);
            if (isOrderAddPossible) {
                newOrder = logic.createOrder();
                newOrder.location = location.trId;
                logic.addOrder(newOrder);
            } else {
                showErrorToast(getString(R.string.no_permission_add_order_item));
            }
        } else {
            // With several open orders at the table, the first one in the returned list is used.
            newOrder = orders.get(0);
        }
        if (newOrder != null && currentOrder != null) {
            // Nothing more happens when transferItems returns false, so the current screen stays.
            if (logic.transferItems(currentOrder, newOrder)) {
                // mode 1: sync the target order right away instead of opening it
                if (AppManager.getPrefs().getTransferItemsOnReadMarkers() == TransferItemsPref.AUTO_SEND) {
                    // Records a START_NFC event with value 1 and the target id before syncing that
                    // order.
                    logic.saveEvent(OrderSendEventType.START_NFC, 1, String.valueOf(newOrder.id), "");
                    logic.startSyncOrders(newOrder.id);
                } else {
                    // Otherwise the target order becomes the new root screen, with no back stack
                    // entry.
                    clearBackStack();
                    replaceMainFragment(OrderFragment_.newInstance(newOrder.id, false), false);
                }
            }
        }
    }

    /**
     * A waiter tag stands in for PIN entry only while the PIN dialog is showing: it feeds the same
     * result the dialog would, then dismisses it. Otherwise only a logout message appears and the
     * person is not changed.
     */
    @Override
    public void onNfcWaiterFound(Person person) {
        Configuration conf = new Configuration.Builder().setDuration(1250).build();
        PinCodeDialog prevPinCodeFragment = (PinCodeDialog) getSupportFragmentManager().findFragmentByTag("pin_code_dialog");
        if (prevPinCodeFragment != null && !prevPinCodeFragment.isDismissed()) {
            onPinCodeResult(Activity.RESULT_OK, person, MainActivity.PIN_CODE_REQUEST);
            prevPinCodeFragment.dismiss();
            Crouton.makeText(this, person.name + " " + this.getString(R.string.message_authorized), Style.INFO).setConfiguration(conf).show();
        } else {
            Crouton.makeText(this, this.getString(R.string.message_logout), Style.ALERT).setConfiguration(conf).show();
        }
    }

    /**
     * An unbound tag can become the client marker of the open order, but only if that order has a
     * location above 0 and a non-empty waiterPinHash; inside OrderFragment with those unmet,
     * nothing happens.
     */
    @Override
    public void onNfcUnknownFound(final String tagId) {
        TraktirFragment fragment = getMainFragment();

        if (fragment instanceof OrderFragment) {
            final Order currentOrder = ((OrderFragment) fragment).getCurrentOrder();

            if (currentOrder != null && currentOrder.location > 0 && !TextUtils.isEmpty(currentOrder.waiterPinHash)) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.message_warning)
                        .setMessage(getString(R.string.message_add_nfc_to_order))
                        .setIcon(R.drawable.ic_user)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // On confirmation the marker is saved with type "NFC" and the
                                // order is synced right away.
                                logic.setOrderClientMarker(currentOrder, tagId, "NFC");
                                logic.startSyncOrders(currentOrder.id);
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .show();

            }
        } else {
            Configuration conf = new Configuration.Builder().setDuration(1250).build();
            Crouton.makeText(this, getString(R.string.nfc_tag_not_bound), Style.ALERT).setConfiguration(conf).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // checkPerson only acts while this flag is true, so it must be set before the check below.
        AppManager.setAppActive(true);

        NFCBinder.enableNFCForegroundMode(this);
        // Beacon listening and EventBus registration happen together, and onPause undoes both
        // under the same preference check.
        if (AppManager.getPrefs().isIbeaconEnabled()) {
            IbeaconsProcessor.getInstance(this).startListen();
            EventBus.getDefault().register(this);
        } else {
            // With beacons off, stale results are dropped and the menu item hidden, but only once
            // a menu exists.
            if (mMenu != null) {
                mMenu.findItem(R.id.menu_locations).setVisible(false);
                mIbeaconFoundLocations = new HashMap<>();
            }
        }
        ServerChecker.get().start();

        // The first run opens settings in place of the PIN check, clearing the flag first so it
        // happens once.
        if (AppManager.getPrefs().isFirstRun()) {
            AppManager.getPrefs().setFirstRun(false);
            startSettingsActivity();
        } else {
            checkPerson();
        }
        scannerRecognizer.startListenClipboard(this, findViewById(R.id.drawer_layout), this);
    }

    @SuppressLint("NewApi")
    public void onEvent(IbeaconsProcessor.iBeaconsFoundEvent ibeaconLocations) {
        // Replacing the map and invalidating the menu makes onPrepareOptionsMenu recompute the
        // item's visibility.
        mIbeaconFoundLocations = ibeaconLocations.locations;
        invalidateOptionsMenu();
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.menu_locations) {
            final View menuItemView = findViewById(R.id.menu_locations);
            final PopupMenu popup = new PopupMenu(this, menuItemView);
            final MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.popup_menu, popup.getMenu());
            // The inflated resource items are cleared so the popup lists only the tables found by
            // beacons.
            popup.getMenu().clear();
            // Setup the menu items
            for (Location table : mIbeaconFoundLocations.keySet()) {
                // Items use the location's hashCode as id, but clicks are resolved by title in
                // openTableByName.
                popup.getMenu().add(Menu.NONE, table.hashCode(), Menu.NONE, table.getName());
            }
            //Implementing the listener
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    openTableByName(item.getTitle().toString());
                    return true;
                }
            });
            popup.show();
        } else if (item.getItemId() == android.R.id.home) {
            // The home button acts exactly like back, including fragment handling and drawer
            // toggling.
            onBackPressed();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Matches beacon locations by name; each match navigates to the locations list and opens that
     * table like a tap.
     */
    void openTableByName(String tableName) {
        for (Location table : mIbeaconFoundLocations.keySet()) {
            if (table.getName().equals(tableName)) {
                onNavItemSelected(TraktirFragment.CONTENT_TYPE_LOCATIONS);
                onClickLocation(table);
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onPrepareOptionsMenu(Menu menu) {
        mMenu = menu;
        final MenuItem item = menu.findItem(R.id.menu_locations);
        // The locations item shows only when at least one beacon location is known.
        item.setVisible(mIbeaconFoundLocations.size() > 0);
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    /**
     * Follows the sensor when the preference is on and locks orientation otherwise; runs in
     * onCreate and again when the setting changes.
     */
    private void initRotationSettings() {
        if (AppManager.getPrefs().isRotationSensorActive()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // From here checkPerson stops prompting until the next onResume.
        AppManager.setAppActive(false);

        NFCBinder.disableNFCForegroundMode(this);
        if (AppManager.getPrefs().isIbeaconEnabled()) {
            IbeaconsProcessor.getInstance(this).stopListen();
            EventBus.getDefault().unregister(this);
        }
        ServerChecker.get().stop();
        scannerRecognizer.stopListenClipboard();    // остановка прослушки если мы обрабатываем
    }

    /**
     * Does nothing when the app is the default launcher, so the activity stays; otherwise logs out
     * and finishes.
     */
    private void finishApplication() {
        if (!AppManager.isDefaultLauncher()) {
            logic.logoutUser(false);
            finish();
        }
    }

    /**
     * Persons list navigation appears only on OrdersFragment when the person may access orders;
     * the selection follows the fragment's current pin hash filter so the spinner matches what is
     * shown.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        TraktirFragment fragment = getMainFragment();
        if (fragment instanceof OrdersFragment && logic.isOrdersAccessPossible(AppManager.getPerson())) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            if (personsNavAdapter == null) {
                personsNavAdapter = new PersonsAdapter(this);
            }
            // The adapter is refreshed every time so the persons list is current before it is
            // attached.
            personsNavAdapter.update();
            actionBar.setListNavigationCallbacks(personsNavAdapter, this);
            String waiterPin = ((OrdersFragment) fragment).getPinHashFilter();
            actionBar.setSelectedNavigationItem(personsNavAdapter.getItemPosition(waiterPin));
            actionBar.setDisplayShowTitleEnabled(false);
        } else {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        updateTitle();
    }

    private TraktirFragment getMainFragment() {
        return (TraktirFragment) getSupportFragmentManager()
                .findFragmentById(R.id.container);
    }

    /**
     * Returns 0 when the container holds no fragment.
     */
    private int getMainFragmentType() {
        TraktirFragment fragment = (TraktirFragment) getSupportFragmentManager()
                .findFragmentById(R.id.container);
        return fragment != null ? fragment.getContentType() : 0;
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The action bar is only rebuilt while the drawer is closed.
        if (isDrawerClosed()) {
            restoreActionBar();
        }
        return true;
    }

    /**
     * Also false when no drawer has been set.
     */
    public boolean isDrawerClosed() {
        return getNavigationDrawer() != null && !getNavigationDrawer().isDrawerOpen();
    }

    /**
     * Prompts only while the app is active and no person exists; called on resume, after a refused
     * PIN in launcher mode, on "personal" table updates and after a failed bind.
     */
    private void checkPerson() {
        if (AppManager.isAppActive() && !AppManager.getPerson().isExist()) {
            logic.logoutUser(false);
            startPinCodeDialog();
        }
    }

    private void startPinCodeDialog() {
        // A dialog just dismissed or shown is removed or added by a pending transaction, and marked
        // dismissed only later: running those first lets the lookup below see the dialog as it is.
        getSupportFragmentManager().executePendingTransactions();
        PinCodeDialog prevPinCodeFragment = (PinCodeDialog) getSupportFragmentManager().findFragmentByTag("pin_code_dialog");
        // A new dialog is shown only if none exists or the previous one is dismissed, so at most
        // one is open; it can be cancelled only when quitOnBack is on.
        if (prevPinCodeFragment == null || prevPinCodeFragment.isDismissed()) {
            PinCodeDialog dialog = PinCodeDialog.newInstance(PIN_CODE_REQUEST, true);
            dialog.setCancelable(AppManager.getPrefs().quitOnBack());
            dialog.show(getSupportFragmentManager(), "pin_code_dialog");
        }
    }

    /**
     * Quit, user, demo and licence are handled specially, the licence screen going onto the back
     * stack; every other type becomes a new root with the back stack cleared.
     */
    @Override
    public void onNavItemSelected(int contentType) {
        switch (contentType) {
            case TraktirFragment.CONTENT_TYPE_QUIT:
                finishApplication();
                break;
            case TraktirFragment.CONTENT_TYPE_USER:
                logic.logoutUser(false);
                startPinCodeDialog();
                break;
            case TraktirFragment.CONTENT_TYPE_DEMO:
                startActivity(new Intent(this, WelcomeTourActivity.class));
                break;
            case TraktirFragment.CONTENT_TYPE_LICENCE:
                replaceMainFragment(LicenseRequestFragment_.newInstance(), true);
                break;
            default:
                clearBackStack();
                replaceMainFragment(FragmentSwitcher.getFragment(contentType, getApplicationContext()), false);
                break;
        }
    }

    /**
     * Pops every back stack entry; any exception from popping is printed and swallowed so
     * navigation goes on.
     */
    private void clearBackStack() {
        try {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null fragment is ignored, so FragmentSwitcher's result can be passed straight in;
     * commitAllowingStateLoss lets broadcast and NFC callbacks replace screens after state is
     * saved.
     */
    public void replaceMainFragment(TraktirFragment newFragment, boolean addToBackStack) {
        if (newFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, newFragment);
            if (addToBackStack) {
                transaction.addToBackStack(null);
            }
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onPinCodeResult(int dialogResult, Person person, int from) {
        if (from == PIN_CODE_REQUEST) {
            // On success the person is set and the authorized broadcast sent with its pin hash,
            // but the outcome only arrives later as "broadcast_user_bind", which dismisses the
            // progress dialog.
            if (dialogResult == Activity.RESULT_OK &&
                    person.isExist()) {
                ProgressDialogFragment progressDialog = ProgressDialogFragment_.builder()
                        .titleRes(R.string.authorization)
                        .message(getString(R.string.please_wait)).build();
                progressDialog.show(getSupportFragmentManager(), PROGRESS_DIALOG_TAG);
                AppManager.setPerson(person);
                Intent userAuthorizedIntent = new Intent("broadcast_user_authorized");
                userAuthorizedIntent.putExtra("extra_person_pin_hash", person.pinHash);
                BroadcastManager.sendLocalBroadcast(userAuthorizedIntent);
            } else if (!AppManager.getPerson().isExist()) {
                if (!AppManager.isDefaultLauncher()) {
                    finishApplication();
                } else {
                    checkPerson();
                }
            }
        }
    }

    /**
     * In demo mode opens the drawer and shows the tour once, clearing the flag after the first
     * showing; orders then always becomes the root screen.
     */
    private void onAuthorizationSuccess() {
        if (AppManager.getPrefs().isDemoMode()) {
            getNavigationDrawer().openDrawer();
            if (mPrefs.showTourAtLogin().get().booleanValue()) {
                startActivity(new Intent(this, WelcomeTourActivity.class));
                mPrefs.showTourAtLogin().put(false);
            }
        }
        onNavItemSelected(TraktirFragment.CONTENT_TYPE_ORDERS);
    }

    @Override
    public void onSetSettings(int from) {
        // The PIN dialog's settings request opens settings only for this activity's request code.
        if (from == PIN_CODE_REQUEST) {
            startSettingsActivity();
        }
    }

    private void startSettingsActivity() {
        Intent settingsActivity = new Intent(this, SettingsActivity.class);
        settingsActivity.putExtra(SettingsActivity.EXTRA_HAS_PARENT, true);
        settingsActivity.putExtra("extra_access_allowed", true);
        startActivity(settingsActivity);
    }

    /**
     * Groups return false so the caller keeps handling them. No open order creates one when
     * allowed, exactly one opens if accessible, and two or more open a list filtered by table and
     * current waiter.
     */
    @Override
    public boolean onClickLocation(Location location) {
        boolean result = true;

        if (location.isGroup) {
            result = false;
        } else {
            final List<Order> orders = logic.getOpenedOrdersByLocation(location);
            Order newOrder;
            switch (orders.size()) {
                case 0:
                    final boolean isOrderAddPossible = logic.isOrderAddPossible(AppManager.getPerson(), location.trId);
                    if (isOrderAddPossible) {
                        newOrder = logic.createOrder();
                        newOrder.location = location.trId;
                        logic.addOrder(newOrder);
                        // A newly created order opens with true, an existing one with false.
                        replaceMainFragment(OrderFragment_.newInstance(newOrder.id, true), true);
                    } else {
                        showErrorToast(getString(R.string.no_permission_add_order_item));
                    }
                    break;
                case 1:
                    newOrder = orders.get(0);
                    if (logic.isOrderAccessPossible(newOrder, AppManager.getPerson())) {
                        replaceMainFragment(OrderFragment_.newInstance(newOrder.id, false), true);
                    } else {
                        showToast(new ToastMessage(getString(R.string.order_set_to_another_waiter), ToastMessage.ALERT));
                    }
                    break;
                default:
                    replaceMainFragment(OrdersFragment.newInstance(location.trId, AppManager.getPerson().pinHash), true);
                    break;
            }
        }

        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        TraktirFragment fragment = (TraktirFragment) getSupportFragmentManager()
                .findFragmentById(R.id.container);

        // The fragment gets the key first; the activity's default handling runs only if the
        // fragment does not consume it.
        return fragment != null && fragment.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        TraktirFragment fragment = (TraktirFragment) getSupportFragmentManager()
                .findFragmentById(R.id.container);
        boolean isHandled = false;
        if (fragment != null) {
            isHandled = fragment.onBackPressed();
        }
        if (!isHandled) {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
            } else {
                if (getNavigationDrawer().isDrawerOpen()) {
                    if (AppManager.getPrefs().quitOnBack()) {
                        finishApplication();
                    } else {
                        getNavigationDrawer().closeDrawer();
                    }
                } else {
                    getNavigationDrawer().openDrawer();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        BroadcastManager.unregisterLocalReceiver(broadcastReceiver);
    }

    @Override
    public boolean onClickProduct(Product product, long orderItemId) {
        boolean result = true;
        // Leaves and units groups open the product slider with order id 0; plain groups return
        // false.
        if (!product.isGroup || product.isUnitsGroup) {
            replaceMainFragment(ProductsSliderFragment.newInstance(product.trId, 0L, orderItemId), true);
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public boolean onLongClickProduct(Product product, long orderItemId) {
        // A long press opens the slider even for groups.
        replaceMainFragment(ProductsSliderFragment.newInstance(product.trId, 0L, orderItemId), true);
        return false;
    }

    @Override
    public boolean onClickProduct(String strProductId, long orderId, long orderItemId) {
        boolean result = false;
        Product product = logic.getProductById(strProductId);
        // Product lookup by string id is checked first, so a missing product shows an error and
        // returns false.
        if (!product.isExist()) {
            showErrorToast(getString(R.string.product_not_found));
        } else {
            replaceMainFragment(ProductsSliderFragment.newInstance(strProductId, orderId, orderItemId), true);
            result = true;
        }
        return result;
    }

    @Override
    public boolean onClickOrder(Order order) {
        replaceMainFragment(OrderFragment.newInstance(order.id, false), true);
        return true;
    }

    @Override
    public boolean onActionAddOrder(Order newOrder) {
        boolean isTransferItems = AppManager.getPrefs().getTransferItemsOnReadMarkers() != TransferItemsPref.DISABLED;
        if (newOrder.location > 0 || isTransferItems) {
            logic.addOrder(newOrder);
            replaceMainFragment(OrderFragment_.newInstance(newOrder.id, !isTransferItems), true);
        } else {
            replaceMainFragment(LocationsFragment.newInstance(this, LocationsFragment.MODE_TABLES, null, true), true);
        }
        return false;
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "broadcast_database_updated":
                    // A change to the "personal" table can remove the current person, so the login
                    // check runs again.
                    ArrayList<String> tableNames = intent.getStringArrayListExtra("extra_updated_tables");
                    if (tableNames.contains("personal")) {
                        checkPerson();
                    }
                    break;
                case "broadcast_new_messages_received":
                    // No notice while the messages screen is already showing.
                    if (getMainFragmentType() != TraktirFragment.CONTENT_TYPE_MESSAGES) {
                        ArrayList<Message> newMessagesIds = intent.getParcelableArrayListExtra("extra_messages_ids");
                        if (newMessagesIds.size() > 0) {
                            showNewMessagesToast(newMessagesIds.size());
                        }
                    }
                    break;
                case "broadcast_user_bind":
                    BindWaiterResult bindWaiterResult = intent.getParcelableExtra("extra_bind_waiter_result");
                    boolean success = false;
                    String str = getString(R.string.authorization_rejected) + "\n";
                    // Each rejected code adds its own reason under the rejection line; 1 is
                    // success, and unlisted codes give only the rejection line.
                    switch (bindWaiterResult.getResult()) {
                        case 0:
                            str += getString(R.string.connection_not_available);
                            break;
                        case 2:
                            str += getString(R.string.license_not_available);
                            break;
                        case 8:
                            str += getString(R.string.unknown_error);
                            break;
                        case 16:
                            str += getString(R.string.wrong_waiter);
                            break;
                        case 64:
                            str += getString(R.string.server_not_responding);
                            break;
                        case 4:
                            str += getString(R.string.waiter_not_found);
                            break;
                        case 32:
                            str += getString(R.string.server_disconnect_user);
                            break;
                        case 1:
                            success = true;
                            break;

                    }
                    // The progress dialog from onPinCodeResult is dismissed whatever the result,
                    // allowing state loss as the receiver can run after state is saved.
                    ProgressDialogFragment progressDialog = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag(PROGRESS_DIALOG_TAG);
                    if (progressDialog != null && !progressDialog.isDismissed()) {
                        progressDialog.dismissAllowingStateLoss();
                    }
                    if (success) {
                        onAuthorizationSuccess();
                    } else {
                        Toast toast = Toast.makeText(context, str, Toast.LENGTH_LONG);
                        toast.show();
                        // On failure the person is cleared so checkPerson asks for a PIN again.
                        AppManager.setPerson(null);
                        checkPerson();
                    }
                    break;
                case "broadcast_settings_updated":
                    ArrayList<String> settingNames = intent.getStringArrayListExtra("extra_settings");
                    // Only a change to "rotation_sensor_active" reapplies orientation.
                    if (settingNames.contains("rotation_sensor_active")) {
                        initRotationSettings();
                    }
                    break;
            }
        }
    };

    @Override
    protected boolean hasBackStack() {
        TraktirFragment fragment = (TraktirFragment) getSupportFragmentManager()
                .findFragmentById(R.id.container);

        boolean result = false;
        if (fragment != null) {
            result = fragment.hasBackStack();
        }
        return result;
    }

    /**
     * Returns true only when both a fragment and an action bar exist; an icon of 0 keeps the
     * previous icon.
     */
    private boolean updateTitle() {
        boolean result = false;
        TraktirFragment fragment = getMainFragment();
        if (fragment != null) {
            ActionBar bar = getSupportActionBar();
            if (bar != null) {
                bar.setTitle(fragment.getTitle());
                bar.setSubtitle(fragment.getSubtitle());
                int icon = fragment.getIcon();
                if (icon != 0) {
                    bar.setIcon(icon);
                }
                result = true;
            }

        }
        return result;
    }

    @Override
    public boolean updateTitleRequest(TraktirFragment fragment) {
        // The home/up button is refreshed for any caller, but only the current main fragment may
        // set the title, so background fragments cannot overwrite it.
        updateHomeUpButton();
        if (fragment == getMainFragment()) {
            return updateTitle();
        } else {
            return false;
        }
    }


    @Override
    public boolean onClickMessage(Message message) {
        boolean result = true;
        Order order = logic.getOrder(message);
        // The message's order must exist and not be closed, then pass the access check, before it
        // opens.
        if (order.isExist() && order.status != Order.STATUS_CLOSED) {
            if (logic.isOrderAccessPossible(order, AppManager.getPerson())) {
                replaceMainFragment(OrderFragment_.newInstance(order.id, false), true);
            } else {
                showToast(new ToastMessage(getString(R.string.no_permissions), ToastMessage.ALERT));
                result = false;
            }
        } else {
            showToast(new ToastMessage(getString(R.string.order_closed), ToastMessage.INFO));
            result = false;
        }
        return result;
    }

    @Override
    public boolean onCloseOrder(Order order, boolean deleteOrder) {
        // Deletion needs both the request and permission from isDeleteOrderPossible.
        if (logic.isDeleteOrderPossible(order) && deleteOrder) logic.deleteOrder(order.id, false);

        if (AppManager.getPrefs().getTransferItemsOnReadMarkers() != TransferItemsPref.DISABLED) {
            Order virtualOrder;
            // In transfer mode the screen falls back to an open order at an empty Location,
            // reusing the first one or creating it, as the new root.
            final List<Order> orders = logic.getOpenedOrdersByLocation(new Location());
            if (Utils.isEmpty(orders)) {
                virtualOrder = logic.createOrder();
                logic.addOrder(virtualOrder);
            } else {
                virtualOrder = orders.get(0);
            }
            clearBackStack();
            replaceMainFragment(OrderFragment_.newInstance(virtualOrder.id, false), false);
        } else {
            // Otherwise it leaves the order only after deletion or when close-on-sync is on,
            // popping the back stack or making orders the root.
            if (deleteOrder || AppManager.getPrefs().isCloseOrderOnSync()) {
                try {
                    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        getSupportFragmentManager().popBackStack();
                    } else {
                        onNavItemSelected(TraktirFragment.CONTENT_TYPE_ORDERS);
                    }
                } catch (IllegalStateException e) {
                    // An IllegalStateException from navigation is logged and the order still
                    // counts as closed.
                    Log.e(getApplication().getPackageName(), e.getMessage() + " in MainActivity.onCloseOrder");
                }
            }
        }
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(int pos, long id) {
        TraktirFragment fragment = getMainFragment();
        boolean navHandled = false;
        if (fragment instanceof OrdersFragment) {
            final Person person = personsNavAdapter.getItem(pos);
            final String curPinHash = ((OrdersFragment) fragment).getPinHashFilter();
            if (!curPinHash.equalsIgnoreCase(person.pinHash)) {
                final OrdersFragment ordersFragment = (OrdersFragment) fragment;
                ordersFragment.setPinHashFilter(person.pinHash);
                navHandled = true;
            }
        }
        return navHandled;
    }

    @Override
    public void onDecode(String result) {
        // Scanned text is looked up as an "NFC" marker, so a code acts like a tag: tables and
        // waiters take their NFC paths, other entity tables are ignored, and an unknown marker
        // takes the unbound-tag path.
        Entity relatedObject = logic.getEntityByMarker(result, "NFC");
        if (relatedObject != null) {
            switch (relatedObject.getTableName()) {
                case "locations":
                    onNfcTableFound((Location) relatedObject);
                    break;
                case "personal":
                    onNfcWaiterFound((Person) relatedObject);
                    break;
            }
        } else {
            onNfcUnknownFound(result);
        }
    }
}
