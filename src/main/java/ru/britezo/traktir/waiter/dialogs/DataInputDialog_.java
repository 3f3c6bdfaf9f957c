/*
 * Fills DataInputDialog's fields from the argument Bundle and the saved state, and provides a
 * fluent builder that writes those same arguments. onCreate injects the arguments and restores
 * inputData before calling the base onCreate, so the base class sees the caller's values. The key
 * constants link each builder setter to its field. inputData is the only value written to and read
 * from the saved-state Bundle.
 */
package ru.britezo.traktir.waiter.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DataInputDialog_
        extends DataInputDialog
        implements HasViews {

    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This instance's notifier stays installed only while creation runs, and the previous one
        // is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Must precede super.onCreate, which reads isCancelable.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, when no root view is held.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the root view so findViewById can search it.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        injectFragmentArguments_();
        // Saved state is applied after the arguments, so a restored inputData overrides the
        // argument. For example, with the argument "x" and "abc" typed before rotation, the field
        // shows "abc" afterwards.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static DataInputDialog_.FragmentBuilder_ builder() {
        return new DataInputDialog_.FragmentBuilder_();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // A missing key keeps the field's initializer: isCancelable true, maxLength 0, allowEmpty
        // false.
        if (args_ != null) {
            if (args_.containsKey(TITLE_ARG)) {
                title = args_.getString(TITLE_ARG);
            }
            if (args_.containsKey(TITLE_RES_ARG)) {
                titleRes = args_.getInt(TITLE_RES_ARG);
            }
            if (args_.containsKey(IS_CANCELABLE_ARG)) {
                isCancelable = args_.getBoolean(IS_CANCELABLE_ARG);
            }
            if (args_.containsKey(ALLOW_EMPTY_ARG)) {
                allowEmpty = args_.getBoolean(ALLOW_EMPTY_ARG);
            }
            if (args_.containsKey(HINT_ARG)) {
                hint = args_.getString(HINT_ARG);
            }
            if (args_.containsKey(MAX_LENGTH_ARG)) {
                maxLength = args_.getInt(MAX_LENGTH_ARG);
            }
            if (args_.containsKey(HINT_RES_ARG)) {
                hintRes = args_.getInt(HINT_RES_ARG);
            }
            if (args_.containsKey(INPUT_DATA_ARG)) {
                inputData = args_.getString(INPUT_DATA_ARG);
            }
            if (args_.containsKey(REQUEST_CODE_ARG)) {
                requestCode = args_.getInt(REQUEST_CODE_ARG);
            }
            if (args_.containsKey(INPUT_TYPE_ARG)) {
                inputType = args_.getInt(INPUT_TYPE_ARG);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // Stored under "inputData" in the state Bundle, separate from the arguments Bundle,
        // although the string matches INPUT_DATA_ARG.
        bundle_.putString("inputData", inputData);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // The Bundle is null on first creation, and then the argument value stands.
        if (savedInstanceState!= null) {
            inputData = savedInstanceState.getString("inputData");
        }
    }

    /**
     * Each setter writes one key into the inherited args Bundle and returns the builder for
     * chaining. Calling a setter twice overwrites the earlier value.
     */
    public static class FragmentBuilder_
            extends FragmentBuilder<DataInputDialog_.FragmentBuilder_, DataInputDialog> {


        @Override
        public DataInputDialog build() {
            // Creates the subclass rather than the base class, because only the subclass reads the
            // arguments into the fields.
            DataInputDialog_ fragment_ = new DataInputDialog_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public DataInputDialog_.FragmentBuilder_ title(String title) {
            args.putString(TITLE_ARG, title);
            return this;
        }

        /**
         * When positive, this takes precedence over title in the base dialog.
         */
        public DataInputDialog_.FragmentBuilder_ titleRes(int titleRes) {
            args.putInt(TITLE_RES_ARG, titleRes);
            return this;
        }

        public DataInputDialog_.FragmentBuilder_ isCancelable(boolean isCancelable) {
            args.putBoolean(IS_CANCELABLE_ARG, isCancelable);
            return this;
        }

        public DataInputDialog_.FragmentBuilder_ allowEmpty(boolean allowEmpty) {
            args.putBoolean(ALLOW_EMPTY_ARG, allowEmpty);
            return this;
        }

        public DataInputDialog_.FragmentBuilder_ hint(String hint) {
            args.putString(HINT_ARG, hint);
            return this;
        }

        /**
         * Zero or a negative value leaves the text unlimited.
         */
        public DataInputDialog_.FragmentBuilder_ maxLength(int maxLength) {
            args.putInt(MAX_LENGTH_ARG, maxLength);
            return this;
        }

        public DataInputDialog_.FragmentBuilder_ hintRes(int hintRes) {
            args.putInt(HINT_RES_ARG, hintRes);
            return this;
        }

        public DataInputDialog_.FragmentBuilder_ inputData(String inputData) {
            args.putString(INPUT_DATA_ARG, inputData);
            return this;
        }

        public DataInputDialog_.FragmentBuilder_ requestCode(int requestCode) {
            args.putInt(REQUEST_CODE_ARG, requestCode);
            return this;
        }

        /**
         * Zero or omitted gives multi-line text limited to five visible lines.
         */
        public DataInputDialog_.FragmentBuilder_ inputType(int inputType) {
            args.putInt(INPUT_TYPE_ARG, inputType);
            return this;
        }

    }

    /**
     * Each key is the name of the field it fills.
     */
    public static final String IS_CANCELABLE_ARG = "isCancelable";

    public static final String ALLOW_EMPTY_ARG = "allowEmpty";

    public static final String INPUT_DATA_ARG = "inputData";

    public static final String HINT_ARG = "hint";

    public static final String HINT_RES_ARG = "hintRes";

    public static final String REQUEST_CODE_ARG = "requestCode";

    public static final String MAX_LENGTH_ARG = "maxLength";

    public static final String TITLE_ARG = "title";

    public static final String TITLE_RES_ARG = "titleRes";

    public static final String INPUT_TYPE_ARG = "inputType";

}
