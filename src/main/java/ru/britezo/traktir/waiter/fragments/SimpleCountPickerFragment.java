/*
 * Numeric keypad for entering a quantity. Digit, backspace and point buttons edit the text of
 * mCountEditText directly, the plus and minus buttons step it by a multiplicity kept in that
 * view's tag, and getCount parses the text back into a float. After every edit, notifyValueChanged
 * passes the value to the host's Callback, enables OK only for a positive count and re-evaluates
 * the point button. OK and Cancel report the final count with a result code. The four arguments
 * double as instance state: onPause copies the on-screen title, value and multiplicity back into
 * them, so init rebuilds the same screen after recreation.
 */
package ru.britezo.traktir.waiter.fragments;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

import ru.britezo.traktir.waiter.R;
import ru.britezo.traktir.waiter.helpers.Utils;

/**
 * Контрол ввода количества
 */
@EFragment(R.layout.fragment_simple_count_picker)
public class SimpleCountPickerFragment extends TraktirFragment {


    /**
     * Arguments go through the builder generated for the annotated class, so init reads them from
     * the annotated fields.
     */
    public static SimpleCountPickerFragment newInstance(float initValue, float multiplicity, String titleText, boolean hideConfirmButtons) {

        return SimpleCountPickerFragment_.builder()
                .mInitValueArg(initValue)
                .mMultiplicityArg(multiplicity)
                .mTitleTextArg(titleText)
                .mHideConfirmButtonsArg(hideConfirmButtons)
                .build();
    }


    @ViewById(R.id.button_comma)
    TextView mCommaButton;

    @ViewById(R.id.bottom_buttons)
    LinearLayout mConfirmButtons;

    @ViewById(R.id.counter_title)
    TextView mTitleTextView;

    @ViewById(R.id.count_edit)
    TextView mCountEditText;

    @ViewById(R.id.button_ok)
    TextView mOkButton;


    /**
     * Значение при инициализации
     */
    @FragmentArg
    @InstanceState
    float mInitValueArg;

    /**
     * Кратность
     */
    @FragmentArg
    @InstanceState
    float mMultiplicityArg;

    /**
     * Заголовок
     */
    @FragmentArg
    @InstanceState
    String mTitleTextArg;

    /**
     * Скрывать кнопки Ок/Отмена
     */
    @FragmentArg
    @InstanceState
    boolean mHideConfirmButtonsArg;


    /**
     * True only when the multiplicity is not whole; otherwise the point button is disabled in init
     * and notifyValueChanged never re-enables it.
     */
    private boolean mCommaEnabled = false;

    @Override
    public void onPause() {

        // Copies what the screen shows into the saved arguments, so mInitValueArg then holds the
        // current count rather than the first one; the tag cast needs setMultiplicity to have run,
        // which init does.
        mTitleTextArg = mTitleTextView.getText().toString();
        mInitValueArg = Float.parseFloat(mCountEditText.getText().toString());
        mMultiplicityArg = (Float) mCountEditText.getTag();

        super.onPause();
    }

    @AfterViews
    void init() {
        // The multiplicity tag is set before any button can call addToCount, which reads it as a
        // Float.
        setTitle(mTitleTextArg);
        setMultiplicity(mMultiplicityArg);
        setCommaButtonEnabled(mMultiplicityArg);
        setCount(roundFloat(mInitValueArg));
        if (mHideConfirmButtonsArg) {
            mConfirmButtons.setVisibility(View.GONE);
        }

        // A zero start leaves OK in its layout state and tells the host nothing; a positive start
        // is reported at once and enables OK.
        if (mInitValueArg > 0)
            notifyValueChanged();

        // Marks the field so the first digit typed replaces the initial value instead of being
        // appended; notifyValueChanged clears the mark.
        mCountEditText.setSelected(true);
    }

    private void setCommaButtonEnabled(float multiplicity) {
        // When Utils.isRemainderZero(multiplicity, 1) holds, the point button is disabled; this
        // method only disables it and never enables it.
        mCommaEnabled = !Utils.isRemainderZero(multiplicity, 1);
        if (!mCommaEnabled)
            mCommaButton.setEnabled(false);
    }

    /**
     * Whole values print without a fraction, others in Float's shortest decimal form: 3.0f gives
     * "3", 0.1f gives "0.1"; addToCount builds exact BigDecimals from these strings.
     */
    private String roundFloat(float value) {
        if (value == (int) value)
            return String.format("%d", (int) value);
        else
            return String.format("%s", value);
    }

    @Click(R.id.button_dec)
    void onDecClick() {
        addToCount(-1);
    }

    @Click(R.id.button_inc)
    void onIncClick() {
        addToCount(1);
    }

    @Click(R.id.button_1)
    void onB1Click() {
        addToNumber("1");
    }

    @Click(R.id.button_2)
    void onB2Click() {
        addToNumber("2");
    }

    @Click(R.id.button_3)
    void onB3Click() {
        addToNumber("3");
    }

    @Click(R.id.button_4)
    void onB4Click() {
        addToNumber("4");
    }

    @Click(R.id.button_5)
    void onB5Click() {
        addToNumber("5");
    }

    @Click(R.id.button_6)
    void onB6Click() {
        addToNumber("6");
    }

    @Click(R.id.button_7)
    void onB7Click() {
        addToNumber("7");
    }

    @Click(R.id.button_8)
    void onB8Click() {
        addToNumber("8");
    }

    @Click(R.id.button_9)
    void onB9Click() {
        addToNumber("9");
    }

    @Click(R.id.button_0)
    void onB0Click() {
        addToNumber("0");
    }


    @Click(R.id.button_backspace)
    void onBackspaceClick() {

        String newNumber = mCountEditText.getText().toString();

        // Drops the last character, and an empty result becomes "0"; when what is left is one
        // digit and a point, the point goes too, so "5.3" becomes "5", while "12.3" becomes "12."
        // and keeps its point.
        newNumber = newNumber.substring(0, newNumber.length() - 1);

        if (newNumber.length() == 0) {
            newNumber = "0";
        } else if (newNumber.length() == 2 && newNumber.charAt(1) == '.') {
            newNumber = newNumber.substring(0, newNumber.length() - 1);
        }

        setCount(floatFormatting(newNumber));
        notifyValueChanged();
    }


    @Click(R.id.button_comma)
    void onCommaClick() {

        String newNumber = mCountEditText.getText().toString();

        // Appends a point without checking; a second point is prevented only by activateComma
        // disabling the button after the first one.
        mCountEditText.setText(newNumber + ".");

        notifyValueChanged();
    }

    private void activateComma() {
        String newNumber = mCountEditText.getText().toString();
        // Re-enables the point after backspace has removed it from the text.
        if (newNumber.length() == 0 || newNumber.indexOf(".") > 0) {
            mCommaButton.setEnabled(false);
        } else {
            mCommaButton.setEnabled(true);
        }
    }

    //Нажатие кнопки подтверждения выбора
    @Click(R.id.button_ok)
    void onOK() {
        // The result goes only to a host parent implementing Callback; otherwise the click does
        // nothing.
        Object parent = getHostParent();
        if (parent instanceof Callback)
            ((Callback) parent).onSetCount(Activity.RESULT_OK, getCount());
    }

    @Click(R.id.button_cancel)
    void onCancel() {
        // Cancel still passes the current count, paired with RESULT_CANCELED.
        Object parent = getHostParent();
        if (parent instanceof Callback)
            ((Callback) parent).onSetCount(Activity.RESULT_CANCELED, getCount());
    }

    /**
     * Runs after every edit, so the host, the OK button and the point button always follow the
     * text; clearing the selected mark makes later digits append.
     */
    private void notifyValueChanged() {
        Object parent = getHostParent();
        if (parent instanceof Callback)
            ((Callback) parent).onDoneInput(getCount());

        if (mCommaEnabled) {
            activateComma();
        }
        mOkButton.setEnabled(getCount() > 0);
        mCountEditText.setSelected(false);
    }


    /**
     * Steps the count by toAdd times the multiplicity in BigDecimal built from decimal strings, so
     * no float rounding creeps in: with step 0.5, text "1.5" and toAdd -1 give "1.0"; a result of
     * zero or below is shown as "0".
     */
    private void addToCount(float toAdd) {

        if (toAdd == 0)
            return;

        // The unboxing cast requires setMultiplicity to have stored a Float in the tag.
        BigDecimal multiplicity = new BigDecimal(roundFloat((float) mCountEditText.getTag()));
        BigDecimal newCount = new BigDecimal(mCountEditText.getText().toString());
        BigDecimal addition = new BigDecimal(roundFloat(toAdd));

        newCount = newCount.add(multiplicity.multiply(addition));


        if (newCount.compareTo(BigDecimal.ZERO) > 0) {
            setCount(newCount.toString());
        } else {
            setCount("0");
        }
        notifyValueChanged();
    }


    private void addToNumber(String figure) {
        String newNumber;
        // While the field is marked selected (right after init) or has a text selection, the digit
        // replaces the value; otherwise it is appended, so "0" followed by "5" gives "05", which
        // floatFormatting turns into "5".
        if ((mCountEditText.hasSelection() || mCountEditText.isSelected())) {
            newNumber = figure;
        } else {
            newNumber = mCountEditText.getText().toString() + figure;
        }

        setCount(floatFormatting(newNumber));
        notifyValueChanged();
    }

    private String floatFormatting(String value) {

        // Integer text goes through BigInteger, which drops leading zeros, so "05" becomes "5", and
        // holds any number of digits. Text with a point is kept as typed, so a trailing "." survives.
        if (!value.contains(".")) {
            BigInteger toInt = new BigInteger(value);
            value = String.format("%d", toInt);
        }
        return value;
    }


    /**
     * Установка кратности
     *
     * @param multiplicity кратность
     */
    public void setMultiplicity(float multiplicity) {
        // Kept as a Float in the view's tag, where addToCount and onPause read it.
        mCountEditText.setTag(multiplicity);
    }


    /**
     * Установка заголовка
     *
     * @param title заголовок
     */
    public void setTitle(String title) {
        mTitleTextView.setText(title);
        // An empty or null title hides the view, so it takes no space.
        if (TextUtils.isEmpty(title)) {
            mTitleTextView.setVisibility(View.GONE);
        } else {
            mTitleTextView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Получить значение количества
     *
     * @return текужее значение, либо 0 в случае ошибки
     */
    public float getCount() {
        // Accepts a comma as decimal separator by turning the first one into a point; text
        // Float.parseFloat rejects yields 0.
        float count = 0;
        try {
            String formatString = mCountEditText.getText().toString();
            formatString = formatString.replaceFirst(",", ".");
            count = Float.parseFloat(formatString);
        } catch (Exception e) {
        }
        return count;
    }

    private void setCount(String count) {
        mCountEditText.setText(count);
    }

    /**
     * Implemented by the host parent: onDoneInput follows each edit, onSetCount the OK or Cancel
     * button.
     */
    public interface Callback {
        /**
         * Вызывается при завершении ввода нового значения
         *
         * @param newValue новое значение
         */
        void onDoneInput(float newValue);

        /**
         * Вызывается по завершении назначения нового значения
         *
         * @param code     код результата, RESULT_OK либо RESULT_CANCELED
         * @param newValue новое значение
         */
        void onSetCount(int code, float newValue);
    }
}
