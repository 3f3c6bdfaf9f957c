package ru.britezo.traktir.waiter;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import ru.britezo.traktir.waiter.content.BroadcastManager;
import ru.britezo.traktir.waiter.dialogs.PinCodeDialog;
import ru.britezo.traktir.waiter.server.BindWaiterResult;
import stub.server.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as Android starts it on a first run, and prints what each screen
 * shows: the connection settings are typed in and saved, then the PIN is typed on the PIN dialog.
 * Not one of the tests; run it with
 * {@code mvn -q test -Dtest=StartApp -Dserver=127.0.0.1:8080 -Dpin=1234} against a running
 * stand-in server (without -Dserver it starts one of its own).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** One line a screen: its texts in order, separated by " | ". */
    private static void show(String screen, String texts) {
        System.out.println(screen + ": " + texts.trim().replaceAll("\\s*\n\\s*", " | "));
    }

    private static void show(String screen, Activity activity) {
        show(screen, AppDriver.texts(activity.getWindow().getDecorView()));
    }

    private static void show(String screen, DialogFragment dialog) {
        show(screen, AppDriver.texts(dialog.getDialog().getWindow().getDecorView()));
    }

    private static void toast() {
        if (ShadowToast.getTextOfLatestToast() != null) {
            show("Toast", ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
    }

    @Test
    public void start() throws Exception {
        String address = System.getProperty("server");
        StubServer ownServer = address == null || address.isEmpty() ? new StubServer(0) : null;
        if (ownServer != null) {
            address = ownServer.getUrl();
        }
        String pin = System.getProperty("pin", AppDriver.ANNA_PIN);
        Application application = RuntimeEnvironment.getApplication();
        ServiceController<MainService> service = null;
        System.out.println("Server " + address + ", PIN " + pin);
        try {
            // The first run: the launcher activity opens the connection settings.
            AppManager.getPrefs().setFirstRun(true);
            ActivityController<MainActivity_> main = Robolectric.buildActivity(MainActivity_.class).setup();
            AppDriver.idle();
            show("MainActivity", main.get());
            Intent next = shadowOf(main.get()).getNextStartedActivity();
            main.pause();

            ActivityController<SettingsActivity> settingsController = Robolectric.buildActivity(SettingsActivity.class, next).setup();
            final SettingsActivity settings = settingsController.get();
            ((EditText) settings.findViewById(R.id.restaurant_key)).setText("101");
            ((EditText) settings.findViewById(R.id.brand_name)).setText("demo");
            ((EditText) settings.findViewById(R.id.brand_password)).setText("demo");
            if (!((CheckBox) settings.findViewById(R.id.local_server)).isChecked()) {
                settings.findViewById(R.id.local_server).performClick();
            }
            ((EditText) settings.findViewById(R.id.server_url)).setText(address);
            show("SettingsActivity", settings);
            final View settingsWindow = settings.getWindow().getDecorView();
            final String typed = AppDriver.texts(settingsWindow);
            settings.findViewById(R.id.save).performClick();
            // Saving either closes the screen or shows its error on it.
            AppDriver.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return settings.isFinishing() || !AppDriver.texts(settingsWindow).equals(typed);
                }
            });
            toast();
            if (!settings.isFinishing()) {
                show("SettingsActivity", settings);
            }
            assertTrue("the settings were not saved", settings.isFinishing());
            settingsController.pause().stop().destroy();

            // Back on the launcher activity, with the service that it asked for.
            main.resume();
            AppDriver.idle();
            Intent serviceIntent = shadowOf(application).getNextStartedService();
            service = Robolectric.buildService(MainService.class, serviceIntent).create().startCommand(0, 1);
            AppDriver.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return MainService.isWSActive();
                }
            });
            final MainActivity_ activity = main.get();
            DialogFragment pinDialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("pin_code_dialog");
            show("PIN dialog", pinDialog);

            final BindWaiterResult[] answer = new BindWaiterResult[1];
            BroadcastManager.registerLocalReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The bind's answer names the waiter; a logout by the server names nobody.
                    if (!TextUtils.isEmpty(intent.getStringExtra("extra_person_pin_hash"))) {
                        answer[0] = intent.getParcelableExtra("extra_bind_waiter_result");
                    }
                }
            }, "broadcast_user_bind");
            View keypad = pinDialog.getView();
            for (char digit : pin.toCharArray()) {
                keypad.findViewWithTag(String.valueOf(digit)).performClick();
            }
            keypad.findViewById(R.id.confirm).performClick();
            AppDriver.idle();
            // A PIN that the dialog takes closes it and goes to the server; an unknown one stays.
            if (((PinCodeDialog) pinDialog).isDismissed()) {
                System.out.println("Waiting for the server's answer");
                AppDriver.waitFor(new Callable<Boolean>() {
                    public Boolean call() {
                        return answer[0] != null;
                    }
                });
                System.out.println("bind_waiter answered " + answer[0].getResult());
            }
            toast();
            pinDialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("pin_code_dialog");
            if (pinDialog != null && pinDialog.getDialog() != null && pinDialog.getDialog().isShowing()) {
                show("PIN dialog", pinDialog);
            } else {
                show("MainActivity", activity);
            }
        } finally {
            if (service != null) {
                service.destroy();
            }
            if (ownServer != null) {
                ownServer.stop();
            }
        }
    }
}
