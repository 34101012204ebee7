/*
 * Presents UserEnquiryController's current enquiry as a non-cancellable yes/no dialog with a
 * countdown bar. Title, text and the bar's maximum are read from the controller when the dialog is
 * built. While the fragment is resumed it is attached as a controller listener, and each tick
 * moves the bar to the seconds already elapsed. Yes calls acceptUserEnquiry and No calls
 * rejectUserEnquiry; when isOldFobOffer is true, the title, Yes button and bar take the
 * follow_on_job_color. After destruction, MessageController listeners are notified.
 */
package com.ralvirex.driverapp.interrupt;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.afollestad.materialdialogs.internal.button.DialogActionButton;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.controllers.MessageController;
import com.ralvirex.driverapp.controllers.UserEnquiryController;

public class UserEnquiryInterrupt extends BaseInterrupt implements UserEnquiryController.Listener {

    /**
     * Main root of custom view
     */
    private View rootView;

    /**
     * Timer progress bar
     */
    private ProgressBar iTimerProgressBar;

    private TextView textView;

    public static UserEnquiryInterrupt newInstance() {
        return new UserEnquiryInterrupt();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with attach in onResume, so ticks only reach views while the fragment is resumed.
        UserEnquiryController.remove(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        UserEnquiryController.attach(this);
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        rootView = LayoutInflater.from(getContext()).inflate(R.layout.user_enquiry_content, null, false);
        textView = rootView.findViewById(R.id.messageText);
        iTimerProgressBar = rootView.findViewById(R.id.pbUserEnquiryTimer);

        String title = UserEnquiryController.getTitle();
        textView.setText(UserEnquiryController.getText());

        iTimerProgressBar.setMax(UserEnquiryController.getMaxSecondsBeforeRejecting());
        // Fills the bar straight away instead of waiting for the first tick; it must follow setMax
        // because the tick reads getMax.
        onUserEnquiryTick();

        MaterialDialog materialDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());
        // The title is passed as text, not a resource, because it comes from the controller.
        materialDialog.title(null, title);
        DialogCustomViewExtKt.customView(materialDialog, null, rootView, false, false, false, false);

        materialDialog.positiveButton(R.string.yes, null, dialog -> {
            UserEnquiryController.acceptUserEnquiry();
            return null;
        });

        materialDialog.negativeButton(R.string.no, null, dialog -> {
            UserEnquiryController.rejectUserEnquiry(true);
            return null;
        });

        // the user enquiry dialog cannot be cancelled
        materialDialog.cancelable(false);
        materialDialog.cancelOnTouchOutside(false);

        setMaterialDialog(materialDialog);

        if (UserEnquiryController.isOldFobOffer()) {
            // old offer: show it in the follow-on job colour

            int color = ContextCompat.getColor(getActivity(), R.color.follow_on_job_color);

            // The title view is found by the library's md_text_title id inside its title layout.
            TextView titleText = materialDialog.getView().getTitleLayout().findViewById(R.id.md_text_title);
            DialogActionButton positiveButton = DialogActionExtKt.getActionButton(materialDialog, WhichButton.POSITIVE);

            titleText.setTextColor(color);
            positiveButton.updateTextColor(color);

            // SRC_IN tints the whole progress drawable with the chosen colour.
            iTimerProgressBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        return materialDialog;
    }

    @Override
    public void close() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after the base teardown, so listeners are told once this dialog is gone.
        MessageController.notifyListeners();
    }

    /**
     * Only the tick callback is used; the other listener events need no action from this dialog.
     */
    @Override
    public void onJobDetails() {

    }

    @Override
    public void onUserEnquiryTick() {
        // Progress counts up as the remaining seconds fall. For example, max 30 with 12 seconds
        // left gives 18. ProgressBar clamps values outside 0 to max, so a remaining count above
        // max shows an empty bar.
        int value = iTimerProgressBar.getMax() - UserEnquiryController.getSecondsBeforeRejecting();
        iTimerProgressBar.setProgress(value);
    }

    @Override
    public void onUserEnquiryRejected() {

    }

    @Override
    public void onUserEnquiryAccepted() {

    }

    @Override
    public void onUserEnquired() {

    }

    @Override
    public void onUserEnquiryCanceled() {

    }
}
