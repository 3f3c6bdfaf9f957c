/*
 * Creates GuestTypesDialog instances through a builder and wires them up during the fragment
 * lifecycle. In onCreate the order and guest ids come first from the arguments, then from saved
 * state when the dialog is recreated. After the view is created, the notifier fires onViewChanged,
 * which binds mGuestsTypesList and calls init(). onSaveInstanceState writes both ids back, so they
 * survive recreation.
 */
package ru.britezo.traktir.waiter.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.britezo.traktir.waiter.R;

/**
 * Dialog subclass that inflates dialog_select_quest_types, binds the type list, reads the
 * arguments and keeps the order and guest ids across recreation.
 */
public final class GuestTypesDialog_
        extends GuestTypesDialog
        implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    public static final String M_ORDER_ID_ARG = "mOrderId";

    public static final String M_GUEST_ID_ARG = "mGuestId";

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
        // A view returned by the parent wins; only when it returns null is
        // dialog_select_quest_types inflated, not attached to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.dialog_select_quest_types, container, false);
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
        // Saved state is applied after the arguments, so after recreation the saved ids replace
        // the ones given to the builder.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notifies only once the view exists, so init() runs with mGuestsTypesList bound, and runs
        // again each time the view is recreated.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static GuestTypesDialog_.FragmentBuilder_ builder() {
        return new GuestTypesDialog_.FragmentBuilder_();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            if (args_.containsKey(M_ORDER_ID_ARG)) {
                mOrderId = args_.getLong(M_ORDER_ID_ARG);
            }
            if (args_.containsKey(M_GUEST_ID_ARG)) {
                mGuestId = args_.getLong(M_GUEST_ID_ARG);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // These keys equal the argument key strings.
        bundle_.putLong("mOrderId", mOrderId);
        bundle_.putLong("mGuestId", mGuestId);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // getLong yields 0 for a key that is missing from the bundle.
            mOrderId = savedInstanceState.getLong("mOrderId");
            mGuestId = savedInstanceState.getLong("mGuestId");
        }
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mGuestsTypesList = (ListView) hasViews.findViewById(R.id.guestsTypesList);
        init();
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<GuestTypesDialog_.FragmentBuilder_, GuestTypesDialog> {

        @Override
        public GuestTypesDialog build() {
            // The subclass is built so that its injection runs; for example
            // builder().mOrderId(12).mGuestId(3).build() leaves mOrderId 12 and mGuestId 3 once
            // onCreate has run.
            GuestTypesDialog_ fragment_ = new GuestTypesDialog_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public GuestTypesDialog_.FragmentBuilder_ mOrderId(long mOrderId) {
            args.putLong(M_ORDER_ID_ARG, mOrderId);
            return this;
        }

        public GuestTypesDialog_.FragmentBuilder_ mGuestId(long mGuestId) {
            args.putLong(M_GUEST_ID_ARG, mGuestId);
            return this;
        }
    }
}
