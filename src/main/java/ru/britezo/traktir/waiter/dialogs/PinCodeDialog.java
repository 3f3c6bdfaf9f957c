/*
 * Shows a PIN entry dialog with two modes, chosen by its arguments. With settings shown, it looks
 * up a staff member by the typed code. Otherwise it unlocks when the typed number matches the
 * stored restaurant key. Digits come from an on-screen keypad whose buttons share one click
 * listener, while the soft keyboard is kept hidden and touches on the field only move the cursor.
 * Results go through Callback to the parent fragment, or to the activity if there is none, and
 * then the dialog dismisses itself. A flag stored in the arguments lets onResume close an instance
 * that was already dismissed.
 */
package ru.britezo.traktir.waiter.dialogs;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ru.britezo.scanner.ScannerRecognizer;
import ru.britezo.traktir.waiter.AppManager;
import ru.britezo.traktir.waiter.MainActivity;
import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.database.TraktirLogic;
import ru.britezo.traktir.waiter.database.entity.Person;
import ru.britezo.traktir.waiter.database.entity.Restaurant;

public class PinCodeDialog extends DialogFragment {

    /**
     * Tag under which callers can add and find this dialog in the fragment manager.
     */
    public static final String TAG = "pin_code_dialog";

    /**
     * Argument keys; the code is echoed back in every Callback call, and the boolean picks the
     * staff PIN mode (true) or the locked mode (false).
     */
    private static final String ARGS_DIALOG_CODE = "args_dialog_code";
    private static final String ARGS_SHOW_SETTINGS = "args_show_settings";

    private TraktirLogic logic;

    private EditText editTextPinCode;
    private View backspace;
    private TextView errorText;
    private TextView restName;
    /**
     * Holds the last shake animation so that a new one starts only after it has ended.
     */
    private Animation animationShake;
    /**
     * Listens to the clipboard only between onResume and onPause.
     */
    private ScannerRecognizer scannerRecognizer;
    /**
     * True when the view went while the dialog was still up, which hides the dialog without
     * dismissing it.
     */
    private boolean hiddenWithView;

    /**
     * Stores both values in the arguments bundle so they survive re-creation of the fragment. For
     * example, newInstance(3, true) later reports dialogCode 3 with the person found by PIN.
     */
    public static PinCodeDialog newInstance(int dialogCode, boolean isShowSettings) {
        PinCodeDialog dialog = new PinCodeDialog();
        Bundle args = new Bundle();
        args.putInt(ARGS_DIALOG_CODE, dialogCode);
        args.putBoolean(ARGS_SHOW_SETTINGS, isShowSettings);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.FS_DIALOG);
        logic = TraktirLogic.getInstance(getContext());
        scannerRecognizer = new ScannerRecognizer("\n");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cleared for each new view so that a later onDestroyView sets it afresh.
        hiddenWithView = false;

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_pin_code, null);
        // Must run before the views below are looked up, since it walks the whole inflated tree
        // and hooks every Button and ImageView to the keypad click listener.
        setListeners(view);
        backspace = view.findViewById(R.id.backspace);
        // A long press on backspace empties the field; a short press deletes one character through
        // the click listener.
        backspace.setOnLongClickListener(onLongClickListener);

        TextView welcome = (TextView) view.findViewById(R.id.welcome_message);
        restName = (TextView) view.findViewById(R.id.restaurant_name);

        errorText = (TextView) view.findViewById(R.id.error_message);
        errorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideErrorMessage();
            }
        });
        // In locked mode the greeting and restaurant name are hidden and the locked message is
        // shown in their place.
        if (!getArguments().getBoolean(ARGS_SHOW_SETTINGS)) {
            showErrorMessage(getString(R.string.application_locked));
            welcome.setVisibility(View.GONE);
            restName.setVisibility(View.GONE);
        }

        editTextPinCode = (EditText) view.findViewById(R.id.pin_code_input);
        editTextPinCode.setOnTouchListener(onTouchListener);

        // The watcher is added before the text is set below, so that setText runs it and the
        // backspace visibility matches the restored text.
        editTextPinCode.addTextChangedListener(textWatcher);

        // Restores the partly typed PIN saved by onSaveInstanceState under the same key.
        if (savedInstanceState != null && savedInstanceState.containsKey("pin_code_input")) {
            editTextPinCode.setText(savedInstanceState.getString("pin_code_input"));
        } else {
            editTextPinCode.setText("");
        }

        // Keeps the soft keyboard hidden, because input comes from the keypad buttons.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Restaurant restaurant = logic.getRestaurant();
        // An empty name leaves the label with its layout text; otherwise it shows the quoted name
        // with the address on the next line.
        if (!restaurant.getName().equals("")) {
            restName.setText("\"" + restaurant.getName() + "\" \n" + restaurant.getAddress());
        }

        // Only one message is shown, in order of priority: a missing database first, then the
        // demo-mode hint, and otherwise the error area is cleared.
        if (!logic.isBrandLoaded()) {
            showErrorMessage(getString(R.string.message_no_database));
        } else if (AppManager.getPrefs().isDemoMode()) {
            showErrorMessage(getString(R.string.default_access_code));
        } else {
            hideErrorMessage();
        }

        // An instance whose dismissal was recorded in its arguments closes again as soon as it
        // resumes.
        if (isDismissed()) {
            dismiss();
        }

        // The cast requires the host activity to be MainActivity.
        scannerRecognizer.startListenClipboard(getContext(), getView(), (MainActivity) getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        hideErrorMessage();
        scannerRecognizer.stopListenClipboard();
    }

    private int getDialogCode() {
        Bundle args = getArguments();
        // Returns 0 when no arguments were set.
        return args != null ? args.getInt(ARGS_DIALOG_CODE) : 0;
    }

    private void hideErrorMessage() {
        errorText.setText("");
        errorText.setVisibility(View.GONE);
    }

    private void showErrorMessage(String message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    private void setListeners(View view) {
        // Recurses only into ViewGroups that are not Buttons or ImageViews; buttons and images get
        // the listener and are not descended into.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View childView = viewGroup.getChildAt(i);
                if (childView instanceof Button || childView instanceof ImageView) {
                    childView.setOnClickListener(onClickListener);
                } else {
                    setListeners(childView);
                }
            }
        }
    }

    private void checkPinCode() {
        // Surrounding spaces are trimmed before the check, in both modes.
        String pinCode = editTextPinCode.getText().toString().trim();
        if (!getArguments().getBoolean(ARGS_SHOW_SETTINGS)) {
            long enteredKey;
            try {
                // Empty or non-numeric input fails here and shakes the field; leading zeros are
                // accepted, so "0042" parses to 42 and is compared as that number.
                enteredKey = Long.parseLong(pinCode);
            } catch (NumberFormatException e) {
                animateError();
                return;
            }
            if (enteredKey == AppManager.getPrefs().getRestaurantKey()) {
                // An unlock sends no person.
                sendResult(DialogInterface.BUTTON_POSITIVE, null);
                return;
            }
            animateError();
        } else {
            Person person = logic.getPersonByPinCode(pinCode, null);
            // In demo mode any unknown PIN is replaced by a random person, so the error branch is
            // reached there only if that lookup also finds no one.
            if (!person.isExist() && AppManager.getPrefs().isDemoMode()) {
                person = logic.getPersonRandom();
            }

            if (!person.isExist()) {
                Toast.makeText(getActivity(), getActivity().getString(R.string.message_no_pin), Toast.LENGTH_SHORT).show();
                animateError();
            } else {
                sendResult(DialogInterface.BUTTON_POSITIVE, person);
            }
        }
    }

    private void animateError() {
        // While a shake is still running, further errors are ignored instead of restarting it.
        if (animationShake == null || animationShake.hasEnded()) {
            animationShake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake_horizontal);
            Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                // Captured when the listener is built, before the text turns red, so
                // onAnimationEnd restores the field's own colours.
                ColorStateList defaultColor = editTextPinCode.getTextColors();

                @Override
                public void onAnimationStart(Animation animation) {
                    editTextPinCode.setTextColor(Color.RED);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    editTextPinCode.setTextColor(defaultColor);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            };
            animationShake.setAnimationListener(animationListener);
            editTextPinCode.startAnimation(animationShake);
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Backspace is shown only while the field holds at least one character.
            if (s.length() > 0) {
                backspace.setVisibility(View.VISIBLE);
            } else {
                backspace.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true below consumes the touch, so the EditText's own touch handling does
            // not run and only this cursor placement happens.
            editTextPinCode.setFocusable(true);

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    EditText edittext = (EditText) v;

                    Layout layout = edittext.getLayout();
                    // The scroll offset is added so the tap maps to text coordinates. With "1234",
                    // a tap past the end of the line gives offset 4, and x beyond getLineMax puts
                    // the cursor at 4. A tap inside the text gives the nearest offset minus one.
                    // Offset 0 leaves the selection unchanged.
                    float x = event.getX() + editTextPinCode.getScrollX();
                    int offset = layout.getOffsetForHorizontal(0, x);
                    if (offset > 0) {
                        if (x > layout.getLineMax(0)) {
                            editTextPinCode.setSelection(offset);
                        } else {
                            editTextPinCode.setSelection(offset - 1);
                        }
                    }
                    break;
            }
            return true;
        }
    };

    private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            editTextPinCode.setText(null);
            return true;
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.confirm:
                    checkPinCode();
                    break;
                case R.id.cancel:
                    sendResult(DialogInterface.BUTTON_NEGATIVE, null);
                    break;
                case R.id.backspace:
                    // Sends a delete key press, so the character before the cursor is removed, as
                    // a hardware backspace would do.
                    editTextPinCode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                    break;
                case R.id.settings:
                    // Settings does not dismiss the dialog; the host decides what happens next.
                    Callback listener = getListener();
                    if (listener != null) {
                        listener.onSetSettings(getDialogCode());
                    }
                    break;
                default:
                    // Every other keypad button inserts its tag text at the cursor, so keypad
                    // buttons carry their digit as a String tag.
                    editTextPinCode.getText().insert(editTextPinCode.getSelectionStart(), (String) view.getTag());
                    break;
            }
        }
    };

    //сохраним значения полей
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the key that onCreateView reads back.
        super.onSaveInstanceState(outState);
        outState.putString("pin_code_input", editTextPinCode.getText().toString());
    }

    /**
     * Dismisses even when no host implements Callback, so the result is lost in that case.
     */
    private void sendResult(int resultCode, Person person) {
        Callback listener = getListener();
        if (listener != null) {
            listener.onPinCodeResult(resultCode, person, getDialogCode());
        }
        dismiss();
    }

    private Callback getListener() {
        Callback listener = null;
        // The parent fragment takes precedence over the activity.
        Object hostParent = getHostParent();
        if (hostParent instanceof Callback) {
            listener = (Callback) hostParent;
        }
        return listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Going back or tapping outside counts as a negative result and is reported the same way
        // as the cancel button.
        sendResult(DialogInterface.BUTTON_NEGATIVE, null);
        super.onCancel(dialog);
    }

    protected Object getHostParent() {
        Object hostParent = null;
        if (getParentFragment() != null) {
            hostParent = getParentFragment();
        } else if (getActivity() != null) {
            hostParent = getActivity();
        }
        return hostParent;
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
        // Read by isDismissed in onResume. Not set when the dialog was only hidden with its view,
        // as on rotation: the recreated dialog is shown again.
        if (!hiddenWithView) getArguments().putBoolean("isDismissed", true);
    }

    /**
     * Stays false until onDismiss records a real dismissal in the arguments.
     */
    public boolean isDismissed() {
        return getArguments().getBoolean("isDismissed");
    }

    /**
     * result is DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE. person is non-null only for a
     * positive result in staff PIN mode, and dialogCode is the value given to newInstance.
     */
    public interface Callback {
        void onPinCodeResult(int result, Person person, int dialogCode);

        void onSetSettings(int dialogCode);
    }
}
