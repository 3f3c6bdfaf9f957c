package ru.britezo.traktir.waiter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import ru.britezo.traktir.waiter.helpers.ToastMessage;
import ru.britezo.traktir.waiter.preferences.ConnectionSettings;
import ru.britezo.traktir.waiter.preferences.PrefManager;
import ru.britezo.traktir.waiter.tasks.ResetDataTask;
import ru.britezo.traktir.waiter.tasks.TraktirTask;
import ru.britezo.traktir.waiter.tasks.helpers.ProgressSettings;

/**
 * Connection settings: restaurant key, login, password, local server flag, server address
 * (host:port) and demo mode, typed in or read from a QR code. Saving stores them, registers the
 * device and loads the data; the screen closes once the load succeeded.
 */
public class SettingsActivity extends TraktirActivity implements TraktirTask.OnTaskFinishedListener {

    private static final int REQUEST_QR_CAPTURE = 301;
    private static final int REQUEST_RESET_DATA = 302;

    private EditText mRestaurantKey;
    private EditText mBrandName;
    private EditText mBrandPassword;
    private CheckBox mLocalServer;
    private EditText mServerUrl;
    private CheckBox mDemoMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        mRestaurantKey = (EditText) findViewById(R.id.restaurant_key);
        mBrandName = (EditText) findViewById(R.id.brand_name);
        mBrandPassword = (EditText) findViewById(R.id.brand_password);
        mLocalServer = (CheckBox) findViewById(R.id.local_server);
        mServerUrl = (EditText) findViewById(R.id.server_url);
        mDemoMode = (CheckBox) findViewById(R.id.demo_mode);

        findViewById(R.id.scan_qr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startQRCapture();
            }
        });
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
            }
        });

        // A recreated screen keeps what was typed; the views restore their own text.
        if (savedInstanceState == null) {
            PrefManager prefs = AppManager.getPrefs();
            mRestaurantKey.setText(keyToText(prefs.getRestaurantKey()));
            mBrandName.setText(prefs.getBrandName());
            mBrandPassword.setText(prefs.getBrandPassword());
            mLocalServer.setChecked(prefs.isLocalServer());
            mServerUrl.setText(prefs.getServerUrl());
            mDemoMode.setChecked(prefs.isDemoMode());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The task reports to this screen only while it is resumed, as in SettingsGuiFragment.
        TraktirTask.setContext(this, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TraktirTask.resetContext();
    }

    /**
     * Key 0 means not set and shows as an empty field.
     */
    private static String keyToText(long restaurantKey) {
        return restaurantKey != 0 ? String.valueOf(restaurantKey) : "";
    }

    private void startQRCapture() {
        Intent intent = new Intent(this, QRCaptureActivity_.class);
        intent.putExtra(QRCaptureActivity_.TITLE_RES_EXTRA, R.string.settings_scan_qr);
        intent.putExtra(QRCaptureActivity_.DESCRIPTION_RES_EXTRA, R.string.settings_qr_description);
        startActivityForResult(intent, REQUEST_QR_CAPTURE);
    }

    /**
     * The scanned string is "restKey;login;password;local(0/1);serverAddress". It only fills the
     * fields; nothing is stored until Save.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_QR_CAPTURE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                ConnectionSettings settings = new ConnectionSettings(data.getStringExtra(QRCaptureActivity.EXTRA_RESULT));
                mRestaurantKey.setText(keyToText(settings.getRestaurantKey()));
                mBrandName.setText(settings.getLogin());
                mBrandPassword.setText(settings.getPassword());
                mLocalServer.setChecked(settings.isLocalServer());
                mServerUrl.setText(settings.getServerAddress());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Stores the fields, then registers the device and loads the data. The internet is required
     * only for a server that is not local.
     */
    private void saveSettings() {
        PrefManager prefs = AppManager.getPrefs();
        prefs.setRestaurantKey(mRestaurantKey.getText().toString().trim());
        prefs.setBrandName(mBrandName.getText().toString().trim());
        prefs.setBrandPassword(mBrandPassword.getText().toString());
        prefs.setLocalServer(mLocalServer.isChecked());
        prefs.setServerUrl(mServerUrl.getText().toString());
        prefs.setDemoMode(mDemoMode.isChecked());

        TraktirTask.setPs(new ProgressSettings(getString(R.string.load_data_title), getString(R.string.action_is_performed)));
        TraktirTask.startNewTask(new ResetDataTask(this, !prefs.isLocalServer(), null), this, REQUEST_RESET_DATA);
    }

    /**
     * ResetDataTask marks a complete load with an open WebSocket port as CONFIRM: its message
     * goes with the closing screen. Any other result stays on this screen as a crouton.
     */
    @Override
    public void onTaskFinished(int requestID, Object resultData) {
        if (requestID == REQUEST_RESET_DATA) {
            ToastMessage message = (ToastMessage) resultData;
            if (message != null && message.getType() == ToastMessage.CONFIRM) {
                Toast.makeText(getApplicationContext(), message.getMessage(), Toast.LENGTH_LONG).show();
                finish();
            } else {
                showToast(message);
            }
        }
    }
}
