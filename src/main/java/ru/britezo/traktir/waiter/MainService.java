/*
 * Runs as a background Android service that keeps the waiter app in step with its server. onCreate
 * registers one local broadcast receiver, then starts a set of single-thread executors and an
 * optional timer. The executors handle device registration, a WebSocket watchdog, queued message
 * and favorite sync, log upload and background sync attempts. The timer brings up the pincode
 * screen when an app that is not allowed is in front. Broadcasts from the app and typed JSON
 * messages from the socket become tasks on mainExecutor or loadMessagesExecutor. Once the socket
 * opens, a polling task re-broadcasts the authorization, new-message and brand requests. onDestroy
 * undoes each step, and the static flags isActive and isWSActive report the state to other
 * classes.
 */
package ru.britezo.traktir.waiter;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import ru.britezo.traktir.waiter.content.BroadcastManager;
import ru.britezo.traktir.waiter.database.SmartCursor;
import ru.britezo.traktir.waiter.database.TraktirLogic;
import ru.britezo.traktir.waiter.database.entity.Brand;
import ru.britezo.traktir.waiter.database.entity.Favorite;
import ru.britezo.traktir.waiter.database.entity.Message;
import ru.britezo.traktir.waiter.database.entity.Person;
import ru.britezo.traktir.waiter.database.helpers.OrderSendEvent;
import ru.britezo.traktir.waiter.database.helpers.SyncEntity;
import ru.britezo.traktir.waiter.helpers.Utils;
import ru.britezo.traktir.waiter.preferences.PrefManager;
import ru.britezo.traktir.waiter.preferences.RegistrationInfo;
import ru.britezo.traktir.waiter.server.BindWaiterResult;
import ru.britezo.traktir.waiter.server.ServerCommunication;
import ru.britezo.traktir.waiter.server.ServerConnection;
import ru.britezo.traktir.waiter.server.exceptions.OrderSyncFaultException;

/**
 * The service is started and never bound. Network and database work runs on its own executors,
 * while the receiver and the socket handler only queue tasks or send broadcasts.
 */
public class MainService extends Service {

    private final ServerCommunication webService = new ServerCommunication();
    private final ServerConnection servConnection = new ServerConnection();
    /**
     * One shared instance, so the broadcast_get_brand branch can compare the date of the last
     * requested load with the current one. setBrandDate on it changes what its next run requests.
     */
    LoadBrandRunnable loadBrandRunnable = new LoadBrandRunnable();
    /**
     * Failed log sends are counted against this limit. The counter is reset only when
     * startLogSendExecutor runs again.
     */
    private static final int SEND_EVENTS_MAX_ATTEMPTS = 5;
    private Timer blockingTimer; // таймер для блокировки активити
    private TraktirLogic logic;

    /**
     * Static so other classes can check it without a service reference. It is true from the end of
     * onCreate until onDestroy begins.
     */
    private static boolean isActive = false;
    /**
     * Set by the connection handler's onOpen and onClose, and cleared again in onDestroy.
     */
    private static boolean isWSActive = false;
    private ExecutorService mainExecutor;
    private ScheduledExecutorService registerDeviceExecutor;
    private ExecutorService loadMessagesExecutor;
    private ScheduledExecutorService checkServerConnectionExecutor;
    private ScheduledExecutorService userSessionExecutor;
    private ScheduledExecutorService servPollingExecutor;
    /**
     * The current polling schedule, kept so that a reopened socket cancels it before a new one is
     * scheduled.
     */
    private ScheduledFuture servPollingTask;
    /**
     * The last brand-load future. It is null before the first request, and also when addTask found
     * mainExecutor shut down.
     */
    private Future loadBrandTask;
    private ScheduledExecutorService logSendExecutor;
    private int sendEventsAttempts = 0;
    private ScheduledExecutorService syncFavoritesExecutor;
    private ScheduledExecutorService syncMessagesExecutor;
    private ScheduledExecutorService syncAttemptsExecutor;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so clients can only start the service.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Asks the system to restart the service after it is killed, without promising that
        // onStartCommand is called again. Nothing here reads the intent; all setup lives in
        // onCreate.
        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before initExecutors, which reads the pending message, favorite and brand
        // sync data from it.
        logic = TraktirLogic.getInstance(this);

        // The receivers come first: the WebSocket watchdog starts in initExecutors, and the poll
        // that an opened socket starts at once broadcasts to them.
        initBroadcastReceivers();

        initExecutors();

        // Does nothing unless app blocking is switched on in the preferences.
        initBlockingTimer();

        // Set last, so isActive turns true only after the receivers, executors and timer are in
        // place.
        setServiceActive(true);
    }

    private void initBlockingTimer() {
        // With blocking off, blockingTimer stays null, and stopBlockingTimer accepts that.
        if (!AppManager.getPrefs().isAnotherAppsBlocking()) {
            return;
        }

        final TimerTask checkTimer = new TimerTask() {
            @Override
            public void run() {
                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                // Takes the first of at most one running task, the one in front, and reads the
                // package of its top activity.
                ActivityManager.RunningTaskInfo topTask = am.getRunningTasks(1).get(0);
                String foregroundApp = topTask.topActivity.getPackageName();

                boolean isBlocked = isBlockRequired(foregroundApp);
                // The isOpen check stops a second pincode screen from being stacked on each tick
                // while one is already shown. temp_package tells it which package triggered the
                // lock.
                if (isBlocked && !PincodeActivity.isOpen) {
                    Intent dialogIntent = new Intent(getBaseContext(), PincodeActivity.class);
                    dialogIntent.putExtra("temp_package", foregroundApp);
                    // NEW_TASK is needed because the activity is started from a service context,
                    // not from an activity.
                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MainService.this.getApplication().startActivity(dialogIntent);
                }
            }
        };

        blockingTimer = new Timer();
        // The first check runs at once, then every POLLING_CHECK_BLOCK_APPS ms on the Timer's own
        // thread.
        blockingTimer.schedule(checkTimer, 0, AppManager.POLLING_CHECK_BLOCK_APPS);
    }

    /**
     * A package is blocked only if blocking is on, it is not in the unblocked list, and it is not
     * the single temporarily unblocked app. With the list {a} and temp app b, package c is blocked
     * and a and b are not. Because the preference is checked again here, switching blocking off
     * stops the blocking on the next tick.
     */
    private boolean isBlockRequired(String appName) {
        boolean isBlocked = false;
        if (AppManager.getPrefs().isAnotherAppsBlocking() && !logic.getUnblockedApps().contains(appName)
                && !appName.equals(logic.getTempUnblockApp())) {
            isBlocked = true;
        }

        return isBlocked;
    }

    private void initExecutors() {
        // Runs brand loads, brand sync, authorization checks and waiter binding one at a time, in
        // submission order.
        mainExecutor = Executors.newSingleThreadExecutor();

        // A separate queue, so message loads do not wait behind brand work on mainExecutor.
        loadMessagesExecutor = Executors.newSingleThreadExecutor();

        // Registration is started first; the watchdog below reconnects only once the device is
        // registered.
        toggleDeviceRegistrationExecutor();

        // Nothing is scheduled here until the web socket opens, see toggleServerPollingTask. It
        // must exist before the watchdog below first connects.
        servPollingExecutor = Executors.newSingleThreadScheduledExecutor();

        checkServerConnectionExecutor = Executors.newSingleThreadScheduledExecutor();
        // Ticks at once, then every POLLING_CHECK_WS_CONNECTION ms. Registration first runs after
        // 5 ms, so on a first start the opening tick usually finds the device unregistered and
        // does nothing.
        checkServerConnectionExecutor.scheduleWithFixedDelay(checkServerConnectionRunnable, 0, AppManager.POLLING_CHECK_WS_CONNECTION, TimeUnit.MILLISECONDS);

        syncMessagesExecutor = Executors.newSingleThreadScheduledExecutor();
        // Fills the queue from the stored messages before the first run at delay 0, so stored
        // items marked for sync are sent without waiting for a database broadcast.
        startSyncMessages(logic.getSyncMessages());
        syncMessagesExecutor.scheduleWithFixedDelay(syncMessagesRunnable, 0, AppManager.POLLING_SYNC_MESSAGES, TimeUnit.MILLISECONDS);

        syncFavoritesExecutor = Executors.newSingleThreadScheduledExecutor();
        startSyncFavorites(logic.getSyncFavorites());
        syncFavoritesExecutor.scheduleWithFixedDelay(syncFavoritesRunnable, 0, AppManager.POLLING_SYNC_FAVORITES, TimeUnit.MILLISECONDS);

        // Both helpers read their settings from the preferences, and the receiver calls them again
        // when those settings change.
        startLogSendExecutor();

        startSyncAttemptsExecutor();

        // Sends the stored brand, if any. SyncBrandRunnable ignores a null brand or one without
        // data.
        addTask(mainExecutor, new SyncBrandRunnable(logic.getSyncBrand()));
    }

    private void startLogSendExecutor() {
        // The old executor is shut down before it is replaced. A period of 0 leaves log sending
        // off. The period is in minutes, while the other schedules here use milliseconds.
        shutdownExecutor(logSendExecutor);
        if (AppManager.getPrefs().getLogSendPollingPeriod() > 0) {
            sendEventsAttempts = 0;
            logSendExecutor = Executors.newSingleThreadScheduledExecutor();
            logSendExecutor.scheduleWithFixedDelay(sendLogRunnable, 0, AppManager.getPrefs().getLogSendPollingPeriod(), TimeUnit.MINUTES);
        }
    }

    private void toggleDeviceRegistrationExecutor() {
        shutdownExecutor(registerDeviceExecutor);
        registerDeviceExecutor = Executors.newSingleThreadScheduledExecutor();
        // First run after 5 ms, then repeated. The runnable shuts this executor down itself once
        // the device is registered.
        registerDeviceExecutor.scheduleWithFixedDelay(registerDeviceRunnable, 5, AppManager.POLLING_SERVER_DEVICE_REGISTRATION, TimeUnit.MILLISECONDS);
    }

    /**
     * Restarts the session countdown. The first run comes after a full POLLING_USER_SESSION, so
     * each successful bind or start-sync broadcast delays the forced logout by a full period from
     * that moment.
     */
    private void toggleUserSessionExecutor() {
        shutdownExecutor(userSessionExecutor);
        userSessionExecutor = Executors.newSingleThreadScheduledExecutor();
        userSessionExecutor.scheduleWithFixedDelay(checkUserSessionRunnable, AppManager.POLLING_USER_SESSION, AppManager.POLLING_USER_SESSION,
                TimeUnit.MILLISECONDS);
    }

    /**
     * All listed actions go to the single receiver below. The receiver is unregistered in
     * onDestroy.
     */
    private void initBroadcastReceivers() {
        BroadcastManager.registerLocalReceiver(broadcastReceiver,
                "broadcast_new_messages_received",
                "broadcast_message_notify",
                "broadcast_server_has_new_messages",
                "broadcast_load_old_messages",
                "broadcast_get_brand",
                "broadcast_user_authorized",
                "broadcast_database_updated",
                "broadcast_start_sync",
                "broadcast_settings_updated",
                "broadcast_user_bind",
                "broadcast_check_authorization");
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getAction()) {

                case "broadcast_check_authorization":
                    addTask(mainExecutor, checkAuthorizationRunnable);
                    break;

                case "broadcast_user_bind":
                    BindWaiterResult bindResult = intent.getParcelableExtra("extra_bind_waiter_result");
                    // 1 is the result BindWaiterRunnable also treats as a successful bind; any
                    // other result leaves the session timer as it is.
                    if (bindResult.getResult() == 1) {
                        toggleUserSessionExecutor();
                    }
                    break;

                case "broadcast_settings_updated":
                    ArrayList<String> settings = intent.getStringArrayListExtra("extra_settings");

                    // A change of server URL or brand credentials reloads the global parameters
                    // and points webService at the new URL.
                    if (settings.contains("server_url")
                            || settings.contains("brand_name")
                            || settings.contains("brand_password")) {
                        webService.loadGlobalParameters();
                        webService.setURL(AppManager.getPrefs().getServerUrl());
                    }

                    if ((settings.contains("ws_host"))
                            || settings.contains("ws_port")) {
                        // A new host or port only takes effect through a fresh connection, so the
                        // socket is closed and reopened.
                        toggleWSConnection();
                    }

                    if (settings.contains("switch_block")) {
                        // Stopping first and then starting again means switching the option either
                        // way takes effect; initBlockingTimer creates no timer if blocking is now
                        // off.
                        stopBlockingTimer();
                        initBlockingTimer();
                    }

                    if (settings.contains("log_send_polling_time")) {
                        startLogSendExecutor();
                    }

                    if (settings.contains("background_sync_attempts_count")) {
                        startSyncAttemptsExecutor();
                    }

                    break;

                case "broadcast_start_sync":
                    // The brand from the broadcast is synced, and the session countdown restarts.
                    Brand syncBrand = intent.getParcelableExtra("extra_brand");
                    addTask(mainExecutor, new SyncBrandRunnable(syncBrand));
                    toggleUserSessionExecutor();
                    break;

                case "broadcast_database_updated":
                    List<String> tables = intent.getStringArrayListExtra("extra_updated_tables");
                    // Only the items carried in the broadcast are queued. addMessage and
                    // addFavorite replace a queued copy that has the same id.
                    if (tables.contains("messages")) {
                        ArrayList<Message> messages = intent.getParcelableArrayListExtra("extra_messages_ids");
                        startSyncMessages(messages);
                    }
                    if (tables.contains("favorites")) {
                        ArrayList<Favorite> favorites = intent.getParcelableArrayListExtra("extra_favorites");
                        startSyncFavorites(favorites);
                    }
                    break;

                case "broadcast_new_messages_received":
                    handleNewMessages();
                    break;

                case "broadcast_get_brand":
                    // A stored date of 0 always triggers a load, whatever state the previous task
                    // is in.
                    long brandDate = AppManager.getPrefs().getDateUpdate();

                    // если запрос на получение меню еще не начат или он уже завершен или дата запроса ранее текущей
                    if (loadBrandTask == null || loadBrandTask.isCancelled() || loadBrandTask.isDone()
                            || loadBrandRunnable.getBrandDate() < brandDate || brandDate == 0) {

                        // If a load for date 100 is still running and the preferences now hold
                        // 200, a new load for 200 is queued. If they still hold 100, nothing is
                        // queued.
                        loadBrandRunnable.setBrandDate(brandDate);
                        // The future is kept for the next check. A null return from a shut-down
                        // executor counts as "not started" there.
                        loadBrandTask = addTask(mainExecutor, loadBrandRunnable);
                    }

                    break;

                case "broadcast_user_authorized":

                    final String personPinHash = intent.getStringExtra("extra_person_pin_hash");

                    // Binding needs a network call, so it runs on mainExecutor and reports back
                    // through a broadcast.
                    addTask(mainExecutor, new BindWaiterRunnable(personPinHash));
                    break;

                case "broadcast_load_old_messages":

                    // 0 is passed as the anchor when the broadcast carries no messages.
                    long controlMessageId = 0;
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        ArrayList<Message> controlMessages = extras.getParcelableArrayList("extra_messages_ids");
                        if (!Utils.isEmpty(controlMessages)) {
                            // Only the first message in the list is used as the anchor for loading
                            // older messages.
                            controlMessageId = controlMessages.get(0).id;
                        }
                    }

                    // Loads MESSAGES_LOAD_PORTION messages before the anchor message.
                    addTask(loadMessagesExecutor, new LoadMessagesRunnable(AppManager.MESSAGES_LOAD_PORTION, ServerCommunication.TimeUnit.BEFORE,
                            controlMessageId));
                    break;

                case "broadcast_server_has_new_messages":

                    // Loads up to 30 messages newer than the newest stored one when the load runs,
                    // so a load queued behind another does not fetch its messages again.
                    addTask(loadMessagesExecutor, new LoadMessagesRunnable(AppManager.MESSAGES_LOAD_PORTION, ServerCommunication.TimeUnit.AFTER, 0));
                    break;

                case "broadcast_message_notify":
                    // Without a title no notification is shown. A missing PendingIntent is handled
                    // in addMessageNotification.
                    String title = intent.getStringExtra("extra_title");
                    PendingIntent notifyIntent = intent.getParcelableExtra("extra_pending_intent");

                    if (title != null) {
                        addMessageNotification(title, notifyIntent);
                    }
                    break;
            }
        }
    };

    /**
     * Runs logic.startSyncAttempt on the schedule set in startSyncAttemptsExecutor.
     */
    private Runnable syncAttemptRunnable = new Runnable() {
        @Override
        public void run() {
            logic.startSyncAttempt();
        }
    };

    private Runnable serverPollingRunnable = new Runnable() {
        @Override
        public void run() {
            // Each polling tick sends three broadcasts. The receiver turns them into an
            // authorization check, a load of new messages and a brand load, and the brand load is
            // subject to the date check.
            BroadcastManager.sendLocalBroadcast("broadcast_check_authorization",
                    "broadcast_server_has_new_messages", "broadcast_get_brand");
        }
    };

    private Runnable checkUserSessionRunnable = new Runnable() {
        @Override
        public void run() {
            // When the session countdown runs out, a signed-in person is logged out. With nobody
            // signed in, it does nothing.
            if (AppManager.getPerson().isExist()) {
                logic.logoutUser(true);
            }
        }
    };

    Runnable checkServerConnectionRunnable = new Runnable() {
        // Counts ticks since the last reconnect. With an active connection, ticks 1 to 10 do
        // nothing and tick 11 reconnects and resets the count. With an inactive connection, the
        // next tick reconnects. Both cases need a registered device.
        private int attempts = 0;

        @Override
        public void run() {
            try {
                // переподключение к web-сокету, если соединение неактивно или прошло более 10 проверок
                attempts++;
                if (!(servConnection.isConnectionActive() && attempts <= 10) && AppManager.getPrefs().isDeviceRegistered()) {
                    toggleWSConnection();
                    attempts = 0;
                }
            } catch (Exception e) {
                // The exception is caught inside run because scheduleWithFixedDelay stops all
                // later runs once a task throws.
                e.printStackTrace();
            }
        }
    };

    // загрузчик меню с сервера
    private class LoadBrandRunnable implements Runnable {
        /**
         * Starts at 0 until the first broadcast_get_brand sets the date from the preferences.
         */
        private long brandDate = 0;

        public long getBrandDate() {
            return brandDate;
        }

        public void setBrandDate(long brandDate) {
            this.brandDate = brandDate;
        }

        @Override
        public void run() {
            try {
                if (AppManager.isOnline()) {
                    // Requests the brand from the server using the stored date and hands the
                    // result to logic.loadBrand. Offline, the tick is skipped.
                    Brand brand = webService.getBrand(getBrandDate());
                    logic.loadBrand(brand, false);
                }
            } catch (Exception e) {
                // A failure is only logged; the next broadcast_get_brand tries again.
                e.printStackTrace();
            }
        }
    }

    private Runnable checkAuthorizationRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (AppManager.isOnline()) {
                    Person person = AppManager.getPerson();
                    // Only a signed-in person is checked, and the person is logged out when the
                    // server rejects their pinHash.
                    if (person.isExist() && !webService.checkAuthorization(person.pinHash)) {
                        logic.logoutUser(true);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * favoritesQueue collects items from addFavorite, and toSync holds the batch being sent by
     * run.
     */
    private class SyncFavoritesRunnable implements Runnable {

        private final List<Favorite> favoritesQueue = new ArrayList<>(),
                toSync = new ArrayList<>();

        @Override
        public void run() {
            if (hasFavoritesToSync() && AppManager.isOnline() && AppManager.getPerson().isExist()) {
                // The batch is moved into toSync before the network call. On failure it is
                // appended back, after anything queued meanwhile. Offline or with no signed-in
                // person, nothing is sent and the items stay queued.
                // The queue is filled on the main thread, so it is only touched under this lock.
                synchronized (this) {
                    toSync.addAll(favoritesQueue);
                    favoritesQueue.clear();
                }
                // syncFavorites reports success as a boolean. Only then does logic confirm exactly
                // the batch that was sent.
                if (webService.syncFavorites(toSync)) {
                    logic.confirmSyncFavorites(toSync);
                } else {
                    synchronized (this) {
                        favoritesQueue.addAll(toSync);
                    }
                }

                // Emptied after each attempt, so the next run builds its batch from the queue
                // alone.
                toSync.clear();
            }
        }

        /**
         * Counts the batch in flight as well, so items count as pending until the attempt ends.
         */
        private synchronized boolean hasFavoritesToSync() {
            return toSync.size() > 0 || favoritesQueue.size() > 0;
        }

        /**
         * Keeps at most one queued copy per id, and the newest copy goes to the end. For example,
         * [A(1), B(2)] plus A'(1) becomes [B, A'].
         */
        public synchronized void addFavorite(Favorite newFavorite) {
            for (Favorite favorite : favoritesQueue) {
                if (favorite.id == newFavorite.id) {
                    favoritesQueue.remove(favorite);
                    break;
                }
            }
            favoritesQueue.add(newFavorite);
        }
    }

    private SyncFavoritesRunnable syncFavoritesRunnable = new SyncFavoritesRunnable();

    private Runnable sendLogRunnable = new Runnable() {
        @Override
        public void run() {
            // Sends every stored event in one call. On success it passes the date of the last
            // event in the list to logic.deleteEvents.
            List<OrderSendEvent> events = logic.getEvents();
            if (events.size() > 0 && AppManager.isOnline()) {
                if (webService.sendEvents(events)) {
                    logic.deleteEvents(events.get(events.size() - 1).date);
                } else {
                    sendEventsAttempts++;

                    // Failures 1 to 5 leave polling as it is. The 6th stores a period of 0, and
                    // startLogSendExecutor schedules nothing while the period is 0.
                    if (sendEventsAttempts > SEND_EVENTS_MAX_ATTEMPTS) {
                        AppManager.getPrefs().setLogSendPollingPeriod(0);
                    }
                }
            }
        }
    };

    /**
     * Works like SyncFavoritesRunnable, except that messages are sent with the signed-in person's
     * pinHash.
     */
    private class SyncMessagesRunnable implements Runnable {

        private final List<Message> messagesQueue = new ArrayList<>();
        private final List<Message> toSync = new ArrayList<>();

        @Override
        public void run() {
            if (hasMessagesToSync() && AppManager.isOnline() && AppManager.getPerson().isExist()) {
                // The queue is filled on the main thread, so it is only touched under this lock.
                synchronized (this) {
                    toSync.addAll(messagesQueue);
                    messagesQueue.clear();
                }
                // On failure the batch goes back into the queue, after any messages added while
                // the call was running.
                if (webService.syncMessages(AppManager.getPerson().pinHash, toSync)) {
                    logic.confirmSyncMessages(toSync);
                } else {
                    synchronized (this) {
                        messagesQueue.addAll(toSync);
                    }
                }
                toSync.clear();
            }
        }

        private synchronized boolean hasMessagesToSync() {
            return toSync.size() > 0 || messagesQueue.size() > 0;
        }

        /**
         * Keeps at most one queued copy per message id; the newer copy replaces the older one at
         * the end of the queue.
         */
        public synchronized void addMessage(Message newMessage) {
            for (Message message : messagesQueue) {
                if (message.id == newMessage.id) {
                    messagesQueue.remove(message);
                    break;
                }
            }
            messagesQueue.add(newMessage);
        }
    }
    private SyncMessagesRunnable syncMessagesRunnable = new SyncMessagesRunnable();

    Runnable registerDeviceRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Once the device is registered, the task shuts its own executor down, which ends
                // the periodic runs.
                if (!AppManager.getPrefs().isDeviceRegistered()) {
                    // Registration needs a connection and a non-empty server URL. An unsuccessful
                    // result is not stored, so the next tick tries again.
                    if (AppManager.isOnline() && !TextUtils.isEmpty(webService.getServerUrl())) {
                        RegistrationInfo regInfo = webService.registerDevice();
                        if (regInfo.isSuccess) {
                            AppManager.getPrefs().setRegistration(regInfo);
                        }
                    }
                } else {
                    shutdownExecutor(registerDeviceExecutor);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * count is the batch size, afterBefore is the ServerCommunication.TimeUnit direction, and
     * controlMessageId is the anchor for loading older messages.
     */
    private class LoadMessagesRunnable implements Runnable {

        int count;
        int afterBefore;
        long controlMessageId;

        private LoadMessagesRunnable(int count, int afterBefore, long controlMessageId) {
            this.count = count;
            this.afterBefore = afterBefore;
            this.controlMessageId = controlMessageId;
        }

        @Override
        public void run() {
            if (AppManager.isOnline() && AppManager.getPerson().isExist()) {
                // controlMessageId is ignored for AFTER. For BEFORE it is used as given, including
                // 0.
                long anchorId = afterBefore == ServerCommunication.TimeUnit.AFTER ? logic.getNewestMessage().id : controlMessageId;
                Message[] messages = webService.getMessages(AppManager.getPerson().pinHash, count, afterBefore, anchorId);
                // The fetched messages are handed to logic.loadMessages for storage.
                logic.loadMessages(messages);
            }
        }
    }

    /**
     * Binds the waiter identified by the pinHash and always broadcasts the result, together with
     * the pinHash, as broadcast_user_bind.
     */
    private class BindWaiterRunnable implements Runnable {
        String personPinHash;

        private BindWaiterRunnable(String personPinHash) {
            this.personPinHash = personPinHash;
        }

        @Override
        public void run() {
            Intent intent = new Intent("broadcast_user_bind");
            intent.putExtra("extra_person_pin_hash", personPinHash);

            BindWaiterResult bindResult;
            if (AppManager.isOnline()) {
                bindResult = webService.bindWaiter(personPinHash);
            } else {
                // Offline gives result 0, so listeners always receive an answer; this service's
                // receiver acts only on 1.
                bindResult = new BindWaiterResult(0);
            }
            intent.putExtra("extra_bind_waiter_result", bindResult);
            BroadcastManager.sendLocalBroadcast(intent);

            if (bindResult.getResult() == 1) {
                // After a successful bind, a load of new messages is triggered for the newly bound
                // person.
                BroadcastManager.sendLocalBroadcast("broadcast_server_has_new_messages");
            }
        }
    }

    /**
     * Queries the messages whose mes_stat is 1, newest first, and builds a
     * broadcast_message_notify from them. With 3 matches the title is the new_messages string
     * formatted with 3. With 1 match it is that message's body. If lastMessage does not exist, no
     * broadcast is sent.
     */
    private void handleNewMessages() {
        String selection = "mes_stat = 1";

        SmartCursor cur = new SmartCursor(getContentResolver().query(Message.CONTENT_URI, null,
                selection, null, "mes_date desc"));
        Message lastMessage = new Message().setBy(cur);
        int messagesCount = cur.getCount();
        // The count is read before the cursor is closed, and nothing reads the cursor afterwards.
        cur.close();

        if (lastMessage.isExist()) {

            Intent mainActivityIntent = new Intent(this, MainActivity_.class);
            mainActivityIntent.putExtra(MainActivity_.EXTRA_START_CONTENT, 1);
            PendingIntent pendingIntent = PendingIntent.getActivity(AppManager.getAppContext(), 0, mainActivityIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            String title;
            if (messagesCount > 1) {
                title = getString(R.string.new_messages, messagesCount);
            } else {
                title = lastMessage.body;
            }

            // The notification is not built here; the broadcast reaches this service's receiver,
            // which calls addMessageNotification.
            Intent notifyIntent = new Intent("broadcast_message_notify");
            notifyIntent.putExtra("extra_title", title);
            notifyIntent.putExtra("extra_pending_intent", pendingIntent);
            BroadcastManager.sendLocalBroadcast(notifyIntent);
        }
    }

    /**
     * Builds an auto-cancelling notification whose title is the given text and posts it under
     * NOTIFICATION_NEW_MESSAGE.
     */
    private void addMessageNotification(String title, PendingIntent intent) {
        NotificationCompat.Builder notifBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_menu_message)
                        .setContentTitle(title)
                        .setAutoCancel(true);

        PendingIntent contentIntent;
        if (intent != null) {
            contentIntent = intent;
        } else {
            // When the intent is null, a PendingIntent over an empty Intent is set as the content
            // intent.
            contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        notifBuilder.setContentIntent(contentIntent);

        PrefManager pref = AppManager.getPrefs();

        // Defaults are collected in a bitmask; a custom vibration pattern or ringtone is set
        // directly instead. Vibration on with an empty pattern and sound on with an empty ringtone
        // gives DEFAULT_VIBRATE | DEFAULT_SOUND. setDefaults is only called when a flag is set,
        // and vibration is skipped during a call.
        int notificationDefaults = 0;
        // если включена вибрация и званока не идет
        if (pref.isVibrationActive() && !AppManager.isCallActive()) {
            long[] vibroPattern = pref.getVibroPattern();
            if (vibroPattern != null && vibroPattern.length != 0) {
                notifBuilder.setVibrate(vibroPattern);
            } else {
                notificationDefaults |= Notification.DEFAULT_VIBRATE;
            }
        }

        // если разрешены звуки уведомления
        if (pref.isSoundActive()) {
            if (TextUtils.isEmpty(pref.getRingtoneUri())) {
                notificationDefaults |= Notification.DEFAULT_SOUND;
            } else {
                notifBuilder.setSound(Uri.parse(pref.getRingtoneUri()));
            }
        }

        // включение параметров (звуки, вибро)
        if (notificationDefaults > 0) notifBuilder.setDefaults(notificationDefaults);

        // выполнение уведомлений
        AppManager.notificationAdd(AppManager.NOTIFICATION_NEW_MESSAGE, notifBuilder.build());
    }

    private void startServerConnection() {
        // Opens the socket to the URI from the preferences; events arrive through
        // connectionHandler.
        servConnection.connect(AppManager.getPrefs().getWSURI(), connectionHandler);
    }

    /**
     * Used by the watchdog and by settings changes; it always closes before it connects.
     */
    private void toggleWSConnection() {
        stopServerConnection();
        startServerConnection();
    }

    private void stopServerConnection() {
        servConnection.close();
    }

    public static boolean isWSActive() {
        return isWSActive;
    }

    /**
     * Each socket message is JSON with an int "type". Types 1 and 11 request a brand reload, 6
     * requests new messages and 7 logs the user out. Any other type is ignored.
     */
    private ServerConnection.ConnectionHandler connectionHandler = new ServerConnection.ConnectionHandler() {
        private final String WS_KEY_TYPE = "type";
        private static final int MESSAGE_TYPE_LOAD_BRAND = 1;
        private static final int MESSAGE_TYPE_SERVER_HAS_NEW_MESSAGES = 6;
        private static final int MESSAGE_TYPE_USER_LOGOUT = 7;
        private static final int MESSAGE_TYPE_ORDER_ITEMS_ERROR = 11;

        @Override
        public void onOpen() {
            isWSActive = true;
            // Each open starts the polling schedule again, with the first tick at once.
            toggleServerPollingTask();
        }

        @Override
        public void onMessage(String message) {
            try {
                JSONObject jObject = new JSONObject(message);

                // A missing or non-numeric "type" throws JSONException, and the raw message is
                // logged.
                int type = jObject.getInt(WS_KEY_TYPE);

                switch (type) {
                    case MESSAGE_TYPE_LOAD_BRAND:
                    case MESSAGE_TYPE_ORDER_ITEMS_ERROR:
                        BroadcastManager.sendLocalBroadcast("broadcast_get_brand");
                        break;

                    case MESSAGE_TYPE_SERVER_HAS_NEW_MESSAGES:
                        BroadcastManager.sendLocalBroadcast("broadcast_server_has_new_messages");
                        break;

                    case MESSAGE_TYPE_USER_LOGOUT:
                        logic.logoutUser(true);
                        break;
                }

            } catch (JSONException e) {
                Log.e("Traktir_Waiter", "error parsing server response via web-sockets. Server response:" + message);
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onClose(int code) {
            // Only the flag is cleared; the polling schedule keeps running, and reconnecting is
            // left to the watchdog.
            isWSActive = false;
        }
    };

    /**
     * Cancelling the previous future keeps a single polling schedule alive across reconnects.
     */
    private void toggleServerPollingTask() {
        if (servPollingTask != null) {
            servPollingTask.cancel(true);
        }

        servPollingTask = servPollingExecutor.scheduleWithFixedDelay(serverPollingRunnable, 0,
                AppManager.POLLING_SERVER, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns null instead of submitting when the executor is shut down or terminated. Callers
     * that keep the future must allow for null.
     */
    private Future addTask(ExecutorService executor, Runnable task) {
        Future futureTask = null;

        if (!executor.isShutdown() && !executor.isTerminated()) {
            futureTask = executor.submit(task);
        }

        return futureTask;
    }

    @Override
    public void onDestroy() {
        // Clears the flags first, then stops the timer and the socket, so no new broadcasts come
        // from them. Only then is the receiver removed and are the executors shut down.
        setServiceActive(false);

        isWSActive = false;

        stopBlockingTimer();

        stopServerConnection();

        unregisterReceivers();

        // shutdown lets tasks already submitted finish but accepts no new ones, and addTask checks
        // for this.
        shutdownExecutors();

        super.onDestroy();
    }

    private void stopBlockingTimer() {
        if (blockingTimer != null) {
            blockingTimer.cancel();
            blockingTimer = null;
        }
    }

    private void unregisterReceivers() {
        BroadcastManager.unregisterLocalReceiver(broadcastReceiver);
    }

    private void shutdownExecutors() {
        shutdownExecutor(mainExecutor);
        shutdownExecutor(registerDeviceExecutor);
        shutdownExecutor(loadMessagesExecutor);
        shutdownExecutor(checkServerConnectionExecutor);
        shutdownExecutor(userSessionExecutor);
        shutdownExecutor(servPollingExecutor);
        shutdownExecutor(logSendExecutor);
        shutdownExecutor(syncMessagesExecutor);
        shutdownExecutor(syncFavoritesExecutor);
        shutdownExecutor(syncAttemptsExecutor);
    }

    /**
     * Skips executors that were never created, such as the session executor before any bind or the
     * log executor while its period is 0.
     */
    private void shutdownExecutor(ExecutorService executor) {
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
    }

    private static void setServiceActive(boolean flag) {
        isActive = flag;
    }

    public static boolean isActive() {
        return isActive;
    }

    /**
     * A null list is ignored. Only items marked as sync required or sync pending are queued.
     */
    private void startSyncFavorites(List<Favorite> favorites) {
        if (favorites == null) {
            return;
        }

        for (Favorite favorite : favorites) {
            if (favorite.getSyncStatus() == SyncEntity.STATUS_SYNC_REQUIRED || favorite.getSyncStatus() == SyncEntity.STATUS_SYNC_PENDING) {
                syncFavoritesRunnable.addFavorite(favorite);
            }
        }
    }

    /**
     * Messages are filtered by the same two statuses before they are queued.
     */
    private void startSyncMessages(List<Message> messages) {
        for (Message message : messages) {
            if (message.getSyncStatus() == SyncEntity.STATUS_SYNC_REQUIRED || message.getSyncStatus() == SyncEntity.STATUS_SYNC_PENDING) {
                syncMessagesRunnable.addMessage(message);
            }
        }
    }

    /**
     * A positive attempt count in the preferences turns the schedule on; 0 or less leaves it off
     * after the shutdown.
     */
    private void startSyncAttemptsExecutor() {
        shutdownExecutor(syncAttemptsExecutor);
        if (AppManager.getPrefs().getBackSyncAttempts() > 0) {
            syncAttemptsExecutor = Executors.newSingleThreadScheduledExecutor();
            syncAttemptsExecutor.scheduleWithFixedDelay(syncAttemptRunnable, 0, AppManager.POLLING_SYNC_BACKGROUND,
                    TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Sends a brand to the server. If the sync throws OrderSyncFaultException,
     * logic.confirmSyncBrand receives null as the server result.
     */
    private class SyncBrandRunnable implements Runnable {
        Brand brandToSync;

        private SyncBrandRunnable(Brand brandToSync) {
            this.brandToSync = brandToSync;
        }

        @Override
        public void run() {
            if (brandToSync != null && brandToSync.hasData()) {
                Brand serverSyncBrandResult = null;
                try {
                    serverSyncBrandResult = webService.syncBrand(brandToSync);
                } catch (OrderSyncFaultException e) {
                    e.printStackTrace();
                }

                // Called after a failed sync too, with serverSyncBrandResult still null.
                logic.confirmSyncBrand(brandToSync, serverSyncBrandResult);
            }
        }
    }
}
