package ru.britezo.traktir.waiter;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import ru.britezo.traktir.waiter.content.BroadcastManager;
import ru.britezo.traktir.waiter.database.TraktirLogic;
import ru.britezo.traktir.waiter.preferences.PrefManager;
import ru.britezo.traktir.waiter.server.BindWaiterResult;
import ru.britezo.traktir.waiter.tasks.ResetDataTask;
import stub.server.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app in tests as its host and its user would: the stand-in server, the connection
 * settings, the launcher activity, the service the app asks for, and the waits for its threads.
 */
public class AppDriver {
    public static final String ANNA_PIN = "1234";
    public static final String ANNA_HASH = "81dc9bdb52d04dc20036dbd8313ed055";

    public final StubServer server;
    public ActivityController<MainActivity_> main;
    public ServiceController<MainService> service;

    /** Starts the stand-in server and stores the connection settings as SettingsActivity saves them. */
    public AppDriver() throws Exception {
        AppManager.setPerson(null);
        // Croutons show one at a time, and an earlier test's would hold the queue.
        Crouton.cancelAllCroutons();
        server = new StubServer(0);
        AppManager.getPrefs().setServerUrl(server.getUrl());
        AppManager.getPrefs().setBrandName("demo");
        AppManager.getPrefs().setBrandPassword("demo");
        AppManager.getPrefs().setRestaurantKey(101);
        AppManager.getPrefs().setLocalServer(true);
        AppManager.getPrefs().setFirstRun(false);
    }

    public TraktirLogic logic() {
        return TraktirLogic.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Registers the device and loads the restaurant, as saving the settings does. */
    public AppDriver load() {
        new ResetDataTask(RuntimeEnvironment.getApplication(), false, null).run();
        assertTrue(logic().isBrandLoaded());
        return this;
    }

    /** Starts the launcher activity as Android does. */
    public MainActivity_ startMain() {
        main = Robolectric.buildActivity(MainActivity_.class).setup();
        idle();
        return main.get();
    }

    /**
     * Starts the service that the app asked for, once the settings stored so far have reached the
     * app, and waits until its WebSocket is open and the polling that the opening starts is over:
     * its authorization check found nobody signed in, and a person handed in now stays signed in
     * until the next poll, 30 s on.
     */
    public MainService startService() throws Exception {
        settingsDelivered();
        final int loads = server.getRequestCount("/trwaiter/get_brand");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service = Robolectric.buildService(MainService.class, intent == null ? new Intent() : intent).create().startCommand(0, 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MainService.isWSActive() && server.getRequestCount("/trwaiter/get_brand") > loads;
            }
        });
        return service.get();
    }

    /** Waits until PrefManager has broadcast the settings changed so far, as it does every 2 s. */
    public static void settingsDelivered() throws Exception {
        final Field changed = PrefManager.class.getDeclaredField("changedSettings");
        changed.setAccessible(true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((List<?>) changed.get(AppManager.getPrefs())).isEmpty();
            }
        });
    }

    /** Types the PIN on the PIN dialog and confirms it. */
    public void typePin(String pin) {
        View root = pinDialog().getView();
        for (char digit : pin.toCharArray()) {
            root.findViewWithTag(String.valueOf(digit)).performClick();
        }
        root.findViewById(R.id.confirm).performClick();
        idle();
    }

    public DialogFragment pinDialog() {
        return (DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("pin_code_dialog");
    }

    /**
     * Signs a waiter in from behind the licence check: the test hands the app the bind result that
     * a licensed server would give. Without the service the PIN is typed on the PIN dialog; with
     * it, whose bind would be refused, the test hands the app the person itself.
     */
    public void signIn(String pin) {
        if (service == null) {
            typePin(pin);
        } else {
            AppManager.setPerson(logic().getPersonByPinCode(pin, null));
            pinDialog().dismiss();
        }
        bindResult(BindWaiterResult.RESULT_OK);
    }

    /** Hands the app a bind result, as MainService broadcasts the server's answer. */
    public void bindResult(int result) {
        BroadcastManager.sendLocalBroadcast(new Intent("broadcast_user_bind")
                .putExtra("extra_bind_waiter_result", new BindWaiterResult(result)));
        idle();
    }

    /** Runs what is due on the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits, bounded, for the app's threads and the server, running the main thread meanwhile
     * with its clock moving as the wait goes on.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        idle();
    }

    /** Every text that a view tree shows, in order. */
    public static String texts(View view) {
        StringBuilder text = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).getText().length() > 0) {
                text.append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    text.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return text.toString();
    }

    /**
     * Stops what the test started, and lets what it left running finish, so that none of it
     * reaches the next test: the activity's receivers, pending settings, the service's threads.
     */
    public void close() {
        try {
            stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void stop() throws Exception {
        try {
            if (service != null) {
                MainService running = service.get();
                service.destroy();
                for (Field field : MainService.class.getDeclaredFields()) {
                    if (ExecutorService.class.isAssignableFrom(field.getType())) {
                        field.setAccessible(true);
                        ExecutorService executor = (ExecutorService) field.get(running);
                        if (executor != null) {
                            executor.awaitTermination(15, TimeUnit.SECONDS);
                        }
                    }
                }
            }
            // Destroyed after the service, so that what its last work broadcasts finds the screens
            // alive.
            if (main != null) {
                main.pause().stop().destroy();
            }
            settingsDelivered();
        } finally {
            server.stop();
            AppManager.setPerson(null);
        }
    }
}
