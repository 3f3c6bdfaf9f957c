/*
 * Adds to SettingsGuiFragment the argument, state and view wiring that the parent's fields and
 * handlers depend on, using AndroidAnnotations' notifier API. The creation steps run in a fixed
 * order. First, onCreate swaps in this instance's notifier and registers the fragment as a
 * listener. Next, it copies the arguments and the saved state into fields before the parent's
 * onCreate, then puts the previous notifier back. onCreateView keeps the root view so that
 * findViewById can search it. onViewCreated then fires the notifier, which calls onViewChanged to
 * look up the widgets and attach the click handlers. FragmentBuilder_ creates an instance with up
 * to four int arguments in its bundle.
 */
package ru.britezo.traktir.waiter.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.britezo.traktir.waiter.R;

/**
 * Fragment subclass that reads the fragment arguments into fields, inflates
 * fragment_settings_gui, binds its views and click handlers, then runs initGuiState, and saves and
 * restores isInProgress.
 */
public final class SettingsGuiFragment_
        extends SettingsGuiFragment
        implements HasViews, OnViewChangedListener {

    /**
     * Root view from onCreateView to onDestroyView; it is null outside that span, and findViewById
     * then returns null.
     */
    private View contentView_;

    /**
     * Notifier owned by this instance; the listener registered during onCreate goes into it and is
     * fired from onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier it displaces, and that notifier is restored below
        // so that later registrations do not land in this instance's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so the argument fields and isInProgress are already set when
        // the parent's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restored after super.onCreate returns, so only registrations made during this fragment's
        // creation go into onViewChangedNotifier_.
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
        // The layout of @EFragment is inflated when the class itself gives no view.
        if (contentView_ == null) {
            // Inflated with attachToRoot set to false, as onCreateView requires; the fragment
            // framework attaches the returned view to the container.
            contentView_ = inflater.inflate(R.layout.fragment_settings_gui, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before the parent's teardown so that views of a destroyed hierarchy can no
        // longer be found through findViewById.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        // The listener is registered with the notifier swapped in by onCreate.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        // A null bundle, as on a first creation, leaves isInProgress at its field default.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fired after super.onViewCreated, once contentView_ is set, so onViewChanged can find
        // every widget of the layout.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Each call starts a fresh builder; build returns a SettingsGuiFragment_ typed as its parent
     * class.
     */
    public static SettingsGuiFragment_.FragmentBuilder_ builder() {
        return new SettingsGuiFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field is a cast lookup. An id missing from the layout leaves the field null, while
        // a view of a different type makes the cast throw ClassCastException.
        mUseIbeacon = ((CheckedTextView) hasViews.findViewById(R.id.pref_use_ibeacon));
        mRotationActive = ((CheckedTextView) hasViews.findViewById(R.id.pref_rotation_sens_active));
        mQuitOnBack = ((CheckedTextView) hasViews.findViewById(R.id.pref_quit_on_back));
        mShowGuests = ((CheckedTextView) hasViews.findViewById(R.id.pref_show_guests_division));
        mAddWithMultiplicity = ((CheckedTextView) hasViews.findViewById(R.id.pref_add_with_multiplicity));
        mUseNfc = ((CheckedTextView) hasViews.findViewById(R.id.pref_use_nfc));
        mSwitchBlock = ((CheckedTextView) hasViews.findViewById(R.id.pref_switch_block));
        mCloseOrderOnSync = ((CheckedTextView) hasViews.findViewById(R.id.pref_close_order_on_sync));
        mShowProductId = ((CheckedTextView) hasViews.findViewById(R.id.pref_show_products_id));
        // These three rows are plain TextViews, unlike the checkable rows above.
        mTransferItems = ((TextView) hasViews.findViewById(R.id.pref_transfer_items_on_read_marker));
        mSendLogPeriod = ((TextView) hasViews.findViewById(R.id.pref_send_log_period));
        mSyncAttemptsCount = ((TextView) hasViews.findViewById(R.id.pref_sync_attempts_count));
        mBackSyncAttemptsCount = ((TextView) hasViews.findViewById(R.id.pref_back_sync_attempts_count));
        {
            View view = hasViews.findViewById(R.id.pref_update_database);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        SettingsGuiFragment_.this.updateDatabase();
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.pref_test_message);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        SettingsGuiFragment_.this.onPlayClick();
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.pref_new_message_ringtone);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        SettingsGuiFragment_.this.onRingtoneClick();
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.pref_new_message_vibrate);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        SettingsGuiFragment_.this.onVibroClick();
                    }
                });
            }
        }
        {
            // The checkable rows are bound twice: once to a field above and once to a click
            // handler here, so the handler can read or change the field it needs.
            View view = hasViews.findViewById(R.id.pref_rotation_sens_active);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        SettingsGuiFragment_.this.onRotationSensClick();
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.pref_quit_on_back);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        SettingsGuiFragment_.this.onQuitBackClick();
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.pref_show_guests_division);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        SettingsGuiFragment_.this.onShowGuestsClick();
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.pref_add_with_multiplicity);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        SettingsGuiFragment_.this.onAddWithMultiplicityClick();
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.pref_transfer_items_on_read_marker);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // This handler and the three for the log period and the two attempt counts
                        // pass the clicked view on; the other handlers take no argument.
                        SettingsGuiFragment_.this.onTransferItemsOnReadMarker(view);
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.pref_switch_block);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        SettingsGuiFragment_.this.onSwitchBlockClick();
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.pref_close_order_on_sync);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        SettingsGuiFragment_.this.onCloseOrderClick();
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.pref_show_products_id);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        SettingsGuiFragment_.this.onShowProductsClick();
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.pref_send_log_period);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        SettingsGuiFragment_.this.changeSendLogPeriod(view);
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.pref_back_sync_attempts_count);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        SettingsGuiFragment_.this.changeBackSyncAttemptsCount(view);
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.pref_sync_attempts_count);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        SettingsGuiFragment_.this.changeSyncAttemptsCount(view);
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.pref_use_nfc);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        SettingsGuiFragment_.this.onUseNfcClick();
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.pref_use_ibeacon);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        SettingsGuiFragment_.this.onUseIbeaconClick();
                    }
                });
            }
        }
        // Runs last, after every field is assigned and every handler is attached, so it sees the
        // whole view state bound.
        initGuiState();
    }

    /**
     * Only keys present in the bundle overwrite a field; a missing key keeps the field's current
     * value, and a fragment with no arguments skips all four.
     */
    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            // The keys are the static constants at the end of the class, which the builder writes
            // too.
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
        bundle_.putBoolean("isInProgress", isInProgress);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // getBoolean returns false when the key is absent, for example in a bundle saved
            // before the flag was stored.
            isInProgress = savedInstanceState.getBoolean("isInProgress");
        }
    }

    /**
     * Collects values in the args bundle inherited from FragmentBuilder; each setter returns the
     * builder so calls can be chained.
     */
    public static class FragmentBuilder_
            extends FragmentBuilder<SettingsGuiFragment_.FragmentBuilder_, SettingsGuiFragment> {

        @Override
        public SettingsGuiFragment build() {
            SettingsGuiFragment_ fragment_ = new SettingsGuiFragment_();
            // The builder's bundle becomes the fragment's arguments, which
            // injectFragmentArguments_ reads in onCreate.
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * Each setter writes under the key injectFragmentArguments_ checks, so
         * builder().mTitleArg(5).build() gives a fragment whose mTitleArg is 5 after onCreate,
         * while fields that were not set keep their values.
         */
        public SettingsGuiFragment_.FragmentBuilder_ mContentTypeArg(int mContentTypeArg) {
            args.putInt(M_CONTENT_TYPE_ARG_ARG, mContentTypeArg);
            return this;
        }

        public SettingsGuiFragment_.FragmentBuilder_ mTitleArg(int mTitleArg) {
            args.putInt(M_TITLE_ARG_ARG, mTitleArg);
            return this;
        }

        public SettingsGuiFragment_.FragmentBuilder_ mSubtitleArg(int mSubtitleArg) {
            args.putInt(M_SUBTITLE_ARG_ARG, mSubtitleArg);
            return this;
        }

        public SettingsGuiFragment_.FragmentBuilder_ mIconArg(int mIconArg) {
            args.putInt(M_ICON_ARG_ARG, mIconArg);
            return this;
        }
    }

    /**
     * Each key string equals its field's name, and the builder and injectFragmentArguments_ share
     * it, so both sides stay in step.
     */
    public static final String M_CONTENT_TYPE_ARG_ARG = "mContentTypeArg";

    public static final String M_TITLE_ARG_ARG = "mTitleArg";

    public static final String M_SUBTITLE_ARG_ARG = "mSubtitleArg";

    public static final String M_ICON_ARG_ARG = "mIconArg";
}
