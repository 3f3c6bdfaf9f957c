/*
 * Base for the app's fragments. It supplies title, subtitle, icon and content type from arguments,
 * a host lookup, list scroll and search helpers, a progress dialog and Crouton messages. Title,
 * subtitle and icon each use an injected argument field when it is nonzero, then the arguments
 * bundle, then an instance hook that subclasses may override. The progress flag survives
 * recreation and is re-applied on every resume, which is also when the host is asked to refresh
 * the title. A message is skipped while one with the same text is still shown.
 */
package ru.britezo.traktir.waiter.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.SearchView;
import android.widget.Filterable;
import android.widget.ListView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.LifecycleCallback;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;

import ru.britezo.traktir.waiter.MainActivity;
import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.adapters.TraktirBaseAdapter;
import ru.britezo.traktir.waiter.dialogs.ProgressDialogFragment_;
import ru.britezo.traktir.waiter.helpers.ListScrollState;
import ru.britezo.traktir.waiter.helpers.ToastMessage;
import ru.britezo.traktir.waiter.helpers.TraktirSearchView;

@EFragment
public abstract class TraktirFragment extends Fragment {


    /**
     * Content type codes read back through getContentType; newInstance methods store one of them
     * in the arguments.
     */
    public static final int CONTENT_TYPE_OTHER = 0;
    public static final int CONTENT_TYPE_MESSAGES = 1;
    public static final int CONTENT_TYPE_LOCATIONS = 2;
    public static final int CONTENT_TYPE_ORDERS = 3;
    public static final int CONTENT_TYPE_ORDER = 4;
    public static final int CONTENT_TYPE_ORDER_PAGER = 5;
    public static final int CONTENT_TYPE_PRODUCTS = 6;
    public static final int CONTENT_TYPE_PRODUCT = 7;
    public static final int CONTENT_TYPE_SETTINGS = 8;
    public static final int CONTENT_TYPE_UNITS_GROUP = 9;
    public static final int CONTENT_TYPE_SPECIFICITIES = 10;
    public static final int CONTENT_TYPE_COUNT_PICKER = 11;
    public static final int CONTENT_TYPE_USER = 12;
    public static final int CONTENT_TYPE_SHIPPING = 13;
    public static final int CONTENT_TYPE_DEMO = 14;
    public static final int CONTENT_TYPE_LICENCE = 15;
    public static final int CONTENT_TYPE_QUIT = -1;

    /**
     * Argument keys that are read when the matching injected field is zero.
     */
    protected static final String ARGS_CONTENT_TYPE = "arg_content_type";
    protected static final String ARGS_TITLE = "arg_title";
    protected static final String ARGS_SUBTITLE = "arg_subtitle";
    protected static final String ARGS_ICON = "arg_icon";


    /**
     * AndroidAnnotations fills these fields from the fragment arguments. A value of 0 means not
     * set, so the plain bundle keys are read instead.
     */
    @FragmentArg
    protected int mContentTypeArg = 0;

    @FragmentArg
    protected int mTitleArg = 0;

    @FragmentArg
    protected int mSubtitleArg = 0;

    @FragmentArg
    protected int mIconArg = 0;

    /**
     * AndroidAnnotations keeps this flag across recreation through the instance state, so onResume
     * can show the dialog again.
     */
    @InstanceState
    protected boolean isInProgress = false;

    protected static final String DIALOG_TAG = "progress_dialog";
    /**
     * Text of the message on screen, or empty when none is shown. An empty value lets the next
     * message through.
     */
    private String toastMessage = "";

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    public int getContentType() {
        // A zero field falls back to the bundle, which must then be present; with no value stored,
        // the result is 0, CONTENT_TYPE_OTHER.
        return mContentTypeArg != 0 ? mContentTypeArg : getArguments().getInt(ARGS_CONTENT_TYPE, 0);
    }

    public boolean onBackPressed() {
        return false;
    }

    public boolean hasBackStack() {
        return false;
    }

    /**
     * Implemented by a host that refreshes its title on a fragment's request.
     */
    public interface Callback {
        public boolean updateTitleRequest(TraktirFragment caller);
    }

    /**
     * Filters the adapter by the text typed in the search view. The menu's filter keeps its rows
     * for an empty text, so the list is reloaded instead, and again when the search closes.
     */
    protected <A extends TraktirBaseAdapter & Filterable> void initSearchView(TraktirSearchView searchView, final A adapter) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (TextUtils.isEmpty(newText)) {
                    adapter.update();
                } else {
                    adapter.getFilter().filter(newText);
                }
                return true;
            }
        });
        searchView.setOnActionViewCollapsed(new TraktirSearchView.OnActionViewCollapsed() {
            @Override
            public void onCollapsed() {
                adapter.update();
            }
        });
    }

    protected void saveListViewScrollState(Bundle outState, ListView listView) {
        // Thin wrappers over ListScrollState; the keyed overloads pass the caller's key through
        // unchanged.
        ListScrollState.saveState(outState, listView);
    }

    protected void saveListViewScrollState(Bundle outState, ListView listView, String key) {
        ListScrollState.saveState(outState, listView, key);
    }

    protected void restoreListViewScrollState(Bundle savedState, ListView listView) {
        ListScrollState.restoreState(savedState, listView);
    }

    protected void restoreListViewScrollState(Bundle savedState, ListView listView, String key) {
        ListScrollState.restoreState(savedState, listView, key);
    }

    /**
     * Outside MainActivity the menu is always shown. Inside it, the menu is shown only while the
     * drawer is closed.
     */
    protected boolean showMenuNeeded() {
        boolean result = true;
        if (getActivity() instanceof MainActivity) {
            result = ((MainActivity) getActivity()).isDrawerClosed();
        }
        return result;
    }

    protected boolean updateTitleRequest() {
        boolean result = false;

        Object parent = getHostParent();
        if (parent instanceof Callback) {
            // Returns false when there is no host or the host is not a Callback; otherwise returns
            // the host's answer.
            result = ((Callback) parent).updateTitleRequest(this);

        }
        return result;

    }

    /**
     * The parent fragment takes precedence over the activity; returns null when the fragment is
     * attached to neither.
     */
    protected Object getHostParent() {
        Object parent = null;
        if (getParentFragment() != null) {
            parent = getParentFragment();
        } else if (getActivity() != null) {
            parent = getActivity();
        }
        return parent;
    }

    public String getTitle() {
        // A positive resource id is resolved to its text; otherwise the subclass hook supplies the
        // title, which is null by default.
        int res = getTitleRes();
        if (res > 0) {
            return getString(res);
        } else {
            return getInstanceTitle();
        }
    }

    public String getInstanceTitle() {
        return null;
    }

    public String getSubtitle() {
        int res = getSubtitleRes();
        if (res > 0) {
            return getString(res);
        } else {
            return getInstanceSubtitle();
        }
    }

    public String getInstanceSubtitle() {
        return null;
    }


    /**
     * With no arguments bundle the result is 0, whatever the field holds.
     */
    private int getSubtitleRes() {
        int res = 0;
        if (getArguments() != null) {
            if (mSubtitleArg != 0) {
                res = mSubtitleArg;
            } else {
                res = getArguments().getInt(ARGS_SUBTITLE, 0);
            }
        }
        return res;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the stored flag, because setInProgress leaves the dialog alone while the
        // fragment is not resumed.
        setInProgress(isInProgress);
        updateTitleRequest();
    }

    public int getIcon() {
        int ico = getIconRes();
        // Zero or negative falls through to getInstanceIcon, which returns 0 unless overridden.
        if (ico<=0){
            ico = getInstanceIcon();
        }
        return ico;
    }

    public int getInstanceIcon() {
        return 0;
    }

    private int getIconRes() {
        int res = 0;
        if (getArguments() != null) {
            if (mIconArg != 0) {
                res = mIconArg;
            } else {
                res = getArguments().getInt(ARGS_ICON, 0);
            }
        }
        return res;
    }

    public int getTitleRes() {
        int res = 0;
        if (getArguments() != null) {
            if (mTitleArg != 0) {
                res = mTitleArg;
            } else {
                res = getArguments().getInt(ARGS_TITLE, 0);
            }

        }
        return res;
    }

    public void showToast(ToastMessage toastMsg) {
        if (toastMsg != null) {
            int duration = 0;
            int color = 0;
            switch (toastMsg.getType()) {
                // CONFIRM and ALERT get the confirm and alert colours. Every other type gets the info
                // colour. Durations are in milliseconds.
                case ToastMessage.CONFIRM: {
                    duration = 1750;
                    color = getResources().getColor(R.color.crouton_confirm);
                    break;
                }
                case ToastMessage.ALERT: {
                    duration = 2100;
                    color = getResources().getColor(R.color.crouton_alert);
                    break;
                }
                default: {
                    duration = 1600;
                    color = getResources().getColor(R.color.crouton_info);
                    break;
                }
            }

            final Style croutonStyle = new Style.Builder()
                    .setBackgroundColorValue(color).setHeight(ViewGroup.LayoutParams.WRAP_CONTENT).build();
            // A nonzero duration in the message replaces the type's default. An ALERT with
            // duration 0 shows for 2100 ms, and one with 5000 shows for 5000 ms.
            if (toastMsg.getDuration() != 0) {
                duration = toastMsg.getDuration();
            }
            showToast(toastMsg.getMessage(), croutonStyle, duration, toastMsg.getView());
        }
    }

    private void showToast(final String text, final Style croutonStyle, int duration, ViewGroup croutonContainer) {
        // Does nothing when the fragment is detached or the text is empty. Text equal, ignoring
        // case, to the message on screen is dropped as a duplicate.
        if (isAdded() && !TextUtils.isEmpty(text)) {
            if (toastMessage.equalsIgnoreCase(text)) {
                return;
            }
            toastMessage = text;
            Crouton crouton;
            // A given container holds the crouton inside that view group; without one, Crouton
            // places it in the activity.
            if (croutonContainer != null) {
                crouton = Crouton.makeText(getActivity(), toastMessage, croutonStyle, croutonContainer);
            } else {
                crouton = Crouton.makeText(getActivity(), toastMessage, croutonStyle);
            }
            // An infinite duration gets a listener that hides the crouton when it is tapped.
            if (duration == de.keyboardsurfer.android.widget.crouton.Configuration.DURATION_INFINITE) {
                final Crouton croutonToHide = crouton;
                crouton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Crouton.hide(croutonToHide);
                    }
                });
            }
            // The callback clears the stored text on removal, so the same message can be shown
            // again later.
            crouton.setLifecycleCallback(croutonLifecycleListener);
            de.keyboardsurfer.android.widget.crouton.Configuration conf =
                    new de.keyboardsurfer.android.widget.crouton.Configuration.Builder()
                            .setDuration(duration).build();
            crouton.setConfiguration(conf).show();

        }
    }

    private LifecycleCallback croutonLifecycleListener = new LifecycleCallback() {
        @Override
        public void onDisplayed() {

        }

        @Override
        public void onRemoved() {
            // Clearing the text here ends the duplicate check for it.
            toastMessage = "";
        }
    };

    public void resetCroutons() {
        // Also clears the stored text, so the next message is not taken for a duplicate of a
        // cleared one.
        Crouton.clearCroutonsForActivity(getActivity());
        toastMessage = "";
    }

    public boolean isInProgress() {
        return isInProgress;
    }

    protected void setInProgress(boolean inProgress) {
        // The flag is stored even while paused; the dialog is touched only when the fragment is
        // resumed.
        isInProgress = inProgress;
        if (isResumed()) {
            DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag(DIALOG_TAG);
            // A new dialog is shown only when none is found by tag or the found one is not
            // showing, so repeated calls do not stack dialogs.
            if (isInProgress) {
                // show dialog
                if (dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing()) {
                    String title = getProgressTitle();
                    String message = getProgressMessage();
                    dialog = ProgressDialogFragment_.builder().title(title).message(message).build();
                    dialog.show(getFragmentManager(), DIALOG_TAG);
                }

            } else {
                if (dialog != null) {
                    // Allowing state loss lets the dismissal go through even after the state has
                    // been saved.
                    dialog.dismissAllowingStateLoss();
                }
            }
        }
    }

    protected String getProgressTitle() {
        // Default progress texts; subclasses may override either one.
        return getString(R.string.action_is_performed);
    }

    protected String getProgressMessage() {
        return getString(R.string.please_wait);
    }
}
