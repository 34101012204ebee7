/*
 * Edit field that keeps its content within a maximum length and, unless set up for free text, to
 * strings that parse as an int. A text watcher checks every change, and when one is rejected it
 * restores the last accepted value through safeSetText. safeSetText mutes the watcher while
 * replacing the text and keeps the cursor the same distance from the end. init must be called to
 * set the limits; until then maxLength is 0 and any typed text is cleared.
 */
package com.ralvirex.driverapp.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;

import com.ralvirex.driverapp.util.UtilMethods;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class NumericalEditText extends AppCompatEditText {
    private int maxLength;
    private String value;
    private boolean isText;
    private boolean mIsFocused;

    /**
     * Cleared while safeSetText replaces the text, so the replacement does not re-enter the
     * watcher's checks.
     */
    private boolean textEditFlag = true;

    public NumericalEditText(Context context) {
        super(context);
        setup();
    }

    public NumericalEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public NumericalEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before,
                                      int count) {
                if (textEditFlag) {

                    // A limit below 1 allows no content, matching init making the field read-only
                    // in that case.
                    if (maxLength < 1) {
                        safeSetText("");
                    } else if (sequence.length() > maxLength) {
                        // Over-long input reverts to the last accepted value instead of being
                        // truncated.
                        safeSetText(value);
                    } else {
                        try {
                            // Empty input is accepted in numeric mode without parsing, since
                            // parseInt would throw on it.
                            if (sequence.length() > 0 && !isText) {
                                // result not important - just need to check
                                // parse.
                                Integer.parseInt(sequence.toString());
                            }
                            value = sequence.toString();
                        } catch (Exception ex) {
                            safeSetText(value);
                        }
                    }
                }
            }
        });
    }

    private void safeSetText(String value) {

        // Cursor position and current text are read before the replacement, so the cursor's
        // distance from the end can be kept.
        int index = getSelectionEnd();

        Editable editable = getText();
        textEditFlag = false;
        setText(value);
        textEditFlag = true;

        int location = -1;
        try {
            // Keeps the same number of characters after the cursor: replacing "12345" with the
            // cursor at 3 by "1234" gives 4 - (5 - 3) = 2. Results outside the new text are
            // clamped to its start or end.
            location = getText().toString().length() - (editable.length() - index);
            if (location < 0) {
                setSelection(0);
            } else if (location > getText().toString().length()) {
                setSelection(getText().toString().length());
            } else {
                setSelection(location);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void init(int maxLength, boolean isText, boolean isPassword,
                     String value) {
        int inputType;
        if (isText) {
            if (isPassword) {
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            } else {
                inputType = InputType.TYPE_CLASS_TEXT;
            }
        } else if (isPassword) {
            inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        } else {
            inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }

        this.isText = isText;
        this.maxLength = maxLength;

        if (maxLength < 1) {
            setReadOnly();
        }

        setInputType(inputType);
        safeSetText(value);
        // Recorded here because the watcher is muted during safeSetText and would not store the
        // initial text.
        this.value = getText().toString();

        // Stops the parent from saving and restoring this field's state, so the value given to
        // init is not replaced on restore.
        setSaveFromParentEnabled(false);
    }

    public void setReadOnly() {
        setFocusable(false);
        setFocusableInTouchMode(false);
        setClickable(false);
        setLongClickable(false);
        setCursorVisible(false);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        if (focused) {
            // Posted so the cursor moves to the end after the focus change has been handled.
            post(new Runnable() {

                @Override
                public void run() {
                    setSelection(getText().length());
                }
            });

        } else if (mIsFocused) {
            // Closes the keyboard only when focus is actually lost after being held, and only when
            // the IME action is Done.
            if ((getImeOptions() & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
                UtilMethods.closeSoftKeyboard(this, getContext());
            }
        }
        this.mIsFocused = focused;
    }

}
