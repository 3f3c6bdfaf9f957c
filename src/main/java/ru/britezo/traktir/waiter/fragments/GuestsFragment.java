/*
 * Edits the guests of one order, identified by mOrderIdArg, through TraktirLogic. When guest types
 * are available, each guest is a stored Guest shown in a list, and the plus and minus buttons add
 * or remove Guest records and notify the host Callback. Otherwise only a number is kept, written
 * with setOrderGuestsCount. In both modes the count text view shows the guest number, and
 * addToCount, getCount and onPause parse it as an integer. Guest type changes go through
 * GuestTypesDialog, which reports back to this fragment.
 */
package ru.britezo.traktir.waiter.fragments;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.adapters.GuestsAdapter;
import ru.britezo.traktir.waiter.database.TraktirLogic;
import ru.britezo.traktir.waiter.database.entity.Guest;
import ru.britezo.traktir.waiter.database.entity.GuestType;
import ru.britezo.traktir.waiter.dialogs.GuestTypesDialog;

@EFragment(R.layout.fragment_guests)
public class GuestsFragment extends TraktirFragment implements GuestsAdapter.Callback, GuestTypesDialog.Callback {

    /**
     * Upper limit that enableButtons uses to disable the plus button in guest-type mode.
     */
    public static final int MAX_GUESTS_COUNT = 9;

    @ViewById(R.id.listViewGuests)
    ListView mListViewGuests;
    @ViewById(R.id.button_dec)
    TextView mMinusBtn;
    @ViewById(R.id.button_inc)
    TextView mPlusBtn;

    @ViewById(R.id.count_edit)
    protected TextView mCountEditText;

    @InstanceState
    protected int mInitValue;

    @StringRes(R.string.default_guest_name)
    String mDefGuestName;

    @FragmentArg
    @InstanceState
    protected long mOrderIdArg;

    /**
     * Stores orderId as the mOrderIdArg fragment argument through the builder.
     */
    public static GuestsFragment newInstance(final long orderId) {
        return GuestsFragment_.builder()
                .mOrderIdArg(orderId)
                .build();
    }

    @Override
    public void onPause() {
        // Keeps the shown count in the instance-state field before the fragment pauses.
        mInitValue = Integer.parseInt(mCountEditText.getText().toString());
        super.onPause();
    }

    @AfterViews
    public void init() {
        // The list is built only in guest-type mode; the count text is filled from getGuestsCount
        // in both modes.
        final TraktirLogic TrL = TraktirLogic.getInstance(getActivity());
        if (TrL.isGuestsTypesAvailable()) {
            mListViewGuests.setVisibility(View.VISIBLE);
            List<Guest> guestList = TrL.getGuestsByOrderId(mOrderIdArg);
            mListViewGuests.setAdapter(new GuestsAdapter(getActivity(), guestList.toArray(new Guest[guestList.size()]), this));
            enableButtons(guestList.size());
        } else {
            mListViewGuests.setVisibility(View.GONE);
        }
        mCountEditText.setText(Integer.toString(TrL.getGuestsCount(mOrderIdArg)));
    }

    @Click(R.id.button_dec)
    protected void onDecClick() {
        final TraktirLogic TrL = TraktirLogic.getInstance(getActivity());
        if (TrL.isGuestsTypesAvailable()) {
            List<Guest> guestList = TraktirLogic.getInstance(getActivity()).getGuestsByOrderId(mOrderIdArg);
            // At least one guest stays: the last guest is removed only when more than one exists.
            if (guestList.size() > 1) {
                removeGuest(guestList.get(guestList.size() - 1));
            }
        } else {
            final int currentGuestsCnt = Integer.parseInt(mCountEditText.getText().toString());
            // Count mode also stops at 1; e.g. from 3, both the display and the stored count
            // become 2.
            if (currentGuestsCnt > 1) {
                addToCount(-1);
                TrL.setOrderGuestsCount(mOrderIdArg, currentGuestsCnt - 1);
            }
        }
    }

    @Click(R.id.button_done)
    void finishEditGuests() {
        final Object parent = getHostParent();
        if (parent instanceof Callback) {
            ((Callback) parent).onFinishEditing();
        }
    }

    /**
     * Minus is enabled above one guest and plus below MAX_GUESTS_COUNT; e.g. 9 guests disables
     * plus.
     */
    private void enableButtons(long guestsCount) {
        mMinusBtn.setEnabled(guestsCount > 1);
        mPlusBtn.setEnabled(guestsCount < MAX_GUESTS_COUNT);
    }

    @Override
    public void onGuestRemoved(Guest guest) {
        removeGuest(guest);
    }

    private void removeGuest(Guest guest) {
        // The counter, host and list change only when the store reports the removal succeeded.
        if (TraktirLogic.getInstance(getActivity()).removeGuest(guest)) {
            addToCount(-1);
            final Object parent = getHostParent();
            if (parent instanceof Callback) {
                ((Callback) parent).onGuestRemoved();
            }
            updateAdapterView();
        }
    }

    @Click(R.id.button_inc)
    protected void onIncClick() {
        final TraktirLogic TrL = TraktirLogic.getInstance(getActivity());
        if (TrL.isGuestsTypesAvailable()) {
            // The check admits an add while fewer than MAX_GUESTS_COUNT + 1 guests exist;
            // enableButtons already disables the plus button at MAX_GUESTS_COUNT.
            if (TrL.getGuestsByOrderId(mOrderIdArg).size() < MAX_GUESTS_COUNT + 1) {
                final List<GuestType> guestTypes = TrL.getGuestTypes();
                // A new guest takes the first guest type returned by getGuestTypes.
                final Guest newGuest = TrL.addGuest(mOrderIdArg, guestTypes.get(0).guestTypeId);
                if (newGuest != null) {
                    addToCount(1);
                    final Object parent = getHostParent();
                    if (parent instanceof Callback) {
                        ((Callback) parent).onGuestAdded(newGuest);
                    }
                    updateAdapterView();
                } else {
                    Toast.makeText(getActivity(), "can't create guest", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // The display is incremented first, then its new value is parsed back and stored as
            // the order's guest count.
            addToCount(1);
            TrL.setOrderGuestsCount(mOrderIdArg, Integer.parseInt(mCountEditText.getText().toString()));
        }
    }

    /**
     * Reloads the guests from the store, pushes them into the adapter, then sets the button states
     * for the new size.
     */
    private void updateAdapterView() {
        List<Guest> guestList = TraktirLogic.getInstance(getActivity()).getGuestsByOrderId(mOrderIdArg);
        ((GuestsAdapter) mListViewGuests.getAdapter()).updateData(guestList.toArray(new Guest[guestList.size()]));
        enableButtons(guestList.size());
    }

    @Override
    public void onGuestChanged(Guest guest, long newType, String newName) {
        final Object parent = getHostParent();
        if (parent instanceof Callback) {
            ((Callback) parent).onGuestChanged(guest, newType, newName);
        }
    }

    @Override
    public void onGuestTypeChanged(Guest guest, long newType) {
        final Object parent = getHostParent();
        if (parent instanceof Callback) {
            ((Callback) parent).onGuestChanged(guest, newType, guest.name);
            // The list is refreshed only when a host Callback received the change.
            updateAdapterView();
        }
    }

    @Override
    public void onGuestTypeSelect(Guest guest) {
        GuestTypesDialog dialog = GuestTypesDialog.newInstance(guest);
        // This fragment, which implements GuestTypesDialog.Callback, is the target, so the
        // dialog's choice comes back to onGuestTypeChanged.
        dialog.setTargetFragment(GuestsFragment.this, 0);
        dialog.show(getFragmentManager(), "SelectGuestDialog");
    }

    public int getCount() {
        // Reads the number from the count text; non-numeric text makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(mCountEditText.getText().toString());
    }

    private void addToCount(int delta) {
        int newValue = Integer.parseInt(mCountEditText.getText().toString());
        newValue += delta;
        // Clamps at zero: text 0 with delta -1 stays 0.
        if (newValue < 0) newValue = 0;
        mCountEditText.setText(Integer.toString(newValue));
    }

    public interface Callback {

        void onGuestAdded(Guest guest);

        void onGuestRemoved();

        void onGuestChanged(Guest guest, long newType, String newName);

        void onFinishEditing();
    }
}
