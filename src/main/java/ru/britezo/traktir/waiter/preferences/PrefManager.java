/*
 * Wraps the app's private "app_preferences" SharedPreferences file with typed getters and setters,
 * one key constant per setting. Each setter goes through a commitPref helper that writes the value
 * synchronously and then queues the key name. A Timer started in the constructor sends the queued
 * names every two seconds in one local "broadcast_settings_updated" broadcast. The queue is the
 * only state shared between caller threads and the timer thread, and it is guarded by the instance
 * lock. Getters read directly and return each setting's default when the key is absent.
 */
package ru.britezo.traktir.waiter.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import ru.britezo.traktir.waiter.AppManager;
import ru.britezo.traktir.waiter.content.BroadcastManager;
import ru.britezo.traktir.waiter.helpers.Utils;

public class PrefManager {
	/**
	 * Key strings are the names stored on the device; renaming one makes previously saved values
	 * unreachable, and receivers of the settings broadcast see these same strings.
	 */
	private static final String PREFERENCES_NAME = "app_preferences";
	public static final String PREF_WS_HOST = "ws_host";
	public static final String PREF_WS_PORT = "ws_port";
	public static final String PREF_SERVER_URL = "server_url";
	public static final String PREF_DEVICE_REGISTERED = "device_registered";
	public static final String PREF_QUIT_ON_BACK_BUTTON = "quit_on_back_button";
	public static final String PREF_BLOCK_ANOTHER_APPS = "switch_block";
	public static final String PREF_DATE_UPDATE = "date_update";
	public static final String PREF_CLOSE_ORDER_ON_SYNC = "close_order_on_sync";
	public static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
	public static final String PREF_SOUND_ACTIVE = "sound_active";
	public static final String PREF_VIBRATION_ACTIVE = "vibration_active";
	public static final String PREF_SHOW_GUESTS = "show_guests_division";
	public static final String PREF_PRODUCTS_VIEW_MODE = "products_view_mode";
	public static final String PREF_SHOW_PRODUCT_ID = "show_product_id";
	public static final String PREF_ROTATION_SENS_ACTIVE = "rotation_sensor_active";
	public static final String PREF_BRAND_NAME = "brand_name";
	public static final String PREF_BRAND_PASSWORD = "brand_password";
	public static final String PREF_RESTAURANT_KEY = "restaurant_key";
	public static final String PREF_USE_NFC = "use_nfc";
	public static final String PREF_USE_IBEACON = "use_iBeacon";
	public static final String PREF_LOCAL_SERVER = "local_server";
	public static final String PREF_DEMO_MODE = "demo_mode";
	public static final String PREF_FIRST_RUN = "first_run";
	public static final String PREF_RINGTONE_URI = "ringtone_uri";
	public static final String PREF_VIBRO_PATTERN = "vibro_pattern";
	public static final String PREF_IS_PRINTER_USED = "is_mobile_printer_used";
	public static final String PREF_PRINTER_SETTINGS = "printer_settings";
	public static final String PREF_ADD_ITEMS_WITH_MULTIPLICITY = "add_items_with_multiplicity";
	public static final String PREF_TRANSFER_ITEMS_ON_READ_MARKER = "transfer_items_on_read_marker";
	public static final String PREF_TRANSFER_ITEMS_ON_READ_MARKER_2 = "transfer_items_on_read_marker_2";
	public static final String PREF_LOG_SEND_PERIOD = "log_send_polling_time";
	public static final String PREF_SYNC_ATTEMPTS_COUNT = "sync_attempts_count";
	public static final String PREF_BACKGROUND_SYNC_ATTEMPTS_COUNT = "background_sync_attempts_count";
	
	private SharedPreferences preferences;
	/**
	 * Names of keys written since the last broadcast, in write order; a key written twice before a
	 * tick appears twice.
	 */
	private ArrayList<String> changedSettings = new ArrayList<String>();
	private Timer broadcastTimer;
	private Context context;
	
	/**
	 * context must be assigned before initPreferences, which reads it; the timer starts here, so
	 * changes are reported from construction on, at most about two seconds after they are made.
	 */
	public PrefManager(Context appContext) {
		context = appContext;
		initPreferences();
		initBroadcastSendTimer();
	}
	
	private void initBroadcastSendTimer() {
		broadcastTimer = new Timer();
		// First run is immediate, then every 2000 ms on the Timer's own thread; ticks with nothing
		// queued send nothing.
		broadcastTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				// Setters queue keys from any thread, so the list is read and replaced under the
				// same lock.
				synchronized (PrefManager.this) {
					if (changedSettings.size() > 0) {
						Intent intent = new Intent("broadcast_settings_updated");
						intent.putExtra("extra_settings", changedSettings);
						BroadcastManager.sendLocalBroadcast(intent);
						// A new list is started so keys queued after this point land in the next
						// batch rather than in the one just sent.
						changedSettings = new ArrayList<String>();
					}
				}
			}
			
		}, 0, 2000);
		
	}
	
	private void initPreferences() {
		// getSharedPreferences returns the same instance for the same name within a process, so
		// separate PrefManager objects see each other's writes, though each one queues and
		// broadcasts only its own changes.
		preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Only queues the key; the timer tick does the sending.
	 */
	private synchronized void sendBroadcastSettingsChanged(String settingsName) {
		changedSettings.add(settingsName);
	}
	
	/**
	 * commit writes to disk on the calling thread and its success result is ignored; the key is
	 * queued only after the write, so receivers read the new value. The other four commit helpers
	 * follow the same pattern.
	 */
	private void commitPrefInt(String prefName, int value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(prefName, value);
		editor.commit();
		sendBroadcastSettingsChanged(prefName);
	}
	
	private void commitPrefString(String prefName, String value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(prefName, value);
		editor.commit();
		sendBroadcastSettingsChanged(prefName);
	}
	
	private void commitPrefBool(String prefName, boolean value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(prefName, value);
		editor.commit();
		sendBroadcastSettingsChanged(prefName);
	}
	
	private void commitPrefFloat(String prefName, float value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putFloat(prefName, value);
		editor.commit();
		sendBroadcastSettingsChanged(prefName);
	}
	
	private void commitPrefLong(String prefName, long value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(prefName, value);
		editor.commit();
		sendBroadcastSettingsChanged(prefName);
	}
	
	/**
	 * False until setDeviceRegistered or setRegistration stores true.
	 */
	public boolean isDeviceRegistered() {
		return preferences.getBoolean(PREF_DEVICE_REGISTERED, false);
	}

	public void setDeviceRegistered(boolean isRegistered) {
		commitPrefBool(PREF_DEVICE_REGISTERED, isRegistered);
	}	
	
	public String getWSHost() {
		return preferences.getString(PREF_WS_HOST, "");
	}

	public void setWSHost(String WSHost) {
		commitPrefString(PREF_WS_HOST, WSHost);
	}
	
	public int getWSPort() {
		return preferences.getInt(PREF_WS_PORT, 0);
	}


	public void setWSPort(int WSPort) {
		commitPrefInt(PREF_WS_PORT, WSPort);
	}	

	public String getWSURI() {
		return "ws://" + getWSHost() + ":" + getWSPort() + "/device" + AppManager.getDeviceId_2() + "/";
	}
	
	public String getServerUrl() {
		return preferences.getString(PREF_SERVER_URL, "");
	}


	public void setServerUrl(String serverUrl) {
		// Surrounding whitespace is trimmed before saving; a null url throws NullPointerException
		// and nothing is stored.
		this.commitPrefString(PREF_SERVER_URL, serverUrl.trim());
	}	

	/**
	 * Stores host, port and the success flag as three separate commits, queueing three keys; the
	 * serverUrl and exception in regInfo are not used here.
	 */
	public void setRegistration(RegistrationInfo regInfo) {
		setWSHost(regInfo.WSHost);
		setWSPort(regInfo.WSPort);
		setDeviceRegistered(regInfo.isSuccess);
	}


	public boolean isUserLearnedDrawer() {
		return preferences.getBoolean(PREF_USER_LEARNED_DRAWER, false);
	}

	public void setUserLearnedDrawer(boolean userLearnedDrawer) {
		commitPrefBool(PREF_USER_LEARNED_DRAWER, userLearnedDrawer);
	}	
	

	public boolean quitOnBack() {
		return preferences.getBoolean(PREF_QUIT_ON_BACK_BUTTON, false);
	}

	public void setQuitOnBack(boolean quitOnBack) {
		commitPrefBool(PREF_QUIT_ON_BACK_BUTTON, quitOnBack);
	}		
	
	/**
	 * Defaults to true when never set, as do sound, vibration, close-on-sync, first run and the
	 * rotation sensor below.
	 */
	public boolean showGuests() {
		return preferences.getBoolean(PREF_SHOW_GUESTS, true);
	}

	public void setShowGuests(boolean showGuests) {
		commitPrefBool(PREF_SHOW_GUESTS, showGuests);
	}		
	
	
	public boolean isAnotherAppsBlocking() {
		return preferences.getBoolean(PREF_BLOCK_ANOTHER_APPS, false);
	}

	public void setBlockAnotherApps(boolean block) {
		commitPrefBool(PREF_BLOCK_ANOTHER_APPS, block);
	}		

	
	public boolean isCloseOrderOnSync() {
		return preferences.getBoolean(PREF_CLOSE_ORDER_ON_SYNC, true);
	}

	public void setCloseOrderOnSync(boolean close) {
		commitPrefBool(PREF_CLOSE_ORDER_ON_SYNC, close);
	}		
	
	public String getBrandName() {
		return preferences.getString(PREF_BRAND_NAME, "");
	}

	public void setBrandName(String brandName) {
		commitPrefString(PREF_BRAND_NAME, brandName);
	}		
	
	public String getBrandPassword() {
		return preferences.getString(PREF_BRAND_PASSWORD, "");
	}

	public void setBrandPassword(String brandPassword) {
		commitPrefString(PREF_BRAND_PASSWORD, brandPassword);
	}		
	
	public long getRestaurantKey() {
		return preferences.getLong(PREF_RESTAURANT_KEY, 0);
	}

	public void setRestaurantKey(long restaurantKey) {
		commitPrefLong(PREF_RESTAURANT_KEY, restaurantKey);
	}

	/**
	 * Text that Long.parseLong rejects, including null, is dropped silently: nothing is stored and
	 * no key is queued. "123" stores 123.
	 */
	public void setRestaurantKey(String restaurantKey) {
		try {
			commitPrefLong(PREF_RESTAURANT_KEY, Long.parseLong(restaurantKey));
		} catch (Exception e) {}
	}		
	
	
	public void setDateUpdate(long dateUpdate) {
		commitPrefLong(PREF_DATE_UPDATE, dateUpdate);
	}

	public long getDateUpdate() {
		return preferences.getLong(PREF_DATE_UPDATE, 0);
	}		
	
	public boolean isVibrationActive() {
		return preferences.getBoolean(PREF_VIBRATION_ACTIVE, true);
	}
	
	public void setVibrationActive(boolean active) {
		commitPrefBool(PREF_VIBRATION_ACTIVE, active);
	}		
	
	public boolean isSoundActive() {
		return preferences.getBoolean(PREF_SOUND_ACTIVE, true);
	}
	
	public void setSoundActive(boolean active) {
		commitPrefBool(PREF_SOUND_ACTIVE, active);
	}
	
	public boolean isProductsIdShowing() {
		return preferences.getBoolean(PREF_SHOW_PRODUCT_ID, false);
	}
	
	public void setProductsIdShowing(boolean isShowing) {
		commitPrefBool(PREF_SHOW_PRODUCT_ID, isShowing);
	}
	
	public boolean isNfcEnabled() {
		return preferences.getBoolean(PREF_USE_NFC, false);
	}

	public boolean isIbeaconEnabled() {
		return preferences.getBoolean(PREF_USE_IBEACON, false);
	}
	
	public void setNfcEnabled(boolean fIsEnabled) {
		commitPrefBool(PREF_USE_NFC, fIsEnabled);
	}	
	
	public void setIbeaconEnabled(boolean fIsEnabled) {
		commitPrefBool(PREF_USE_IBEACON, fIsEnabled);
	}	

	public boolean isLocalServer() {
		return preferences.getBoolean(PREF_LOCAL_SERVER, false);
	}
	
	public void setLocalServer(boolean isLocalServer) {
		commitPrefBool(PREF_LOCAL_SERVER, isLocalServer);
	}

	public boolean isDemoMode() {
		return preferences.getBoolean(PREF_DEMO_MODE, false);
	}

	public void setDemoMode(boolean isDemoMode) {
		commitPrefBool(PREF_DEMO_MODE, isDemoMode);
	}
	
	/**
	 * True until setFirstRun(false) is called, because a missing key reads as true.
	 */
	public boolean isFirstRun() {
		return preferences.getBoolean(PREF_FIRST_RUN, true);
	}

	public void setFirstRun(boolean isFirstRun) {
		commitPrefBool(PREF_FIRST_RUN, isFirstRun);
	}

	public boolean isRotationSensorActive() {
		return preferences.getBoolean(PREF_ROTATION_SENS_ACTIVE, true);
	}
	
	public void setRotationsSensorActive(boolean isActive) {
		commitPrefBool(PREF_ROTATION_SENS_ACTIVE, isActive);
	}
	
	public int getProductsViewMode() {
		return preferences.getInt(PREF_PRODUCTS_VIEW_MODE, 0);
	}
	
	public void setProductsViewMode(int value) {
		commitPrefInt(PREF_PRODUCTS_VIEW_MODE, value);
	}
	
	public String getRingtoneUri() {
		return preferences.getString(PREF_RINGTONE_URI, "");
	}
	
	public void setRingtoneUri(String ringtoneUri) {
		commitPrefString(PREF_RINGTONE_URI, ringtoneUri);
	}	
	
	/**
	 * The pattern is stored as one string of numbers joined by commas, written with Utils.join and
	 * read back with Utils.toLongArray; an unset key passes an empty string to the reader.
	 */
	public long[] getVibroPattern() {
		return Utils.toLongArray(preferences.getString(PREF_VIBRO_PATTERN, ""), ",");
	}
	
	public void setVibroPattern(long[] vibroPattern) {
		commitPrefString(PREF_VIBRO_PATTERN, Utils.join(vibroPattern, ","));
	}
	
	public boolean isPrinterUsed() {
		return preferences.getBoolean(PREF_IS_PRINTER_USED, false);
	}
	
	public void setIsPrinterUsed(boolean isUsed) {
		commitPrefBool(PREF_IS_PRINTER_USED, isUsed);
	}
	
	public String getPrinterSettings() {
		return preferences.getString(PREF_PRINTER_SETTINGS, "");
	}
	
	public void setPrinterSettings(String printerSettings) {
		commitPrefString(PREF_PRINTER_SETTINGS, printerSettings);
	}

	public boolean isAddWithMultiplicity() {
		return preferences.getBoolean(PREF_ADD_ITEMS_WITH_MULTIPLICITY, false);
	}
	
	public void setAddWithMultiplicity(boolean flag) {
		commitPrefBool(PREF_ADD_ITEMS_WITH_MULTIPLICITY, flag);
	}
	
	/**
	 * Migrates the older boolean key: if the int key reads 0 and the old boolean is true, it
	 * returns AUTO_SEND and saves it under the new key, so later calls read 1 directly. This
	 * getter can therefore write and queue a settings broadcast.
	 */
	public @TransferItemsPref int getTransferItemsOnReadMarkers() {
		int pref = preferences.getInt(PREF_TRANSFER_ITEMS_ON_READ_MARKER_2, 0); 
		if (pref == 0 && preferences.getBoolean(PREF_TRANSFER_ITEMS_ON_READ_MARKER, false)) { // Старая настройка
			pref = TransferItemsPref.AUTO_SEND; // TransferItemsPref.AUTO_SEND == 1
			setTransferItemsOnReadMarkers(pref);
		}
		return pref;
	}
	
	public void setTransferItemsOnReadMarkers(@TransferItemsPref int pref) {
		commitPrefInt(PREF_TRANSFER_ITEMS_ON_READ_MARKER_2, pref);
	}
	
	public int getLogSendPollingPeriod() {
		return preferences.getInt(PREF_LOG_SEND_PERIOD, 0);
	}
	
	public void setLogSendPollingPeriod(int minutes) {
		commitPrefInt(PREF_LOG_SEND_PERIOD, minutes);
	}
	
	
	public int getSyncAttempts() {
		// Defaults to 3 attempts, while the background count defaults to 0.
		return preferences.getInt(PREF_SYNC_ATTEMPTS_COUNT, 3);
	}
	
	public void setSyncAttempts(int attemptsCount) {
		commitPrefInt(PREF_SYNC_ATTEMPTS_COUNT, attemptsCount);
	}	
	
	public int getBackSyncAttempts() {
		return preferences.getInt(PREF_BACKGROUND_SYNC_ATTEMPTS_COUNT, 0);
	}
	
	public void setBackSyncAttempts(int attemptsCount) {
		commitPrefInt(PREF_BACKGROUND_SYNC_ATTEMPTS_COUNT, attemptsCount);
	}	
}
