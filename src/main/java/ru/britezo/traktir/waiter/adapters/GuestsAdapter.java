/*
 * Array adapter that shows one editable row per guest: a type icon, a name field and a delete
 * button. User actions are only reported to the Callback; the adapter never changes the guests
 * itself. Each row's icon is loaded from the URL of the guest's type. Click handlers read the row
 * position from a view tag and look the guest up in the current array. The name field carries its
 * Guest, so each edit reports that guest with its current type and the new text.
 */
package ru.britezo.traktir.waiter.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import ru.britezo.traktir.waiter.AppManager;
import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.database.TraktirLogic;
import ru.britezo.traktir.waiter.database.entity.Guest;

public class GuestsAdapter extends ArrayAdapter<Guest>
{
    /**
     * Implemented by the owner, which decides how to apply type selection, removal and renaming.
     */
    public interface Callback
    {
        public void onGuestTypeSelect(Guest guest);

        public void onGuestRemoved(Guest guest);

        public void onGuestChanged(Guest guest, long guestTypeId, String guestName);
    }

    protected Context mContext;
    protected Guest[] mGuests;
    protected Callback mListener;

    public GuestsAdapter(Context context, Guest[] objects, Callback listener)
    {
        super(context, R.layout.list_item_guest, objects);

        mContext = context;
        mGuests = objects;
        mListener = listener;
    }

    public void updateData(Guest[] objects)
    {
        // getItem and getCount read mGuests rather than the array handed to the superclass, so
        // swapping this field is enough for the list to show new data after the refresh.
        mGuests = objects;

        notifyDataSetChanged();
    }

    @Override
    public Guest getItem(int position)
    {
        return mGuests[position];
    }

    @Override
    public int getCount()
    {
        return mGuests.length;
    }

    protected class ViewHolderGuest
    {
        public ImageView guestIcon;
        public ImageView guestDelete;
        public EditText name;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // convertView is ignored and every call inflates a new row, so each EditText gets exactly
        // one text watcher and no listener from another guest's row carries over.
        ViewHolderGuest holder = new ViewHolderGuest();

        Guest item = mGuests[position];

        LayoutInflater rowInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = rowInflater.inflate(R.layout.list_item_guest, parent, false);

        holder.guestIcon = (ImageView) rowView.findViewById(R.id.guest_icon);
        holder.name = (EditText) rowView.findViewById(R.id.guest_name);
        holder.guestDelete = (ImageView) rowView.findViewById(R.id.guest_delete);

        // The icon comes from the guest's type, found by typeId, not from the guest itself.
        String url = TraktirLogic.getInstance(mContext).getGuestTypeById(item.typeId).url;

        ImageLoader.getInstance().displayImage(url, holder.guestIcon,
                AppManager.getDisplayImageOptions(), null);

        holder.guestIcon.setTag(Integer.valueOf(position));
        holder.guestIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The position is read from the tag when the click happens, and the guest is taken
                // from the array current at that moment.
                int pos = ((Integer) v.getTag()).intValue();

                mListener.onGuestTypeSelect(getItem(pos));
            }
        });

        holder.name.setTag(item);
        holder.name.setText(item.name);
        // The watcher is added after setText, so filling in the stored name does not fire
        // onGuestChanged.
        holder.name.addTextChangedListener(new CustomTextWatcher(holder.name));

        // The first guest cannot be removed.
        holder.guestDelete.setVisibility(position != 0 ? View.VISIBLE : View.INVISIBLE);

        // The delete button carries its own position tag, separate from the icon's, for the same
        // lookup at click time.
        holder.guestDelete.setTag(Integer.valueOf(position));
        holder.guestDelete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int pos = ((Integer) v.getTag()).intValue();

                mListener.onGuestRemoved(getItem(pos));
            }
        });

        return rowView;
    }

    private class CustomTextWatcher implements TextWatcher
    {
        private EditText mEditText;

        public CustomTextWatcher(EditText editText)
        {
            mEditText = editText;
        }

        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            Guest guest = (Guest) mEditText.getTag();

            // Called on every keystroke with the whole new text; the type id is passed unchanged,
            // so only the name is reported as changed.
            mListener.onGuestChanged(guest, guest.typeId, s.toString());
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        public void afterTextChanged(Editable s)
        {
        }
    }
}
