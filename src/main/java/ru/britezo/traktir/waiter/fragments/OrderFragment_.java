/*
 * Subclass of OrderFragment that fills in its arguments, saved state and views, and wires its
 * buttons. In onCreate, before the parent runs, it copies the arguments into the arg fields and
 * restores mCommentItemUniqId and isInProgress. onCreateView uses the parent's view, or inflates
 * fragment_order when the parent returns none. After onViewCreated, a notifier calls
 * onViewChanged, which looks up the lists, texts and containers, sets the send and menu click
 * handlers and then calls init(). builder() collects the arguments under the same keys that
 * onCreate reads back.
 */
package ru.britezo.traktir.waiter.fragments;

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
 * Fragment subclass that inflates fragment_order, binds its views and the send button, reads the
 * arguments into fields and saves and restores the instance state fields.
 */
public final class OrderFragment_
        extends OrderFragment
        implements HasViews, OnViewChangedListener {

    /**
     * This fragment's own notifier. It is made current only during onCreate, so init_ registers
     * this fragment on it, and onViewCreated fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Holds the view from onCreateView and is null outside the view's lifetime, which findViewById
     * relies on.
     */
    private View contentView_;

    /**
     * Argument keys shared by the builder setters and injectFragmentArguments_; each key equals
     * the name of the field it fills.
     */
    public static final String M_ORDER_ID_ARG_ARG = "mOrderIdArg";

    public static final String M_SHOW_GUESTS_ARG_ARG = "mShowGuestsArg";

    public static final String M_CONTENT_TYPE_ARG_ARG = "mContentTypeArg";

    public static final String M_TITLE_ARG_ARG = "mTitleArg";

    public static final String M_SUBTITLE_ARG_ARG = "mSubtitleArg";

    public static final String M_ICON_ARG_ARG = "mIconArg";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments and saved state must be in place before super.onCreate, which reads the order.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Puts back whichever notifier was current before, so listeners registered later are not
        // attached to this fragment's notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Before onCreateView and after onDestroyView there is no content view, so every lookup
        // returns null.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view takes precedence; fragment_order is inflated only when super returns
        // null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_order, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before super runs, so findViewById returns null from here on.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        // Must run while onViewChangedNotifier_ is the current notifier, as set up in onCreate, or
        // onViewChanged would never be called.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Calls onViewChanged on this fragment, so views are bound only after super.onViewCreated
        // has finished.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static OrderFragment_.FragmentBuilder_ builder() {
        return new OrderFragment_.FragmentBuilder_();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // A key missing from the bundle leaves its field as OrderFragment set it. For example, a
        // builder that only called mOrderIdArg(5) sets mOrderIdArg to 5 and leaves the other five
        // fields untouched.
        if (args_ != null) {
            if (args_.containsKey(M_ORDER_ID_ARG_ARG)) {
                mOrderIdArg = args_.getLong(M_ORDER_ID_ARG_ARG);
            }
            if (args_.containsKey(M_SHOW_GUESTS_ARG_ARG)) {
                mShowGuestsArg = args_.getBoolean(M_SHOW_GUESTS_ARG_ARG);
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
        // The keys are the field names, and restoreSavedInstanceState_ reads the same strings.
        bundle_.putString("mCommentItemUniqId", mCommentItemUniqId);
        bundle_.putBoolean("isInProgress", isInProgress);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // Only on recreation; on first creation both fields keep their initial values.
        if (savedInstanceState != null) {
            mCommentItemUniqId = savedInstanceState.getString("mCommentItemUniqId");
            isInProgress = savedInstanceState.getBoolean("isInProgress");
        }
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id missing from the layout leaves its field null; only the two buttons are checked
        // for null here.
        mItemsList = (ListView) hasViews.findViewById(R.id.order_items);
        mDiscountsList = (ListView) hasViews.findViewById(R.id.order_discounts);
        mTotalText = (TextView) hasViews.findViewById(R.id.order_total);
        mSendButton = (TextView) hasViews.findViewById(R.id.button_send);
        mMenuButton = (TextView) hasViews.findViewById(R.id.button_menu);
        mGuestsContainer = hasViews.findViewById(R.id.guests_container);
        mDeletionContainer = hasViews.findViewById(R.id.deletion_container);
        if (mSendButton != null) {
            mSendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OrderFragment_.this.onSendClick();
                }
            });
        }
        if (mMenuButton != null) {
            mMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OrderFragment_.this.onMenuClick();
                }
            });
        }
        // Runs last, after every view field and both click handlers are in place.
        init();
    }

    /**
     * Fluent builder; every setter writes under the same key that injectFragmentArguments_ reads
     * back.
     */
    public static class FragmentBuilder_
            extends FragmentBuilder<OrderFragment_.FragmentBuilder_, OrderFragment> {

        @Override
        public OrderFragment build() {
            // The bundle filled by the setters becomes the arguments, which
            // injectFragmentArguments_ reads in onCreate.
            OrderFragment_ fragment_ = new OrderFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public OrderFragment_.FragmentBuilder_ mOrderIdArg(long mOrderIdArg) {
            args.putLong(M_ORDER_ID_ARG_ARG, mOrderIdArg);
            return this;
        }

        public OrderFragment_.FragmentBuilder_ mShowGuestsArg(boolean mShowGuestsArg) {
            args.putBoolean(M_SHOW_GUESTS_ARG_ARG, mShowGuestsArg);
            return this;
        }

        public OrderFragment_.FragmentBuilder_ mContentTypeArg(int mContentTypeArg) {
            args.putInt(M_CONTENT_TYPE_ARG_ARG, mContentTypeArg);
            return this;
        }

        public OrderFragment_.FragmentBuilder_ mTitleArg(int mTitleArg) {
            args.putInt(M_TITLE_ARG_ARG, mTitleArg);
            return this;
        }

        public OrderFragment_.FragmentBuilder_ mSubtitleArg(int mSubtitleArg) {
            args.putInt(M_SUBTITLE_ARG_ARG, mSubtitleArg);
            return this;
        }

        public OrderFragment_.FragmentBuilder_ mIconArg(int mIconArg) {
            args.putInt(M_ICON_ARG_ARG, mIconArg);
            return this;
        }
    }
}
