/*
 * Wraps ItemDeletionFragment so that its argument fields and saved deletion state are set before
 * the base onCreate runs, and so that its title, reason spinner and two buttons are wired once its
 * view exists. onCreate makes this instance's notifier current while init_ registers the fragment
 * with it. onViewCreated then fires that notifier, and onViewChanged binds the views, attaches the
 * listeners and calls init(). Both buttons share one click handler, and the spinner reports each
 * selection as a reason string. onSaveInstanceState keeps itemDeletion and isInProgress for a
 * recreated fragment.
 */
package ru.britezo.traktir.waiter.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.britezo.traktir.waiter.R;

/**
 * Fragment subclass that inflates fragment_item_deletion, binds its views, the reason spinner and
 * the two buttons, reads the arguments into fields and keeps itemDeletion across recreation.
 */
public final class ItemDeletionFragment_
        extends ItemDeletionFragment
        implements HasViews, OnViewChangedListener {

    /**
     * Owned by this instance. It is current only during onCreate, so the listener registered in
     * init_ is attached to it and is fired from onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Holds the root view between onCreateView and onDestroyView. Outside that span it is null,
     * and findViewById answers null.
     */
    private View contentView_;

    /**
     * itemUniqId is the only String argument. The four int keys use the same names as in
     * GuestsFragment_ and LicenseRequestFragment_.
     */
    public static final String ITEM_UNIQ_ID_ARG = "itemUniqId";

    public static final String M_CONTENT_TYPE_ARG_ARG = "mContentTypeArg";

    public static final String M_TITLE_ARG_ARG = "mTitleArg";

    public static final String M_SUBTITLE_ARG_ARG = "mSubtitleArg";

    public static final String M_ICON_ARG_ARG = "mIconArg";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is saved so that it can be restored after the base onCreate. init_
        // must run inside the swap so its registration lands on this fragment's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The base class's own view takes precedence. fragment_item_deletion is inflated only when
        // that view is null, unattached, because the fragment manager adds it to the container.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_item_deletion, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Nulled before the base teardown, so that late lookups return null rather than views of a
        // destroyed layout.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        // The argument fields and the saved fields do not overlap, so reading arguments before
        // saved state changes no value here.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires only after the base onViewCreated has run. It happens for each new view, so the
        // listeners are attached and init() runs again each time.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ItemDeletionFragment_.FragmentBuilder_ builder() {
        return new ItemDeletionFragment_.FragmentBuilder_();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            // Only the presence of a key is checked, so a null passed to itemUniqId(null) is
            // copied as null.
            if (args_.containsKey(ITEM_UNIQ_ID_ARG)) {
                itemUniqId = args_.getString(ITEM_UNIQ_ID_ARG);
            }
            if (args_.containsKey(M_CONTENT_TYPE_ARG_ARG)) {
                mContentTypeArg = args_.getInt(M_CONTENT_TYPE_ARG_ARG);
            }
            if (args_.containsKey(M_TITLE_ARG_ARG)) {
                mTitleArg = args_.getInt(M_TITLE_ARG_ARG);
            }
            if (args_.containsKey(M_SUBTITLE_ARG_ARG)) {
                mSubtitleArg = args_.getInt(M_SUBTITLE_ARG_ARG);
            }
            if (args_.containsKey(M_ICON_ARG_ARG)) {
                mIconArg = args_.getInt(M_ICON_ARG_ARG);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // A null itemDeletion is saved as null and comes back null on restore.
        bundle_.putParcelable("itemDeletion", itemDeletion);
        bundle_.putBoolean("isInProgress", isInProgress);
    }

    /**
     * With no saved state, itemDeletion stays null and init() loads it from storage.
     */
    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            itemDeletion = savedInstanceState.getParcelable("itemDeletion");
            isInProgress = savedInstanceState.getBoolean("isInProgress");
        }
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        titleText = (TextView) hasViews.findViewById(R.id.order_item_title);
        deletionReasonSpinner = (Spinner) hasViews.findViewById(R.id.deletion_reason_spinner);
        // buttonOK and the confirm listener below both come from the same R.id.confirm view.
        buttonOK = (TextView) hasViews.findViewById(R.id.confirm);
        {
            // Cancel and confirm share onClickDialogButtons, which receives the clicked view and
            // must tell the two buttons apart by it.
            View view = hasViews.findViewById(R.id.cancel);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ItemDeletionFragment_.this.onClickDialogButtons(view);
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.confirm);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ItemDeletionFragment_.this.onClickDialogButtons(view);
                    }
                });
            }
        }
        {
            // The spinner is looked up again as an AdapterView to set the listener. The adapter's
            // items must be Strings, or the cast in onItemSelected throws ClassCastException.
            AdapterView<?> view = (AdapterView<?>) hasViews.findViewById(R.id.deletion_reason_spinner);
            if (view != null) {
                view.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        ItemDeletionFragment_.this.deletionReasonSelect(true, ((String) parent.getAdapter().getItem(position)));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // When nothing is selected, false is passed with a null reason, so
                        // deletionReasonSelect must accept null in that case.
                        ItemDeletionFragment_.this.deletionReasonSelect(false, null);
                    }
                });
            }
        }
        // init() runs only after all views and listeners above are in place.
        init();
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<ItemDeletionFragment_.FragmentBuilder_, ItemDeletionFragment> {

        @Override
        public ItemDeletionFragment build() {
            // The bundle filled by the setters becomes the arguments of a new subclass instance,
            // which is returned typed as ItemDeletionFragment.
            ItemDeletionFragment_ fragment_ = new ItemDeletionFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * Example: builder().itemUniqId(id).mContentTypeArg(type).build() yields a fragment whose
         * onCreate copies both values. Setters that are not called leave their fields untouched.
         */
        public ItemDeletionFragment_.FragmentBuilder_ itemUniqId(String itemUniqId) {
            args.putString(ITEM_UNIQ_ID_ARG, itemUniqId);
            return this;
        }

        public ItemDeletionFragment_.FragmentBuilder_ mContentTypeArg(int mContentTypeArg) {
            args.putInt(M_CONTENT_TYPE_ARG_ARG, mContentTypeArg);
            return this;
        }

        public ItemDeletionFragment_.FragmentBuilder_ mTitleArg(int mTitleArg) {
            args.putInt(M_TITLE_ARG_ARG, mTitleArg);
            return this;
        }

        public ItemDeletionFragment_.FragmentBuilder_ mSubtitleArg(int mSubtitleArg) {
            args.putInt(M_SUBTITLE_ARG_ARG, mSubtitleArg);
            return this;
        }

        public ItemDeletionFragment_.FragmentBuilder_ mIconArg(int mIconArg) {
            args.putInt(M_ICON_ARG_ARG, mIconArg);
            return this;
        }
    }
}
