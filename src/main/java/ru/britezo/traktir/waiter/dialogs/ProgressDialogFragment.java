package ru.britezo.traktir.waiter.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;

/**
 * Indeterminate progress dialog. It is not cancelable unless isCancelable is set.
 */
@EFragment
public class ProgressDialogFragment extends BaseDialogFragment {

    private boolean isDismissed;
    /**
     * True when the view went while the dialog was still up, which hides the dialog without
     * dismissing it.
     */
    private boolean hiddenWithView;

    @FragmentArg
    boolean isCancelable = false;

    //доп, для обычного диалога, здесь показывает сообщение по середине
    @FragmentArg
    String message;

    @FragmentArg
    int progressStyle = ProgressDialog.STYLE_SPINNER;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(isCancelable);
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        hiddenWithView = false;
        ProgressDialog dialog = new ProgressDialog(getActivity(), getTheme());
        // A positive titleRes takes precedence over the title string.
        if (titleRes > 0) {
            dialog.setTitle(titleRes);
        } else {
            dialog.setTitle(title);
        }
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(progressStyle);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        // A dismissed dialog is dropped before its view goes.
        hiddenWithView = getDialog() != null;
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Stored in the arguments so onResume of a recreated instance can dismiss it again. Not
        // set when the dialog was only hidden with its view, as on rotation.
        if (!hiddenWithView) getArguments().putBoolean("isDismissed", true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Closes a dialog that was dismissed before the fragment was recreated.
        if (isDismissed()) {
            dismiss();
        }
    }

    public boolean isDismissed() {
        return getArguments().getBoolean("isDismissed");
    }
}
