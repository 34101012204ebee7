/*
 * Base for job-list adapters that hold a private copy of the job list and fill in the fields every
 * job row shares. Subclasses supply onCreateViewHolder. Their holders must be BookingViewHolder
 * instances, because onBindViewHolder casts to that type. Each row shows the scheduled pickup
 * time, the passenger count when positive, and the start and end addresses with zone names.
 * Missing addresses are shown with fixed placeholder strings.
 */
package com.ralvirex.driverapp.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job;
import com.ralvirex.driverapp.businesslogic.jobhistory.models.JobAddress;
import com.ralvirex.driverapp.businesslogic.utils.SharedTimeUtilsKt;
import com.ralvirex.driverapp.controllers.ZonesController;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Base class for the adapters of job lists.
 */
public abstract class BookingListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected static final int VIEW_TYPE_DEFAULT = 1;
    /**
     * A short time format for the default locale, created once when the class loads and shared by
     * all instances.
     */
    protected static final DateFormat TIME_FORMAT = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

    protected final Context mContext;
    protected final ArrayList<Job> mData;
    /**
     * Reset to -1 whenever setData replaces the list.
     */
    protected int mLastPosition = -1;

    public BookingListAdapter(Context context) {
        mContext = context;
        mData = new ArrayList<>();
    }

    /**
     * Copies the given jobs into the adapter's own list, so later changes to the caller's list do
     * not show up; null gives an empty list. The whole list is then refreshed.
     */
    public void setData(ArrayList<Job> data) {
        mData.clear();
        if (data != null) {
            mData.addAll(data);
        }
        mLastPosition = -1;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Job jobData = mData.get(position);
        BookingViewHolder jobHolder = (BookingViewHolder) holder;

        // Formats the scheduled pickup moment taken from the job as a short local time.
        jobHolder.jobPickupTime.setText(TIME_FORMAT.format(SharedTimeUtilsKt.getScheduledPickupDate(jobData).getTime()));

        // The not-null getter decides visibility, so a missing or zero count hides the icon and
        // blanks the text.
        if(jobData.getPassengerCountNotNull() > 0) {
            jobHolder.passengerCount.setText(String.format(Locale.getDefault(), "%d", jobData.getPassengerCount()));
            jobHolder.passengerIcon.setVisibility(View.VISIBLE);
        }else{
            jobHolder.passengerCount.setText("");
            jobHolder.passengerIcon.setVisibility(View.GONE);
        }

        JobAddress startAddress = jobData.getStartAddress();
        // Without a start address the row shows a "no address" string and an empty zone.
        if (startAddress == null) {
            jobHolder.startAddress.setText(R.string.no_address);
            jobHolder.startZone.setText("");
        } else {
            jobHolder.startAddress.setText(startAddress.getAddress());
            // The zone id is narrowed to short because that is the type the zone-name lookup
            // takes.
            jobHolder.startZone.setText(ZonesController.getZoneNameFromId(startAddress.getZone().shortValue()));
        }

        JobAddress endAddress = jobData.getEndAddress();
        // Without an end address the row shows the "as directed" string instead of leaving the
        // field blank.
        if (endAddress == null) {
            jobHolder.endAddress.setText(R.string.as_directed_address);
            jobHolder.endZone.setText("");
        } else {
            jobHolder.endAddress.setText(endAddress.getAddress());
            jobHolder.endZone.setText(ZonesController.getZoneNameFromId(endAddress.getZone().shortValue()));
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row reports the same view type unless a subclass overrides this.
        return VIEW_TYPE_DEFAULT;
    }

    /**
     * Looks up every view of a job row once. onBindViewHolder here fills the time, passenger,
     * address and zone views; duration, click layout and status are only looked up.
     */
    public static class BookingViewHolder extends RecyclerView.ViewHolder {

        public final TextView jobPickupTime;
        public final TextView jobDuration;
        public final TextView passengerCount;
        public final View passengerIcon;
        public final TextView startAddress;
        public final TextView startZone;
        public final TextView endAddress;
        public final TextView endZone;
        public final View clickLayout;
        public final TextView statusView;

        public BookingViewHolder(View view) {
            super(view);

            jobPickupTime = view.findViewById(R.id.job_pickup_time);
            jobDuration = view.findViewById(R.id.job_duration);
            passengerCount = view.findViewById(R.id.passenger_count);
            passengerIcon = view.findViewById(R.id.passenger_icon);
            startAddress = view.findViewById(R.id.start_address);
            startZone = view.findViewById(R.id.start_zone);
            endAddress = view.findViewById(R.id.end_address);
            endZone = view.findViewById(R.id.end_zone);
            clickLayout = view.findViewById(R.id.clickLayout);
            statusView = view.findViewById(R.id.job_status);
        }
    }
}
