/*
 * Edits a fixed-point number stored as an int of its smallest unit, so decimalValue 1234 with two
 * decimal places shows as "12.34". Each user edit reaches the TextWatcher added in setup. The
 * watcher strips the text to digits, repairs a deleted separator, checks the digit count against
 * maxLength and the value against maxValue, then rewrites the text through setDecimalInt.
 * Code-driven rewrites go through safeSetText, which lowers textEditFlag so the watcher skips
 * them. Until init runs, maxLength is 0, so any edit blanks the text.
 */
package com.ralvirex.driverapp.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.util.UtilMethods;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.math.BigDecimal;

public class DecimalEditText extends AppCompatEditText {

    /**
     * Cleared only while safeSetText runs, so onTextChanged ignores the change that setText itself
     * triggers.
     */
    private boolean textEditFlag = true;
    /**
     * Current value in units of the last decimal place; setDecimalInt derives the shown text from
     * it.
     */
    private int decimalValue;

    private int decimalPlaces;
    /**
     * Maximum number of digits of the parsed value; below 1, init makes the field read-only and
     * the watcher blanks any edit.
     */
    private int maxLength;
    /**
     * Optional upper bound in the same scaled units as decimalValue; null means no bound.
     */
    private Integer maxValue;

    public DecimalEditText(Context context) {
        super(context);
        setup();
    }

    public DecimalEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public DecimalEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    /**
     * Keeps only the digits, so "1,234.50" gives 123450; an empty digit string, or one too long
     * for an int, gives 0.
     */
    private static int getDecimal(String rawValue) {
        int value = 0;
        String numberStg = rawValue.replaceAll("[^\\d]", "");
        if (numberStg.length() > 0) {
            try {
                value = Integer.parseInt(numberStg);
            } catch (NumberFormatException ex) {
                value = 0;
            }
        }
        return value;
    }

    private void setup() {
        addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (textEditFlag) {
                    int value = getDecimal(s.toString());
                    // A deleted separator leaves the number unchanged, so drop the digit before it instead
                    if ((getStringValue(decimalValue).length() > s.toString().length()) &&
                            (value == decimalValue)) {
                        // getChangeIndex finds where the old and new text diverge, and the digit
                        // before that point is dropped. Example: "12.34" with the dot deleted
                        // becomes "1234", still 1234, and diverges at 2, so index 1 is removed,
                        // leaving "134", shown as 1.34.
                        int index = DecimalEditText.this.getChangeIndex(getStringValue(decimalValue), s.toString()) - 1;
                        if (index >= 0) {
                            StringBuilder itemText = new StringBuilder(s.toString());
                            itemText.deleteCharAt(index);
                            value = getDecimal(itemText.toString());
                        }
                    }
                    // The digit count comes from the parsed int, so leading zeros such as those in
                    // "0.05" do not count toward maxLength.
                    String stringValue = String.valueOf(value);
                    if (maxLength < 1) {
                        safeSetText("");
                    } else if (stringValue.length() > maxLength) {
                        Toast.makeText(getContext(), getContext().getString(R.string.max_length, maxLength), Toast.LENGTH_SHORT).show();
                        // A rejected edit rewrites the previous value, which also removes the
                        // typed character.
                        setDecimalInt(decimalValue);
                    } else if ((maxValue != null) && (value > maxValue)) {
                        Toast.makeText(getContext(), getContext().getString(R.string.max_value, getStringValue(maxValue)), Toast.LENGTH_SHORT).show();
                        setDecimalInt(decimalValue);
                    } else {
                        setDecimalInt(value);
                    }
                }
            }
        });
    }

    /**
     * Returns the first index at which the two strings differ, or the shorter length when one is a
     * prefix of the other; an empty string gives 0.
     */
    private int getChangeIndex(String textEdit, String caption) {
        int change = 0;
        char[] textEditChars = textEdit.toCharArray();
        char[] captionChars = caption.toCharArray();
        int minLength = Math.min(textEdit.length(), caption.length());
        for (int i = 0; i < minLength; i++) {
            if (textEditChars[i] != captionChars[i]) {
                change = i;
                break;
            } else {
                change = i + 1;
            }
        }
        return change;
    }

    /**
     * Moves the point left by decimalPlaces and prints exactly that many decimals in the default
     * locale's format, so 5 with 2 places gives "0.05".
     */
    private String getStringValue(Integer value) {
        BigDecimal bdValue = new BigDecimal(value);
        bdValue = bdValue.movePointLeft(decimalPlaces);
        return String.format("%." + decimalPlaces + "f", bdValue);
    }

    private void safeSetText(String raw) {
        textEditFlag = false;
        setText(raw);
        textEditFlag = true;
    }

    public void init(int maxLength, int decimalPlaces, boolean isPassword, String rawInit) {
        init(maxLength, decimalPlaces, isPassword, rawInit, null);
    }

    public void init(int maxLength, int decimalPlaces, boolean isPassword, String rawInit, Integer maxValue) {
        int inputType = InputType.TYPE_CLASS_NUMBER;
        if (isPassword) {
            inputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        } else {
            inputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }
        this.decimalPlaces = Math.max(decimalPlaces, 0);
        // Keeps the parent's saved-state pass from restoring old text over the value set here.
        setSaveFromParentEnabled(false);
        this.maxLength = maxLength;
        this.maxValue = maxValue;
        int initValue = getDecimal(rawInit);
        if (this.maxLength < 1) {
            setReadOnly();
        }
        // A starting value above maxValue is clamped down to it: rawInit "150.00" gives 15000, and
        // with maxValue 10000 the field starts at 10000, shown as "100.00".
        int newDecimalValue = ((this.maxValue != null) && (this.maxValue < initValue)) ? this.maxValue : initValue;
        setRawInputType(inputType);
        setDecimalInt(newDecimalValue);
    }

    public void setReadOnly() {
        setReadOnly(true);
    }

    public void setReadOnly(boolean readOnly) {
        setFocusable(!readOnly);
        setFocusableInTouchMode(!readOnly);
        setClickable(!readOnly);
        setLongClickable(!readOnly);
        setCursorVisible(!readOnly);
    }

    public int getDecimalInt() {
        return decimalValue;
    }

    /**
     * Keeps the caret the same distance from the end of the text. With the caret 2 from the end of
     * "1.34", the new "12.34" puts it at 5 - 2 = 3. A failing setSelection is reported to
     * Crashlytics, and the new text stays.
     */
    public void setDecimalInt(int decimalValue) {
        int position = getSelectionEnd();
        Editable e = getText();
        this.decimalValue = decimalValue;
        safeSetText(getStringValue(decimalValue));
        try {
            String value = getText().toString();
            position = Math.min(Math.max(value.length() - (e.length() - position), 0), value.length());
            setSelection(position);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Returns the unscaled integer, so a field showing "12.34" yields "1234".
     */
    public String getDecimalString() {
        return String.valueOf(decimalValue);
    }

    /**
     * Focus state from the previous onFocusChanged call, so the keyboard is closed only when focus
     * is actually lost.
     */
    private boolean mIsFocused;

    @Override
    protected void onFocusChanged(boolean isFocused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(isFocused, direction, previouslyFocusedRect);
        if (isFocused) {
            // Posted so that the caret move to the end runs after this focus change has been
            // handled.
            post(() -> setSelection(this.getText().length()));
        } else if (mIsFocused && (getImeOptions() & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
            UtilMethods.closeSoftKeyboard(this, getContext());
        }
        mIsFocused = isFocused;
    }
}
