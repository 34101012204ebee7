/*
 * Shows a single-line text input dialog whose title, message, hint and initial text each come
 * either as a string or as a resource id. The handler for both buttons is kept in a plain field,
 * while everything else goes through the fragment arguments. The optional text watcher is stored
 * as a Serializable in those arguments. The isActioned flag, saved across recreation, makes sure a
 * dismissal without a button press reports exactly one negative click.
 */
package com.ralvirex.driverapp.interrupt;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.interfaces.DialogClickHandling;
import com.ralvirex.driverapp.interfaces.SerialisableTextWatcherAdapter;

public class InputTextInterrupt extends BaseInterrupt {

    /**
     * Each string field and its int twin are copies of the argument values, refilled from the
     * arguments on every onCreateDialog call.
     */
    public static final String PARAM_TITLE = "title";
    String title;
    public static final String PARAM_TITLE_VALUE = "titleValue";
    int titleValue;
    public static final String PARAM_MESSAGE = "message";
    String message;
    public static final String PARAM_MESSAGE_VALUE = "messageValue";
    int messageValue;
    public static final String PARAM_HINT = "hint";
    String hint;
    public static final String PARAM_HINT_VALUE = "hintValue";
    int hintValue;
    public static final String PARAM_VALUE = "value";
    String value;
    public static final String PARAM_VALUE_VALUE = "valueValue";
    int valueValue;
    public static final String PARAM_INPUT_CHANGED = "inputChanged";
    SerialisableTextWatcherAdapter inputChanged;
    public static final String PARAM_IS_ACTIONED = "is_actioned";
    /**
     * This flag is true once either button has called the handler. It is restored from saved state
     * so the dismiss fallback does not fire a second time.
     */
    private boolean isActioned;
    
    /**
     * The handler is not written to the arguments, so a fragment the system recreates from them
     * has no handler and its buttons call nothing.
     */
    DialogClickHandling onClick;

    public InputTextInterrupt() {}

    /**
     * This string variant leaves the int keys unset; Bundle.getInt then returns 0, so each later
     * check falls through to the string.
     */
    public static InputTextInterrupt newInstance(String title, String message,
                                                    String hint, String value,
                                                    DialogClickHandling onClick,
                                                    @Nullable SerialisableTextWatcherAdapter inputChanged){

        Bundle args = new Bundle();
        args.putString(PARAM_TITLE, title);
        args.putString(PARAM_MESSAGE, message);
        args.putString(PARAM_HINT, hint);
        args.putString(PARAM_VALUE, value);
        if (inputChanged != null)
            args.putSerializable(PARAM_INPUT_CHANGED, inputChanged);

        InputTextInterrupt fragment = new InputTextInterrupt();
        fragment.setArguments(args);
        fragment.onClick = onClick;

        return fragment;
    }

    /**
     * This resource-id variant treats 0 as "not given": the later checks use the id only when it
     * is greater than 0, and otherwise fall back to the unset string key, which is null.
     */
    public static InputTextInterrupt newInstance(int titleValue, int messageValue,
                                                    int hintValue, int valueValue,
                                                    DialogClickHandling onClick,
                                                    @Nullable SerialisableTextWatcherAdapter inputChanged){

        Bundle args = new Bundle();
        args.putInt(PARAM_TITLE_VALUE, titleValue);
        args.putInt(PARAM_MESSAGE_VALUE, messageValue);
        args.putInt(PARAM_HINT_VALUE, hintValue);
        args.putInt(PARAM_VALUE_VALUE, valueValue);
        if (inputChanged != null)
            args.putSerializable(PARAM_INPUT_CHANGED, inputChanged);

        InputTextInterrupt fragment = new InputTextInterrupt();
        fragment.setArguments(args);
        fragment.onClick = onClick;

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View v = LayoutInflater.from(getContext()).inflate(R.layout.input_text_content, null, false);
        Bundle a = getArguments();

        // On first creation there is no saved state, so the flag starts false.
        if(savedInstanceState!=null)
            isActioned = savedInstanceState.getBoolean(PARAM_IS_ACTIONED, false);
        else
            isActioned = false;

        // Get the message value, if given.
        messageValue = a.getInt(PARAM_MESSAGE_VALUE);
        message = a.getString(PARAM_MESSAGE);
        // The message view is made visible only when an id or a string was supplied; otherwise it
        // is left as the layout defines it.
        if (messageValue > 0 || message != null){
            // If there's a message, show it.
            // Get 'message' TextView
            TextView messageView = v.findViewById(R.id.message);
            messageView.setVisibility(View.VISIBLE);
            if (messageValue > 0)
                messageView.setText(messageValue);
            else
                messageView.setText(message);
        }

        // Get the hint value, if given.
        EditText inputView = v.findViewById(R.id.input);

        hintValue = a.getInt(PARAM_HINT_VALUE);
        hint = a.getString(PARAM_HINT);
        // With neither an id nor a string given, setHint receives null and no hint is shown.
        if (hintValue > 0)
            inputView.setHint(hintValue);
        else
            inputView.setHint(hint);

        // Set the input text (if given)
        valueValue = a.getInt(PARAM_VALUE_VALUE);
        value = a.getString(PARAM_VALUE);
        if (valueValue > 0)
            inputView.setText(valueValue);
        else
            inputView.setText(value);


        // The watcher is read back from the arguments, so it is reattached after the fragment is
        // recreated.
        inputChanged = (SerialisableTextWatcherAdapter) a.getSerializable(PARAM_INPUT_CHANGED);
        if (inputChanged != null)
            inputView.addTextChangedListener(inputChanged);


        // Create dialog

        MaterialDialog md =
                new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());

        titleValue = a.getInt(PARAM_TITLE_VALUE);
        title = a.getString(PARAM_TITLE);

        // A title id greater than 0 wins; otherwise the string form is used, which may be null.
        if (titleValue > 0)
            md.title(titleValue, null);
        else
            md.title(null, title);

        DialogCustomViewExtKt.customView(md, null, v, false, false, false, false);


        // The flag is set before the handler runs, so the dismissal that follows a button press
        // does not report a second click.
        md.positiveButton(R.string.ok, null, materialDialog -> {
            if (onClick != null) {
                isActioned = true;
                onClick.onPositiveClick(md);
            }
            return null;
        });

        md.negativeButton(R.string.cancel, null, materialDialog -> {
            if (onClick != null) {
                isActioned = true;
                onClick.onNegativeClick(md);
            }
            return null;
        });

        // If the dialog is dismissed before either button has acted, for example by back press,
        // the handler gets a negative click as the fallback.
        setOnDismissListener(() -> {
            if (onClick != null) {
                if (!isActioned)
                    onClick.onNegativeClick(md);
            }
        });

        setMaterialDialog(md);
        return md;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag is persisted here so the restore at the top of onCreateDialog can pick it up.
        outState.putBoolean(PARAM_IS_ACTIONED, isActioned);
    }

    @Override
    public void close() {

    }

}
