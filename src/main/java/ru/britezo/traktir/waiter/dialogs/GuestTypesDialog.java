/*
 * Lists every guest type in a dialog, and when one is tapped, passes the guest and the chosen type
 * id to the target fragment, then dismisses. Only the guest and order ids are kept as arguments
 * and instance state. After the views exist, init reloads the guest and the type list from
 * TraktirLogic. The adapter and the click handler share the mTypes list, so a list position maps
 * directly to a type.
 */
package ru.britezo.traktir.waiter.dialogs;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

import ru.britezo.traktir.waiter.AppManager;
import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.database.TraktirLogic;
import ru.britezo.traktir.waiter.database.entity.Guest;
import ru.britezo.traktir.waiter.database.entity.GuestType;

@EFragment(R.layout.dialog_select_quest_types)
public class GuestTypesDialog extends DialogFragment {
	public static final String TAG = "SelectGuestDialog";

	@FragmentArg
    @InstanceState
	long mOrderId;
	@FragmentArg
    @InstanceState
	long mGuestId;
	/**
	 * Neither value is saved, so both are reloaded from the ids whenever the views are created.
	 */
	Guest mCurrentGuest;
	List<GuestType> mTypes;
	@ViewById(R.id.guestsTypesList)
	ListView mGuestsTypesList;

	/**
	 * Copies only the guest's ids; the guest itself is loaded again in init.
	 */
	public static GuestTypesDialog newInstance(Guest guest) {
        return GuestTypesDialog_.builder()
                .mGuestId(guest.guestId)
                .mOrderId(guest.orderId)
                .build();
	}

	@AfterViews
	void init() {
		mCurrentGuest = TraktirLogic.getInstance(getActivity()).getGuestById(mGuestId, mOrderId);
		// mTypes must be set before the adapter is constructed, because the adapter's super call
		// receives this list.
		mTypes = TraktirLogic.getInstance(getActivity()).getGuestTypes();

        getDialog().setTitle(getActivity().getString(R.string.dialog_title_select_guest_type));
        ArrayAdapter<GuestType> adapter = new SelectGuestTypeAdapter(getActivity());
        mGuestsTypesList.setAdapter(adapter);
        mGuestsTypesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter wraps the same list, so position indexes mTypes directly.
				changeGuest(mTypes.get(position).guestTypeId);
            }
        });
    }

	private void changeGuest(long typeId) {
		// If the target fragment does not implement Callback, the choice is not delivered, but the
		// dialog still dismisses.
		if (getTargetFragment() instanceof Callback)
			((Callback) getTargetFragment()).onGuestTypeChanged(mCurrentGuest, typeId);
		dismiss();
	}

	/**
	 * An inner class, so its constructor can pass the enclosing mTypes to ArrayAdapter.
	 */
	public class SelectGuestTypeAdapter extends ArrayAdapter<GuestType> {
		private Context mContext;

		public SelectGuestTypeAdapter(Context context) {
			super(context, R.layout.list_item_select_guest, mTypes);
			mContext = context;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			GuestType item = getItem(position);
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewHolderGuest holder;

			// New rows store a holder in their tag, so recycled rows reuse the looked-up views
			// instead of searching again.
			if (rowView == null) {
				rowView = inflater.inflate(R.layout.list_item_select_guest, parent, false);
				holder = new ViewHolderGuest();
				holder.name = (TextView) rowView.findViewById(R.id.guest_name);
				holder.icon = (ImageView) rowView.findViewById(R.id.guest_icon);
				rowView.setTag(holder);
			} else {
				holder = (ViewHolderGuest) rowView.getTag();
			}

            String iconUrl = item.url;
            // The icon is loaded from the type's url with the app-wide display options and no
            // loading listener.
            ImageLoader.getInstance().displayImage(iconUrl, holder.icon, AppManager.getDisplayImageOptions(), null);
            holder.name.setText(item.name);
			return rowView;
		}

        private class ViewHolderGuest {
			public TextView name;
			public ImageView icon;
		}
	}

	public interface Callback {
		void onGuestTypeChanged(Guest guest, long newTypeId);
	}
}
