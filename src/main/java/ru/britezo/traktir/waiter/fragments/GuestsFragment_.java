/*
 * Wraps GuestsFragment so that its fields are set from string resources, fragment arguments and
 * saved state before the base onCreate runs, and so that its views and click handlers are wired
 * once its view exists. onCreate makes this instance's notifier the current one while init_
 * registers the fragment with it. onViewCreated then fires that notifier, and onViewChanged binds
 * the views, attaches the listeners and calls init(). findViewById searches only the view kept by
 * onCreateView, and FragmentBuilder_ writes arguments under the same keys that
 * injectFragmentArguments_ reads.
 */
package ru.britezo.traktir.waiter.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.britezo.traktir.waiter.R;

/**
 * Fragment subclass that inflates fragment_guests, binds its views and buttons, reads the
 * arguments into fields and saves and restores the instance state fields.
 */
public final class GuestsFragment_
        extends GuestsFragment
        implements HasViews, OnViewChangedListener {

    /**
     * Belongs to this instance alone. onCreate makes it the current notifier only while init_ and
     * the base onCreate run, so the registration in init_ goes to it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * The root view from onCreateView. It is null before that call and after onDestroyView, and
     * findViewById then returns null.
     */
    private View contentView_;

    /**
     * Argument keys. Each one is used by a builder setter and by a branch of
     * injectFragmentArguments_, so renaming a key means changing both places.
     */
    public static final String M_ORDER_ID_ARG_ARG = "mOrderIdArg";

    public static final String M_CONTENT_TYPE_ARG_ARG = "mContentTypeArg";

    public static final String M_TITLE_ARG_ARG = "mTitleArg";

    public static final String M_SUBTITLE_ARG_ARG = "mSubtitleArg";

    public static final String M_ICON_ARG_ARG = "mIconArg";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current, which is put back at the end. The
        // swap has to wrap init_, because init_ registers the listener.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Puts the earlier notifier back, so that registrations made later elsewhere do not reach
        // this fragment's notifier.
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
        // A view returned by the base class wins. fragment_guests is inflated only when the base
        // class returns null, with attachToRoot false because the fragment manager adds the view
        // to the container itself.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_guests, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before the base call, so that any lookup during or after teardown returns null
        // instead of a view from the destroyed layout.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        // Arguments first, saved state second: a restored mOrderIdArg overrides the argument.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // getActivity() must be non-null here. onCreate runs after the fragment is attached, so
        // the activity's resources can be read. mDefGuestName is read again on each creation.
        Resources resources_ = this.getActivity().getResources();
        mDefGuestName = resources_.getString(R.string.default_guest_name);
        injectFragmentArguments_();
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires after the base onViewCreated, so onViewChanged binds views from the finished
        // layout. This happens for every new view, and init() runs again each time.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static GuestsFragment_.FragmentBuilder_ builder() {
        return new GuestsFragment_.FragmentBuilder_();
    }

    /**
     * A field changes only when its key is present. For example, a builder that never called
     * mSubtitleArg leaves that field at the value it already holds.
     */
    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            if (args_.containsKey(M_ORDER_ID_ARG_ARG)) {
                mOrderIdArg = args_.getLong(M_ORDER_ID_ARG_ARG);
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
        // Saved under the field names, and restoreSavedInstanceState_ reads the same three keys,
        // so the two lists must change together. The arguments need no saving here because the
        // system keeps them.
        bundle_.putInt("mInitValue", mInitValue);
        bundle_.putLong("mOrderIdArg", mOrderIdArg);
        bundle_.putBoolean("isInProgress", isInProgress);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mInitValue = savedInstanceState.getInt("mInitValue");
            mOrderIdArg = savedInstanceState.getLong("mOrderIdArg");
            isInProgress = savedInstanceState.getBoolean("isInProgress");
        }
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any lookup returns null if the layout lacks that id. The two buttons get listeners only
        // when found, while mListViewGuests and mCountEditText are stored as found, null or not.
        mListViewGuests = (ListView) hasViews.findViewById(R.id.listViewGuests);
        mMinusBtn = (TextView) hasViews.findViewById(R.id.button_dec);
        mPlusBtn = (TextView) hasViews.findViewById(R.id.button_inc);
        mCountEditText = (TextView) hasViews.findViewById(R.id.count_edit);
        if (mMinusBtn != null) {
            mMinusBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GuestsFragment_.this.onDecClick();
                }
            });
        }
        if (mPlusBtn != null) {
            mPlusBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GuestsFragment_.this.onIncClick();
                }
            });
        }
        {
            // button_done is not kept in a field; it is looked up only to route its clicks to
            // finishEditGuests.
            View view = hasViews.findViewById(R.id.button_done);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GuestsFragment_.this.finishEditGuests();
                    }
                });
            }
        }
        // init() comes last so that it can use every view bound above.
        init();
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<GuestsFragment_.FragmentBuilder_, GuestsFragment> {

        @Override
        public GuestsFragment build() {
            // The subclass is returned typed as GuestsFragment, so callers get the argument
            // injection and view binding above. The bundle filled by the setters becomes its
            // arguments.
            GuestsFragment_ fragment_ = new GuestsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * Example: builder().mOrderIdArg(42).build() stores 42 under "mOrderIdArg", and
         * injectFragmentArguments_ copies it into the field during onCreate. Calling a setter
         * twice keeps the last value.
         */
        public GuestsFragment_.FragmentBuilder_ mOrderIdArg(long mOrderIdArg) {
            args.putLong(M_ORDER_ID_ARG_ARG, mOrderIdArg);
            return this;
        }

        public GuestsFragment_.FragmentBuilder_ mContentTypeArg(int mContentTypeArg) {
            args.putInt(M_CONTENT_TYPE_ARG_ARG, mContentTypeArg);
            return this;
        }

        public GuestsFragment_.FragmentBuilder_ mTitleArg(int mTitleArg) {
            args.putInt(M_TITLE_ARG_ARG, mTitleArg);
            return this;
        }

        public GuestsFragment_.FragmentBuilder_ mSubtitleArg(int mSubtitleArg) {
            args.putInt(M_SUBTITLE_ARG_ARG, mSubtitleArg);
            return this;
        }

        public GuestsFragment_.FragmentBuilder_ mIconArg(int mIconArg) {
            args.putInt(M_ICON_ARG_ARG, mIconArg);
            return this;
        }
    }
}
