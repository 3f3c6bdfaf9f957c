/*
 * Settings screen that keeps a set of checkbox and text rows in step with the preferences returned
 * by AppManager.getPrefs(). Once the views are bound, initGuiState switches off the NFC and
 * iBeacon preferences if their adapters are off, then copies every stored value into its row.
 * Toggle clicks flip a row and write the new state back, and popup menus store the chosen number
 * and redraw the row's text. Answers from other screens come back through onActivityResult, the
 * PIN and vibration dialog callbacks, and onTaskFinished for the data reset, which
 * onResume/onPause bracket by setting and resetting the TraktirTask context.
 */
package ru.britezo.traktir.waiter.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.easibeacon.protocol.IBeaconProtocol;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import ru.britezo.nfcibeacon.NFCBinder;
import ru.britezo.traktir.waiter.AppManager;
import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.content.BroadcastManager;
import ru.britezo.traktir.waiter.database.entity.Person;
import ru.britezo.traktir.waiter.dialogs.PinCodeDialog;
import ru.britezo.traktir.waiter.dialogs.VibroPickerDialog;
import ru.britezo.traktir.waiter.helpers.ToastMessage;
import ru.britezo.traktir.waiter.preferences.PrefManager;
import ru.britezo.traktir.waiter.tasks.ResetDataTask;
import ru.britezo.traktir.waiter.tasks.TraktirTask;
import ru.britezo.traktir.waiter.tasks.helpers.ProgressSettings;

@EFragment(R.layout.fragment_settings_gui)
public class SettingsGuiFragment extends TraktirFragment implements
		TraktirTask.OnTaskFinishedListener, PinCodeDialog.Callback,
		VibroPickerDialog.Callback {

	/**
	 * Request codes for every asynchronous answer this screen waits for; each is distinct so
	 * onActivityResult, onPinCodeResult and onTaskFinished can tell their sources apart.
	 */
	private static final int REQUEST_PIN_CODE = 201;
	private static final int REQUEST_RESET_DATA = 202;
	private static final int REQUEST_RINGTONE = 203;
	private static final int REQUEST_VIBRO_PICK = 204;
	private static final int REQUEST_BLUETOOTH_ENABLE = 205;
	private static final int REQUEST_NFC_ENABLE = 206;
	@ViewById(R.id.pref_use_ibeacon)
	protected CheckedTextView mUseIbeacon;
	@ViewById(R.id.pref_rotation_sens_active)
	protected CheckedTextView mRotationActive;
	@ViewById(R.id.pref_quit_on_back)
	protected CheckedTextView mQuitOnBack;
	@ViewById(R.id.pref_show_guests_division)
	protected CheckedTextView mShowGuests;
	@ViewById(R.id.pref_add_with_multiplicity)
	protected CheckedTextView mAddWithMultiplicity;
	@ViewById(R.id.pref_use_nfc)
	protected CheckedTextView mUseNfc;
	@ViewById(R.id.pref_switch_block)
	protected CheckedTextView mSwitchBlock;
	@ViewById(R.id.pref_close_order_on_sync)
	protected CheckedTextView mCloseOrderOnSync;
	@ViewById(R.id.pref_show_products_id)
	protected CheckedTextView mShowProductId;
	@ViewById(R.id.pref_transfer_items_on_read_marker)
	TextView mTransferItems;
	@ViewById(R.id.pref_send_log_period)
	TextView mSendLogPeriod;
	@ViewById(R.id.pref_sync_attempts_count)
	TextView mSyncAttemptsCount;
	@ViewById(R.id.pref_back_sync_attempts_count)
	TextView mBackSyncAttemptsCount;
	/**
	 * Tag under which the vibration picker is added to the child fragment manager, so a previous
	 * instance can be found and dismissed before a new one is shown.
	 */
	private static final String VIBRO_PICKER_DIALOG_TAG = "vibro_picker_dialog";

	/*
	 * static factory
	 */
	public static SettingsGuiFragment newInstance() {
		// Builds the AndroidAnnotations-generated subclass, passing the settings content type,
		// title and icon as fragment arguments.
		return SettingsGuiFragment_.builder()
				.mContentTypeArg(CONTENT_TYPE_SETTINGS)
				.mTitleArg(R.string.settings)
				.mIconArg(R.drawable.ic_menu_settings)
				.build();
	}

	/*
	 * @see android.support.v4.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		TraktirTask.resetContext();
	}

	/*
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Pairs with resetContext in onPause, so TraktirTask holds this activity and listener only
		// while the fragment is resumed.
		TraktirTask.setContext(getActivity(), this);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_RINGTONE: {
			// The picker's data is read only on RESULT_OK; a null picked URI leaves the stored
			// ringtone unchanged.
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data
						.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				if (uri != null) {
					AppManager.getPrefs().setRingtoneUri(uri.toString());
				}
			}
			break;
		}
		case REQUEST_BLUETOOTH_ENABLE: {
			if (resultCode == Activity.RESULT_OK) {
				// Re-runs the iBeacon toggle after the user agreed to turn Bluetooth on; the box
				// is still unchecked, so the method takes its enable branch and, if the adapter
				// now reports enabled, stores true and checks the row.
				onUseIbeaconClick();
			}
		}
			break;
			
		case REQUEST_NFC_ENABLE: {
			// resultCode is not consulted here; the adapter state is read again, and only a ready
			// adapter re-runs the NFC toggle, which then takes its ready branch and stores true.
			if (NFCBinder.nfcAdapterState(getActivity()).equals(
					"nfc_adapter_ready")) {
				onUseNfcClick();
			}
		}
			break;
			
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}



	/** Init gui state
     * 
     */
	@AfterViews
	protected void initGuiState() {
		PrefManager prefs = AppManager.getPrefs();

		// Adapter checks run before the rows are filled, so the NFC and iBeacon boxes below never
		// show on for an adapter that is off. NFC is cleared only for the disabled state, while
		// iBeacon is cleared whenever the Bluetooth LE adapter is not enabled.
		if (NFCBinder.nfcAdapterState(getActivity()).equals(
				"nfc_adapter_disabled")) {
			prefs.setNfcEnabled(false);
		}
		if(!IBeaconProtocol.btleAdapterEnabled(getActivity())) {
			prefs.setIbeaconEnabled(false);
		}
		
		mRotationActive.setChecked(prefs.isRotationSensorActive());
		mQuitOnBack.setChecked(prefs.quitOnBack());
		mShowGuests.setChecked(prefs.showGuests());
		mAddWithMultiplicity.setChecked(prefs.isAddWithMultiplicity());
		initTransferItemsOnReadMarker();
		mCloseOrderOnSync.setChecked(prefs.isCloseOrderOnSync());
		mShowProductId.setChecked(prefs.isProductsIdShowing());
		mUseNfc.setChecked(prefs.isNfcEnabled());
		mUseIbeacon.setChecked(prefs.isIbeaconEnabled());
		mSwitchBlock.setChecked(prefs.isAnotherAppsBlocking());
		if(prefs.isDemoMode()){
			// The block row's checked state is still set before it is hidden, so the stored value
			// is kept in demo mode.
			mSwitchBlock.setVisibility(View.GONE); //hide block in demo mode
		}
		
		initLogPeriod();
		initAttemptsCount();
		initBackAttemptsCount();
	}
	
	private void initLogPeriod() {
		int minutes = AppManager.getPrefs().getLogSendPollingPeriod();
		String title;
		// Any period of zero or less is shown as disabled; for example 15 shows the minutes string
		// for 15, while 0 shows the disabled string.
		if(minutes > 0) {
			title = getString(R.string.send_log_period, getString(R.string.minutes, minutes));
		} else {
			title = getString(R.string.send_log_period, getString(R.string.disabled));
		}
		mSendLogPeriod.setText(title);
	}
	
	private void initAttemptsCount() {
		int count = AppManager.getPrefs().getSyncAttempts();
		mSyncAttemptsCount.setText(getString(R.string.sync_attempts_count, count));
	}
	
	private void initBackAttemptsCount() {
		int count = AppManager.getPrefs().getBackSyncAttempts();
		mBackSyncAttemptsCount.setText(getString(R.string.back_sync_attempts_count, count));
	}

	/**
	 * Shows the transfer mode: 1 - auto, 2 - manual, otherwise disabled
	 */
	private void initTransferItemsOnReadMarker() {
		String pref;
		switch (AppManager.getPrefs().getTransferItemsOnReadMarkers()) {
		case 1:
			pref = getString(R.string.auto);
			break;
		case 2:
			pref = getString(R.string.manual);
			break;
		default:
			pref = getString(R.string.disabled);
			break;
		}
		mTransferItems.setText(getString(R.string.transfer_items_on_read_marker, pref));
	}
	
	/** Update database click
	 * 
	 */
	@Click(R.id.pref_update_database)
	void updateDatabase() {
		// Progress texts are set before the task starts. The task is told to use the remote server
		// when isLocalServer() is false, and REQUEST_RESET_DATA lets onTaskFinished recognise its
		// result.
		TraktirTask.setPs(new ProgressSettings(getString(R.string.load_data_title), getString(R.string.action_is_performed)));
		TraktirTask.startNewTask(new ResetDataTask(getActivity(), !AppManager.getPrefs().isLocalServer(), null), this, REQUEST_RESET_DATA);
		
	}

	/** Test message
	 * 
	 */
	@Click(R.id.pref_test_message)
	protected void onPlayClick() {
		// Only posts a local broadcast with the test title as an extra; whatever notification
		// follows is left to receivers of that action.
		Intent notifyIntent = new Intent("broadcast_message_notify");
		notifyIntent.putExtra("extra_title",
				getString(R.string.test_message));
		BroadcastManager.sendLocalBroadcast(notifyIntent);
	}

	/** Ringtone click
     * 
     */
	@Click(R.id.pref_new_message_ringtone)
	protected void onRingtoneClick() {
		Intent ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		// The stored URI is passed as the current choice so the picker opens with it selected; the
		// silent option is hidden and only notification sounds are listed.
		Uri ringtoneUri = Uri.parse(AppManager.getPrefs().getRingtoneUri());
		ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
				ringtoneUri);
		ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
		ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
				RingtoneManager.TYPE_NOTIFICATION);
		startActivityForResult(ringtoneIntent, REQUEST_RINGTONE);
	}

	/** Vibro click
     * 
     */
	@Click(R.id.pref_new_message_vibrate)
	protected void onVibroClick() {
		DialogFragment prevVibrateDialog = (DialogFragment) getChildFragmentManager()
				.findFragmentByTag(VIBRO_PICKER_DIALOG_TAG);

		// Only one picker under this tag is kept: an earlier one is dismissed first, allowing
		// state loss so this works even after state was saved.
		if (prevVibrateDialog != null) {
			prevVibrateDialog.dismissAllowingStateLoss();
		}
		// select current
		VibroPickerDialog dialog = VibroPickerDialog.newInstance(AppManager
				.getPrefs().getVibroPattern());
		dialog.show(getChildFragmentManager(), VIBRO_PICKER_DIALOG_TAG);

	}

	/** On vibro timing selected
	 * 
	 */
	@Override
	public void onSetVibro(VibroPickerDialog dialog, int resultCode,
			long[] vibrationPattern) {
		// The pattern is saved only on RESULT_OK; the dialog is dismissed in either case.
		if (resultCode == Activity.RESULT_OK) {
			AppManager.getPrefs().setVibroPattern(vibrationPattern);
		}
		dialog.dismissAllowingStateLoss();

	}

	@Click(R.id.pref_rotation_sens_active)
	protected void onRotationSensClick() {
		// Toggle rows follow one order: flip the box first, then persist its new checked state, so
		// view and preference end up equal.
		mRotationActive.setChecked(!mRotationActive.isChecked());
		AppManager.getPrefs().setRotationsSensorActive(
				mRotationActive.isChecked());
	}

	@Click(R.id.pref_quit_on_back)
	protected void onQuitBackClick() {
		mQuitOnBack.setChecked(!mQuitOnBack.isChecked());
		AppManager.getPrefs().setQuitOnBack(mQuitOnBack.isChecked());
	}

	@Click(R.id.pref_show_guests_division)
	protected void onShowGuestsClick() {
		mShowGuests.setChecked(!mShowGuests.isChecked());
		AppManager.getPrefs().setShowGuests(mShowGuests.isChecked());
	}
	
	@Click(R.id.pref_add_with_multiplicity)
	protected void onAddWithMultiplicityClick() {
		mAddWithMultiplicity.setChecked(!mAddWithMultiplicity.isChecked());
		AppManager.getPrefs().setAddWithMultiplicity(mAddWithMultiplicity.isChecked());
	}
	
	@Click(R.id.pref_transfer_items_on_read_marker)
	protected void onTransferItemsOnReadMarker(View view) {
		PopupMenu popupMenu = new PopupMenu(getActivity(), view);
		Menu menu = popupMenu.getMenu();
		// Item ids are the stored codes (1 auto, 2 manual, 0 disabled), matching the mapping in
		// initTransferItemsOnReadMarker; all orders are 0, so items appear in insertion order.
		menu.add(0, 1, 0, R.string.auto);
		menu.add(0, 2, 0, R.string.manual);
		menu.add(0, 0, 0, R.string.disabled);
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The chosen id is stored before the row text is rebuilt from the preference.
				AppManager.getPrefs().setTransferItemsOnReadMarkers(item.getItemId());
				initTransferItemsOnReadMarker();
				return true;
			}
		});
		popupMenu.show();
	}


	@Click(R.id.pref_switch_block)
	protected void onSwitchBlockClick() {
		DialogFragment prevPinCodeFragment = (DialogFragment) getChildFragmentManager()
				.findFragmentByTag("pin_code_dialog");

		if (prevPinCodeFragment != null) {
			prevPinCodeFragment.dismissAllowingStateLoss();
		}
		// Toggling the block setting needs a PIN first; the dialog cannot be cancelled, and
		// REQUEST_PIN_CODE comes back as from in onPinCodeResult. Any earlier PIN dialog is
		// dismissed first, as with the vibration picker.
		PinCodeDialog dialog = PinCodeDialog.newInstance(REQUEST_PIN_CODE,
				false);
		dialog.setCancelable(false);
		dialog.show(getChildFragmentManager(), "pin_code_dialog");
	}

	@Click(R.id.pref_close_order_on_sync)
	protected void onCloseOrderClick() {
		mCloseOrderOnSync.setChecked(!mCloseOrderOnSync.isChecked());
		AppManager.getPrefs().setCloseOrderOnSync(
				mCloseOrderOnSync.isChecked());
	}

	@Click(R.id.pref_show_products_id)
	protected void onShowProductsClick() {
		mShowProductId.setChecked(!mShowProductId.isChecked());
		AppManager.getPrefs().setProductsIdShowing(mShowProductId.isChecked());
	}

	@Override
	public void onTaskFinished(int request, Object result) {

		switch (request) {
		case REQUEST_RESET_DATA: {
				// The reset task's result is expected to be a ToastMessage; it is shown with a
				// 1000 duration.
				ToastMessage tm = (ToastMessage) result;
				tm.setDuration(1000);
				showToast(tm);
			break;
		}

		default:
			break;
		}

	}
	
	@Click(R.id.pref_send_log_period)
	void changeSendLogPeriod(View view) {
		PopupMenu popupMenu = new PopupMenu(getActivity(), view);
		Menu menu = popupMenu.getMenu();
		// Sixteen choices: disabled (0), 1, 2, 3, then 5 through 60 in steps of 5; each order
		// equals its minutes, so the list is sorted ascending.
		menu.add(0, 0, 0, R.string.disabled);
		addMenuItemMinutes(menu, 1);
		addMenuItemMinutes(menu, 2);
		addMenuItemMinutes(menu, 3);
		for(int i = 5; i <= 60; i += 5) {
			addMenuItemMinutes(menu, i);
		}
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The order is stored as the period; for the minute items it equals the id, and
				// the disabled item has order 0, so 0 is saved and shown as disabled.
				AppManager.getPrefs().setLogSendPollingPeriod(item.getOrder());
				initLogPeriod();
				return true;
			}
		});
		popupMenu.show();
	}

	/**
	 * Adds an item with the given number of minutes as its id and order
	 * @param menu
	 * @param minutes
	 */
	private void addMenuItemMinutes(Menu menu, int minutes) {
		// Id and order both hold the minutes, so either one gives the period back; for example 20
		// adds an item with id 20 and order 20.
		menu.add(0, minutes, minutes, getString(R.string.minutes, minutes));
	}
	
	@Click(R.id.pref_back_sync_attempts_count)
	void changeBackSyncAttemptsCount(View view) {
		PopupMenu popupMenu = new PopupMenu(getActivity(), view);
		Menu menu = popupMenu.getMenu();
		// Back-sync attempts range from 0 to 7, and the item id is stored as the count.
		for(int i = 0; i < 8; i++) {
			menu.add(0, i, i, String.valueOf(i));
		}
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				AppManager.getPrefs().setBackSyncAttempts(item.getItemId());
				initBackAttemptsCount();
				return true;
			}
		});
		popupMenu.show();
	}
	
	@Click(R.id.pref_sync_attempts_count)
	void changeSyncAttemptsCount(View view) {
		PopupMenu popupMenu = new PopupMenu(getActivity(), view);
		Menu menu = popupMenu.getMenu();
		// Sync attempts range from 1 to 5, so zero cannot be chosen here, unlike the back-sync
		// count.
		for(int i = 1; i < 6; i++) {
			menu.add(0, i, i, String.valueOf(i));
		}
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				AppManager.getPrefs().setSyncAttempts(item.getItemId());
				initAttemptsCount();
				return true;
			}
		});
		popupMenu.show();
	}

	@Override
	public void onPinCodeResult(int result, Person person, int from) {
		// The block setting flips only when the PIN succeeded for this request; any other outcome
		// resets the row from the stored preference so view and preference stay equal.
		if (from == REQUEST_PIN_CODE && result == Activity.RESULT_OK) {
			mSwitchBlock.setChecked(!mSwitchBlock.isChecked());
			AppManager.getPrefs().setBlockAnotherApps(mSwitchBlock.isChecked());
		} else {
			mSwitchBlock.setChecked(AppManager.getPrefs()
					.isAnotherAppsBlocking());
		}

	}

	@Override
	public void onSetSettings(int from) {
	}

	@Click(R.id.pref_use_nfc)
	protected void onUseNfcClick() {
		// The box is read before any change: unchecked means the user asked to enable NFC, checked
		// means disable. Enabling branches on the adapter state string, and a state matching none
		// of the cases changes nothing.
		boolean enabledNfc = mUseNfc.isChecked();

		if (!enabledNfc) {
			switch (NFCBinder.nfcAdapterState(getActivity())) {
			case "nfc_adapter_disabled":
				AppManager.getPrefs().setNfcEnabled(false);
				// For a disabled adapter the preference stays false and the user is offered the
				// wireless settings screen; returning from it goes through REQUEST_NFC_ENABLE in
				// onActivityResult, which may call this method again.
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.message_warning)
						.setMessage(
								getString(R.string.message_nfc_enable_query))
						.setIcon(R.drawable.ic_status_error)
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										Intent setnfc = new Intent(
												Settings.ACTION_WIRELESS_SETTINGS);
										startActivityForResult(
														setnfc,
														REQUEST_NFC_ENABLE);
									}
								}).setNegativeButton(android.R.string.no, null)
						.show();
				break;
			case "nfc_adapter_not_found":
				showToast(new ToastMessage(
						getString(R.string.message_nfc_not_found),
						ToastMessage.ALERT));
				AppManager.getPrefs().setNfcEnabled(false);
				break;
			case "nfc_adapter_ready":
				AppManager.getPrefs().setNfcEnabled(true);
				showToast(new ToastMessage(
						getString(R.string.message_nfc_enabled),
						ToastMessage.CONFIRM));
				mUseNfc.setChecked(true);
				break;
			}
		} else {
			// Turning NFC off needs no adapter check; the preference and box are cleared and an
			// info toast is shown.
			AppManager.getPrefs().setNfcEnabled(false);
			showToast(new ToastMessage(
					getString(R.string.message_nfc_disabled),
					ToastMessage.INFO));
			mUseNfc.setChecked(false);
		}
	}
	
	@Click(R.id.pref_use_ibeacon)
	protected void onUseIbeaconClick() {
		// Same flow as the NFC toggle: an unchecked box means enable, which depends on a Bluetooth
		// LE adapter existing and being enabled.
		boolean enabledIbeacon = mUseIbeacon.isChecked();
		boolean iBeaconExists = IBeaconProtocol.btleAdapterExists(getActivity());

		if (!enabledIbeacon) {
			if (iBeaconExists) {
				if (IBeaconProtocol.btleAdapterEnabled(getActivity())) {
					AppManager.getPrefs().setIbeaconEnabled(true);
					showToast(new ToastMessage(
							getString(R.string.message_ibeacon_enabled),
							ToastMessage.CONFIRM));
					mUseIbeacon.setChecked(true);
				} else {
					AppManager.getPrefs().setIbeaconEnabled(false);
					// Adapter present but off: the preference stays false and the user is asked to
					// turn Bluetooth on; a RESULT_OK for REQUEST_BLUETOOTH_ENABLE runs this method
					// again.
					new AlertDialog.Builder(getActivity())
							.setTitle(R.string.message_warning)
							.setMessage(
									getString(R.string.message_ibeacon_enable_query))
							.setIcon(R.drawable.ic_status_error)
							.setPositiveButton(android.R.string.yes,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											Intent setBT = new Intent(
													BluetoothAdapter.ACTION_REQUEST_ENABLE);
											startActivityForResult(
															setBT,
															REQUEST_BLUETOOTH_ENABLE);
										}
									})
							.setNegativeButton(android.R.string.no, null)
							.show();
				}
			} else {
				// Without a Bluetooth LE adapter the feature cannot be enabled, so an alert toast
				// is shown and the preference is stored false.
				showToast(new ToastMessage(
						getString(R.string.message_ibeacon_not_found),
						ToastMessage.ALERT));
				AppManager.getPrefs().setIbeaconEnabled(false);
			}

		} else {
			// Turning iBeacon off needs no adapter check; the preference and box are cleared and
			// an info toast is shown.
			AppManager.getPrefs().setIbeaconEnabled(false);
			showToast(new ToastMessage(
					getString(R.string.message_ibeacon_disabled),
					ToastMessage.INFO));
			mUseIbeacon.setChecked(false);
		}
	}

}
