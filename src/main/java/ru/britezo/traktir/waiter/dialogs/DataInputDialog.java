/*
 * Shows an AlertDialog holding one EditText with OK and Cancel buttons, and reports the text to a
 * host that implements Callback. onCreateDialog builds the views, and onStart then fetches the
 * positive button and configures the field: hint, input type, the empty-text check and the length
 * limit. Configuration needs the button first because the text watcher enables and disables it.
 * The field's text is copied into inputData on each button click and on save, so it survives
 * recreation. The host receives requestCode, whether OK was pressed, and the text.
 */
package ru.britezo.traktir.waiter.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;

import ru.britezo.traktir.waiter.R;

@EFragment
public class DataInputDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {
	@FragmentArg
	@InstanceState
	String inputData;
	@FragmentArg
	int inputType;
	@FragmentArg
	int requestCode;
	@FragmentArg
	boolean isCancelable = true;
	@FragmentArg
	int maxLength = 0;
	@FragmentArg
	boolean allowEmpty = false;
	@FragmentArg
	String hint;
	@FragmentArg
	int hintRes;
	private EditText inputEditText;
	private Callback listener;
	private Button confirmButton;

	/**
	 * A positive hintRes takes precedence over the hint string. The length filter is installed
	 * after setText, so it limits later edits and not the initial text.
	 */
	void initInputView() {
		if (hintRes > 0)
			inputEditText.setHint(hintRes);
		else if (!TextUtils.isEmpty(hint))
			inputEditText.setHint(hint);
		// An inputType of 0 means none was given, so the field falls back to multi-line text,
		// shown with at most five lines.
		if (inputType == 0) {
			inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
			inputEditText.setMaxLines(5);
		}
		inputEditText.setInputType(inputType);
		// When empty input is not allowed, the OK button is enabled only while the field holds
		// text, the initial text included.
		if (!allowEmpty)
			inputEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					confirmButton.setEnabled(!TextUtils.isEmpty(inputEditText.getText()));
				}
			});
		inputEditText.setText(inputData);
		if (maxLength > 0)
			inputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
	}

	/**
	 * The positive button is only available once super.onStart has shown the dialog. It must be
	 * fetched before initInputView, because setText there fires the watcher, which uses
	 * confirmButton at once.
	 */
	@Override
	public void onStart() {
		super.onStart();
		initConfirmButton();
		initInputView();
	}

	private void initConfirmButton() {
		confirmButton = ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs after the subclass has injected the arguments, so isCancelable already holds the
		// caller's value.
		setCancelable(isCancelable);

	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// title and titleRes are inherited; a positive titleRes wins over the string.
		if (titleRes > 0)
			builder.setTitle(titleRes);
		else if (!TextUtils.isEmpty(title))
			builder.setTitle(title);

		inputEditText = new EditText(getActivity());
		builder.setView(inputEditText);

		builder.setPositiveButton(R.string.ok, this);
		builder.setNegativeButton(R.string.cancel, this);

		AlertDialog dialog = builder.create();
		// Keeps the soft keyboard hidden when the dialog opens.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		return dialog;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host returned by getHostParent must implement Callback, otherwise attaching fails
		// with ClassCastException.
		if (!(getHostParent() instanceof Callback)) {
			throw new ClassCastException("Host activity or parent fragment must implements " + Callback.class.getCanonicalName() + " interface");
		}
		listener = (Callback) getHostParent();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The text is read on either button, so Cancel still hands the current text to the host,
		// with modified set to false.
		getInputFromView();
		listener.onFinish(requestCode, this, which == Dialog.BUTTON_POSITIVE, inputData);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The subclass stores inputData after this method returns, so the field's current text
		// must be copied here first.
		getInputFromView();
	}

	private void getInputFromView() {
		inputData = inputEditText.getText().toString();
	}

	public interface Callback {
		/**
		 * modified is true only when the positive button was clicked.
		 */
		void onFinish(int requestCode, DataInputDialog dialog, boolean modified, String data);
	}
}
