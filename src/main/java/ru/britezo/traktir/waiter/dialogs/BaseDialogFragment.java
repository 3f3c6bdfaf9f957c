package ru.britezo.traktir.waiter.dialogs;

import android.support.v4.app.DialogFragment;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;

/**
 * Dialog with a title given as a string or a string resource, that reports to the fragment or
 * activity that hosts it.
 */
@EFragment
public abstract class BaseDialogFragment extends DialogFragment {

    @FragmentArg
    String title;

    @FragmentArg
    int titleRes;

    /**
     * A parent fragment takes precedence over the activity; null when neither is set.
     */
    protected Object getHostParent() {
        Object hostParent = null;
        if (getParentFragment() != null) {
            hostParent = getParentFragment();
        } else if (getActivity() != null) {
            hostParent = getActivity();
        }
        return hostParent;
    }
}
