/*
 * Binds driver documents to card rows that show a name, an optional description, a warning text
 * and a status icon, and hands a tapped document to an OnClickListener. Warning and status
 * handling happen only for documents with a warning date. The actionBy date is parsed with a Joda
 * ISO parser, and its distance from now in days feeds the warning text. DateExpiryHelper decides
 * whether a document is past its action date or inside its warning time.
 */
package com.ralvirex.driverapp.adapter;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.data.DriverDocument;
import com.ralvirex.driverapp.util.DateExpiryHelper;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Adapter for the list of driver documents.
 */
public class DriverDocumentsAdapter extends RecyclerView.Adapter {

    /**
     * Joda ISO 8601 parser used for both warningDate and actionBy.
     */
    private final DateTimeFormatter DATE_FORMATTER = ISODateTimeFormat.dateTimeParser();

    private List<DriverDocument> driverDocuments;
    private OnClickListener onClickListener;

    /**
     * The list is kept by reference rather than copied; getItemCount treats a null list as empty.
     */
    public DriverDocumentsAdapter(List<DriverDocument> driverDocuments, OnClickListener onClickListener) {
        this.driverDocuments = driverDocuments;
        this.onClickListener = onClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_document, parent, false);


        return new DriverDocumentsAdapterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final DriverDocumentsAdapterViewHolder viewHolder = (DriverDocumentsAdapterViewHolder) holder;

        DriverDocument doc = driverDocuments.get(position);

        // The tag holds the bound document, so the click handler reads the document of the current
        // binding even after the holder is recycled.
        viewHolder.title.setTag(doc);
        viewHolder.title.setText(doc.name);

        // When warningDate is set, actionBy must be set as well, since both are parsed.
        if (doc.warningDate != null) {
            // Gives the absolute gap between actionBy and now in whole days, rounded down by
            // TimeUnit.DAYS.convert; 36 hours either way gives 1, and a past date and a future
            // date give the same count.
            long millis = DATE_FORMATTER.parseDateTime(doc.actionBy).getMillis() - Calendar.getInstance().getTimeInMillis();
            millis = Math.abs(millis);
            long diffFromMilli = TimeUnit.DAYS.convert(millis, TimeUnit.MILLISECONDS);
            setWarningText(viewHolder, doc, diffFromMilli);
            setStatusIcon(viewHolder, doc);
        } else {
            viewHolder.documentWarning.setVisibility(View.GONE);
            viewHolder.status.setVisibility(View.GONE);
        }

        viewHolder.card.setClickable(true);

        viewHolder.card.setOnClickListener(v -> {
            DriverDocument document = (DriverDocument) viewHolder.title.getTag();
            onClickListener.onLicenceSelected(document);
        });

        // Description must be non-null; an empty string hides the line.
        if (!doc.description.isEmpty()) {
            viewHolder.documentDesc.setText(doc.description);
            viewHolder.documentDesc.setVisibility(View.VISIBLE);
        } else {
            viewHolder.documentDesc.setVisibility(View.GONE);
        }
    }

    /**
     * Checks run in priority order: past the action date or explicitly not accepted shows the red
     * rejected icon, then warning time shows the alert icon, then accepted shows the accepted icon
     * and hides the warning line, otherwise no icon shows. A null accepted counts as neither
     * accepted nor rejected.
     */
    private void setStatusIcon(DriverDocumentsAdapterViewHolder viewHolder, DriverDocument doc) {
        ColorStateList colorStateList;
        if (DateExpiryHelper.isDriverDocumentPastActionDate(doc) || (doc.accepted != null && !doc.accepted)) {
            colorStateList = ContextCompat.getColorStateList(viewHolder.status.getContext(), R.color.red);
            viewHolder.status.setImageResource(R.drawable.circle_rejected);
            viewHolder.status.setBackgroundTintList(colorStateList);
            viewHolder.status.setVisibility(View.VISIBLE);
        } else if (DateExpiryHelper.isDriverDocumentInWarningTime(doc)) {
            colorStateList = ContextCompat.getColorStateList(viewHolder.status.getContext(), R.color.profile_alert);
            viewHolder.status.setBackgroundTintList(colorStateList);
            viewHolder.status.setImageResource(R.drawable.circle_notification);
            viewHolder.status.setVisibility(View.VISIBLE);
        } else if (doc.accepted != null && doc.accepted) {
            viewHolder.documentWarning.setVisibility(View.GONE);
            viewHolder.status.setImageResource(R.drawable.circle_accepted);
            colorStateList = ContextCompat.getColorStateList(viewHolder.status.getContext(), R.color.profile_accepted);
            viewHolder.status.setBackgroundTintList(colorStateList);
            viewHolder.status.setVisibility(View.VISIBLE);
        } else {
            viewHolder.status.setVisibility(View.GONE);
        }
    }

    /**
     * Warning text shows only once the warning date is past and the document is not accepted, with
     * null counting as not accepted. Past the action date gives the overdue text. Inside the
     * warning time, more than 1 day gives the plural text, exactly 1 the singular text, and 0 the
     * less-than-a-day text.
     */
    private void setWarningText(DriverDocumentsAdapterViewHolder viewHolder, DriverDocument doc, long diffFromMilli) {
        boolean nowIsPastWarning = DATE_FORMATTER.parseDateTime(doc.warningDate).isBeforeNow();
        if (nowIsPastWarning && (doc.accepted == null || !doc.accepted)) {
            viewHolder.documentWarning.setVisibility(View.VISIBLE);
            if (DateExpiryHelper.isDriverDocumentPastActionDate(doc)) {
                viewHolder.documentWarning.setText(viewHolder.documentWarning.getContext().getString(R.string.due_past));
            } else if (DateExpiryHelper.isDriverDocumentInWarningTime(doc)) {
                if (diffFromMilli > 1) {
                    viewHolder.documentWarning.setText(viewHolder.documentWarning.getContext().getString(R.string.due_in_days, diffFromMilli));
                } else if (diffFromMilli == 1) {
                    viewHolder.documentWarning.setText(viewHolder.documentWarning.getContext().getString(R.string.due_in_day, diffFromMilli));
                } else {
                    viewHolder.documentWarning.setText(R.string.due_less_then_day);
                }
            }
        } else {
            viewHolder.documentWarning.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        if (driverDocuments != null) {
            return driverDocuments.size();
        } else {
            return 0;
        }
    }

    /**
     * Caches the row's views once per inflated row.
     */
    public static class DriverDocumentsAdapterViewHolder extends RecyclerView.ViewHolder {

        public final TextView title;
        public final TextView documentDesc;
        public final TextView documentWarning;
        public final ImageView status;
        public final CardView card;

        public DriverDocumentsAdapterViewHolder(View view) {
            super(view);
            documentDesc = view.findViewById(R.id.document_desc);
            title = view.findViewById(R.id.document_name);
            documentWarning = view.findViewById(R.id.document_warning);
            status = view.findViewById(R.id.status);
            card = view.findViewById(R.id.card);
        }
    }

    /**
     * Callback that receives the document of a tapped card.
     */
    public interface OnClickListener {
        void onLicenceSelected(DriverDocument document);
    }
}
