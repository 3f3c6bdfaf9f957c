/*
 * Creates ProgressDialogFragment instances through a builder and, in onCreate, copies its five
 * arguments into the parent's fields. Nothing is written to saved state; on recreation the fields
 * are filled again from the arguments, which stay attached to the fragment.
 */
package ru.britezo.traktir.waiter.dialogs;

import android.os.Bundle;

import org.androidannotations.api.builder.FragmentBuilder;

/**
 * Fragment subclass that reads the fragment arguments into fields.
 */
public final class ProgressDialogFragment_
        extends ProgressDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments must be applied before super.onCreate, which reads isCancelable.
        injectFragmentArguments_();
        super.onCreate(savedInstanceState);
    }

    public static ProgressDialogFragment_.FragmentBuilder_ builder() {
        return new ProgressDialogFragment_.FragmentBuilder_();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // Without arguments no field is touched; each key that is present overwrites its field, so
        // a builder that sets only message leaves title, titleRes, isCancelable and progressStyle
        // at the parent's initial values.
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
            if (args_.containsKey(MESSAGE_ARG)) {
                message = args_.getString(MESSAGE_ARG);
            }
            if (args_.containsKey(PROGRESS_STYLE_ARG)) {
                progressStyle = args_.getInt(PROGRESS_STYLE_ARG);
            }
        }
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<ProgressDialogFragment_.FragmentBuilder_, ProgressDialogFragment> {

        @Override
        public ProgressDialogFragment build() {
            // The subclass is built so that its argument injection runs; for example
            // builder().titleRes(r).isCancelable(false).build() gives a fragment whose
            // isCancelable is already false when super.onCreate reads it.
            ProgressDialogFragment_ fragment_ = new ProgressDialogFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public ProgressDialogFragment_.FragmentBuilder_ title(String title) {
            args.putString(TITLE_ARG, title);
            return this;
        }

        public ProgressDialogFragment_.FragmentBuilder_ titleRes(int titleRes) {
            args.putInt(TITLE_RES_ARG, titleRes);
            return this;
        }

        public ProgressDialogFragment_.FragmentBuilder_ isCancelable(boolean isCancelable) {
            args.putBoolean(IS_CANCELABLE_ARG, isCancelable);
            return this;
        }

        public ProgressDialogFragment_.FragmentBuilder_ message(String message) {
            args.putString(MESSAGE_ARG, message);
            return this;
        }

        public ProgressDialogFragment_.FragmentBuilder_ progressStyle(int progressStyle) {
            args.putInt(PROGRESS_STYLE_ARG, progressStyle);
            return this;
        }
    }

    /**
     * The builder and injectFragmentArguments_ both use these constants, so a key changed here
     * changes on both sides together.
     */
    public static final String TITLE_ARG = "title";

    public static final String TITLE_RES_ARG = "titleRes";

    public static final String IS_CANCELABLE_ARG = "isCancelable";

    public static final String MESSAGE_ARG = "message";

    public static final String PROGRESS_STYLE_ARG = "progressStyle";
}
