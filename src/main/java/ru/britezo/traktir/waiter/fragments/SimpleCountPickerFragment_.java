/*
 * Adds view binding from the AndroidAnnotations library to SimpleCountPickerFragment. onCreate
 * reads the arguments and then any saved state into the parent's fields, and onCreateView inflates
 * fragment_simple_count_picker unless the parent already returned a view. onViewCreated fires the
 * notifier, which calls onViewChanged. That method looks up the title, count, comma, OK and
 * confirm-bar views, connects the number pad, increment, decrement, backspace, comma, OK and
 * cancel buttons to the parent's handlers, and then calls init(). FragmentBuilder_ writes the keys
 * that injectFragmentArguments_ reads. Content type, title, subtitle and icon are not saved in the
 * state Bundle; after recreation they come back only from the arguments.
 */
package ru.britezo.traktir.waiter.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.britezo.traktir.waiter.R;

/**
 * Fragment subclass that inflates fragment_simple_count_picker, binds its views and keys, reads
 * the arguments into fields and saves and restores the instance state fields.
 */
public final class SimpleCountPickerFragment_
        extends SimpleCountPickerFragment
        implements HasViews, OnViewChangedListener {

    /**
     * One notifier per instance: init_ registers this fragment with it, and onViewCreated fires it
     * once for each new view hierarchy.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root of the current view hierarchy. It is null before onCreateView and after onDestroyView,
     * and findViewById returns null in those periods.
     */
    private View contentView_;

    /**
     * The first four key values equal the literal keys used in onSaveInstanceState and
     * restoreSavedInstanceState_, so arguments and saved state use the same names for those
     * fields.
     */
    public static final String M_INIT_VALUE_ARG_ARG = "mInitValueArg";

    public static final String M_MULTIPLICITY_ARG_ARG = "mMultiplicityArg";

    public static final String M_TITLE_TEXT_ARG_ARG = "mTitleTextArg";

    public static final String M_HIDE_CONFIRM_BUTTONS_ARG_ARG = "mHideConfirmButtonsArg";

    public static final String M_CONTENT_TYPE_ARG_ARG = "mContentTypeArg";

    public static final String M_TITLE_ARG_ARG = "mTitleArg";

    public static final String M_SUBTITLE_ARG_ARG = "mSubtitleArg";

    public static final String M_ICON_ARG_ARG = "mIconArg";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped for this instance's own, so that the registration inside
        // init_ lands on onViewChangedNotifier_. The previous notifier is put back afterwards,
        // which leaves other instances' registrations untouched.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so the parent's onCreate already sees the injected argument
        // values and the restored values.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restored only after super.onCreate, so any registration made during the parent's
        // onCreate also goes to this instance's notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // A lookup made while no view exists yields null rather than an exception, and the null
        // checks in onViewChanged then leave that view unbound.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent may build its own view; the picker layout is inflated only when it returns
        // null. attachToRoot is false because the framework adds the returned view to the
        // container itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_simple_count_picker, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before the parent's teardown, so findViewById stops handing out views from the
        // destroyed hierarchy.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        // Arguments first, saved state second: the values onPause copied from the screen override
        // the ones passed in as arguments.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fired after the parent has handled the new view, so all binding and init() happen on a
        // fully created hierarchy, once each time the view is recreated.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Typical use is builder(), then the wanted setters, then build(); unset arguments leave the
     * parent's field initial values in place.
     */
    public static SimpleCountPickerFragment_.FragmentBuilder_ builder() {
        return new SimpleCountPickerFragment_.FragmentBuilder_();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // Without arguments every field keeps its initial value. Each key is checked with
        // containsKey, so an argument that was never set also keeps the field's initial value
        // instead of the Bundle default of 0, false or null.
        if (args_ != null) {
            if (args_.containsKey(M_INIT_VALUE_ARG_ARG)) {
                mInitValueArg = args_.getFloat(M_INIT_VALUE_ARG_ARG);
            }
            if (args_.containsKey(M_MULTIPLICITY_ARG_ARG)) {
                mMultiplicityArg = args_.getFloat(M_MULTIPLICITY_ARG_ARG);
            }
            if (args_.containsKey(M_TITLE_TEXT_ARG_ARG)) {
                mTitleTextArg = args_.getString(M_TITLE_TEXT_ARG_ARG);
            }
            if (args_.containsKey(M_HIDE_CONFIRM_BUTTONS_ARG_ARG)) {
                mHideConfirmButtonsArg = args_.getBoolean(M_HIDE_CONFIRM_BUTTONS_ARG_ARG);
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
        // The parent writes its own state first, and these fields are added to the same Bundle
        // afterwards.
        super.onSaveInstanceState(bundle_);
        bundle_.putFloat("mInitValueArg", mInitValueArg);
        bundle_.putFloat("mMultiplicityArg", mMultiplicityArg);
        bundle_.putString("mTitleTextArg", mTitleTextArg);
        bundle_.putBoolean("mHideConfirmButtonsArg", mHideConfirmButtonsArg);
        // isInProgress has no argument, so this Bundle is its only way to survive recreation.
        bundle_.putBoolean("isInProgress", isInProgress);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // A null Bundle means first creation, and the argument values stand. Otherwise each getter
        // falls back to 0, false or null for an absent key, and that fallback still overwrites the
        // argument value.
        if (savedInstanceState != null) {
            mInitValueArg = savedInstanceState.getFloat("mInitValueArg");
            mMultiplicityArg = savedInstanceState.getFloat("mMultiplicityArg");
            mTitleTextArg = savedInstanceState.getString("mTitleTextArg");
            mHideConfirmButtonsArg = savedInstanceState.getBoolean("mHideConfirmButtonsArg");
            isInProgress = savedInstanceState.getBoolean("isInProgress");
        }
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup gives null when the layout has no view with that id; the comma and OK fields
        // are checked for null below before listeners are attached.
        mCommaButton = (TextView) hasViews.findViewById(R.id.button_comma);
        mConfirmButtons = (LinearLayout) hasViews.findViewById(R.id.bottom_buttons);
        mTitleTextView = (TextView) hasViews.findViewById(R.id.counter_title);
        mCountEditText = (TextView) hasViews.findViewById(R.id.count_edit);
        mOkButton = (TextView) hasViews.findViewById(R.id.button_ok);
        {
            // Every button block follows the same pattern: look the view up, and attach a listener
            // only if it exists. The listener forwards the click to the parent's handler for that
            // button, so a layout without the button just leaves it unbound.
            View view = hasViews.findViewById(R.id.button_dec);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SimpleCountPickerFragment_.this.onDecClick();
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.button_inc);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SimpleCountPickerFragment_.this.onIncClick();
                    }
                });
            }
        }
        {
            // Each digit key from 1 to 9, and 0 further down, has its own id and calls its own
            // handler in the parent, one per digit.
            View view = hasViews.findViewById(R.id.button_1);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SimpleCountPickerFragment_.this.onB1Click();
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.button_2);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SimpleCountPickerFragment_.this.onB2Click();
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.button_3);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SimpleCountPickerFragment_.this.onB3Click();
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.button_4);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SimpleCountPickerFragment_.this.onB4Click();
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.button_5);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SimpleCountPickerFragment_.this.onB5Click();
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.button_6);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SimpleCountPickerFragment_.this.onB6Click();
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.button_7);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SimpleCountPickerFragment_.this.onB7Click();
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.button_8);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SimpleCountPickerFragment_.this.onB8Click();
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.button_9);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SimpleCountPickerFragment_.this.onB9Click();
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.button_0);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SimpleCountPickerFragment_.this.onB0Click();
                    }
                });
            }
        }
        {
            // Backspace follows the same lookup-then-bind pattern as the digit keys.
            View view = hasViews.findViewById(R.id.button_backspace);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SimpleCountPickerFragment_.this.onBackspaceClick();
                    }
                });
            }
        }
        // Comma and OK reuse the fields bound above instead of a second lookup, so the parent can
        // reach the same view objects that received these listeners.
        if (mCommaButton != null) {
            mCommaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SimpleCountPickerFragment_.this.onCommaClick();
                }
            });
        }
        if (mOkButton != null) {
            mOkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SimpleCountPickerFragment_.this.onOK();
                }
            });
        }
        {
            // Cancel has no field in the parent, so it is looked up directly like the number pad
            // keys.
            View view = hasViews.findViewById(R.id.button_cancel);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SimpleCountPickerFragment_.this.onCancel();
                    }
                });
            }
        }
        // Called last, after every view field and listener is in place, so init() can use any of
        // them. It runs again each time a new view is created.
        init();
    }

    /**
     * Fluent builder; every setter writes under the same key that injectFragmentArguments_ reads
     * back.
     */
    public static class FragmentBuilder_
            extends FragmentBuilder<SimpleCountPickerFragment_.FragmentBuilder_, SimpleCountPickerFragment> {

        @Override
        public SimpleCountPickerFragment build() {
            // The setters put their values into the builder's args. A new instance of this
            // subclass is created so that its binding runs, even though the declared return type
            // is the parent class.
            SimpleCountPickerFragment_ fragment_ = new SimpleCountPickerFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * Every setter returns the builder for chaining. Calling the same setter twice keeps the
         * last value, because Bundle.put replaces the earlier one.
         */
        public SimpleCountPickerFragment_.FragmentBuilder_ mInitValueArg(float mInitValueArg) {
            args.putFloat(M_INIT_VALUE_ARG_ARG, mInitValueArg);
            return this;
        }

        public SimpleCountPickerFragment_.FragmentBuilder_ mMultiplicityArg(float mMultiplicityArg) {
            args.putFloat(M_MULTIPLICITY_ARG_ARG, mMultiplicityArg);
            return this;
        }

        public SimpleCountPickerFragment_.FragmentBuilder_ mTitleTextArg(String mTitleTextArg) {
            args.putString(M_TITLE_TEXT_ARG_ARG, mTitleTextArg);
            return this;
        }

        public SimpleCountPickerFragment_.FragmentBuilder_ mHideConfirmButtonsArg(boolean mHideConfirmButtonsArg) {
            args.putBoolean(M_HIDE_CONFIRM_BUTTONS_ARG_ARG, mHideConfirmButtonsArg);
            return this;
        }

        public SimpleCountPickerFragment_.FragmentBuilder_ mContentTypeArg(int mContentTypeArg) {
            args.putInt(M_CONTENT_TYPE_ARG_ARG, mContentTypeArg);
            return this;
        }

        public SimpleCountPickerFragment_.FragmentBuilder_ mTitleArg(int mTitleArg) {
            args.putInt(M_TITLE_ARG_ARG, mTitleArg);
            return this;
        }

        public SimpleCountPickerFragment_.FragmentBuilder_ mSubtitleArg(int mSubtitleArg) {
            args.putInt(M_SUBTITLE_ARG_ARG, mSubtitleArg);
            return this;
        }

        public SimpleCountPickerFragment_.FragmentBuilder_ mIconArg(int mIconArg) {
            args.putInt(M_ICON_ARG_ARG, mIconArg);
            return this;
        }
    }
}
