/*
 * Shows a driver's prebooked jobs in one of two modes, chosen by setAssignedData or
 * setBiddingData. The mode flag gives every row the same view type, so switching lists rebuilds
 * rows with either the plain or the swipeable layout. Each bind compares the job's scheduled date
 * with the previous row's to decide whether a date heading is shown, fills the address card, and
 * then lets the holder set its own state. In bidding mode, disableAll and the standard-penalty
 * calls set adapter fields that each BiddingViewHolder reads when it is bound; these decide
 * whether swipes act or the listener is asked to show the penalty dialog.
 */
package com.ralvirex.driverapp.adapter;

import static com.ralvirex.driverapp.businesslogic.utils.SharedTimeUtilsKt.getScheduledPickupDate;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job;
import com.ralvirex.driverapp.view.AddressCardBuilder;
import com.ralvirex.driverapp.view.SwipeLayout;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PrebookingsRecyclerAdapter extends RecyclerView.Adapter<PrebookingsRecyclerAdapter.PrebookingViewHolder> {

    /**
     * View type codes returned by getItemViewType; every row gets the same one, taken from
     * isBiddingType.
     */
    private static final int TYPE_ASSIGNED = 0;
    private static final int TYPE_BIDDING = 1;

    /**
     * Held by reference, not copied: an enabled bidding swipe removes the job from this same list
     * object, so the list passed in must allow removal.
     */
    private List<Job> mJobs;
    boolean isBiddingType;
    private final Context mContext;
    private final PrebookingsListeners mListener;
    /**
     * These penalty and disable fields take effect only when a bidding row is next bound; their
     * setters do not notify the adapter, so rows already on screen keep their state until they are
     * rebound.
     */
    private boolean disableAll;
    private boolean disableBeforeStandardPenalty = false;
    /**
     * Absolute end of the standard penalty; while disableBeforeStandardPenalty is true, bidding
     * jobs scheduled at or before this moment are disabled.
     */
    private Calendar penaltyTime;

    public PrebookingsRecyclerAdapter(Context context, PrebookingsListeners listener){
        mJobs = new ArrayList<>();
        mContext = context;
        mListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        return isBiddingType ? TYPE_BIDDING : TYPE_ASSIGNED;
    }

    @NonNull
    @Override
    public PrebookingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (viewType == TYPE_ASSIGNED){
            View v = inflater.inflate(R.layout.list_item_prebooking, parent, false);
            return new AssignedViewHolder(v);
        }

        View v = inflater.inflate(R.layout.list_item_prebooking_swipable, parent, false);
        return new BiddingViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull PrebookingViewHolder holder, int position) {
        // The time fields are changed on a clone, leaving the Calendar from getScheduledPickupDate
        // untouched.
        Calendar previousJobCal = null;
        if (position - 1 > -1){
            Calendar previousScheduled = getScheduledPickupDate(mJobs.get(position - 1));
            if (previousScheduled != null)
                previousJobCal = (Calendar) previousScheduled.clone();
        }

        if (previousJobCal != null){
            previousJobCal.set(Calendar.HOUR, 0);
            previousJobCal.clear(Calendar.MINUTE);
            previousJobCal.clear(Calendar.SECOND);
            previousJobCal.clear(Calendar.MILLISECOND);
        }

        Calendar jobCal = null;
        if (getScheduledPickupDate(mJobs.get(position)) != null)
            jobCal = (Calendar) getScheduledPickupDate(mJobs.get(position)).clone();

        if (jobCal != null){
            jobCal.set(Calendar.HOUR, 0);
            jobCal.clear(Calendar.MINUTE);
            jobCal.clear(Calendar.SECOND);
            jobCal.clear(Calendar.MILLISECOND);
        }

        // True when this row's date differs from the previous row's, meaning a new date group
        // starts here. It is not compared with the current date.
        boolean dateChanged = false;

        // Only year and day of year are compared, so jobs on the same day share one heading; e.g.
        // 09:00 and 17:30 on the same day give false, while a job on the next day gives true.
        if (previousJobCal != null && jobCal != null &&
            (previousJobCal.get(Calendar.YEAR) != jobCal.get(Calendar.YEAR)
                || previousJobCal.get(Calendar.DAY_OF_YEAR) != jobCal.get(Calendar.DAY_OF_YEAR)))
            dateChanged = true;

        new AddressCardBuilder(holder.root)
                .setJob(mJobs.get(position))
                .showTime(true)
                .showVias(true)
                .build();
        // A heading is requested for the first row, after a previous job with no scheduled date,
        // and wherever the day changes; the holder still hides it when this job has no date.
        holder.initialise(mJobs.get(position), previousJobCal == null || dateChanged);
    }

    /**
     * Both setters switch the mode before replacing the list, so the full refresh recreates rows
     * with the matching layout.
     */
    public void setAssignedData(List<Job> jobs){
        isBiddingType = false;
        setData(jobs);
    }

    public void setBiddingData(List<Job> jobs){
        isBiddingType = true;
        setData(jobs);
    }

    private void setData(List<Job> jobs){
        mJobs = jobs;
        notifyDataSetChanged();
    }

    public List<Job> getData(){
        return mJobs;
    }

    @Override
    public int getItemCount() {
        return mJobs.size();
    }

    /**
     * Returns null rather than throwing for an empty list or for an index outside 0..size-1, such
     * as the -1 RecyclerView reports for a holder no longer in the adapter.
     */
    public Job getPrebookingForPosition(int position){
        return mJobs.isEmpty()
                || position <= -1
                || position >= mJobs.size()
                ? null
                : mJobs.get(position);
    }

    public interface PrebookingsListeners{
        void biddingSwiped(@NonNull Job job, int action);
        void assignedSelected(@NonNull Job job, boolean longPress);
        void showPenaltyDialog(boolean standardPenalty);
    }

    public void disableAll(){
        disableAll = true;
    }

    public void enableAll(){
        disableAll = false;
    }

    public void onStandardPenaltyOver(){
        disableBeforeStandardPenalty = false;
        penaltyTime = null;
    }

    /**
     * Turns the countdown into an absolute time so that rows bound later compare against the same
     * end; e.g. 600 seconds from 10:00:00 gives 10:10:00.
     */
    public void onStandardPenalty(int secondsRemaining){
        disableBeforeStandardPenalty = true;
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, secondsRemaining);
        penaltyTime = calendar;
    }


    /**
     * Row for assigned jobs: a tap reports the job with longPress false, and does nothing when
     * there is no listener or no valid position.
     */
    class AssignedViewHolder extends PrebookingViewHolder{

        AssignedViewHolder(View v){
            super(v);

            v.findViewById(R.id.content_layout)
                    .setOnClickListener(view -> {
                        if (mListener == null)
                            return;
                        Job job = getPrebookingForPosition(getAdapterPosition());
                        if (job == null)
                            return;
                        mListener.assignedSelected(job, false);
                    });
        }
    }

    class BiddingViewHolder extends PrebookingViewHolder{
        private final SwipeLayout swiper;
        public boolean enabled;
        public boolean hasStandardPenalty;

        BiddingViewHolder(View v){
            super(v);
            swiper = v.findViewById(R.id.swipe);
            // An enabled swipe removes the row from the list and from the adapter before the
            // listener hears of it, passing the swipe direction as the action; a disabled row only
            // asks for the penalty dialog.
            swiper.setOnActionsListener(direction -> {
                if (enabled){
                    int position = getAdapterPosition();
                    Job job = getPrebookingForPosition(position);
                    mJobs.remove(job);
                    notifyItemRemoved(position);
                    if (job != null)
                        mListener.biddingSwiped(job,direction);
                } else
                    mListener.showPenaltyDialog(hasStandardPenalty);
                return null;
            });

            // A tap does not select the job: it wobbles a closed row to hint at swiping, or closes
            // an open one.
            v.findViewById(R.id.content_layout)
                    .setOnClickListener(view -> {
                        if (enabled) {
                            if (swiper.isClosed())
                                swiper.wobble();
                            else
                                swiper.close();
                        } else
                            mListener.showPenaltyDialog(hasStandardPenalty);
                    });
            v.findViewById(R.id.content_layout)
                    .setOnLongClickListener(view -> {
                        if (mListener == null)
                            return false;
                        if (enabled) {
                            Job job = getPrebookingForPosition(getAdapterPosition());
                            if (job == null)
                                return false;
                            mListener.assignedSelected(job, true);
                        } else
                            mListener.showPenaltyDialog(hasStandardPenalty);
                        // Returning false leaves the long click unconsumed, even after the job has
                        // been reported as selected.
                        return false;
                    });
        }

        @Override
        void initialise(@NonNull Job job, boolean dateGrouping) {
            super.initialise(job, dateGrouping);
            // Order matters: enabled starts from disableAll and the penalty check below may
            // override it for this job, while swiper.close resets any open state left by the
            // previous job this recycled holder showed.
            enabled = !disableAll;
            hasStandardPenalty = false;
            swiper.close();
            if (disableAll) {
                // All jobs are disabled
                swiper.setEnabledSwipe(false);
                root.setAlpha(0.7f);
                root.setEnabled(false);
            } else {
                // Disable only jobs between now and the standard penalty time
                root.setAlpha(1f);
                root.setEnabled(true);
                swiper.setEnabledSwipe(true);
                if (disableBeforeStandardPenalty) {
                    // This means The standard Penalty is active
                    hasStandardPenalty = true;
                    // Jobs with no scheduled pickup date fall into the disabled branch; e.g. with
                    // the penalty ending at 10:10, a job at 10:30 stays usable, while one at 10:05
                    // is dimmed to 0.7 alpha and cannot be swiped.
                    if (getScheduledPickupDate(job) != null && getScheduledPickupDate(job).after(penaltyTime)) {
                        // The booking is after Standard Penalty ends so enable viewing
                        enabled = true;
                        root.setAlpha(1f);
                        swiper.setEnabledSwipe(true);
                        root.setEnabled(true);
                    } else {
                        enabled = false;
                        swiper.setEnabledSwipe(false);
                        root.setAlpha(0.7f);
                        root.setEnabled(false);
                    }
                }
            }

        }
    }

    static class PrebookingViewHolder extends RecyclerView.ViewHolder {
        SwipeLayout swiper;
        View root;
        TextView dateGroup;

        PrebookingViewHolder(View v) {
            super(v);
            swiper = v.findViewById(R.id.swipe);
            root = v.findViewById(R.id.root);
            dateGroup = v.findViewById(R.id.date_grouping);
        }

        /**
         * Picks the heading text: today when the date is today, tomorrow when subtracting one day
         * lands on today, and otherwise the locale's short date format.
         */
        void initialise(@NonNull Job job, boolean dateGrouping){
            Calendar jobScheduled = getScheduledPickupDate(job);
            if (!dateGrouping || jobScheduled == null)
                dateGroup.setVisibility(View.GONE);
            else {
                dateGroup.setVisibility(View.VISIBLE);
                if (DateUtils.isToday(jobScheduled.getTimeInMillis()))
                    dateGroup.setText(R.string.today);
                else if (DateUtils.isToday(jobScheduled.getTimeInMillis() - DateUtils.DAY_IN_MILLIS))
                    dateGroup.setText(R.string.tomorrow);
                else
                    dateGroup.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(jobScheduled.getTime()));
            }
        }
    }
}
