/*
 * Feeds a RecyclerView with one job's expanded preview: an optional map header at adapter position
 * 0, then a mixed list whose element class picks the row kind (Job for details, JobStage for a
 * lettered route stage, String for a driver note, anything else for flight stats read as
 * FlightData). getItemViewType turns each position into a VIEW_TYPES ordinal, onCreateViewHolder
 * inflates the matching layout and onBindViewHolder dispatches to a draw method, and every step
 * subtracts the header offset before indexing mData. setParallaxHeader stores the header and the
 * list and adds a scroll listener that reports a capped ratio to the OnParallaxScroll callback.
 * Touches that begin inside the header are forwarded to the view given to setMapView. With a
 * header, setParallaxHeader has to run before rows are created, since the header and details
 * holders are only built once mHeader, and for details also mRecyclerView, are set.
 */
package com.ralvirex.driverapp.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job;
import com.ralvirex.driverapp.businesslogic.jobhistory.models.JobStage;
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Passenger;
import com.ralvirex.driverapp.businesslogic.locale.LocaleConfig;
import com.ralvirex.driverapp.businesslogic.utils.SharedTimeUtilsKt;
import com.ralvirex.driverapp.controllers.ZonesController;
import com.ralvirex.driverapp.data.FlightData;
import com.ralvirex.driverapp.data.FlightStats;
import com.ralvirex.driverapp.fragment.ExpandedJobPreviewFragment;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.UtilMethods;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ExpandedJobPreviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Delay thresholds used by drawFlightStats to choose the status text and colour of an active
     * flight.
     */
    private static final long ONE_MINUTE_MILLIS = TimeUnit.MINUTES.toMillis(1);
    private static final long TEN_MINUTES_MILLIS = TimeUnit.MINUTES.toMillis(10);

    /* Scales the scroll offset when computing the parallax ratio */
    public static final float SCROLL_MULTIPLIER = 0.5f;

    /**
     * Formats the scheduled pickup time in the details row, using the device locale's short time
     * style.
     */
    private static final DateFormat TIME_FORMAT = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
    /**
     * Formats the estimated or scheduled arrival time in the flight stats row.
     */
    private static final DateFormat FLIGHT_STATS_DATE_FORMAT = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
    private final boolean hasHeader;
    /**
     * Shift between adapter positions and mData indices: 1 with a header, 0 without; with a
     * header, position 3 reads mData.get(2).
     */
    protected byte offset;
    private final Context mContext;
    private final ExpandedJobPreviewFragment expandedJobPreviewFragment;
    private RecyclerView mRecyclerView;
    /**
     * Subtracted from the header height in translateHeader, so the ratio reaches 1 when the header
     * has scrolled up to the toolbar's height.
     */
    private final int toolBarHeight;
    /**
     * Ordinals are the integer view types; onBindViewHolder turns them back into constants through
     * values().
     */
    enum VIEW_TYPES {
        JOB_STAGE,
        HEADER_MAP,
        JOB_DETAILS,
        JOB_NOTE,
        JOB_FLIGHT_STATS //anything that isn't one of the others is treated as flight stats
    }

    /**
     * Target for forwarded touches; while null, the touch listener on the list forwards nothing.
     */
    private View mapView;

    /**
     * One route stage row: the stage letter, address, zone name, the connector lines above and
     * below the letter, and a tappable area.
     */
    public static class JobStageHolder extends RecyclerView.ViewHolder {
        private final TextView jobChar;//letter of the stage
        private final View jobConnector;
        private final View jobTopConnector;
        private final TextView jobZone;
        private final TextView jobAddress;
        /**
         * Click target that moves the map to this stage's address; only wired when the adapter has
         * a header.
         */
        protected final View jobSelect;

        public JobStageHolder(View v) {
            super(v);
            jobSelect = v.findViewById(R.id.stage_select);
            jobChar = v.findViewById(R.id.job_char);
            jobConnector = v.findViewById(R.id.job_connector);
            jobTopConnector = v.findViewById(R.id.job_top_connector);
            jobAddress = v.findViewById(R.id.address);
            jobZone = v.findViewById(R.id.zone);
        }
    }

    public static class MapHeaderHolder extends RecyclerView.ViewHolder {
        public MapHeaderHolder(View holder) {
            super(holder);
        }
    }

    /**
     * Summary row for the Job: passenger names, accounts, docket number, pickup time, distance,
     * earning, passenger and luggage counts.
     */
    public static class JobDetailsHolder extends RecyclerView.ViewHolder {
        private final TextView name;
        private final TextView time;
        private final TextView passengerCount;
        private final TextView luggageCount;
        private final View luggageIcon;
        private final TextView jobDistance;
        private final TextView jobCost;
        private final TextView account;
        private final TextView docketNumber;

        public JobDetailsHolder(View view) {
            super(view);
            name = view.findViewById(R.id.job_name);
            time = view.findViewById(R.id.job_time);
            passengerCount = view.findViewById(R.id.passenger_count);
            luggageCount = view.findViewById(R.id.luggage_count);
            luggageIcon = view.findViewById(R.id.luggage_icon);
            jobDistance = view.findViewById(R.id.job_distance);
            jobCost = view.findViewById(R.id.job_cost);
            account = view.findViewById(R.id.job_account);
            docketNumber = view.findViewById(R.id.job_docket_number);
        }
    }

    public static class DriverNoteHolder extends RecyclerView.ViewHolder {
        private final TextView driverNote;

        public DriverNoteHolder(View view) {
            super(view);
            driverNote = view.findViewById(R.id.driverNote);
        }
    }

    /**
     * Row showing the flight number, status, terminal and arrival time of the best matching flight
     * stats entry.
     */
    public static class FlightStatsHolder extends RecyclerView.ViewHolder {
        private final TextView flightStatus;
        private final TextView flightTerminal;
        private final TextView flightNumber;
        private final TextView flightTime;

        public FlightStatsHolder(View view) {
            super(view);
            flightNumber = view.findViewById(R.id.tvFlightNumber);
            flightStatus = view.findViewById(R.id.tvFlightStatus);
            flightTerminal = view.findViewById(R.id.tvFlightTerminal);
            flightTime = view.findViewById(R.id.tvFlightTime);
        }
    }

    /**
     * Mixed item list; the class of each element decides its row type, and the first element is
     * expected to be the Job, so stage letters start from the element after it.
     */
    private ArrayList<Object> mData;
    /**
     * Resolved once from LocaleConfig.useMiles at construction, so a later change to that setting
     * is not picked up by this adapter.
     */
    private final String distanceUnit;


    /**
     * Builds an empty adapter; rows appear after setData, and the header row only after
     * setParallaxHeader supplies the header view.
     */
    public ExpandedJobPreviewAdapter(Context context, ExpandedJobPreviewFragment expandedJobPreviewFragment, boolean hasHeader) {
        mContext = context;
        this.expandedJobPreviewFragment = expandedJobPreviewFragment;
        this.hasHeader = hasHeader;
        offset = (byte)(hasHeader ? 1 : 0);
        distanceUnit = context.getString(UtilMethods.distanceUnitString(LocaleConfig.useMiles));
        mData = new ArrayList<>();
        //resolve the action bar height from the theme
        TypedArray styledAttributes = context.obtainStyledAttributes(new int[] { R.attr.actionBarSize });
        // getDimension falls back to 0 when the theme doesn't define the attribute; recycle
        // releases the TypedArray once the value is read.
        toolBarHeight = (int)styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder rViewHolder;
        View layout;
        // The header holder reuses the supplied mHeader view rather than inflating one. The
        // listener is set on the parent list so it sees every gesture, and events that begin over
        // the header are handed to the map, which the list would otherwise consume.
        if (hasHeader && (viewType == VIEW_TYPES.HEADER_MAP.ordinal()) && mHeader != null) {
            parent.setOnTouchListener(new View.OnTouchListener() {
                // Remembers, across the events of one gesture, whether its ACTION_DOWN landed
                // inside the header.
                public boolean passThrough = false;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    //if there is no map don't track the touches
                    if (mapView == null) return false;

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Header bounds are relative to the parent, the same frame as the event's
                        // getX and getY, so the two can be compared directly.
                        final Rect rect = new Rect(mHeader.getLeft(),
                                mHeader.getTop(),
                                mHeader.getRight(),
                                mHeader.getBottom());

                        if(rect.contains((int) event.getX(), (int) event.getY())){
                            // only pass through when a tap is inside the map
                            passThrough = true;
                            return mapView.dispatchTouchEvent(event); // pass through this action down
                        }
                        return false; // touch originated outside the map, don't pass through
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP){
                        // ACTION_UP ends the gesture, so the flag is cleared even when the finger
                        // lifts outside the header.
                        if(passThrough){
                            passThrough = false;
                            return mapView.dispatchTouchEvent(event); // pass through this action even if it is outside
                        }
                        return false; // this action up didn't start inside map, don't pass through
                    }
                    else{
                        // Moves and every other action follow the flag set by the latest
                        // ACTION_DOWN.
                        if (passThrough)
                            return mapView.dispatchTouchEvent(event);
                        return false;
                    }
                }
            });

            rViewHolder = new MapHeaderHolder(mHeader);
        }else if((mHeader != null && mRecyclerView != null || !hasHeader) && viewType == VIEW_TYPES.JOB_DETAILS.ordinal()){
            layout = LayoutInflater.from(mContext).inflate(R.layout.expanded_job_preview, parent, false);
            rViewHolder = new JobDetailsHolder(layout);
        }else if(viewType == VIEW_TYPES.JOB_STAGE.ordinal()){
            layout = LayoutInflater.from(mContext).inflate(R.layout.expanded_job_preview_stage, parent, false);
            rViewHolder = new JobStageHolder(layout);
        }else if(viewType == VIEW_TYPES.JOB_NOTE.ordinal()){
            layout = LayoutInflater.from(mContext).inflate(R.layout.expanded_job_preview_note, parent, false);
            rViewHolder = new DriverNoteHolder(layout);
        }else {
            layout = LayoutInflater.from(mContext).inflate(R.layout.expanded_job_preview_flight_stats, parent, false);
            rViewHolder = new FlightStatsHolder(layout);
        }

        return rViewHolder;
    }

    /**
     * Sets the view that receives touches starting inside the header; passing null turns
     * forwarding off.
     */
    public void setMapView(View view){
        mapView = view;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final int itemViewType = getItemViewType(position);
        // HEADER_MAP binds nothing because its holder wraps the ready-made header view.
        switch (VIEW_TYPES.values()[itemViewType]){
            case JOB_DETAILS:
                drawJobDetails((JobDetailsHolder)viewHolder, position);
                break;
            case JOB_STAGE:
                drawJobStage((JobStageHolder) viewHolder, position);
                break;
            case JOB_NOTE:
                drawDriverNote((DriverNoteHolder) viewHolder, position);
                break;
            case JOB_FLIGHT_STATS:
                drawFlightStats((FlightStatsHolder) viewHolder, position);
                break;
            case HEADER_MAP:
                break;
        }
    }

    /**
     * Picks the flight stats entry nearest the pickup point, shows its status, terminal and time,
     * and hides the row when there is no FlightData or no usable entry.
     */
    private void drawFlightStats(FlightStatsHolder holder, int position){
        FlightData flightData;
        FlightStats.FlightContent content = null;

        String flightText = "";
        String terminalText = "";
        String timeText = "";
        int timeColourId = 0;

        // The element is cast to FlightData; a null element hides the row.
        if((flightData = (FlightData) mData.get(position - offset)) != null) {
            if(flightData.getFlightStats() != null){
                //get the flight stats entry whose airport is closest to the flight data location, preferring the smallest difference to the pickup time
                Location pickupLocation = UtilMethods.toLocation("flightData", flightData.getLatitude(), flightData.getLongitude());
                // -1 marks that no candidate has been accepted yet, so the first entry with a
                // scheduled arrival always wins the first comparison.
                double smallestDistance = -1;
                long smallestDelay = -1;
                float distance;
                long delay;

                for (FlightStats.FlightContent flightContent : flightData.getFlightStats().getContent()) {

                    //skip entries without a scheduled arrival time
                    if(flightContent.getScheduledArrivalTime() != null) {
                        final Location airportLocation = UtilMethods.toLocation("airport", flightContent.getLatitude(), flightContent.getLongitude());
                        distance = pickupLocation.distanceTo(airportLocation);
                        delay = Math.abs(flightData.getPickupTime().getTimeInMillis() - flightContent.getScheduledArrivalTime().getTimeInMillis());

                        // The nearest airport wins, and a tie on distance is broken by the smaller
                        // gap between pickup time and scheduled arrival. Entries at 2000 m and 500
                        // m give the 500 m one whatever its gap; two at 500 m with gaps of 30 and
                        // 5 minutes give the 5 minute one.
                        if (smallestDistance == -1 || distance < smallestDistance || (distance == smallestDistance && delay < smallestDelay)) {
                            smallestDelay = delay;
                            smallestDistance = distance;
                            content = flightContent;
                        }
                    }
                }
            }

            //show the best matching flight stats entry, otherwise hide the item
            if(content != null) {
                holder.itemView.setVisibility(View.VISIBLE);

                holder.flightNumber.setText(flightData.getFlightNumber());

                switch (content.getStatus()) {
                    case SCHEDULED:
                        flightText = mContext.getString(R.string.flight_scheduled);
                        timeColourId = R.color.flight_good; //on time so use default green.
                        break;
                    case UNKNOWN:
                        // The provider's raw status text is shown when present; otherwise the
                        // generic unknown string is used.
                        flightText = (content.getOriginalStatus() != null && !content.getOriginalStatus().isEmpty()) ? content.getOriginalStatus() : mContext.getString(R.string.flight_unknown);
                        timeColourId = R.color.flight_bad;
                        break;
                    case ACTIVE:    //active so this could be a delay
                        // Without an estimated arrival the difference stays 0, which lands in the
                        // on-time branch below.
                        long difMillis = 0;
                        if (content.getEstimatedArrivalTime() != null)
                            difMillis = content.getEstimatedArrivalTime().getTimeInMillis() - content.getScheduledArrivalTime().getTimeInMillis();

                        long totalHours;
                        long totalMinutes;

                        // Hours and minutes are taken from the magnitude only; the sign of
                        // difMillis still drives the branches that pick the text.
                        if (difMillis >= 0) { //the diff is greater 0 so the plane is delayed
                            totalHours = TimeUnit.MILLISECONDS.toHours(difMillis);
                            totalMinutes = TimeUnit.MILLISECONDS.toMinutes(difMillis);
                        } else { // the plane is arriving early
                            totalHours = TimeUnit.MILLISECONDS.toHours(-difMillis);
                            totalMinutes = TimeUnit.MILLISECONDS.toMinutes(-difMillis);
                        }

                        String difTimeString = "";
                        if (totalHours > 0) {
                            // Minutes are the remainder after whole hours: 95 minutes gives
                            // totalHours 1 and 95 - 60 = 35 minutes.
                            difTimeString = mContext.getString(R.string.format_time_hours_mins, totalHours, totalMinutes - (totalHours * 60));
                        } else {
                            difTimeString = mContext.getString(R.string.format_time_mins, totalMinutes);
                        }

                        // The bands work out as follows: 15 minutes late is bad, 5 minutes late is
                        // a minor delay, 30 seconds late or exactly 1 minute early counts as on
                        // time, and 3 minutes early shows as early with "3" minutes in the text.
                        if (difMillis > TEN_MINUTES_MILLIS) { //anything > 10 minutes is very bad
                            flightText = mContext.getString(R.string.flight_delayed, difTimeString);
                            timeColourId = R.color.flight_bad;
                        } else if (difMillis > ONE_MINUTE_MILLIS) { //anything in the range 10 mins and 1 mins is a bit bad
                            flightText = mContext.getString(R.string.flight_delayed, difTimeString);
                            timeColourId = R.color.flight_minor_delay;
                        } else if (-difMillis <= ONE_MINUTE_MILLIS) { //the flight is on time
                            flightText = mContext.getString(R.string.flight_on_time);
                            timeColourId = R.color.flight_good; //on time so use default green.
                        } else {  //the flight is early and thats automatically good
                            flightText = mContext.getString(R.string.flight_early, difTimeString);
                            timeColourId = R.color.flight_good;
                        }
                        break;
                    case REDIRECT:
                        flightText = mContext.getString(R.string.flight_redirected);
                        timeColourId = R.color.flight_bad;
                        break;
                    case LANDED:
                        flightText = mContext.getString(R.string.flight_landed);
                        timeColourId = R.color.flight_good;
                        break;
                    case DIVERTED:
                        flightText = mContext.getString(R.string.flight_diverted);
                        timeColourId = R.color.flight_bad;
                        break;
                    case CANCELLED:
                        flightText = mContext.getString(R.string.flight_cancelled);
                        timeColourId = R.color.flight_bad;
                        break;
                    case NOT_OPERATIONAL:
                        flightText = mContext.getString(R.string.flight_not_operational);
                        timeColourId = R.color.flight_bad;
                        break;
                    // Leaves timeColourId at 0, so the status is drawn in white with empty text.
                    default:
                        flightText = "";
                        break;
                }
                holder.flightStatus.setText(flightText);
                // A zero colour id means no status colour was chosen, so white is used instead of
                // resolving a resource.
                holder.flightStatus.setTextColor(timeColourId != 0 ? ContextCompat.getColor(mContext, timeColourId) : Color.WHITE);

                terminalText = content.getTerminal(); //show the terminal, or the default one if there is none
                // A null or empty terminal is replaced by the default terminal string before it is
                // put into the terminal format.
                terminalText = (terminalText == null || terminalText.isEmpty()) ? mContext.getString(R.string.default_terminal) : terminalText;
                holder.flightTerminal.setText(mContext.getString(R.string.flight_terminal, terminalText));

                // A scheduled arrival is always present here, because the selection loop skips
                // entries without one.
                final Date date;//show the estimated time or the scheduled time if there is no estimated time available
                if(content.getEstimatedArrivalTime() != null){
                    date = content.getEstimatedArrivalTime().getTime();
                }else{
                    date = content.getScheduledArrivalTime().getTime();
                }

                timeText = FLIGHT_STATS_DATE_FORMAT.format(date);
                holder.flightTime.setText(timeText);
            }else {
                // Reached when the stats are missing or no entry has a scheduled arrival time.
                holder.itemView.setVisibility(View.GONE);
            }
        }else {
            holder.itemView.setVisibility(View.GONE);
        }
    }

    /**
     * The note row shows the String element itself.
     */
    private void drawDriverNote(DriverNoteHolder holder, int position){
        holder.driverNote.setText((String) mData.get(position - offset));
    }

    /**
     * Labels the stage with a letter, colours its badge and connectors by stage type, and wires
     * the tap that moves the map to its address.
     */
    private void drawJobStage(JobStageHolder jobStageHolder,  int position) {
        final JobStage stage = (JobStage) mData.get(position - offset);
        // The first element is the Job, so the first stage gets index 0 and the letter A. With a
        // header, position 2 maps to mData index 1 and index 0, giving "A"; index 26 gives "AA"
        // and index 27 gives "AB".
        int indexStart = position - 1 - offset;
        String character = "";
        if(indexStart >= 26) { //past Z, prefix a second letter (AA, AB, ...)
            char prefix = 'A';
            prefix += (indexStart / 26) - 1;
            character+=prefix;
        }
        final char firstChar = 'A';
        final char letter = (char)(firstChar + (indexStart % 26));
        character+=letter;
        jobStageHolder.jobChar.setText(character);

        //assuming that pickups and vias = job A
        if((stage.getStageType() == JobStage.StageType.PICKUP) || (stage.getStageType() == JobStage.StageType.VIA))
            jobStageHolder.jobChar.setBackgroundResource(R.drawable.job_a);
        else
            jobStageHolder.jobChar.setBackgroundResource(R.drawable.job_b);

        // Zone ids are passed to ZonesController as a short.
        jobStageHolder.jobAddress.setText(stage.getJobAddress().getMultiLineAddress());
        jobStageHolder.jobZone.setText(ZonesController.getZoneNameFromId(stage.getJobAddress().getZone().shortValue()));


        // The stage type also decides the colour of the top connector and the drawable of the
        // bottom connector below.
        final JobStage.StageType stageType = stage.getStageType();

        //the top connector isn't drawn for the first stage; its colour follows this stage's type
        if(position - offset == 1)
            jobStageHolder.jobTopConnector.setVisibility(View.GONE);
        else {
            jobStageHolder.jobTopConnector.setVisibility(View.VISIBLE);
            if((stageType == JobStage.StageType.PICKUP) || (stageType == JobStage.StageType.VIA))
                jobStageHolder.jobTopConnector.setBackgroundResource(R.color.job_a_color);
            else
                jobStageHolder.jobTopConnector.setBackgroundResource(R.color.job_b_color);
        }

        //the bottom connector depends on this stage's type and the type of the stage after it
        if ((mData.size() == position - offset +1) || !(mData.get((position + 1) - offset) instanceof JobStage)){
            // The last element, or a stage followed by a non-stage element, has nothing to connect
            // to below it.
            jobStageHolder.jobConnector.setVisibility(View.GONE);
        }
        else{
            JobStage.StageType nextStageType = ((JobStage) mData.get((position + 1) - offset)).getStageType();
            jobStageHolder.jobConnector.setVisibility(View.VISIBLE);
            // Pickup or via followed by pickup or via uses one drawable, destination followed by
            // destination another, and any mix of the two kinds uses the A-to-B connector.
            if(((stageType == JobStage.StageType.PICKUP) || (stageType == JobStage.StageType.VIA)) &&
                    ((nextStageType == JobStage.StageType.PICKUP) || (nextStageType == JobStage.StageType.VIA))) {
                jobStageHolder.jobConnector.setBackgroundResource(R.drawable.pickup_to_pickup);
            }else{
                if((stageType == JobStage.StageType.DESTINATION) && (nextStageType == JobStage.StageType.DESTINATION))
                    jobStageHolder.jobConnector.setBackgroundResource(R.drawable.dropoff_to_dropoff);
                else
                    jobStageHolder.jobConnector.setBackgroundResource(R.drawable.job_connector_a_b);
            }
        }
        // Without a header there is no map to move, so no click listener is attached.
        if(hasHeader)
            jobStageHolder.jobSelect.setOnClickListener(v -> expandedJobPreviewFragment.goToLocation(stage.getJobAddress()));
    }

    /**
     * Joins the names and the account labels of all passengers with ", " and fills the remaining
     * fields straight from the Job.
     */
    protected void drawJobDetails(JobDetailsHolder viewHolder, int position){
        final Job job = (Job) mData.get(position - offset);
        String name = "";
        String account = "";
        for (final Passenger passenger : job.getPassengersNotNull()){
            if(passenger.getName() != null)
                name += passenger.getName() + ", ";
            // A passenger with both values shows "Account (CODE)"; with only one, that value alone
            // is used.
            if (passenger.getAccount() != null && passenger.getAccountCode() != null)
                account += String.format("%s (%s)", passenger.getAccount(), passenger.getAccountCode()) + ", ";
            else if (passenger.getAccount() != null)
                account += passenger.getAccount() + ", ";
            else if (passenger.getAccountCode() != null)
                account += passenger.getAccountCode() + ", ";
        }
        // Removes the trailing separator: "Ann, Bob, " becomes "Ann, Bob".
        if(name.endsWith(", ")) name = name.substring(0, name.length() - 2);
        if(account.endsWith(", ")) account = account.substring(0, account.length() - 2);

        // Empty fields are hidden instead of being shown blank; they are set VISIBLE again on
        // rebinding so that reused holders recover.
        if (name.isEmpty()){
            viewHolder.name.setVisibility(View.GONE);
        }
        else{
            viewHolder.name.setText(name);
            viewHolder.name.setVisibility(View.VISIBLE);
        }

        if (account.isEmpty()){
            viewHolder.account.setVisibility(View.GONE);
        } else{
            viewHolder.account.setText(account);
            viewHolder.account.setVisibility(View.VISIBLE);
        }

        // The docket number is shown in parentheses, for example "(1234)", and hidden when null.
        if (job.docketNumber != null) {
            viewHolder.docketNumber.setText(String.format(Locale.getDefault(), "(%d)", job.docketNumber));
            viewHolder.docketNumber.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.docketNumber.setVisibility(View.GONE);
        }

        // The distance is held in tenths of a unit: 123 is moved to 12.3 and printed with one
        // decimal, followed by the unit string.
        viewHolder.jobDistance.setText(String.format(Locale.getDefault(), "%.1f %s", BigDecimal.valueOf(job.getDistanceNotNull()).movePointLeft(1), distanceUnit));
        // A negative earning keeps its space in the layout through INVISIBLE but is not shown; its
        // text is still set.
        viewHolder.jobCost.setVisibility(job.getEarning() >= 0? View.VISIBLE : View.INVISIBLE);
        viewHolder.jobCost.setText(DataStore.getCurrencyString(job.getEarning()));
        viewHolder.time.setText(TIME_FORMAT.format(SharedTimeUtilsKt.getScheduledPickupDate(job).getTime()));

        viewHolder.passengerCount.setText(String.format(Locale.getDefault(), "%d", job.getPassengerCountNotNull()));
        // A luggage count of zero clears the number and hides the icon, so no "0" is shown.
        if (job.getLuggageNotNull() > 0) {
            viewHolder.luggageCount.setText(String.format(Locale.getDefault(), "%d", job.getLuggageNotNull()));
            viewHolder.luggageIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.luggageCount.setText("");
            viewHolder.luggageIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the live list; changes made to it need a matching notify call to be redrawn.
     */
    public ArrayList<Object> getData(){
        return mData;
    }

    /**
     * Replaces the whole list and rebinds every row.
     */
    public void setData(ArrayList<Object> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // One extra row for the header when present.
        return mData.size() + offset;
    }

    // Parallax Variables
    private View mHeader;
    /**
     * Receives the scroll ratio; while null, translateHeader reports nothing.
     */
    private OnParallaxScroll mParallaxScroll;

    /**
     * This method encapsulates all the required methods to enable the Parallax Header
     *
     * @param header       Set the Header/Image view to be used as the Header
     * @param recyclerView Set the recyclerview used by this adapter
     */
    public void setParallaxHeader(View header, final RecyclerView recyclerView) {

        // Each call adds another scroll listener to the given RecyclerView.
        mHeader = header;
        mRecyclerView = recyclerView;
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (mHeader != null) {
                    float scrollOffset;
                    // While the header is the first child, the real scroll offset is used; once it
                    // has left the screen, its full height is reported instead, so the ratio
                    // reaches 1 when the toolbar is shorter than the header.
                    if (mRecyclerView.getLayoutManager().getChildAt(0) == mHeader) {
                        scrollOffset = mRecyclerView.computeVerticalScrollOffset();
                    } else {
                        scrollOffset = mHeader.getHeight();
                    }


                    translateHeader(scrollOffset);

                }
            }
        });
    }

    /**
     * Scales the offset by SCROLL_MULTIPLIER against the scaled header height minus the toolbar.
     * For a 600 px header and a 150 px toolbar the maximum is 450 * 0.5 = 225; an offset of 200
     * gives 100 / 225 ≈ 0.44, and 450 or more gives 1.
     */
    private void translateHeader(float of) {
        float proportion = of * SCROLL_MULTIPLIER;
        if (mParallaxScroll != null) {
            float maxProportion = (mHeader.getHeight() - toolBarHeight) * SCROLL_MULTIPLIER;

            float ratio = 1;

            // When the row at position 0 has no view holder, the ratio stays 1.
            if (mRecyclerView.findViewHolderForAdapterPosition(0) != null) {
                ratio = (float) Math.min(1, proportion / maxProportion);
            }

            mParallaxScroll.onParallaxScroll(ratio, of, mHeader);
        }
    }

    @Override
    public int getItemViewType(int position) {
        VIEW_TYPES type;
        if(position == 0 && hasHeader){
            type = VIEW_TYPES.HEADER_MAP;
        }else if (mData.get(position - offset) instanceof Job){
            type = VIEW_TYPES.JOB_DETAILS;
        }else if(mData.get(position - offset) instanceof JobStage){
            type = VIEW_TYPES.JOB_STAGE;
        }
        else if(mData.get(position - offset) instanceof String && !mData.get(position - offset).equals("landscapeButtons"))
            type = VIEW_TYPES.JOB_NOTE;
        else
            type = VIEW_TYPES.JOB_FLIGHT_STATS;

        return type.ordinal();
    }

    /**
     * Callback through which the owner of the header reacts to the list scrolling.
     */
    public interface OnParallaxScroll {
        /**
         * Image Parallax Scroll Event
         *
         * @param percentage   The scaled scroll offset divided by the scaled header
         *                     height minus the toolbar height, capped at 1.
         * @param scrollOffset The current scroll offset.
         * @param parallaxView The header view used by the adapter.
         */
        void onParallaxScroll(float percentage, float scrollOffset, View parallaxView);
    }

    /**
     * Call this method and pass the callback implementation to handle the
     * scroll events.
     *
     * @param parallaxScroll the callback receiving the parallax scroll events
     */
    public void setOnParallaxScroll(OnParallaxScroll parallaxScroll) {
        mParallaxScroll = parallaxScroll;
        // Fires at once with zero values so the callback can set up its starting state; the header
        // passed is null if setParallaxHeader has not run yet.
        mParallaxScroll.onParallaxScroll(0, 0, mHeader);
    }
}
