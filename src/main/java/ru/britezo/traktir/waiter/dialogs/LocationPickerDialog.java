/*
 * Hosts a LocationsFragment in picker mode inside a dialog. Tapping a non-group location stores it
 * on the order through TraktirLogic when an order id was given, then dismisses. Back presses are
 * forwarded to the child fragment, and the Cancel button and a cancel both close without saving.
 * The title, selection and order id arrive as arguments.
 */
package ru.britezo.traktir.waiter.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.database.TraktirLogic;
import ru.britezo.traktir.waiter.database.entity.Location;
import ru.britezo.traktir.waiter.database.entity.Order;
import ru.britezo.traktir.waiter.fragments.LocationsFragment;
import ru.britezo.traktir.waiter.fragments.TraktirFragment;

public class LocationPickerDialog extends DialogFragment implements LocationsFragment.Callback {
	public static final String EXTRA_LOCATION = "extra_location";
	private static final String ARGS_SELECTION = "args_selection";
	private static final String ARGS_ORDER_ID = "args_order_id";
	private static final String ARGS_DIALOG_CODE = "args_dialog_code";
	private static final String ARGS_TITLE = "args_title";

	/**
	 * An orderId of 0 means the picked location is not saved to any order.
	 */
	public static LocationPickerDialog newInstance(int dialogCode, String dialogTitle, String locationSelection, long orderId) {
		LocationPickerDialog dialog = new LocationPickerDialog();
		Bundle args = new Bundle();
		args.putInt(ARGS_DIALOG_CODE, dialogCode);
		args.putLong(ARGS_ORDER_ID, orderId);
		args.putString(ARGS_TITLE, dialogTitle);
		args.putString(ARGS_SELECTION, locationSelection);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public boolean onClickLocation(Location location) {
		// Groups return false, so the click is not treated as handled here.
		boolean handled = false;
		if (!location.isGroup) {
			sendResult(Activity.RESULT_OK, location);
			handled = true;
		}
		return handled;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Dialog dialog = getDialog();

		String title = getArguments().getString(ARGS_TITLE);

		if (TextUtils.isEmpty(title)) {
			dialog.setTitle(R.string.pick_table);
		} else {
			dialog.setTitle(title);
		}

		// The feature is requested here, before the dialog's content is set. The icon for it is
		// assigned later, in onActivityCreated.
		dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		// Back is handed to the child fragment once a press, on the key's release as Back is; its
		// return value decides whether the dialog consumes the key.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					return onBackPressed();
				}
				return false;
			}
		});
		View dialogView = inflater.inflate(R.layout.dialog_location_picker, null);
		dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Only the first creation adds the child fragment; after recreation the child manager
		// restores it, so no duplicate is added.
		if (savedInstanceState == null) {
			LocationsFragment locationsFragment = LocationsFragment.newInstance(getActivity(), LocationsFragment.MODE_PICKER, getArguments().getString(ARGS_SELECTION), false);
			getChildFragmentManager().beginTransaction().add(R.id.container, locationsFragment).commit();
		}
		return dialogView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getDialog().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_submenu_change_place);
	}

	private boolean onBackPressed() {
		return getMainFragment().onBackPressed();
	}

	private TraktirFragment getMainFragment() {
		// Casts the child in the container to TraktirFragment so its onBackPressed can be called.
		return (TraktirFragment) getChildFragmentManager().findFragmentById(R.id.container);
	}

	private void sendResult(final int resultCode, Location location) {
		long orderId = getOrderId();
		// Saving needs both OK and a nonzero order id. The cancel path passes RESULT_CANCELED with
		// a null location, so setOrderLocation never receives null.
		if (resultCode == Activity.RESULT_OK && orderId != 0) {
			TraktirLogic traktirLogic = TraktirLogic.getInstance(getActivity());
			Order order = traktirLogic.getOrderById(orderId);
			traktirLogic.setOrderLocation(order, location);
		}

		// Dismisses whether or not anything was saved.
		dismiss();
	}

	private int getDialogCode() {
		Bundle args = getArguments();
		return args != null ? args.getInt(ARGS_DIALOG_CODE) : 0;
	}

	private long getOrderId() {
		Bundle args = getArguments();
		return args != null ? args.getLong(ARGS_ORDER_ID) : 0;
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		// sendResult dismisses the dialog before the base cancel handling runs.
		sendResult(Activity.RESULT_CANCELED, null);
		super.onCancel(dialog);
	}

}
