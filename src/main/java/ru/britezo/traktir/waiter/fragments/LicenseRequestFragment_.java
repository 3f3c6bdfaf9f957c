/*
 * Wraps LicenseRequestFragment so that its argument fields and in-progress flag are set before the
 * base onCreate runs, and so that its two text views are bound and filled once its view exists.
 * onCreate makes this instance's notifier current while init_ registers with it. onViewCreated
 * fires that notifier, and onViewChanged binds mDeviceHash and mDeviceName and then calls
 * initViews, which fills them from AppManager. newInstance uses FragmentBuilder_ to set the
 * content type, title and icon arguments.
 */
package ru.britezo.traktir.waiter.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.britezo.traktir.waiter.R;

/**
 * Fragment subclass that reads the fragment arguments into fields, inflates
 * fragment_license_request, binds its views and saves and restores isInProgress.
 */
public final class LicenseRequestFragment_
        extends LicenseRequestFragment
        implements HasViews, OnViewChangedListener {

    /**
     * Set by onCreateView and cleared by onDestroyView. While it is null, findViewById returns
     * null.
     */
    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier hands back the notifier that was current, and the last line of onCreate
        // restores it, so this fragment's notifier is current only during setup.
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
        // The layout of @EFragment is inflated when the class itself gives no view.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_license_request, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before the base call, so that lookups during teardown find nothing from the old
        // layout.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        // The listener is registered with the notifier swapped in by onCreate.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the base onViewCreated. Each new view triggers onViewChanged, so initViews
        // fills the texts again every time.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static LicenseRequestFragment_.FragmentBuilder_ builder() {
        return new LicenseRequestFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Both views must exist in the layout, because initViews calls setText on them without a
        // null check.
        mDeviceHash = ((TextView) hasViews.findViewById(R.id.licence_device_hash));
        mDeviceName = ((TextView) hasViews.findViewById(R.id.licence_device_name));
        initViews();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // newInstance sets no subtitle, so that key is absent, this branch is skipped and
        // mSubtitleArg keeps the value it held.
        if (args_ != null) {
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
        // Only isInProgress is saved. The two texts need no saving, because initViews refills them
        // for every new view.
        bundle_.putBoolean("isInProgress", isInProgress);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            isInProgress = savedInstanceState.getBoolean("isInProgress");
        }
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<LicenseRequestFragment_.FragmentBuilder_, LicenseRequestFragment> {

        @Override
        public LicenseRequestFragment build() {
            // Creates the subclass and gives it the collected arguments. It is returned as
            // LicenseRequestFragment, which is what newInstance hands out.
            LicenseRequestFragment_ fragment_ = new LicenseRequestFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public LicenseRequestFragment_.FragmentBuilder_ mContentTypeArg(int mContentTypeArg) {
            args.putInt(M_CONTENT_TYPE_ARG_ARG, mContentTypeArg);
            return this;
        }

        public LicenseRequestFragment_.FragmentBuilder_ mTitleArg(int mTitleArg) {
            args.putInt(M_TITLE_ARG_ARG, mTitleArg);
            return this;
        }

        public LicenseRequestFragment_.FragmentBuilder_ mSubtitleArg(int mSubtitleArg) {
            args.putInt(M_SUBTITLE_ARG_ARG, mSubtitleArg);
            return this;
        }

        public LicenseRequestFragment_.FragmentBuilder_ mIconArg(int mIconArg) {
            args.putInt(M_ICON_ARG_ARG, mIconArg);
            return this;
        }
    }

    /**
     * Declared after the builder but usable there, since Java resolves static fields regardless of
     * their position. The values match the argument keys of the other fragment builders.
     */
    public static final String M_CONTENT_TYPE_ARG_ARG = "mContentTypeArg";

    public static final String M_TITLE_ARG_ARG = "mTitleArg";

    public static final String M_SUBTITLE_ARG_ARG = "mSubtitleArg";

    public static final String M_ICON_ARG_ARG = "mIconArg";
}
