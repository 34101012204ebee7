package com.ralvirex.driverapp.interrupt;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.afollestad.materialdialogs.internal.button.DialogActionButton;
import com.ralvirex.driverapp.BaseActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.controllers.MessageController;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.MessageDbHelper;
import com.ralvirex.driverapp.util.MessageItem;
import com.ralvirex.driverapp.util.UtilMethods;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Dialog showing the unread messages one at a time
 */
public class MessageInterrupt extends BaseInterrupt {
    /**
     * Not cancelable, so back cannot skip unread messages.
     */
    public static MessageInterrupt newInstance() {
        final MessageInterrupt interrupt = new MessageInterrupt();
        interrupt.setCancelable(false);
        return interrupt;
    }

    private final Handler h = new Handler();
    private View mMessageView;
    private ArrayList<MessageItem> items;
    private int position;

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Copied into a new list so sorting does not reorder the collection the controller
        // returns.
        items = new ArrayList<>(MessageController.getUnreadMessages());
        if (items.isEmpty()) {
            // no messages so dismiss the dialog
            dismiss();

            // return a blank dialog to avoid a crash
            return new Dialog(getContext());
        }

        position = 0;

        mMessageView = LayoutInflater.from(getContext()).inflate(R.layout.message_content, null, false);

        // sort the messages: first by message type then by date
        Collections.sort(items, (left, right) -> {
            // Enum compareTo uses declaration order, so message types appear in the order
            // MessageType declares them. Within a type, oldest comes first.
            int result = left.getMessageType().compareTo(right.getMessageType());
            if (result == 0)
                return left.getDate().compareTo(right.getDate());
            else
                return result;
        });

        // set timer to auto confirm message if appropriate
        updateTimer(0);

        final MaterialDialog materialDialog = new MaterialDialog(getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());
        materialDialog.title(R.string.message_title, null);
        DialogCustomViewExtKt.customView(materialDialog, null, mMessageView, false, false, false, false);

        materialDialog.positiveButton(R.string.next, null, dialog -> {
            // Position already past the end: just reload whatever is still unread.
            if (position > items.size() - 1) {
                updateMessages();
            } else if (position == items.size() - 1) {
                // last message: mark it as read and reload any remaining unread messages
                MessageController.markAsRead(items.get(position));
                updateMessages();
            } else {
                // mark the current message as read
                MessageController.markAsRead(items.get(position));
                // Pre-increment: move to the next message, then restart the timer for it.
                updateTimer(++position);
                updateMessageView();
            }
            return null;
        });

        // Hidden on the last message and on urgent ones, so it only appears while more messages
        // follow.
        materialDialog.negativeButton(R.string.clear_all, null, dialog -> {
            MessageController.markAllAsRead();

            for (MessageItem item : items)
                item.setRead(true);

            updateMessages();
            return null;
        });

        materialDialog.cancelOnTouchOutside(false);

        // prevent the dialog from closing itself
        materialDialog.noAutoDismiss();

        setMaterialDialog(materialDialog, true, false);
        updateMessageView();

        return materialDialog;
    }

    private void updateMessageView() {
        // UI updates are skipped when UtilMethods.isAfterOnSaveInstanceState reports the activity
        // state as saved.
        if (!UtilMethods.isAfterOnSaveInstanceState((BaseActivity) getActivity())) {
            final MaterialDialog dialog = getMaterialDialog();

            final TextView title = dialog.getView().getTitleLayout().findViewById(R.id.md_text_title);
            final DialogActionButton negativeBtn = DialogActionExtKt.getActionButton(dialog, WhichButton.NEGATIVE);
            final DialogActionButton positiveBtn = DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE);
            final int count = items.size();
            // A position beyond the last item leaves the view as it was.
            if (position <= count - 1) {
                final TextView messageText = mMessageView.findViewById(R.id.messageText);
                final MessageItem item = items.get(position);

                messageText.setText(item.getMessage());

                if (item.getMessageType() == MessageItem.MessageType.URGENT) {
                    // Urgent messages hide Clear all, so each one must be stepped through with the
                    // positive button.
                    dialog.getView().getBackground().setColorFilter(ContextCompat.getColor(getActivity(), R.color.warning), PorterDuff.Mode.MULTIPLY);
                    negativeBtn.setVisibility(View.GONE);
                    positiveBtn.updateTextColor(Color.WHITE);

                    title.setTextColor(Color.WHITE);
                    messageText.setTextColor(Color.WHITE);

                    if (count == 1) {

                        // urgent message
                        title.setText(getString(R.string.urgent_message_title));
                    } else {

                        // urgent message X of Y
                        title.setText(getString(R.string.urgent_message_position_title, position + 1, count));
                    }
                } else {
                    dialog.getView().getBackground().setColorFilter(appBackground, PorterDuff.Mode.MULTIPLY);
                    messageText.setTextColor(appTextColor);
                    positiveBtn.updateTextColor(appButtonColor);
                    title.setTextColor(appTextColor);

                    if (position == count - 1) {
                        negativeBtn.setVisibility(View.GONE);
                    } else {
                        negativeBtn.setVisibility(View.VISIBLE);
                    }

                    if (count == 1) {

                        // message
                        title.setText(getString(R.string.message_title));
                    } else {

                        // Message X of Y
                        title.setText(
                                getString(
                                        R.string.message_position_title,
                                        position + 1,
                                        count
                                )
                        );
                    }
                }

                // The positive button reads Close on the last message and Next otherwise.
                if (position == count - 1) {
                    positiveBtn.setText(R.string.close);
                } else if (position < count - 1) {
                    positiveBtn.setText(R.string.next);
                }
            }
        }
    }

    private void updateMessages() {
        if (!UtilMethods.isAfterOnSaveInstanceState((BaseActivity) getActivity()))
            updateMessages(new ArrayList<>(MessageController.getUnreadMessages()));
    }

    // This updates the list of current messages as more messages are pulled from the queue
    public void updateMessages(ArrayList<MessageItem> items) {
        this.items = items;
        position = 0;

        if (this.items.isEmpty()) {
            // no messages so dismiss the dialog
            dismiss();
            return;
        }

        Collections.sort(this.items, (left, right) -> {
            int result = left.getMessageType().compareTo(right.getMessageType());
            if (result == 0)
                return left.getDate().compareTo(right.getDate());
            else
                return result;
        });

        // set timer to auto confirm message if appropriate
        updateTimer(0);
        updateMessageView();
    }

    // Starts the timer to auto close the message if appropriate
    private void updateTimer(int index) {
        // Drops any pending timer so at most one auto-confirm is queued. Force-confirm messages or
        // a display time of 0 get none.
        h.removeCallbacks(timer);
        // index must be valid. Both callers pass 0 only after checking the list is not empty.
        if (!items.get(index).isForceConfirm() && Configuration.messageDisplayTime != 0)
            h.postDelayed(timer, Configuration.messageDisplayTime);
    }

    public boolean isUrgent() {
        // Assumes position indexes an existing item.
        return items.get(position).getMessageType() == MessageItem.MessageType.URGENT;
    }

    @Override
    public void onDestroy() {
        // stop the auto confirm timer
        super.onDestroy();
        // Removes a pending timer so it cannot fire after the fragment is gone.
        h.removeCallbacks(timer);
    }

    private final Runnable timer = new Runnable() {
        @Override
        public void run() {
            // process message timer, this marks all of them as read and reloads the messages
            if (isVisible() || isResumed()) {
                // Marks every unread message as read, not just the one on screen.
                MessageDbHelper.Companion.markAllAsRead();

                for (MessageItem item : items)
                    item.setRead(true);

                updateMessages();
            }
        }
    };

    @Override
    public void close() {}
}
