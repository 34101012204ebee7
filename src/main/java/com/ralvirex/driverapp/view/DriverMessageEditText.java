/*
 * Shows a driver message template in which the "{0}" placeholder is replaced by an editable
 * response. The response is padded with figure spaces up to MaxResponseLength, then coloured and
 * underlined. setup and setMessage store the message and response, and they enable input and the
 * soft keyboard only when the message accepts a response; updateText then builds the text.
 * DriverMessageWatcher maps each user edit onto the response string and truncates it to the
 * maximum. Its afterTextChanged then rebuilds the whole display from the template, so text outside
 * the response slot cannot stay changed. The ignore flag is raised while code writes the text,
 * which stops the watcher reacting to those writes. messageToSend returns the template with the
 * unpadded response.
 */
package com.ralvirex.driverapp.view;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverservice.RalvirexDriverMessage;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class DriverMessageEditText extends AppCompatEditText {

    /**
     * Marker in the template where the response is shown and sent.
     */
    private static final String RESPONSE_PLACEHOLDER = "{0}";
    private RalvirexDriverMessage iMessage;
    /**
     * The response as typed, without padding; the watcher replaces it, and updateText redraws from
     * it.
     */
    private String iResponse;
    /**
     * The exact text last written by updateText; when the text changes back to this, the watcher
     * treats it as no user edit.
     */
    private String expectedText;
    /**
     * Position of the first placeholder in the template, which is also where the response starts
     * in the shown text; it is -1 when the template has none.
     */
    private int iResponseIndex;
    private InputMethodManager iImm;
    private DriverMessageWatcher watcher;

    /**
     * True while code writes the text; updateText clears it when it finishes.
     */
    private boolean ignore;

    public DriverMessageEditText(Context context) {
        super(context);
        init();
    }

    public DriverMessageEditText(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DriverMessageEditText(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        watcher = new DriverMessageWatcher(this);
        this.addTextChangedListener(watcher);
    }

    /**
     * theResponse must not be null when the message takes a response, since updateText reads its
     * length. The watcher is detached during the rebuild, so the new text is not parsed as a user
     * edit.
     */
    public void setup(RalvirexDriverMessage theMessage, String theResponse) {

        ignore = true;
        iMessage = theMessage;
        iResponse = theResponse;

        if (iImm == null) {
            iImm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }

        // Only a positive MaxResponseLength makes the field editable; otherwise it is disabled,
        // made unfocusable and the keyboard is hidden.
        if (iMessage != null && iMessage.MaxResponseLength > 0) {
            iResponseIndex = iMessage.Message.indexOf(RESPONSE_PLACEHOLDER);
            setEnabled(true);
            setFocusableInTouchMode(true);
            if (this.requestFocus()) {
                iImm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
            }
        } else {
            setEnabled(false);
            setFocusable(false);
            iImm.hideSoftInputFromWindow(this.getWindowToken(), 0);
        }
        removeTextChangedListener(watcher);
        updateText();
        addTextChangedListener(watcher);
    }

    /**
     * Needs setup or setMessage to have run first, because they create iImm. Every placeholder is
     * replaced by the unpadded response, and null is returned when no message is set.
     */
    public String messageToSend() {

        iImm.hideSoftInputFromWindow(this.getWindowToken(), 0);

        String theTextToSend = null;

        if (iMessage != null) {
            theTextToSend = iMessage.Message;
            if (iMessage.MaxResponseLength > 0) {
                theTextToSend = theTextToSend.replace(RESPONSE_PLACEHOLDER, iResponse);
            }
        }

        return theTextToSend;
    }

    /**
     * Rewrites the whole text from the template. Example: "Arrive in {0} min" with
     * MaxResponseLength 3 and response "5" shows "Arrive in 5", two figure spaces and " min". It
     * styles positions 10 to 13 and puts the caret at 11.
     */
    private void updateText() {

        ignore = true;

        if (iMessage != null) {
            String theText = iMessage.Message;
            if (iMessage.MaxResponseLength > 0 && iResponseIndex >= 0) {
                String theResponseText = iResponse;
                // Pad the response with figure spaces up to the maximum length
                while (theResponseText.length() < iMessage.MaxResponseLength) {
                    theResponseText += "\u2007";
                }

                expectedText = theText.replace(RESPONSE_PLACEHOLDER, theResponseText);
                getText().clear();
                getText().append(expectedText);
                // The spans cover only the first placeholder's slot. A response already at or
                // above the maximum gets no padding, and the spans cover all of it.
                getText().setSpan(
                        new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.select)),
                        iResponseIndex, iResponseIndex + theResponseText.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                getText().setSpan(new UnderlineSpan(),
                        iResponseIndex, iResponseIndex + theResponseText.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The caret goes after the typed characters, not after the padding.
                setSelection(iResponseIndex + iResponse.length());
            } else {
                // Without a placeholder, or with no response allowed, the template is shown as it
                // is.
                expectedText = theText;
                getText().clear();
                append(expectedText);
            }
        } else {
            // With no message set, a prompt string resource is shown instead.
            expectedText = getContext().getString(R.string.send_a_message);
            getText().clear();
            append(expectedText);
        }

        ignore = false;
    }

    public RalvirexDriverMessage getMessage() {
        return iMessage;
    }

    /**
     * Works like setup, but starts from an empty response.
     */
    public void setMessage(RalvirexDriverMessage iMessage) {

        ignore = true;

        this.iMessage = iMessage;
        iResponse = "";

        if (iImm == null) {
            iImm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }

        if (this.iMessage != null && this.iMessage.MaxResponseLength > 0) {
            iResponseIndex = this.iMessage.Message.indexOf(RESPONSE_PLACEHOLDER);
            setEnabled(true);
            setFocusableInTouchMode(true);
            if (this.requestFocus()) {
                iImm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
            }
        } else {
            setEnabled(false);
            setFocusable(false);
            iImm.hideSoftInputFromWindow(this.getWindowToken(), 0);
        }

        removeTextChangedListener(watcher);
        updateText();
        addTextChangedListener(watcher);
    }

    public String getExpectedText() {
        return expectedText;
    }

    private boolean ignore() {
        return ignore;
    }

    public String getResponse() {
        return iResponse;
    }

    private void setResponse(String iResponse) {
        this.iResponse = iResponse;
    }

    public int getResponseIndex() {
        return iResponseIndex;
    }

    private static class DriverMessageWatcher implements TextWatcher {

        private DriverMessageEditText driverMessageView;
        /**
         * Set in onTextChanged and consumed in afterTextChanged, because TextWatcher does not
         * allow changes to s inside onTextChanged.
         */
        private boolean updateText = false;

        public DriverMessageWatcher(DriverMessageEditText view) {
            driverMessageView = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Empty.
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (driverMessageView.ignore()) {
                // Flag says we are about to setText() from code - ignore.
                return;
            }

            // Text equal to what updateText last wrote needs no change to the response.
            if (s.toString().equals(driverMessageView.getExpectedText())) {
                return;
            }

            RalvirexDriverMessage message = driverMessageView.getMessage();
            int theResponseIndex = driverMessageView.getResponseIndex();
            String theResponse = driverMessageView.getResponse();

            if (message != null) {
                // Apply the new text to the displayed text; we'll apply it to the response later.
                int theChangedStart = start;
                int theChangedCount = before;
                // Following TextWatcher, before old characters at start were replaced by count new
                // ones, which end at theChangedEnd.
                int theChangedEnd = start + count;

                try {
                    CharSequence theChangedText = s.subSequence(start, theChangedEnd);

                    // If the change was before the response index then adjust by the difference.
                    int theChangedResponseStart = theChangedStart - theResponseIndex;
                    // An edit that starts left of the response drops the deleted characters lying
                    // before it, and its inserted text goes at the start of the response. Example:
                    // response index 10, start 8 and before 3 leave 1 deletion inside the
                    // response.
                    if (theChangedResponseStart < 0) {
                        theChangedCount += theChangedResponseStart;
                        theChangedResponseStart = 0;
                    }

                    // Edits past the response slot leave the response as it is; the rebuild
                    // discards them.
                    if (theChangedResponseStart > message.MaxResponseLength) {
                        // Forces a reflow only.
                        updateText = true;
                    }

                    if (theChangedResponseStart <= message.MaxResponseLength) {

                        String newResponse;
                        if (theChangedResponseStart > theResponse.length()) {
                            // We're beyond the end of the actual response text; classic case would be
                            // where the user had a response of one char and deletes it. The display will
                            // interpret this as both a delete and an insert. It puts the cursor in the
                            // right place WRT the response text (which we never send back to the display
                            // in this case) but it plays silly with the text. Anyway, we mitigate this
                            // to some extent by simply appending any 'insert' after the place holder.
                            newResponse = theResponse + theChangedText;
                        } else {
                            // We're overwriting some of the increasing (growing?) response text.
                            String theReplacementText = "";
                            theReplacementText  = theChangedText.toString();
                            // This keeps the tail of the old response after the deleted range.
                            // Example: response "123" and a backspace at response offset 2 (before
                            // 1, count 0) give 1 + 2 = 3, so there is no tail and the result is
                            // "12".
                            if (theChangedCount + theChangedResponseStart <= 0) {
                                // No deletes.
                                theReplacementText += theResponse;
                            } else if (theChangedCount + theChangedResponseStart < theResponse.length()) {
                                // Delete of some/all of the text.
                                theReplacementText += theResponse.substring(theChangedCount + theChangedResponseStart);
                            }
                            // If this results with a response longer than the max permitted, then it will be truncated below.
                            newResponse = theResponse.subSequence(0, theChangedResponseStart) + theReplacementText;
                        }

                        // Enforce the max. range.
                        if (newResponse.length() > message.MaxResponseLength) {
                            // Example: with max 3, response "123" and a typed "4" give "1234",
                            // which is cut to "123".
                            newResponse = newResponse.substring(0, message.MaxResponseLength);
                        }

                        // The response is changed, but we don't update the display yet.
                        driverMessageView.setResponse(newResponse);
                        updateText = true;
                    }
                } catch (Exception ex) {
                    // On any exception the response keeps its old value, and the exception is
                    // reported to Crashlytics.
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (driverMessageView.ignore()) {
                return;
            }
            if (updateText) {
                // Runs with ignore raised, so the edits it makes return early from both callbacks
                // instead of being parsed again.
                driverMessageView.updateText();
                updateText = false;
            }
        }
    }
}
