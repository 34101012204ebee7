/*
 * Feeds a RecyclerView with one job's history: a ready-made parallax header at position 0, a job
 * summary row at position 1 built from the Job at data index 0, and one stage row for each later
 * data entry. Data indices trail adapter positions by one, so position p reads mData.get(p - 1).
 * setParallaxHeader supplies the header view and the RecyclerView that holder creation depends on.
 * It also installs a scroll listener that reports through OnParallaxScroll how far the header has
 * scrolled off. Touches that start on the header are passed on to the view given to setMapView,
 * and tapping a stage row asks the fragment to show that stage's address.
 */
package com.ralvirex.driverapp.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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

public class ExpandedJobHistoryRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Base letter for stage labels, which run A to Z, then AA, AB and so on.
     */
    public static final char CHAR_A = 'A';
    /**
     * Applied to both numerator and denominator in translateHeader, so it cancels out and leaves
     * the ratio unchanged.
     */
    public static final float SCROLL_MULTIPLIER = 0.5f;
    /**
     * Short, locale-dependent time style for pickup and completion times; the locale is fixed when
     * the class is loaded.
     */
    private static final DateFormat TIME_FORMAT = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
    /**
     * Receives the address of a tapped stage through goToLocation.
     */
    private final ExpandedJobHistoryFragment expandedJobHistoryFragment;
    private final Context mContext;
    /**
     * Element 0 is expected to be the Job and every later element a JobStage; onBindViewHolder
     * casts by position without checking.
     */
    private ArrayList<Object> mData;
    /**
     * Set through setOnParallaxScroll; while it is null, scroll events produce no callbacks.
     */
    private OnParallaxScroll mParallaxScroll;
    /**
     * Height of the toolbar, read at runtime from ?attr/actionBarSize
     */
    private final int toolBarHeight;
    /**
     * Resolved once in the constructor from LocaleConfig.useMiles, so a later change to that
     * setting does not reach this adapter.
     */
    private String distanceUnit;
    /**
     * Receiver for touches forwarded from the header area; while it is null, nothing is forwarded.
     */
    private View mapView;
    /**
     * Supplied by setParallaxHeader and reused as the view of the position 0 holder.
     */
    private View mHeader;
    private RecyclerView mRecyclerView;

    public ExpandedJobHistoryRecyclerAdapter(Context context, ExpandedJobHistoryFragment fragment) {
        mContext = context;
        expandedJobHistoryFragment = fragment;
        distanceUnit = mContext.getString(UtilMethods.distanceUnitString(LocaleConfig.useMiles));
        mData = new ArrayList<>();

        // getDimension falls back to 0 when the theme has no action bar size, and the TypedArray
        // is recycled straight after reading.
        TypedArray ta = context.obtainStyledAttributes(new int[]{R.attr.actionBarSize});
        toolBarHeight = (int) ta.getDimension(0, 0);
        ta.recycle();
    }

    /**
     * Ratio = offset / (header height - toolbar height), capped at 1. For example, a 600 px
     * header, a 150 px toolbar and a 225 px offset give 225 / 450 = 0.5. When the position 0
     * holder is not laid out, the header counts as fully scrolled off and the ratio stays 1.
     */
    private void translateHeader(float offSet) {
        if (mParallaxScroll != null) {
            float mRatio = 1f;
            if (mRecyclerView.findViewHolderForAdapterPosition(0) != null) {
                mRatio = Math.min(1f, offSet * SCROLL_MULTIPLIER / ((mHeader.getHeight() - toolBarHeight) * SCROLL_MULTIPLIER));
            }
            mParallaxScroll.onParallaxScroll(mRatio, offSet, mHeader);
        }
    }

    /**
     * Must run before the RecyclerView creates its first holders, because onCreateViewHolder only
     * builds the header and summary holders once mHeader and mRecyclerView are set. Without it,
     * position 1 gets a stage holder and the cast in onBindViewHolder fails. Each call adds
     * another scroll listener.
     */
    public void setParallaxHeader(View header, RecyclerView recyclerView) {
        mHeader = header;
        mRecyclerView = recyclerView;
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (mHeader != null) {
                    int offset;
                    // While the header is the first attached child, the list's own scroll offset
                    // measures how far it has moved. Once it is off screen, the full header height
                    // is reported instead, which drives the ratio to 1.
                    if (mRecyclerView.getLayoutManager().getChildAt(0) == mHeader) {
                        offset = mRecyclerView.computeVerticalScrollOffset();
                    } else {
                        offset = mHeader.getHeight();
                    }
                    translateHeader(offset);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        RecyclerView.ViewHolder vh;
        if (type == VIEW_TYPES.HEADER && mHeader != null) {
            // Forward touches on the header area to the map view
            viewGroup.setOnTouchListener(new View.OnTouchListener() {
                // Latched on a down event inside the header bounds, so the rest of that gesture
                // keeps going to the map even after it leaves the header.
                public boolean passThrough = false;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (mapView == null) {
                        return false;
                    }
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Header bounds in parent coordinates, the same space as the event
                        // coordinates the parent's listener receives.
                        Rect rect = new Rect(mHeader.getLeft(), mHeader.getTop(),
                                mHeader.getRight(), mHeader.getBottom());
                        if (rect.contains((int) event.getX(), (int) event.getY())) {
                            passThrough = true;
                            return mapView.dispatchTouchEvent(event);
                        } else {
                            return false;
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (passThrough) {
                            passThrough = false;
                            return mapView.dispatchTouchEvent(event);
                        } else {
                            return false;
                        }
                    } else {
                        // Later events of a latched gesture are forwarded; unlatched events return
                        // false and are left to normal list handling.
                        if (passThrough) return mapView.dispatchTouchEvent(event);
                    }
                    return false;
                }
            });
            // header view is created here.
            vh = new ExpandedJobHistoryRecyclerAdapter.HeaderViewHolder(mHeader);
        } else if (type == VIEW_TYPES.FIRST_VIEW && mHeader != null && mRecyclerView != null) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.expanded_job_history, viewGroup, false);
            vh = new FirstViewHolder(view);
        } else {
            View view = LayoutInflater.from(mContext).inflate(R.layout.expanded_job_history_stage, viewGroup, false);
            vh = new ParallaxRecyclerViewHolder(view);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int sourcePosition) {
        if (sourcePosition > 1) {
            // Not the header, so adjust the position accordingly
            int position = sourcePosition - 1;
            final JobStage stage = (JobStage) mData.get(position);

            String c = "";
            int index = position - 1; // -1 here to accommodate removal of header job details view
            // With index = sourcePosition - 2, index 0 gives "A" and 25 gives "Z". Index 26 gives
            // the prefix (26 / 26 - 1) + 'A' = 'A' plus 'A', so "AA", and 52 gives "BA".
            if (index >= 26) {
                c = String.valueOf((char) (((index / 26) - 1) + CHAR_A));
            }
            c += (char) ((index % 26) + CHAR_A);

            ParallaxRecyclerViewHolder vh = (ParallaxRecyclerViewHolder) holder;
            vh.jobSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    expandedJobHistoryFragment.goToLocation(stage.getJobAddress());
                }
            });

            vh.jobChar.setText(c);

            // Pickup and via stages share the A marker; every other stage type uses B.
            if (((JobStage) mData.get(position)).getStageType() == JobStage.StageType.PICKUP) {
                vh.jobChar.setBackgroundResource(R.drawable.job_a);
            } else if (((JobStage) mData.get(position)).getStageType() == JobStage.StageType.VIA) {
                vh.jobChar.setBackgroundResource(R.drawable.job_a);
            } else {
                vh.jobChar.setBackgroundResource(R.drawable.job_b);
            }

            vh.jobAddress.setText(stage.getJobAddress().getMultiLineAddress());
            vh.jobZone.setText(ZonesController.getZoneNameFromId(stage.getJobAddress().getZoneNotNull()));

            JobStage.StageType currentTaskType = stage.getStageType();
            // set top connector
            if (sourcePosition == 2) {
                vh.jobTopConnector.setVisibility(View.GONE);
            } else {
                vh.jobTopConnector.setVisibility(View.VISIBLE);
                JobStage.StageType nextTaskType = stage.getStageType();

                if (nextTaskType == JobStage.StageType.PICKUP || nextTaskType == JobStage.StageType.VIA) {
                    vh.jobTopConnector.setBackgroundResource(R.color.job_a_color);
                } else {
                    vh.jobTopConnector.setBackgroundResource(R.color.job_b_color);
                }
            }

            // set the connector and duration view
            if (mData.size() == sourcePosition) {
                vh.jobConnector.setVisibility(View.GONE);
                vh.jobDuration.setVisibility(View.GONE);
            } else {
                // mData.get(sourcePosition) is the stage after this one, because data indices
                // trail adapter positions by one.
                JobStage nextStage = (JobStage) mData.get(sourcePosition);
                Calendar departed = SharedTimeUtilsKt.getCompletedDate(stage);
                // if the next stage is the last one, arrival is the job's completed time, else the next stage's completed time.
                Calendar arrival;
                if (mData.size() == (sourcePosition + 1)) {
                    arrival = SharedTimeUtilsKt.getCompletedDate((Job) mData.get(0));
                } else {
                    arrival = SharedTimeUtilsKt.getCompletedDate(nextStage);
                }

                if (departed != null && arrival != null) {
                    // For example, 95 minutes apart gives min = 95 and hours = 1, shown as 1 hour
                    // and 95 - 60 = 35 minutes. Under an hour, only minutes are shown.
                    long durationMillis = arrival.getTimeInMillis() - departed.getTimeInMillis();
                    long min = TimeUnit.MILLISECONDS.toMinutes(durationMillis);
                    long hours = TimeUnit.MILLISECONDS.toHours(durationMillis);

                    String duration = hours > 0
                            ? mContext.getString(R.string.format_time_hours_mins, hours, min - hours * 60)
                            : mContext.getString(R.string.format_time_mins, min);

                    vh.jobDuration.setText(duration);
                    vh.jobDuration.setVisibility(View.VISIBLE);
                } else {
                    vh.jobDuration.setVisibility(View.GONE);
                }

                JobStage.StageType nextTaskType = nextStage.getStageType();
                vh.jobConnector.setVisibility(View.VISIBLE);

                // The connector drawable follows the pair: pickup or via into pickup or via,
                // destination into destination, and any other pair gets the mixed A-to-B drawable.
                if ((currentTaskType == JobStage.StageType.PICKUP || currentTaskType == JobStage.StageType.VIA) &&
                        (nextTaskType == JobStage.StageType.PICKUP || nextTaskType == JobStage.StageType.VIA)) {
                    vh.jobConnector.setBackgroundResource(R.drawable.pickup_to_pickup);
                } else if (currentTaskType == JobStage.StageType.DESTINATION &&
                        nextTaskType == JobStage.StageType.DESTINATION) {
                    vh.jobConnector.setBackgroundResource(R.drawable.dropoff_to_dropoff);
                } else {
                    vh.jobConnector.setBackgroundResource(R.drawable.job_connector_a_b);
                }
            }
        } else if (sourcePosition == 1) {
            FirstViewHolder firstViewHolder = (FirstViewHolder) holder;
            // The summary always reads the Job at data index 0.
            final Job job = (Job) mData.get(sourcePosition - 1);

            String jobName = "";
            String jobAccount = "";
            // Names and accounts are each gathered into comma-separated lists, skipping passengers
            // that lack the value. An account with a code renders as "account (code)".
            for (Passenger passenger : job.getPassengersNotNull()) {
                if (passenger.getName() != null) {
                    jobName += passenger.getName();
                    jobName += ", ";
                }

                if (passenger.getAccount() != null && passenger.getAccountCode() != null) {
                    jobAccount += String.format("%s (%s)", passenger.getAccount(), passenger.getAccountCode());
                    jobAccount += ", ";
                } else if (passenger.getAccount() != null) {
                    jobAccount += passenger.getAccount();
                    jobAccount += ", ";
                } else if (passenger.getAccountCode() != null) {
                    jobAccount += passenger.getAccountCode();
                    jobAccount += ", ";
                }
            }
            if (jobName.isEmpty()) {
                firstViewHolder.name.setVisibility(View.GONE);
            } else {
                // Drops the trailing separator the loop leaves behind.
                if (jobName.endsWith(", ")) {
                    jobName = jobName.substring(0, jobName.length() - 2);
                }
                firstViewHolder.name.setText(jobName);
                firstViewHolder.name.setVisibility(View.VISIBLE);
            }
            if (jobAccount.isEmpty()) {
                firstViewHolder.account.setVisibility(View.GONE);
            } else {
                if (jobAccount.endsWith(", ")) {
                    jobAccount = jobAccount.substring(0, jobAccount.length() - 2);
                }
                firstViewHolder.account.setText(jobAccount);
                firstViewHolder.account.setVisibility(View.VISIBLE);
            }
            // The raw field decides visibility; getDocketNumberNotNull supplies the number shown
            // in brackets.
            if (job.docketNumber == null) {
                // Hide Docket number view as there is not one.
                firstViewHolder.docketNumber.setVisibility(View.GONE);
            } else {
                firstViewHolder.docketNumber.setText(String.format(Locale.getDefault(), "(%d)", job.getDocketNumberNotNull()));
                firstViewHolder.docketNumber.setVisibility(View.VISIBLE);
            }

            firstViewHolder.jobNumber.setText(mContext.getString(R.string.booking_id, job.getBookingID()));

            // Distance is stored in tenths of a unit, and moving the decimal point one place left
            // turns 123 into 12.3 before it is printed with the unit.
            firstViewHolder.jobDistance.setText(String.format(Locale.getDefault(), "%.1f %s", BigDecimal.valueOf(job.getDistanceNotNull()).movePointLeft(1), distanceUnit));

            // The fare shown is earning minus any positive discount. For example, an earning of
            // 1500 with a discount of 200 shows 1300.
            Long jobFare = job.getEarning();
            if (job.getDiscountNotNull() > 0) {
                jobFare = jobFare - job.getDiscountNotNull();
            }
            firstViewHolder.jobCost.setText(DataStore.getCurrencyString(jobFare));
            // For a non-negative earning with a discount, the cost gets " +" and the promo row
            // shows the discount, with " (%)" added when it is a percentage.
            if (job.getEarning() >= 0 && job.getDiscountNotNull() > 0) {
                firstViewHolder.jobCost.append(" +");
                firstViewHolder.jobPromo.setText(DataStore.getCurrencyString(job.getDiscountNotNull()) + (job.isDiscountPercentageNotNull() ? " (%)" : ""));
                firstViewHolder.promoContainer.setVisibility(View.VISIBLE);
            } else {
                firstViewHolder.jobPromo.setText("");
                firstViewHolder.promoContainer.setVisibility(View.GONE);
            }
            // Hide cost view if job earning is negative
            firstViewHolder.jobCost.setVisibility(job.getEarning() >= 0 ? View.VISIBLE : View.INVISIBLE);

            String time = "";
            int timeIconVisibility = View.INVISIBLE;
            // With both instants, a "pickup - completed" range is shown. With only completion,
            // that single time is shown. With neither, the text is empty and the icon is
            // invisible.
            if (job.getActualPickupInstant() != null && job.getCompletedInstant() != null) {
                time = TIME_FORMAT.format(SharedTimeUtilsKt.getActualPickupDate(job).getTime()) + " - " + TIME_FORMAT.format(SharedTimeUtilsKt.getCompletedDate(job).getTime());
                timeIconVisibility = View.VISIBLE;
            } else if (job.getCompletedInstant() != null) {
                time = TIME_FORMAT.format(SharedTimeUtilsKt.getCompletedDate(job).getTime());
                timeIconVisibility = View.VISIBLE;
            }
            firstViewHolder.timeIcon.setVisibility(timeIconVisibility);
            firstViewHolder.time.setText(time);

            firstViewHolder.passengerCount.setText(String.format(Locale.getDefault(), "%d", job.getPassengerCount()));
            // The luggage count and icon appear only when the count is above zero.
            if (job.getLuggageNotNull() > 0) {
                firstViewHolder.luggageCount.setText(String.format(Locale.getDefault(), "%d", job.getLuggage()));
                firstViewHolder.luggageIcon.setVisibility(View.VISIBLE);
            } else {
                firstViewHolder.luggageCount.setText("");
                firstViewHolder.luggageIcon.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Immediately reports a zero ratio and offset so the UI starts unscrolled. The listener must
     * be non-null, and mHeader is passed as it stands, so it is null if setParallaxHeader has not
     * run.
     */
    public void setOnParallaxScroll(OnParallaxScroll parallaxScroll) {
        mParallaxScroll = parallaxScroll;
        mParallaxScroll.onParallaxScroll(0, 0, mHeader);
    }

    /**
     * Returns the live list, not a copy; changes made through it are not shown until the adapter
     * is notified.
     */
    public ArrayList<Object> getData() {
        return mData;
    }

    /**
     * Replaces the list reference and rebinds every row.
     */
    public void setData(ArrayList<Object> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Need to add one to accommodate for header view at position 0
        return mData.size() + 1;
    }

    /**
     * Can be set at any time, because the header touch listener reads it on each event.
     */
    public void setMapView(View mapView) {
        this.mapView = mapView;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header, 1 is the summary, and every later position is a stage.
        return position == 1 ? ExpandedJobHistoryRecyclerAdapter.VIEW_TYPES.FIRST_VIEW : position == 0 ? VIEW_TYPES.HEADER : VIEW_TYPES.NORMAL;
    }

    /**
     * Integer ids returned by getItemViewType and checked in onCreateViewHolder.
     */
    public static class VIEW_TYPES {
        public static final int NORMAL = 1;
        public static final int HEADER = 2;
        public static final int FIRST_VIEW = 3;
    }

    /**
     * Wraps the ready-made header view; nothing is bound to it.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View header) {
            super(header);
        }
    }

    /**
     * Holds one stage row: letter marker, address, zone, connectors above and below, travel time
     * to the next stage, and a tap target.
     */
    public static class ParallaxRecyclerViewHolder extends RecyclerView.ViewHolder {
        private final TextView jobChar;
        private final View jobConnector;
        private final View jobTopConnector;
        private final TextView jobAddress;
        private final TextView jobZone;
        private final TextView jobDuration;
        private final View jobSelect;

        public ParallaxRecyclerViewHolder(View itemView) {
            super(itemView);
            jobChar = itemView.findViewById(R.id.job_char);
            jobConnector = itemView.findViewById(R.id.job_connector);
            jobTopConnector = itemView.findViewById(R.id.job_top_connector);
            jobAddress = itemView.findViewById(R.id.address);
            jobZone = itemView.findViewById(R.id.zone);
            jobDuration = itemView.findViewById(R.id.job_duration);
            jobSelect = itemView.findViewById(R.id.stage_select);
        }

    }

    /**
     * The VH for the data below the job details header
     */
    public static class FirstViewHolder extends RecyclerView.ViewHolder {
        private final TextView name;
        private final TextView time;
        private final View timeIcon;
        private final TextView passengerCount;
        private final TextView luggageCount;
        private final View luggageIcon;
        private final TextView jobDistance;
        private final TextView jobCost;
        private final TextView jobPromo;
        private final TextView account;
        private final TextView docketNumber;
        private final TextView jobNumber;
        private final LinearLayout promoContainer;

        /**
         * Looks up the summary views once, so binding does not search the hierarchy again.
         */
        public FirstViewHolder(View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.job_name);
            time = itemView.findViewById(R.id.job_time);
            timeIcon = itemView.findViewById(R.id.job_time_icon);
            passengerCount = itemView.findViewById(R.id.passenger_count);
            luggageCount = itemView.findViewById(R.id.luggage_count);
            luggageIcon = itemView.findViewById(R.id.luggage_icon);
            jobDistance = itemView.findViewById(R.id.job_distance);
            jobCost = itemView.findViewById(R.id.job_cost);
            promoContainer = itemView.findViewById(R.id.promo_container);
            jobPromo = itemView.findViewById(R.id.job_promo);
            account = itemView.findViewById(R.id.job_account);
            docketNumber = itemView.findViewById(R.id.job_docket_number);
            jobNumber = itemView.findViewById(R.id.job_number);
        }
    }

    /**
     * An interface to interact with the UI during the scroll events, both the RV
     * and the header
     */
    public interface OnParallaxScroll {
        /**
         * @param percentage: the percentage of the header already scrolled off, at most 1f
         * @param offset:     the actual pixels offset for the header
         * @param parallax:   the header view
         */
        void onParallaxScroll(float percentage, float offset, View parallax);
    }

}
