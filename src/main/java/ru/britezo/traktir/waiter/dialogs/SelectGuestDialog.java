/*
 * Lets the user pick one guest of an order to receive a list of order items. The
 * AndroidAnnotations-generated SelectGuestDialog_ fills in the arguments and the list view, then
 * calls init once the views exist. init loads the order's guests into a list that also backs the
 * adapter, so a tapped row's position indexes straight into it. The chosen guest id and the
 * untouched items go to the target fragment's Callback, and the dialog closes whether or not a
 * target is set.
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

import java.util.ArrayList;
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
import ru.britezo.traktir.waiter.database.entity.OrderItem;

@EFragment(R.layout.dialog_select_quest)
public class SelectGuestDialog extends DialogFragment {

    public static final String TAG = "SelectGuestDialog";

    @FragmentArg
    ArrayList<OrderItem> mItemsArgs;

    @ViewById(R.id.guests_list)
    ListView mGuestsList;

    /**
     * Also kept in saved instance state, so the guests of the same order are reloaded after
     * re-creation.
     */
    @FragmentArg @InstanceState
    long mOrderId;

    /**
     * Filled in init; the adapter is built over this same list, so row positions match its
     * indexes.
     */
    List<Guest> mGuestList;

    public static SelectGuestDialog newInstance(ArrayList<OrderItem> items, long orderId) {
        return SelectGuestDialog_.builder()
                .mItemsArgs(items)
                .mOrderId(orderId)
                .build();
    }

    @AfterViews
    void init() {
        mGuestList = TraktirLogic.getInstance(getActivity()).getGuestsByOrderId(mOrderId);
        getDialog().setTitle(getActivity().getString(R.string.dialog_title_select_guest));

        ArrayAdapter<Guest> adapter = new SelectGuestAdapter(getActivity());
        mGuestsList.setAdapter(adapter);
        mGuestsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions map directly into mGuestList because the adapter was built on it.
                selectGuest(mGuestList.get(position).guestId);
            }
        });
    }

    private void selectGuest(long guestId) {
        // The caller must set a target fragment that implements Callback for the choice to be
        // delivered.
        if (getTargetFragment() instanceof Callback) {
            ((Callback) getTargetFragment()).onSetGuest(mItemsArgs, guestId);
        }
        dismiss();
    }

    public class SelectGuestAdapter extends ArrayAdapter<Guest> {

        private Context mContext;

        public SelectGuestAdapter(Context context) {
            // Reads the enclosing dialog's mGuestList, so it must be constructed after init has
            // loaded the list.
            super(context, R.layout.list_item_select_guest, mGuestList);
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            Guest item = this.getItem(position);
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolderGuest holder = new ViewHolderGuest();

            // New rows are inflated and cache their views in the tag; recycled rows reuse the
            // holder cached there.
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.list_item_select_guest, parent, false);
                holder.name = (TextView) rowView.findViewById(R.id.guest_name);
                holder.icon = (ImageView) rowView.findViewById(R.id.guest_icon);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolderGuest) rowView.getTag();
            }

            // The icon URL comes from a guest type lookup each time a row is bound.
            String iconUrl = TraktirLogic.getInstance(mContext).getGuestTypeById(item.typeId).url;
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
        void onSetGuest(ArrayList<OrderItem> items, long guestId);
    }
}
