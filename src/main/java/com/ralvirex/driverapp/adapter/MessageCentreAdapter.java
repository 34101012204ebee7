/*
 * Shows stored messages as chat bubbles in a RecyclerView, newest first, loading rows from
 * MessageDbHelper on demand into a SparseArray cache keyed by row id. onBindViewHolder maps each
 * list position to a row id, fetches that message and the one above it through getMessage, styles
 * the bubble by sent flag and urgency, and shows a day separator when the day changes.
 * dataSetChanged must be called after the store changes, since it rereads the count and drops the
 * cache.
 */
package com.ralvirex.driverapp.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.util.MessageDbHelper;
import com.ralvirex.driverapp.util.MessageItem;
import com.ralvirex.driverservice.IRalvirexServiceObserver;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MessageCentreAdapter extends RecyclerView.Adapter {

    private final Typeface zonaBold;
    private final Typeface zonaLight;
    /**
     * Both formats are built once from the default locale when the class loads and are shared by
     * all instances.
     */
    private static final DateFormat MESSAGE_DATE_FORMAT;
    private static final DateFormat SEPARATOR_DATE_FORMAT;

    /**
     * Row count read from the store; both item positions and row ids derive from it.
     */
    private int messageCount;
    private SparseArray<MessageItem> messages;

    private String[] mDaysOfWeek;
    private String mToday;
    private String mYesterday;

    static {
        MESSAGE_DATE_FORMAT = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        SEPARATOR_DATE_FORMAT = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
    }

    private class MessageViewHolder extends RecyclerView.ViewHolder {

        private final View mMessageItem;
        private final View leftPadding;
        private final View rightPadding;
        private final TextView mText;
        private final TextView mDateLeft;
        private final TextView mDateRight;
        private final TextView mSeparator;

        private MessageViewHolder(View itemView) {
            super(itemView);
            mMessageItem = itemView.findViewById(R.id.vMessageItem);
            leftPadding = itemView.findViewById(R.id.leftPadding);
            rightPadding = itemView.findViewById(R.id.rightPadding);
            mText = itemView.findViewById(R.id.tvMessageItemText);
            mDateLeft = itemView.findViewById(R.id.tv_message_item_date_left);
            mDateRight = itemView.findViewById(R.id.tv_message_item_date_right);
            mSeparator = itemView.findViewById(R.id.tvMessageItemSeparator);
        }
    }

    /**
     * The cache is presized to the current count. Weekday names are indexed from 0 for Sunday, to
     * match Calendar.DAY_OF_WEEK - 1 in showSeparator.
     */
    public MessageCentreAdapter(Context context) {

        messageCount = MessageDbHelper.Companion.messageCount();
        messages = new SparseArray<>(messageCount);

        mDaysOfWeek = new String[7];
        mDaysOfWeek[0] = context.getString(R.string.sunday);
        mDaysOfWeek[1] = context.getString(R.string.monday);
        mDaysOfWeek[2] = context.getString(R.string.tuesday);
        mDaysOfWeek[3] = context.getString(R.string.wednesday);
        mDaysOfWeek[4] = context.getString(R.string.thursday);
        mDaysOfWeek[5] = context.getString(R.string.friday);
        mDaysOfWeek[6] = context.getString(R.string.saturday);
        mToday = context.getString(R.string.today);
        mYesterday = context.getString(R.string.yesterday);
        zonaBold = Typeface.createFromAsset(context.getAssets(), "fonts/zona_pro_bold.ttf");
        zonaLight = Typeface.createFromAsset(context.getAssets(), "fonts/zona_pro_light.ttf");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // getItemViewType returns the layout id itself, so viewType is inflated directly.
        View listItem = LayoutInflater
                .from(parent.getContext())
                .inflate(viewType, parent, false);
        return new MessageViewHolder(listItem);
    }

    private void showSeparator(MessageViewHolder holder, MessageItem message) {

        holder.mSeparator.setVisibility(View.VISIBLE);

        Calendar today = Calendar.getInstance();
        String dateSeparator = null;

        // The today and yesterday labels apply only within the current year. Any other day falls
        // back to the weekday name, and the short date is always appended in parentheses, so a
        // message from yesterday reads as the yesterday string followed by its date in brackets.
        if (message.getDate().get(Calendar.YEAR) == today.get(Calendar.YEAR)) {

            if ((message.getDate().get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR))) {
                dateSeparator = mToday;
            } else {
                today.add(Calendar.DAY_OF_YEAR, -1);
                if (message.getDate().get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
                    dateSeparator = mYesterday;
                }
            }
        }

        if (dateSeparator == null) {
            dateSeparator = mDaysOfWeek[message.getDate().get(Calendar.DAY_OF_WEEK) - 1];
        }
        dateSeparator += " (";
        dateSeparator += SEPARATOR_DATE_FORMAT.format(message.getDate().getTime());
        dateSeparator += ")";

        holder.mSeparator.setText(dateSeparator);
    }

    /**
     * True when the two dates fall on different calendar days, comparing year and day of year.
     */
    private static boolean differentDays(Calendar date1, Calendar date2) {
        return (date1.get(Calendar.YEAR) != date2.get(Calendar.YEAR)
                || date1.get(Calendar.DAY_OF_YEAR) != date2.get(Calendar.DAY_OF_YEAR));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {

        MessageViewHolder holder = (MessageViewHolder) rawHolder;

        // Position 0 is the newest message: with 50 messages, position 0 shows row 50 and position
        // 49 shows row 1, so row ids are expected to run from 1 to messageCount. The row above, id
        // + 1, exists only below the top.
        int messageId = messageCount - position;

        MessageItem previousMessage = null;
        if (messageId < messageCount) {
            previousMessage = getMessage(messageId + 1);
        }
        MessageItem message = getMessage(messageId);

        // Rows whose message, text or date could not be loaded are hidden rather than removed,
        // since the item count stays messageCount.
        if (message == null || message.getMessage() == null || message.getDate() == null) {
            holder.itemView.setVisibility(View.GONE);
        } else {

            holder.itemView.setVisibility(View.VISIBLE);

            TextView date;
            // Sent messages take the left-padded bubble with the date on the left. Received ones
            // sit on the right, and urgent ones get their own bubble.
            if ((message.getFlag() & IRalvirexServiceObserver.MESSAGE_FLAG_SENT) != 0) {
                holder.mMessageItem.setBackgroundResource(R.drawable.speech_bubble);
                holder.leftPadding.setVisibility(View.VISIBLE);
                holder.mDateLeft.setVisibility(View.VISIBLE);
                date = holder.mDateLeft;
                holder.rightPadding.setVisibility(View.GONE);
                holder.mDateRight.setVisibility(View.GONE);

            } else if (message.getMessageType() == MessageItem.MessageType.URGENT) {
                holder.mMessageItem.setBackgroundResource(R.drawable.speech_bubble_urgent);
                holder.leftPadding.setVisibility(View.GONE);
                holder.mDateLeft.setVisibility(View.GONE);
                holder.rightPadding.setVisibility(View.VISIBLE);
                holder.mDateRight.setVisibility(View.VISIBLE);
                date = holder.mDateRight;

            } else {
                holder.mMessageItem.setBackgroundResource(R.drawable.speech_bubble_normal);
                holder.leftPadding.setVisibility(View.GONE);
                holder.mDateLeft.setVisibility(View.GONE);
                holder.rightPadding.setVisibility(View.VISIBLE);
                holder.mDateRight.setVisibility(View.VISIBLE);
                date = holder.mDateRight;
            }

            holder.mText.setText(message.getMessage().replace("\n", " "));
            date.setText(MESSAGE_DATE_FORMAT.format(message.getDate().getTime()));

            // A separator is shown above the first row and wherever this message's day differs
            // from that of the newer message above it.
            if (previousMessage == null || previousMessage.getDate() == null
                    || differentDays(previousMessage.getDate(), message.getDate())) {
                showSeparator(holder, message);
            } else {
                holder.mSeparator.setVisibility(View.GONE);
            }
            // Unread messages use the bold face and read ones the light face.
            holder.mText.setTypeface(message.isRead() ? zonaLight : zonaBold);
        }

    }

    /**
     * On a cache miss, row 1 is fetched alone. Any other row pulls rows from 20 below it (or from
     * 1) up to it and caches each under its getRowId, so binding while scrolling toward older rows
     * mostly hits the cache. Example: a miss on 50 requests rows 30 to 50. If the batch is empty,
     * or does not contain the row, null is returned.
     */
    private MessageItem getMessage(int position) {

        if (messages.indexOfKey(position) < 0) {
            if (position == 1) {

                MessageItem message = MessageDbHelper.Companion.getMessage(position);
                messages.put(position, message);
            } else {

                int startPosition = position > 20 ? position - 20 : 1;
                List<MessageItem> messageList = MessageDbHelper.Companion.getMessages(startPosition, position);
                if (messageList == null || messageList.isEmpty()) {
                    return null;
                }
                for (MessageItem message : messageList) {
                    messages.put((int) message.getRowId(), message);
                }
            }
        }
        return messages.get(position);
    }

    @Override
    public int getItemCount() {
        return messageCount;
    }

    /**
     * Rereads the count and replaces the cache so stale rows are not served, then redraws every
     * row.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void dataSetChanged() {
        messageCount = MessageDbHelper.Companion.messageCount();
        messages = new SparseArray<>(messageCount);
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.list_item_message;
    }

}
