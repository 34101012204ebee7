/*
 * Shows a list of licence cards in a RecyclerView, each marked accepted, pending, rejected,
 * warning or toSummit. refreshLicences loads the licence array for the chosen type from
 * LicencesController and pairs each licence with at most one pending number update and one pending
 * expiry update from Configuration, in two arrays indexed like the licence array.
 * LicenceHolder.initialise reads all three arrays at its position to style the card, and the click
 * handler reads them again to pass the licence, its computed status, a reason text and any pending
 * new values to the OnClickListener. The holders index these arrays directly, so refreshLicences
 * must have filled them before any binding.
 */
package com.ralvirex.driverapp.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.controllers.LicencesController;
import com.ralvirex.driverapp.data.Licence;
import com.ralvirex.driverapp.data.PendingDetailUpdate;
import com.ralvirex.driverapp.fragment.profile.LicencesFragment;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.DateExpiryHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class LicencesAdapter extends RecyclerView.Adapter<LicencesAdapter.LicenceHolder> {

    /**
     * Both formats parse pending expiry values in handlePendingUpdates: the date-time pattern is
     * tried first and the date-only one is the fallback.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat dateFormatWithTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    OnClickListener listener;

    /**
     * Rebuilds licences and the two pending arrays for the given type, then notifies the list.
     * Driver updates are tagged true and vehicle updates false so they can be matched against
     * Licence.isDriverDocument(); vehicle updates are skipped when Configuration.vehicleDetails is
     * null.
     */
    public void refreshLicences(LicencesFragment.LicencesType type) {

        List<Pair<PendingDetailUpdate, Boolean>> pendingDetailUpdates = new ArrayList<>();

        switch (type) {
            case Driver:
                licences = LicencesController.INSTANCE.getDriverLicences().getValue();
                for (PendingDetailUpdate pendingUpdate : Configuration.driverDetails.getPendingUpdates()) {
                    pendingDetailUpdates.add(new Pair<>(pendingUpdate, true));
                }
                break;
            case Vehicle:
                licences = LicencesController.INSTANCE.getVehicleLicences().getValue();
                if (Configuration.vehicleDetails != null) {
                    for (PendingDetailUpdate pendingUpdate : Configuration.vehicleDetails.getPendingUpdates()) {
                        pendingDetailUpdates.add(new Pair<>(pendingUpdate, false));
                    }
                }
                break;
            case Both:
                if (Configuration.vehicleDetails != null) {
                    for (PendingDetailUpdate pendingUpdate : Configuration.vehicleDetails.getPendingUpdates()) {
                        pendingDetailUpdates.add(new Pair<>(pendingUpdate, false));
                    }
                }
                for (PendingDetailUpdate pendingUpdate : Configuration.driverDetails.getPendingUpdates()) {
                    pendingDetailUpdates.add(new Pair<>(pendingUpdate, true));
                }
                // In Both mode the rows are the expired licences from the controller, while
                // pending updates of both kinds are gathered for matching.
                List<Licence> toSummitLicences = LicencesController.INSTANCE.getExpiredLicences().getValue();
                licences = toSummitLicences.toArray(new Licence[0]);
                break;
        }

        // When the chosen source yields null, the pending arrays keep their previous contents and
        // getItemCount reports zero.
        if(licences != null) {
            pendingLicenceNumbers = new PendingDetailUpdate[licences.length];
            pendingExpiryDates = new PendingDetailUpdate[licences.length];

            for (byte i = 0; i < licences.length; i++) {
                // Each matched update is removed so that a later licence with the same property
                // name cannot claim it. The removal shifts later entries down, so size-- makes the
                // loop revisit the same index. Example: with [xNumber, other] and property x,
                // index 0 matches, the list becomes [other], size drops to -1 and then returns to
                // 0, so other is still checked.
                for (int size = 0; size < pendingDetailUpdates.size(); size++) {
                    if (pendingDetailUpdates.get(size) != null && licences[i].isDriverDocument() == pendingDetailUpdates.get(size).second) {
                        String documentType = licences[i].getPropertyName();
                        // A match needs the updated field to be the property name followed by
                        // Number or ExpiryDate; for example, property foo matches fooNumber and
                        // fooExpiryDate.
                        if (pendingDetailUpdates.get(size).first.getUpdatedField().equals(String.format("%sNumber", documentType))
                                || pendingDetailUpdates.get(size).first.getUpdatedField().equals(String.format("%sExpiryDate", documentType))) {

                            if (pendingDetailUpdates.get(size).first.getUpdatedField().equals(String.format("%sNumber", documentType)))
                                pendingLicenceNumbers[i] = pendingDetailUpdates.get(size).first;
                            else if (pendingDetailUpdates.get(size).first.getUpdatedField().equals(String.format("%sExpiryDate", documentType)))
                                pendingExpiryDates[i] = pendingDetailUpdates.get(size).first;

                            pendingDetailUpdates.remove(pendingDetailUpdates.get(size));

                            // Once both slots for this licence are filled, no further update can
                            // apply, so the scan stops.
                            if (pendingLicenceNumbers[i] != null && pendingExpiryDates[i] != null)
                                break;
                            else
                                size--;
                        }
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Receives the tapped licence with the status computed at bind time, a reason or description
     * text, and the pending new number and expiry, each null when there is no such update.
     */
    public interface OnClickListener {
        void onLicenceSelected(Licence licence, Status status, String reason, String newNumber, String newExpiry);
    }

    public enum Status {
        accepted,
        pending,
        warning,
        rejected,
        toSummit
    }

    public class LicenceHolder extends RecyclerView.ViewHolder {
        /**
         * 24 × 60 × 60 × 1000, used to turn the gap to expiry into whole days.
         */
        private static final int DAYS_IN_MILLISECONDS = 86400000;
        Status licenceStatus;
        /**
         * Adapter row this holder shows; it stays -1 until initialise binds it, and clicks are
         * ignored while it is -1.
         */
        private byte position = -1;
        ImageView status;
        TextView title;
        TextView description;
        TextView licenceNumber;
        View uploadIcon;

        public LicenceHolder(View itemView) {
            super(itemView);

            status = itemView.findViewById(R.id.status);
            title = itemView.findViewById(R.id.card_title);
            description = itemView.findViewById(R.id.description);
            licenceNumber = itemView.findViewById(R.id.number);
            uploadIcon = itemView.findViewById(R.id.upload_icon);
        }

        /**
         * The handler reads the adapter's arrays through position at click time, so it uses
         * whatever refreshLicences last stored.
         */
        public LicenceHolder(View itemView, final OnClickListener listener) {
            this(itemView);

            itemView.findViewById(R.id.card).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (listener != null && position > -1) {

                        String newLicenceNumber = (pendingLicenceNumbers[position] != null) ? pendingLicenceNumbers[position].getNewValue() : null;
                        String newExpiryDate = (pendingExpiryDates[position] != null) ? pendingExpiryDates[position].getNewValue() : null;

                        // A side counts as rejected only when its update is flagged rejected and
                        // carries a reason. If both sides are rejected, the generic two-reason
                        // text is used; if one is, its reason is formatted; if neither is, the
                        // card's current description is passed through.
                        boolean isLicenceRejected = pendingLicenceNumbers[position] != null && pendingLicenceNumbers[position].isRejected() && pendingLicenceNumbers[position].getRejectionReason() != null;
                        boolean isDateRejected = pendingExpiryDates[position] != null && pendingExpiryDates[position].isRejected() && pendingExpiryDates[position].getRejectionReason() != null;
                        String description = LicenceHolder.this.description.getText().toString();
                        String rejectionReason = isLicenceRejected && isDateRejected ? v.getContext().getString(R.string.two_reasons_for_rejection)
                                : isLicenceRejected ? context.getString(R.string.rejected_reason, pendingLicenceNumbers[position].getRejectionReason())
                                : isDateRejected ? context.getString(R.string.rejected_reason, pendingExpiryDates[position].getRejectionReason())
                                : description;

                        listener.onLicenceSelected(licences[position], licenceStatus, rejectionReason, newLicenceNumber, newExpiryDate);
                    }
                }
            });
        }

        /**
         * Only non-negative positions are bound. The position is stored so that
         * handlePendingUpdates and the click handler can index licences and the pending arrays.
         */
        public void initialise(byte position) {

            if (position > -1) {
                this.position = position;
                title.setText(licences[position].getName());
                handlePendingUpdates(licences[position].getLicenceWarningDays());
            }
        }

        public void handlePendingUpdates(int warningDays) {

            // Holders are recycled, so every view property that later branches may change is first
            // reset to the accepted look; without this a card could keep red text or a hidden icon
            // from a previous row.
            licenceStatus = Status.accepted;
            status.setImageResource(R.drawable.circle_accepted);
            ColorStateList colorStateList = ContextCompat.getColorStateList(context, R.color.profile_accepted);
            status.setBackgroundTintList(colorStateList);
            description.setTextColor(ContextCompat.getColor(context, R.color.new_grey));
            description.setText("");
            uploadIcon.setVisibility(View.GONE);
            status.setVisibility(View.VISIBLE);

            Licence licence = licences[position];
            Calendar expiryDate = licence.getExpiryDate();
            String driverLicenceNumber = licence.getValue();

            boolean isLicenceRejected = pendingLicenceNumbers[position] != null && pendingLicenceNumbers[position].isRejected() && pendingLicenceNumbers[position].getRejectionReason() != null;
            boolean isDateRejected = pendingExpiryDates[position] != null && pendingExpiryDates[position].isRejected() && pendingExpiryDates[position].getRejectionReason() != null;


            String rejectedReason = null;
            String spannableString = null;
            // This builds the same rejection text as the click handler. rejectedReason stays null
            // in the two-reason case, and that later decides whether part of the text is bolded.
            if (isLicenceRejected && isDateRejected) {
                spannableString = uploadIcon.getContext().getString(R.string.two_reasons_for_rejection);
            } else if (isLicenceRejected) {
                rejectedReason = pendingLicenceNumbers[position].getRejectionReason();
                spannableString = context.getString(R.string.rejected_reason, rejectedReason);
            } else if (isDateRejected) {
                rejectedReason = pendingExpiryDates[position].getRejectionReason();
                spannableString = context.getString(R.string.rejected_reason, rejectedReason);
            }

            // Any pending update makes the card pending or rejected, and the proposed values are
            // shown in place of the stored ones.
            if (pendingLicenceNumbers[position] != null || pendingExpiryDates[position] != null) {

                if (pendingLicenceNumbers[position] != null)
                    driverLicenceNumber = pendingLicenceNumbers[position].getNewValue();

                // The new expiry may come with or without a time part. Parsing a bare date with
                // the date-time pattern throws ParseException, so the date-only pattern is tried
                // next; if that also fails, the licence's stored expiry is kept.
                if (pendingExpiryDates[position] != null && pendingExpiryDates[position].getNewValue() != null) {
                    try {
                        expiryDate = Calendar.getInstance();
                        expiryDate.clear();
                        expiryDate.setTime(dateFormatWithTime.parse(pendingExpiryDates[position].getNewValue()));
                    } catch (ParseException e) {
                        try {
                            expiryDate = Calendar.getInstance();
                            expiryDate.clear();
                            expiryDate.setTime(dateFormat.parse(pendingExpiryDates[position].getNewValue()));
                        } catch (ParseException e1) {
                            expiryDate = licence.getExpiryDate();
                        }
                    }
                }

                if (spannableString != null) {
                    licenceStatus = Status.rejected;
                    status.setImageResource(R.drawable.circle_rejected);
                    ColorStateList circleToNewColor = ContextCompat.getColorStateList(context, R.color.red);
                    status.setBackgroundTintList(circleToNewColor);
                    description.setTextColor(context.getResources().getColor(R.color.red));
                    if (rejectedReason != null) {
                        Spannable text = new SpannableString(spannableString);
                        // The bold span covers the last rejectedReason.length() + 2 characters, so
                        // it relies on the formatted text ending with the reason. For example, a
                        // 10-character reason in a 30-character text bolds characters 18 to 30.
                        text.setSpan(new StyleSpan(Typeface.BOLD), spannableString.length() - rejectedReason.length() - 2, spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        description.setText(text);
                    } else {
                        description.setText(spannableString);
                    }
                } else {
                    licenceStatus = Status.pending;
                    description.setText("");
                    colorStateList = ContextCompat.getColorStateList(context, R.color.profile_pending);
                    status.setBackgroundTintList(colorStateList);
                    status.setImageResource(R.drawable.circle_pending);
                }
            }

            // This branch applies only to cards with no pending update, and it overrides the text
            // and status set above with the expired look and the rejected status.
            if (pendingLicenceNumbers[position] == null && pendingExpiryDates[position] == null && DateExpiryHelper.hasExpiredLicence(pendingLicenceNumbers[position], licence)) {
                if (spannableString == null && expiryDate != null) {
                    description.setText(context.getString(R.string.expires_on_date, DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(expiryDate.getTime())));
                }

                description.setTextColor(context.getResources().getColor(R.color.red));
                description.setText(R.string.expired);
                status.setImageResource(R.drawable.circle_rejected);
                colorStateList = ContextCompat.getColorStateList(context, R.color.red);
                status.setBackgroundTintList(colorStateList);
                licenceStatus = Status.rejected;
            } else if (DateExpiryHelper.hasWarningLicence(pendingLicenceNumbers[position], licence)) {
                if (licenceStatus != Status.pending) {
                    licenceStatus = Status.warning;
                    colorStateList = ContextCompat.getColorStateList(context, R.color.profile_alert);
                    status.setBackgroundTintList(colorStateList);
                    status.setImageResource(R.drawable.circle_notification);
                }
                // The countdown starts from midnight today in the expiry's time zone, so it counts
                // whole days from today rather than from the current moment.
                Calendar mcTime = Calendar.getInstance();
                mcTime.set(Calendar.HOUR_OF_DAY, 0);
                mcTime.set(Calendar.MINUTE, 0);
                mcTime.set(Calendar.SECOND, 0);
                mcTime.set(Calendar.MILLISECOND, 0);

                mcTime.setTimeZone(expiryDate.getTimeZone());

                long warningInMilliseconds = expiryDate.getTimeInMillis() - mcTime.getTimeInMillis();
                // Integer division truncates: an expiry 3.5 days after today's midnight gives 3. A
                // count of exactly 1 uses the singular string, and any other value, including 0,
                // uses the plural one.
                short countdown = (short) (warningInMilliseconds / DAYS_IN_MILLISECONDS);

                if (countdown == 1)
                    description.setText(R.string.expires_single_day);
                else
                    description.setText(context.getString(R.string.expires_multiple_day, countdown));
            }

            licenceNumber.setText(driverLicenceNumber);

            // A licence with no expiry at all, stored or pending, becomes toSummit with its
            // description and status icon hidden; this check runs last, so it overrides every
            // earlier status.
            if (expiryDate == null) {
                licenceStatus = Status.toSummit;
                description.setVisibility(View.GONE);
                status.setVisibility(View.GONE);
            }

            if (licence.isAttachmentRequired()) {
                uploadIcon.setVisibility(View.VISIBLE);
            } else {
                uploadIcon.setVisibility(View.GONE);
            }
        }
    }

    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private final Context context;

    /**
     * This array and pendingExpiryDates run parallel to licences: index i holds the update matched
     * to licences[i], or null when there is none.
     */
    private PendingDetailUpdate[] pendingLicenceNumbers;

    private PendingDetailUpdate[] pendingExpiryDates;

    private Licence[] licences;

    /**
     * The listener is stored after refreshLicences; holders capture it when onCreateViewHolder
     * creates them, which happens after construction.
     */
    public LicencesAdapter(Context context, LicencesFragment.LicencesType type, OnClickListener listener) {
        this.context = context;
        refreshLicences(type);
        this.listener = listener;
    }

    @Override
    public LicenceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new View
        View listItem = LayoutInflater.from(context).inflate(R.layout.list_item_licence, parent, false);
        return new LicenceHolder(listItem, listener);
    }

    @Override
    public void onBindViewHolder(LicenceHolder holder, int position) {

        holder.initialise((byte) position);
    }

    @Override
    public int getItemCount() {
        return licences != null ? licences.length : 0;
    }
}
