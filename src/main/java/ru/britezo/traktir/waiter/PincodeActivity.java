/*
 * Lock screen that asks for a numeric PIN before the package named in the TEMP_PACKAGE extra is
 * unblocked. Buttons and ImageViews anywhere under the root view share one click listener, which
 * types digits, deletes, confirms or cancels. Confirm compares the input with the restaurant key
 * from preferences. A match makes TraktirLogic unblock the package for a while and closes the
 * screen, while cancel or back goes to MainActivity_. The static isOpen flag is true from onCreate
 * until a result is chosen or the activity is destroyed.
 */
package ru.britezo.traktir.waiter;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ru.britezo.traktir.waiter.database.TraktirLogic;

public class PincodeActivity extends TraktirActivity {
	public final static String TEMP_PACKAGE = "temp_package";

	private String tempPackage;

	private EditText editTextPinCode;

	private Animation animationShake;

	/**
	 * Shared by all instances: set in onCreate and cleared by both results and onDestroy.
	 */
	public static boolean isOpen = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tempPackage = getIntent().getExtras().getString(TEMP_PACKAGE);
		setContentView(R.layout.dialog_pin_code);
		isOpen = true;

		if (savedInstanceState != null && savedInstanceState.containsKey("value")) {
			editTextPinCode.setText(savedInstanceState.getInt("pin_code_input"));
		}


		// Wires the keypad before the field is looked up; the shared listener reads
		// editTextPinCode only on click, by which time it is set.
		setListeners(findViewById(R.id.root));

		editTextPinCode = (EditText) findViewById(R.id.pin_code_input);
		// Replaces default touch handling and returns true, so only cursor placement happens. A
		// tap past the end of the text puts the cursor at the end, a tap inside puts it one
		// character before the nearest offset, and offset 0 leaves it unchanged.
		editTextPinCode.setOnTouchListener(onTouchListener);

		View backspace = findViewById(R.id.backspace);
		// Long press on backspace clears the whole input.
		backspace.setOnLongClickListener(onLongClickListener);

		if (savedInstanceState != null && savedInstanceState.containsKey("pin_code_input")) {
			// Restores the text written by onSaveInstanceState under the same key.
			editTextPinCode.setText(savedInstanceState.getString("pin_code_input"));
		}

		TextView titleError = (TextView)findViewById(R.id.error_message);
		// The error line shows the locked message, and the welcome text and settings button are
		// hidden for this use.
		titleError.setText(R.string.application_locked);

		TextView titleWelcome = (TextView)findViewById(R.id.welcome_message);
		titleWelcome.setVisibility(View.GONE);

		View buttonSettings = findViewById(R.id.settings);
		buttonSettings.setVisibility(View.GONE);
	}

	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			editTextPinCode.setFocusable(true);
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					EditText edittext = (EditText) v;
					Layout layout = edittext.getLayout();
					float x = event.getX() + editTextPinCode.getScrollX();
					int offset = layout.getOffsetForHorizontal(0, x);
					if (offset > 0) {
						if (x > layout.getLineMax(0)) {
							editTextPinCode.setSelection(offset);
						}else {
							editTextPinCode.setSelection(offset - 1);
						}
					}
					break;
				}
			}
			return true;
		}

	};

	private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener(){
		@Override
		public boolean onLongClick(View v) {
			editTextPinCode.setText(null);
			return true;
		}
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		Rect dialogBounds = new Rect();
		// Touches outside the decor view's hit rectangle return false without dispatch, so they
		// are ignored.
		getWindow().getDecorView().getHitRect(dialogBounds);

		if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY()))
			return false;

		return super.dispatchTouchEvent(ev);
	}

	private void setListeners(final View view) {
		// Recurses into view groups; a Button or ImageView gets the listener and its children are
		// not searched.
		if(view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			for (int i=0; i < viewGroup.getChildCount(); i++) {
				View childView = viewGroup.getChildAt(i);
				if (childView instanceof Button || childView instanceof ImageView) {
					childView.setOnClickListener(onClickListener);
				} else {
					setListeners(childView);
				}
			}
		}
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.confirm:
					checkPinCode();
					break;
				case R.id.cancel:
					setNegativeResult();
					break;
				case R.id.backspace:
					// Sends a DEL key event so deletion follows the current cursor and selection
					// like a hardware key.
					editTextPinCode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_DEL));
					break;
				default:
					// Any other button must carry a String tag, which is inserted at the cursor.
					editTextPinCode.getText().insert(editTextPinCode.getSelectionStart(), (String) v.getTag());
			}
		}
	};

	private void checkPinCode() {
		String input = editTextPinCode.getText().toString().trim();

		boolean isValid;
		try {
			// Example: " 0123 " trims and parses to 123, so it matches a key of 123 just as "123"
			// does.
			isValid = Long.parseLong(input) == AppManager.getPrefs().getRestaurantKey();
		} catch (NumberFormatException e) {
			// пустой или слишком длинный ввод считается неверным пин-кодом
			isValid = false;
		}

		if (isValid) {
			setPositiveResult();
		} else if (animationShake == null || animationShake.hasEnded()) {
			animationShake = AnimationUtils.loadAnimation(this, R.anim.shake_horizontal);

			animationShake.setAnimationListener(new Animation.AnimationListener() {
				// The original text colours are captured when the listener is built; the text is
				// red while the shake runs and those colours return at its end.
				ColorStateList defaultColor = editTextPinCode.getTextColors();
				@Override public void onAnimationStart(Animation animation) {
					editTextPinCode.setTextColor(0xFFFF0000);
				}

				@Override public void onAnimationEnd(Animation animation) {
					editTextPinCode.setTextColor(defaultColor);
				}

				@Override public void onAnimationRepeat(Animation animation) {

				}
			});
			editTextPinCode.startAnimation(animationShake);
		}
	}

	private void setPositiveResult() {
		isOpen = false;
		TraktirLogic.getInstance(this).setTempUnblockApp(tempPackage);
		PincodeActivity.this.finish();
	}

	private void setNegativeResult() {
		isOpen = false;

		// Opens MainActivity_ without unblocking tempPackage and without calling finish.
		startActivity(new Intent(this, MainActivity_.class));
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("pin_code_input", editTextPinCode.getText().toString());
	}

	@Override
	public void onDestroy() {
		isOpen = false;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		setNegativeResult();
	}
}
