/*
 * Runs MainDrawerFragment through the fragment lifecycle in a fixed order. onCreate installs this
 * instance's OnViewChangedNotifier as the current one, registers the fragment with it, copies
 * arguments into fields and restores isInProgress, then puts the previous notifier back.
 * onCreateView keeps the view in contentView_, which backs findViewById until onDestroyView clears
 * it. onViewCreated fires the notifier, so onViewChanged looks up drawer_list, binds its clicks
 * and runs initList only once the view exists. FragmentBuilder_ collects int arguments under the
 * M_*_ARG_ARG keys, which the argument copy in onCreate reads back.
 */
package ru.britezo.traktir.waiter.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.adapters.NavDrawerItem;

/**
 * Fragment subclass that inflates fragment_main_drawer, looks up the list, binds its item clicks
 * and keeps isInProgress across recreation. activity_main declares the drawer under this name.
 */
public final class MainDrawerFragment_
        extends MainDrawerFragment
        implements HasViews, OnViewChangedListener {

    /**
     * Receives the registration made in init_ while it is the current notifier, so
     * notifyViewChanged in onViewCreated reaches this fragment.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Null before onCreateView and after onDestroyView; findViewById then returns null instead of
     * searching.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ registers with whichever notifier is current, so this one is installed first and
        // the previous one is restored afterwards, leaving the caller's notifier as it was.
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
        // The superclass makes no view, so the layout of the annotation is inflated here.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_main_drawer, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared so lookups made after the view is destroyed return null; the next onCreateView
        // sets it again.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Runs before super.onCreate, so MainDrawerFragment.onCreate and its superclass already
        // see the argument fields and the restored isInProgress.
        injectFragmentArguments_();
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fired only now, when findViewById can reach contentView_, so the lookups in
        // onViewChanged find the views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static MainDrawerFragment_.FragmentBuilder_ builder() {
        return new MainDrawerFragment_.FragmentBuilder_();
    }

    /**
     * Looks up the list, binds its item clicks, then runs the after-views method.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        mDrawerList = (ListView) hasViews.findViewById(R.id.drawer_list);
        if (mDrawerList != null) {
            mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The clicked row's adapter item is passed on, so the drawer adapter's items
                    // must be NavDrawerItem for this cast to hold.
                    onDrawerItemClick((NavDrawerItem) parent.getAdapter().getItem(position));
                }
            });
        }
        // Runs after the lookup, so initList sets its adapter on the list found here.
        initList();
    }

    /**
     * A field keeps its default when its key is absent, as it is for the drawer declared in a
     * layout, which has no arguments.
     */
    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            // Each key is checked separately: a builder that set only mTitleArg leaves the other
            // three fields at their current values.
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
        // restoreSavedInstanceState_ reads this key back in the next onCreate.
        bundle_.putBoolean("isInProgress", isInProgress);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // getBoolean gives false when the key is absent.
            isInProgress = savedInstanceState.getBoolean("isInProgress");
        }
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<MainDrawerFragment_.FragmentBuilder_, MainDrawerFragment> {

        @Override
        public MainDrawerFragment build() {
            // The builder's args are attached before the fragment is returned, so
            // injectFragmentArguments_ finds them in onCreate.
            MainDrawerFragment_ fragment_ = new MainDrawerFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * Each setter returns the builder so calls chain; calling one twice keeps only the later
         * value for that key.
         */
        public MainDrawerFragment_.FragmentBuilder_ mContentTypeArg(int mContentTypeArg) {
            args.putInt(M_CONTENT_TYPE_ARG_ARG, mContentTypeArg);
            return this;
        }

        public MainDrawerFragment_.FragmentBuilder_ mTitleArg(int mTitleArg) {
            args.putInt(M_TITLE_ARG_ARG, mTitleArg);
            return this;
        }

        public MainDrawerFragment_.FragmentBuilder_ mSubtitleArg(int mSubtitleArg) {
            args.putInt(M_SUBTITLE_ARG_ARG, mSubtitleArg);
            return this;
        }

        public MainDrawerFragment_.FragmentBuilder_ mIconArg(int mIconArg) {
            args.putInt(M_ICON_ARG_ARG, mIconArg);
            return this;
        }
    }

    /**
     * Keys shared by the builder and injectFragmentArguments_; both sides use these same strings.
     */
    public static final String M_CONTENT_TYPE_ARG_ARG = "mContentTypeArg";

    public static final String M_TITLE_ARG_ARG = "mTitleArg";

    public static final String M_SUBTITLE_ARG_ARG = "mSubtitleArg";

    public static final String M_ICON_ARG_ARG = "mIconArg";

}
