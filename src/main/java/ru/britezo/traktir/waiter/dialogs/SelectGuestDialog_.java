/*
 * Creates SelectGuestDialog instances through a builder and wires them up during the fragment
 * lifecycle. onCreate takes the item list and the order id from the arguments, then the order id
 * from saved state when the dialog is recreated. Once the view exists, the notifier fires
 * onViewChanged, which binds mGuestsList and calls init(). Only the order id is written to saved
 * state; the item list is read again from the arguments on each onCreate.
 */
package ru.britezo.traktir.waiter.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.database.entity.OrderItem;

/**
 * Dialog subclass that inflates dialog_select_quest, binds the guest list, reads the arguments and
 * keeps the order id across recreation.
 */
public final class SelectGuestDialog_
        extends SelectGuestDialog
        implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    public static final String M_ITEMS_ARGS_ARG = "mItemsArgs";

    public static final String M_ORDER_ID_ARG = "mOrderId";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The registration in init_ attaches to whichever notifier is current, so this one is
        // installed for that call and the previous one restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // There is no content view before onCreateView or after onDestroyView, so a lookup then
        // returns null.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the parent wins; only when it returns null is dialog_select_quest
        // inflated, not attached to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.dialog_select_quest, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before the parent's teardown, so findViewById stops finding views of the
        // destroyed hierarchy.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        // Saved state is applied after the arguments, so a saved order id replaces the one given
        // to the builder.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notifies only once the view exists, so init() runs with mGuestsList bound, and runs
        // again each time the view is recreated.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static SelectGuestDialog_.FragmentBuilder_ builder() {
        return new SelectGuestDialog_.FragmentBuilder_();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            if (args_.containsKey(M_ITEMS_ARGS_ARG)) {
                // The list is the one the builder stored as parcelables; it is not part of saved
                // state and is read again from the arguments on every onCreate.
                mItemsArgs = args_.getParcelableArrayList(M_ITEMS_ARGS_ARG);
            }
            if (args_.containsKey(M_ORDER_ID_ARG)) {
                mOrderId = args_.getLong(M_ORDER_ID_ARG);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // The key equals the argument key string.
        bundle_.putLong("mOrderId", mOrderId);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // getLong yields 0 for a key that is missing from the bundle.
            mOrderId = savedInstanceState.getLong("mOrderId");
        }
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mGuestsList = (ListView) hasViews.findViewById(R.id.guests_list);
        init();
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<SelectGuestDialog_.FragmentBuilder_, SelectGuestDialog> {

        @Override
        public SelectGuestDialog build() {
            // The subclass is built so that its injection runs; for example
            // builder().mItemsArgs(items).mOrderId(7).build() gives a fragment whose mItemsArgs
            // holds the items and whose mOrderId is 7 once onCreate has run.
            SelectGuestDialog_ fragment_ = new SelectGuestDialog_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public SelectGuestDialog_.FragmentBuilder_ mItemsArgs(ArrayList<OrderItem> mItemsArgs) {
            args.putParcelableArrayList(M_ITEMS_ARGS_ARG, mItemsArgs);
            return this;
        }

        public SelectGuestDialog_.FragmentBuilder_ mOrderId(long mOrderId) {
            args.putLong(M_ORDER_ID_ARG, mOrderId);
            return this;
        }
    }
}
