/*
 * Read-only guest list for picking a guest. It reuses the parent's guest array, listener and
 * getItem, but each row shows only the type icon and a plain name. A tap anywhere on a row reports
 * that guest through onGuestTypeSelect. Rows have no delete button or text watcher, so this
 * adapter never calls onGuestRemoved or onGuestChanged.
 */
package ru.britezo.traktir.waiter.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import ru.britezo.traktir.waiter.AppManager;
import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.database.TraktirLogic;
import ru.britezo.traktir.waiter.database.entity.Guest;

public class GuestsChoiceAdapter extends GuestsAdapter
{
    public GuestsChoiceAdapter(Context context, Guest[] objects, Callback listener)
    {
        super(context, objects, listener);
    }

    /**
     * This holder hides the parent's ViewHolderGuest so that name can be a plain TextView instead
     * of an EditText.
     */
    protected class ViewHolderGuest
    {
        public ImageView guestIcon;
        public TextView name;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolderGuest holder = new ViewHolderGuest();

        Guest item = mGuests[position];

        LayoutInflater rowInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated from the guest_row layout on every call, as in the parent, with
        // convertView ignored.
        View rowView = rowInflater.inflate(R.layout.guest_row, parent, false);

        holder.guestIcon = (ImageView) rowView.findViewById(R.id.guest_icon);
        holder.name = (TextView) rowView.findViewById(R.id.guest_name);

        String url = TraktirLogic.getInstance(mContext).getGuestTypeById(item.typeId).url;

        ImageLoader.getInstance().displayImage(url, holder.guestIcon,
                AppManager.getDisplayImageOptions(), null);

        // The position is tagged on the whole row, so the click handler can read it back and fetch
        // the guest from the current array.
        rowView.setTag(Integer.valueOf(position));
        rowView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int pos = ((Integer) v.getTag()).intValue();

                mListener.onGuestTypeSelect(getItem(pos));
            }
        });

        holder.name.setTag(item);
        holder.name.setText(item.name);

        return rowView;
    }
}
