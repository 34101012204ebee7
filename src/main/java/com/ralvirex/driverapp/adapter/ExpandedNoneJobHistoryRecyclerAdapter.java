/*
 * Renders one expanded job as a RecyclerView list where position 0 is a Job header and every later
 * position is a JobStage. getItemViewType picks the header layout for position 0 and the stage
 * layout for the rest, and onBindViewHolder casts mData entries the same way, so setData must
 * supply a list in exactly that shape. Each stage row looks at the next entry in mData to choose
 * its connector drawable and to work out the time to the next stage. For the stage just before the
 * last one, the time is measured to the Job's own completed date. The header joins the passengers'
 * names and accounts and shows distance, earnings and the pickup-to-completion time.
 */
package com.ralvirex.driverapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job;
import com.ralvirex.driverapp.businesslogic.jobhistory.models.JobStage;
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Passenger;
import com.ralvirex.driverapp.businesslogic.locale.LocaleConfig;
import com.ralvirex.driverapp.businesslogic.utils.SharedTimeUtilsKt;
import com.ralvirex.driverapp.controllers.ZonesController;
import com.ralvirex.driverapp.fragment.jobhistory.ExpandedJobHistoryFragment;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.UtilMethods;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ExpandedNoneJobHistoryRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context mContext;
    /**
     * Mixed list: index 0 must be a Job and indices 1 and up must be JobStage, or the casts in
     * onBindViewHolder fail; setData replaces the reference rather than copying it.
     */
    private ArrayList<Object> mData;
    private final ExpandedJobHistoryFragment expandedJobHistoryFragment;
    /**
     * Resolved once in the constructor, so a later change to LocaleConfig.useMiles only shows up
     * in a newly built adapter.
     */
    private String distanceUnit;

    /**
     * Values returned by getItemViewType and tested in onCreateViewHolder; FIRST_VIEW marks the
     * header row only.
     */
    public static class VIEW_TYPES {
        public static final int NORMAL = 1;
        public static final int FIRST_VIEW = 2;
    }

    public ExpandedNoneJobHistoryRecyclerAdapter(Context context, ExpandedJobHistoryFragment expandedJobHistoryFragment) {
        mContext = context;
        this.expandedJobHistoryFragment = expandedJobHistoryFragment;
        distanceUnit = mContext.getString(UtilMethods.distanceUnitString(LocaleConfig.useMiles));
        mData = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // FIRST_VIEW gets the header layout; any other type gets the stage layout.
        if (viewType == VIEW_TYPES.FIRST_VIEW) {
            View view = LayoutInflater.from(mContext)
                    .inflate(R.layout.expanded_job_history, parent, false);
            return new FirstViewHolder(view);
        } else {
            View view = LayoutInflater.from(mContext)
                    .inflate(R.layout.expanded_job_history_stage, parent, false);

            return new ParallaxRecyclerViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // Stage rows start at position 1, so stage index is position - 1 and position 1 is
        // labelled A.
        if (position > 0) {
            final JobStage jobStage = (JobStage) mData.get(position);
            // Stage label: A..Z, then AA, AB, ...
            String charString;
            // Two-letter labels: position 27 gives index 26, so 26/26 - 1 + 65 is 'A' and 26%26 +
            // 65 is 'A', giving "AA"; position 53 gives index 52, so 52/26 - 1 + 65 is 'B' and 0 +
            // 65 is 'A', giving "BA".
            if ((position - 1) >= 26) {
                charString = "" + (char) (((position - 1) / 26) - 1 + 65);
                charString += "" + (char) ((position - 1) % 26 + 65);

            } else {
                charString = "" + (char) ((position - 1) % 26 + 65);
            }
            final ParallaxRecyclerViewHolder fancyHolder = (ParallaxRecyclerViewHolder) holder;
            fancyHolder.jobChar.setText(charString);
            // Pickup and via stages share the job_a badge; destination and any other type get
            // job_b.
            if (jobStage.getStageType() == JobStage.StageType.PICKUP) {
                fancyHolder.jobChar.setBackgroundResource(R.drawable.job_a);
            } else if (jobStage.getStageType() == JobStage.StageType.VIA) {
                fancyHolder.jobChar.setBackgroundResource(R.drawable.job_a);
            } else {
                fancyHolder.jobChar.setBackgroundResource(R.drawable.job_b);
            }
            fancyHolder.jobAddress.setText(jobStage.getJobAddress().getMultiLineAddress());
            // The address zone is narrowed to a short before the name lookup in ZonesController.
            fancyHolder.jobZone.setText(ZonesController.getZoneNameFromId(jobStage.getJobAddress().getZone().shortValue()));
            JobStage.StageType thisStageType = jobStage.getStageType();
            // The top connector is hidden on the first stage because nothing sits above it;
            // otherwise its colour follows this stage's type, not the previous one's.
            if (position == 1) { //If this is first job stage...
                fancyHolder.jobTopConnector.setVisibility(View.GONE);
            } else {
                fancyHolder.jobTopConnector.setVisibility(View.VISIBLE);
                if (thisStageType == JobStage.StageType.PICKUP || thisStageType == JobStage.StageType.VIA) {
                    fancyHolder.jobTopConnector.setBackgroundResource(R.color.job_a_color);
                } else {
                    fancyHolder.jobTopConnector.setBackgroundResource(R.color.job_b_color);
                }
            }
            // The last row has no next stage, so both the bottom connector and the duration are
            // hidden.
            if (mData.size() == position + 1) { //If this is last job stage...
                fancyHolder.jobConnector.setVisibility(View.GONE);
                fancyHolder.jobDuration.setVisibility(View.GONE);
            } else {
                JobStage nextJobStage = (JobStage) mData.get(position + 1); //Update both connector backgrounds
                JobStage.StageType nextStageType = nextJobStage.getStageType();
                Calendar thisDate = SharedTimeUtilsKt.getCompletedDate(jobStage);
                Calendar nextDate;
                // When the next stage is the last one, the end time is the Job's completed date
                // instead of that stage's own completed date.
                if (mData.size() == position + 2) { //If next is last stage
                    nextDate = SharedTimeUtilsKt.getCompletedDate((Job) mData.get(0));
                } else {
                    nextDate = SharedTimeUtilsKt.getCompletedDate(nextJobStage);
                }
                // If either time is missing, the duration is hidden rather than shown as zero.
                if (thisDate != null && nextDate != null) {
                    // Example: a gap of 5,400,000 ms gives hours 1 and mins 90, so the hours
                    // format gets 1 and 90 - 60 = 30; a gap of 2,400,000 ms gives hours 0 and
                    // falls to the minutes format with 40.
                    long millis = nextDate.getTimeInMillis() - thisDate.getTimeInMillis();
                    long hours = TimeUnit.MILLISECONDS.toHours(millis);
                    long mins = TimeUnit.MILLISECONDS.toMinutes(millis);
                    String timeString;
                    if (hours > 0) {
                        timeString = mContext.getString(R.string.format_time_hours_mins, hours, mins - (hours * 60));
                    } else {
                        timeString = mContext.getString(R.string.format_time_mins, mins);
                    }
                    fancyHolder.jobDuration.setText(timeString);
                    fancyHolder.jobDuration.setVisibility(View.VISIBLE);
                } else {
                    fancyHolder.jobDuration.setVisibility(View.GONE);
                }
                fancyHolder.jobConnector.setVisibility(View.VISIBLE);
                // The bottom connector depends on this stage and the next: pickup or via into
                // pickup or via uses pickup_to_pickup, destination into destination uses
                // dropoff_to_dropoff, and any mixed pair, such as pickup into destination, uses
                // job_connector_a_b.
                if ((thisStageType == JobStage.StageType.PICKUP || thisStageType == JobStage.StageType.VIA) && (nextStageType == JobStage.StageType.PICKUP || nextStageType == JobStage.StageType.VIA)) {
                    fancyHolder.jobConnector.setBackgroundResource(R.drawable.pickup_to_pickup);
                } else if (thisStageType == JobStage.StageType.DESTINATION && nextStageType == JobStage.StageType.DESTINATION) {
                    fancyHolder.jobConnector.setBackgroundResource(R.drawable.dropoff_to_dropoff);
                } else {
                    fancyHolder.jobConnector.setBackgroundResource(R.drawable.job_connector_a_b);
                }
            }
        } else if (position == 0) {
            final FirstViewHolder vh = (FirstViewHolder) holder;
            Job job = (Job) mData.get(position);
            String name = "";
            String account = "";
            // Each non-null name is added with a trailing ", ". The account is written as "Account
            // (Code)" when both parts exist, or as whichever single part is present; a passenger
            // with neither adds nothing.
            for (Passenger currPassenger : job.getPassengersNotNull()) {
                if (currPassenger.getName() != null) {
                    name += currPassenger.getName();
                    name += ", ";
                }
                if (currPassenger.getAccount() != null && currPassenger.getAccountCode() != null) {
                    account += String.format("%s (%s)", currPassenger.getAccount(), currPassenger.getAccountCode());
                    account += ", ";
                } else if (currPassenger.getAccount() != null) {
                    account += currPassenger.getAccount();
                    account += ", ";
                } else if (currPassenger.getAccountCode() != null) {
                    account += currPassenger.getAccountCode();
                    account += ", ";
                }
            }
            // Drops the final separator, so names "Ann" and "Bob" give "Ann, Bob, " and then "Ann,
            // Bob".
            if (name.endsWith(", ")) {
                name = name.substring(0, name.length() - 2);
            }
            if (account.endsWith(", ")) {
                account = account.substring(0, account.length() - 2);
            }
            // Each field is either filled and made visible or hidden, so a rebound header never
            // keeps an earlier visibility.
            if (name.isEmpty()) {
                vh.name.setVisibility(View.GONE);
            } else {
                vh.name.setText(name);
                vh.name.setVisibility(View.VISIBLE);
            }
            if (account.isEmpty()) {
                vh.account.setVisibility(View.GONE);
            } else {
                vh.account.setText(account);
                vh.account.setVisibility(View.VISIBLE);
            }
            // The raw docketNumber field decides visibility; when it is present, the number is
            // shown in parentheses.
            if (job.docketNumber == null) {
                vh.docketNumber.setVisibility(View.GONE);
            } else {
                vh.docketNumber.setText(String.format(Locale.getDefault(), "(%d)", job.getDocketNumberNotNull()));
                vh.docketNumber.setVisibility(View.VISIBLE);
            }
            vh.jobNumber.setText(mContext.getString(R.string.booking_id, job.getBookingID()));
            // movePointLeft(1) divides the stored distance by ten, so a stored 123 shows as "12.3"
            // followed by the unit.
            BigDecimal bigDecimal = BigDecimal.valueOf(job.getDistanceNotNull());
            vh.jobDistance.setText(String.format(Locale.getDefault(), "%.1f %s", bigDecimal.movePointLeft(1), distanceUnit));
            String earning = DataStore.getCurrencyString(job.getEarning());
            vh.jobCost.setText(earning);
            // Shows "pickup - completed" when both dates exist, only the completed time when
            // pickup is missing, and an empty string when there is no completed date.
            Calendar thisDate = SharedTimeUtilsKt.getActualPickupDate(job);
            Calendar completedDate = SharedTimeUtilsKt.getCompletedDate(job);
            String time;
            if (thisDate != null && completedDate != null) {
                time = TIME_FORMAT.format(thisDate.getTime()) + " - " + TIME_FORMAT.format(completedDate.getTime());
            } else if (completedDate != null) {
                time = TIME_FORMAT.format(completedDate.getTime());
            } else {
                time = "";
            }
            vh.time.setText(time);

            vh.passengerCount.setText(String.format(Locale.getDefault(), "%d", job.getPassengerCount()));
            // With no luggage, the count is blanked and the icon hidden so the row shows
            // passengers only.
            if (job.getLuggageNotNull() > 0) {
                vh.luggageCount.setText(String.format(Locale.getDefault(), "%d", job.getLuggage()));
                vh.luggageIcon.setVisibility(View.VISIBLE);
            } else {
                vh.luggageCount.setText("");
                vh.luggageIcon.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Returns the adapter's own list, not a copy; a caller that changes it must notify the adapter
     * itself.
     */
    public ArrayList<Object> getData() {
        return mData;
    }

    /**
     * Replaces the whole list and redraws every row, so all connectors and durations are
     * recomputed against the new neighbours.
     */
    public void setData(ArrayList<Object> data) {
        mData = data;
        this.notifyDataSetChanged();
    }

    /**
     * Holds the views of one stage row: the letter badge, the connectors above and below, the
     * address, the zone and the duration to the next stage.
     */
    public static class ParallaxRecyclerViewHolder extends RecyclerView.ViewHolder {
        private final View jobTopConnector;
        private final View jobConnector;
        private final TextView jobChar;
        private final TextView jobAddress;
        private final TextView jobZone;
        private final View jobSelect;
        private final TextView jobDuration;

        public ParallaxRecyclerViewHolder(View view) {
            super(view);
            jobSelect = view.findViewById(R.id.stage_select);
            jobChar = view.findViewById(R.id.job_char);
            jobConnector = view.findViewById(R.id.job_connector);
            jobTopConnector = view.findViewById(R.id.job_top_connector);
            jobAddress = view.findViewById(R.id.address);
            jobZone = view.findViewById(R.id.zone);
            jobDuration = view.findViewById(R.id.job_duration);
        }
    }

    /**
     * Holds the views of the header row, which is bound from the Job at position 0.
     */
    public static class FirstViewHolder
            extends RecyclerView.ViewHolder {

        private final TextView jobNumber;
        private final TextView docketNumber;
        private final TextView account;
        private final TextView name;
        private final TextView time;
        private final TextView passengerCount;
        private final TextView luggageCount;
        private final View luggageIcon;
        private final TextView jobDistance;
        private final TextView jobCost;

        public FirstViewHolder(View view) {
            super(view);

            jobNumber = view.findViewById(R.id.job_number);
            docketNumber = view.findViewById(R.id.job_docket_number);
            account = view.findViewById(R.id.job_account);
            name = view.findViewById(R.id.job_name);
            time = view.findViewById(R.id.job_time);
            passengerCount = view.findViewById(R.id.passenger_count);
            luggageCount = view.findViewById(R.id.luggage_count);
            luggageIcon = view.findViewById(R.id.luggage_icon);
            jobDistance = view.findViewById(R.id.job_distance);
            jobCost = view.findViewById(R.id.job_cost);
        }
    }

    /**
     * The count includes the header, so a job with three stages gives four rows.
     */
    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public int getItemViewType(int position) {

        int viewType;
        if (position == 0) {
            viewType = VIEW_TYPES.FIRST_VIEW;
        } else {
            viewType = VIEW_TYPES.NORMAL;
        }
        return viewType;
    }

    /**
     * Short time style in the default locale, fixed when the class loads; it is shared by every
     * instance and used during binding.
     */
    private final static DateFormat TIME_FORMAT = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
}
