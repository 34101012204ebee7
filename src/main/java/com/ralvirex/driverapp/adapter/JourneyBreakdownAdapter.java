/*
 * Turns the current job into a RecyclerView list for the driver. The list has a header row with
 * passenger, luggage, payment and capability details, one row per journey stage, and a bottom row
 * with cost, price and references. Adapter position 0 is the header, the last position is the
 * bottom row, and stage i of mData sits at position i + 1. Row content comes from the static state
 * in JobController, StatusController and ApiConfiguration, plus the flight list given to
 * setFlightsData. Button taps are logged as analytics events and then handed to MainFragment or
 * MainActivity.
 */
package com.ralvirex.driverapp.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.MainApplication;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.businesslogic.gps.utils.GeoUtility;
import com.ralvirex.driverapp.contents.MapOverlayJourneyDetails;
import com.ralvirex.driverapp.controllers.JobController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.data.FlightStats;
import com.ralvirex.driverapp.fragment.MainFragment;
import com.ralvirex.driverapp.util.AddressHelper;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverservice.RalvirexJob;
import com.github.mikephil.charting.utils.Utils;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mikepenz.iconics.view.IconicsTextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class JourneyBreakdownAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * 600,000 ms. An active flight whose estimate is more than this past its schedule is shown as
     * delayed in the bad color.
     */
    private static final long TEN_MINUTES_MILLIS = 10 * 60 * 1000;
    /**
     * 60,000 ms. A delay above this but no more than ten minutes counts as a minor delay, and a
     * delay of 0 to this much counts as on time.
     */
    private static final long ONE_MINUTE_MILLIS = 60 * 1000;
    /**
     * One short, locale-dependent time formatter shared by every stage row for flight arrival
     * times.
     */
    private static final DateFormat FLIGHT_STATS_DATE_FORMAT = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

    static
    {
        // Fixes the formatter to the default zone as it stands at class load, so arrival Calendars
        // are shown in that local time.
        FLIGHT_STATS_DATE_FORMAT.setTimeZone(TimeZone.getDefault());
    }

    /**
     * View type codes returned by getItemViewType and read by onCreateViewHolder. EXTRA is the
     * bottom summary row.
     */
    public static class VIEW_TYPES
    {
        public static final int NORMAL = 1;
        public static final int HEADER = 2;
        public static final int EXTRA  = 3;
    }

    /**
     * Views of the single header row, looked up once when the holder is created and filled by the
     * header branch of onBindViewHolder.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView passengerCount;
        private final ImageView passengerGoodIcon;
        private final TextView luggageCount;
        private final TextView payment;
        private final IconicsTextView paymentIcon;
        private final TextView capabilities;

        /**
         * passengerIcon and passengerGoodIcon are toggled as a pair, so only one of them is
         * visible after a bind.
         */
        private final View passengerIcon;
        private final View luggageSection;
        private final View paymentHolder;
        private final View capabilitiesHolder;

        public HeaderViewHolder(View view)
        {
            super(view);

            passengerCount = view.findViewById(R.id.passenger_count);
            luggageCount = view.findViewById(R.id.luggage_count);
            luggageSection = view.findViewById(R.id.luggage_section);
            payment = view.findViewById(R.id.payment);
            paymentIcon = view.findViewById(R.id.payment_icon);
            capabilities = view.findViewById(R.id.capabilities);
            paymentHolder = view.findViewById(R.id.payment_section);
            capabilitiesHolder = view.findViewById(R.id.capabilities_section);

            passengerIcon = view.findViewById(R.id.passenger_icon);
            passengerGoodIcon = view.findViewById(R.id.passenger_good_icon);
        }
    }

    /**
     * Views of one journey stage row. Binding writes every visibility it uses on each pass,
     * because a recycled holder keeps whatever the previous stage left.
     */
    public static class StageViewHolder extends RecyclerView.ViewHolder
    {
        private final View details;
        private final FrameLayout passengerGoodLayout;
        private final TextView type;
        private final View flightStatDiv;
        private final View extraDiv;
        private final View flightStatsLayout;
        private final TextView flightIcon;
        private final TextView flightNumber;
        private final TextView flightStatus;
        private final TextView flightTerminal;
        private final TextView flightTime;
        private final TextView pickupTime;
        private final TextView doneIcon;
        private final View mapButton;
        private final View navButton;
        private final View callButton;
        private final View setButton;
        private final View changeButton;
        private final View meetGreetButton;
        private final View noJobButton;
        private final TextView address1;
        private final TextView address2;
        private final View highlight;
        private final View extras;

        /**
         * Six extra slots. Binding fills them from index 0 upward and hides the unused tail, and a
         * stage row uses at most five of them.
         */
        private final static byte EXTRA_AMOUNT = 6;
        private final View[] extra = new View[EXTRA_AMOUNT];
        private final TextView[] extraName = new TextView[EXTRA_AMOUNT];
        private final TextView[] extraValue = new TextView[EXTRA_AMOUNT];

        /**
         * Index into mData, meaning the adapter position minus one for the header. It is set on
         * each bind and read again in onViewAttachedToWindow to decide whether to pulse the
         * highlight.
         */
        private int position;

        public StageViewHolder(View view)
        {
            super(view);

            details = view.findViewById(R.id.details);
            passengerGoodLayout = view.findViewById(R.id.passenger_good_layout);
            type = view.findViewById(R.id.tvJourneyBreakdownItemType);
            flightStatDiv = view.findViewById(R.id.vJourneyBreakdownDiv2);
            extraDiv = view.findViewById(R.id.vJourneyBreakdownDiv1);
            flightStatsLayout = view.findViewById(R.id.vJourneyBreakdownFlightStats);
            flightIcon = view.findViewById(R.id.flight_icon);
            flightNumber = view.findViewById(R.id.tvFlightNumber);
            flightStatus = view.findViewById(R.id.tvFlightStatus);
            flightTerminal = view.findViewById(R.id.tvFlightTerminal);
            flightTime = view.findViewById(R.id.tvFlightTime);
            pickupTime = view.findViewById(R.id.tvPickupTime);
            doneIcon = view.findViewById(R.id.done_icon);
            mapButton = view.findViewById(R.id.mapButton);
            navButton = view.findViewById(R.id.navButton);
            callButton = view.findViewById(R.id.callButton);
            setButton = view.findViewById(R.id.setButton);
            changeButton = view.findViewById(R.id.changeButton);
            meetGreetButton = view.findViewById(R.id.meetGreetButton);
            noJobButton = view.findViewById(R.id.noJobButton);
            address1 = view.findViewById(R.id.tvJourneyBreakdownItemAddress1);
            address2 = view.findViewById(R.id.tvJourneyBreakdownItemAddress2);
            highlight = view.findViewById(R.id.highlight);
            extras = view.findViewById(R.id.extras);

            // Slot ids are resolved by name at runtime. For example, i = 2 looks up extra2,
            // extra2Name and extra2Value, so the row layout has to define all six sets of ids.
            final Context application = DataStore.getMainApplication();

            for (byte i = 0; i < EXTRA_AMOUNT; i++)
            {
                extra[i] = view.findViewById(
                        application.getResources().getIdentifier("extra" + i, "id", application.getPackageName()));
                extraName[i] = view.findViewById(
                        application.getResources().getIdentifier("extra" + i + "Name", "id", application.getPackageName()));
                extraValue[i] = view.findViewById(
                        application.getResources().getIdentifier("extra" + i + "Value", "id", application.getPackageName()));
            }
        }
    }

    /**
     * Views of the bottom summary row. Each of its six slots also carries a promo container and a
     * promo text, used to show a job discount.
     */
    private class BottomViewHolder extends RecyclerView.ViewHolder
    {
        private final static byte EXTRA_AMOUNT = 6;
        private final View[] extra = new View[EXTRA_AMOUNT];
        private final TextView[] extraName = new TextView[EXTRA_AMOUNT];
        private final TextView[] extraValue = new TextView[EXTRA_AMOUNT];
        private final LinearLayout[] extraPromo_containers = new LinearLayout[EXTRA_AMOUNT];
        private final TextView[] extraJobPromos = new TextView[EXTRA_AMOUNT];

        public BottomViewHolder(View view)
        {
            super(view);

            final Context application = DataStore.getMainApplication();

            // Same lookup by name as the stage holder, plus promo_container_i and job_promo_i. For
            // example, i = 0 finds promo_container_0 and job_promo_0.
            for (byte i = 0; i < EXTRA_AMOUNT; i++)
            {
                extra[i] = view.findViewById(
                        application.getResources().getIdentifier("extra" + i, "id", application.getPackageName()));
                extraName[i] = view.findViewById(
                        application.getResources().getIdentifier("extra" + i + "Name", "id", application.getPackageName()));
                extraValue[i] = view.findViewById(
                        application.getResources().getIdentifier("extra" + i + "Value", "id", application.getPackageName()));
                extraPromo_containers[i] = view.findViewById(
                        application.getResources().getIdentifier("promo_container_" + i, "id", application.getPackageName()));
                extraJobPromos[i] = view.findViewById(
                        application.getResources().getIdentifier("job_promo_" + i, "id", application.getPackageName()));
            }
        }
    }

    /**
     * Stage list. Every entry is cast to RalvirexJob.Stage when it is bound, and entry i is drawn
     * at adapter position i + 1.
     */
    private ArrayList<Object> mData;
    /**
     * Used to inflate rows, resolve strings and colors, and open dialogs and activities.
     */
    private final MainActivity mainActivity;

    /**
     * Flight lookups searched by getDataFromFlightNumber. It stays null until setFlightsData is
     * called, and that search iterates it whenever a stage has a flight number.
     */
    private ArrayList<MapOverlayJourneyDetails.FlightData> flightsData;

    /**
     * Receives the meet-and-greet, stage, phone and destination-search actions.
     */
    private MainFragment mainFragment;

    /**
     * Starts with an empty stage list, so getItemCount is 2 and only the header and bottom rows
     * exist until setData is called.
     */
    public JourneyBreakdownAdapter(MainActivity activity, MainFragment mainFragment) {
        this.mainActivity = activity;
        mData = new ArrayList<>();
        this.mainFragment = mainFragment;
    }

    /**
     * Slides a view open. It measures the view at its parent's exact width with unbounded height,
     * grows it from 1 px toward half of that measured height, and on the last frame switches to
     * WRAP_CONTENT so the view settles at its natural size. Example: a measured height of 400 px
     * at density 2 gives a target of 200 px and a duration of 100 ms.
     */
    public static void expand(final View view)
    {
        // The parent must already be laid out, because its width sets the width the child is
        // measured at.
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                     View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targtetHeight = (int)(view.getMeasuredHeight() * 0.5);

        // The height is set to 1 before the view is made visible, so it appears from almost
        // nothing rather than at full size before the first animation frame.
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                // Frames before the end scale the target height linearly. The final frame hands
                // sizing back to the layout.
                view.getLayoutParams().height = interpolatedTime == 1
                                                ? ViewGroup.LayoutParams.WRAP_CONTENT
                                                : (int)(targtetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds()
            {
                // Reports that the animation changes the view's bounds, since each frame alters
                // the layout height.
                return true;
            }
        };

        // The duration in ms equals the target height in dp, which is one dp per ms.
        a.setDuration((int) (targtetHeight / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(a);
    }

    /**
     * Slides a view shut from its current measured height to zero and then sets it to GONE. The
     * last height written stays in the layout params, and expand overwrites it with 1 on the next
     * opening.
     */
    public static void collapse(final View view)
    {
        // The start height is read once, when collapse is called, so a view that is partly open
        // shrinks from whatever height it has at that moment.
        final int initialHeight = view.getMeasuredHeight();

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                // The last frame hides the view instead of writing a zero height.
                if(interpolatedTime == 1)
                {
                    view.setVisibility(View.GONE);
                }
                else
                {
                    view.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds()
            {
                return true;
            }
        };

        // 1dp/ms
        a.setDuration((int) (initialHeight / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(a);
    }

    /**
     * Any view type other than HEADER or NORMAL gets the bottom holder. Rows are inflated with
     * attachToRoot false because RecyclerView attaches them itself.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        if (viewType == VIEW_TYPES.HEADER)
        {
            return new HeaderViewHolder(
                    LayoutInflater.from(mainActivity).inflate(R.layout.list_job_journey_breakdown, parent, false));
        }
        else if (viewType == VIEW_TYPES.NORMAL)
        {
            return new StageViewHolder(
                    LayoutInflater.from(mainActivity).inflate(R.layout.list_item_journey_breakdown, parent, false));
        }
        else
        {
            return new BottomViewHolder(
                    LayoutInflater.from(mainActivity).inflate(R.layout.list_bottom_journey_breakdown, parent, false));
        }
    }

    /**
     * Branches on the row kind. The header is found by its view type, the bottom row by being the
     * last position, and every other position is a stage at mData index position - 1.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder stageHolder, int position)
    {
        JobController.getFirstStage();
        int viewType = getItemViewType(position);
        if (viewType == VIEW_TYPES.HEADER)
        {
            HeaderViewHolder holder = (HeaderViewHolder)stageHolder;
            // The count is formatted with the default locale, so its digits follow the device
            // settings.
            holder.passengerCount.setText(String.format(Locale.getDefault(), "%d", JobController.getPassengerCount()));

            if (JobController.isPassengerHighlyRated())
            {
                holder.passengerGoodIcon.setVisibility(View.VISIBLE);
                holder.passengerIcon.setVisibility(View.GONE);
            }
            else
            {
                holder.passengerGoodIcon.setVisibility(View.GONE);
                holder.passengerIcon.setVisibility(View.VISIBLE);
            }

            String luggage = JobController.getFirstStageItemValue(JobController.StageTag.LUGGAGE);
            // Luggage shows only when the value is not blank. A string of only spaces hides the
            // section, because it is trimmed first.
            if (luggage != null && !luggage.trim().isEmpty())
            {
                holder.luggageCount.setText(luggage);
                holder.luggageCount.setVisibility(View.VISIBLE);
                holder.luggageSection.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.luggageCount.setVisibility(View.GONE);
                holder.luggageSection.setVisibility(View.GONE);
            }

            JobController.PaymentType paymentType = JobController.getPaymentType();
            // Only the four listed payment types show text and an icon, both taken from the enum
            // value. Any other type hides the payment section.
            switch(paymentType)
            {
                case Cash:
                case Account:
                case Prepay:
                case Reward:
                    holder.payment.setText(mainActivity.getString(paymentType.getTextId()));
                    holder.paymentIcon.setText(paymentType.getIcon().getFormattedName());
                    holder.paymentHolder.setVisibility(View.VISIBLE);
                    break;
                default:
                    holder.paymentHolder.setVisibility(View.GONE);
                    break;
            }

            String jobTypes = JobController.getFirstStageItemValue(JobController.StageTag.JOB_TYPES);
            // The capabilities section hides only for null or zero-length text. There is no trim
            // here.
            if (jobTypes != null && !jobTypes.isEmpty())
            {
                holder.capabilitiesHolder.setVisibility(View.VISIBLE);
                holder.capabilities.setText(jobTypes);
            }
            else
            {
                holder.capabilitiesHolder.setVisibility(View.GONE);
            }
        }
        else if (position == getItemCount() - 1)
        {
            // Fills up to four slots, in a fixed order: cost, price, external booking reference
            // and job reference. If none has a value, the whole row is hidden.
            BottomViewHolder holder = (BottomViewHolder)stageHolder;

            boolean nothingToDisplay = true;

            String price = JobController.getJobItemValue(JobController.StageTag.PRICE);
            String totalCost = JobController.getJobItemValue(JobController.StageTag.COST);
            // Goes after a currency amount when a discount promo follows it. A fixed-price job
            // uses the fixed label followed by " + " instead.
            String priceSeparator = " + ";

            // Formatted once and reused by both the cost and price slots. A percentage discount
            // gets a " (%)" suffix when it is shown.
            String jobFareDiscount = DataStore.getCurrencyString(JobController.getDiscount());
            boolean jobFareDiscountIsRate = JobController.isDiscountPercentage();

            // Index of the next free slot. It moves up by one after each filled slot.
            byte latestItemFilled = 0;
            if (totalCost != null && !totalCost.trim().isEmpty())
            {
                nothingToDisplay = false;
                holder.extra[latestItemFilled].setVisibility(View.VISIBLE);
                holder.extraName[latestItemFilled].setText(R.string.cost);
                // The discount is shown next to the cost only when there is no price, the job has
                // a discount and the driver pays it. Otherwise the price slot below shows it, or
                // no slot does.
                if ((price == null || price.trim().isEmpty())
                        && JobController.hasDiscount() && JobController.isDriverPaidDiscount())
                {
                    final boolean fixedPrice = JobController.isFixedPrice();
                    // Writes the currency-formatted job Cost followed by either the fixed-price
                    // label and " + " or just " + ", with the discount placed in the promo
                    // container.
                    holder.extraValue[latestItemFilled].setText(DataStore.getCurrencyString(JobController.getJob().Cost) + (fixedPrice ? " " + DataStore.getMainApplication().getString(R.string.fixed_job_type) + " + " : priceSeparator));
                    //in case the price is empty, we display the job discount in cost.
                    holder.extraPromo_containers[latestItemFilled].setVisibility(View.VISIBLE);
                    holder.extraJobPromos[latestItemFilled].setText(jobFareDiscount + (jobFareDiscountIsRate? " (%)" : ""));
                }
                else
                {
                    // Shows the raw cost string. It hides and clears the promo as well, because a
                    // recycled holder may still show an older discount.
                    holder.extraValue[latestItemFilled].setText(totalCost);
                    holder.extraPromo_containers[latestItemFilled].setVisibility(View.GONE);
                    holder.extraJobPromos[latestItemFilled].setText("");
                }

                ++latestItemFilled;
            }

            if (price != null && !price.trim().isEmpty())
            {
                nothingToDisplay = false;
                holder.extra[latestItemFilled].setVisibility(View.VISIBLE);
                holder.extraName[latestItemFilled].setText(R.string.price);
                //if we have a discount in the job, and the driver have to pay it, we show the price together with the discount.
                if (JobController.hasDiscount() && JobController.isDriverPaidDiscount())
                {
                    final boolean fixedPrice = JobController.isFixedPrice();
                    holder.extraValue[latestItemFilled].setText(DataStore.getCurrencyString(JobController.getPrice()) + (fixedPrice ? " " + DataStore.getMainApplication().getString(R.string.fixed_job_type) + " + " : priceSeparator));
                    holder.extraPromo_containers[latestItemFilled].setVisibility(View.VISIBLE);
                    holder.extraJobPromos[latestItemFilled].setText(jobFareDiscount + (jobFareDiscountIsRate? " (%)" : ""));
                }
                else
                {
                    holder.extraValue[latestItemFilled].setText(price);
                    // Shows the raw price string and clears any leftover promo on this slot.
                    holder.extraPromo_containers[latestItemFilled].setVisibility(View.GONE);
                    holder.extraJobPromos[latestItemFilled].setText("");
                }

                ++latestItemFilled;
            }

            String externalReference = JobController.getFirstStageItemValue(JobController.StageTag.EXTERNAL_BOOKING_REFERENCE);
            // The reference slots never carry a promo, so each one hides and clears its container.
            if (externalReference != null && !externalReference.trim().isEmpty())
            {
                nothingToDisplay = false;
                holder.extra[latestItemFilled].setVisibility(View.VISIBLE);
                holder.extraName[latestItemFilled].setText(R.string.external_booking_reference);
                holder.extraValue[latestItemFilled].setText(externalReference);
                holder.extraPromo_containers[latestItemFilled].setVisibility(View.GONE);
                holder.extraJobPromos[latestItemFilled].setText("");

                ++latestItemFilled;
            }

            String jobReference = JobController.getFirstStageItemValue(JobController.StageTag.JOB_REFERENCE);
            if (jobReference != null && !jobReference.trim().isEmpty())
            {
                nothingToDisplay = false;
                holder.extra[latestItemFilled].setVisibility(View.VISIBLE);
                holder.extraName[latestItemFilled].setText(R.string.job_reference);
                holder.extraValue[latestItemFilled].setText(jobReference);
                holder.extraPromo_containers[latestItemFilled].setVisibility(View.GONE);
                holder.extraJobPromos[latestItemFilled].setText("");

                ++latestItemFilled;
            }

            // Hides every slot after the last filled one. For example, with two filled, slots 2 to
            // 5 are set to GONE, so a recycled holder shows no stale rows.
            for (byte j = latestItemFilled; j < holder.EXTRA_AMOUNT; j++)
            {
                holder.extra[j].setVisibility(View.GONE);
            }

            // Hides the whole bottom row when cost, price and both references are all blank.
            holder.itemView.setVisibility(nothingToDisplay ? View.GONE : View.VISIBLE);
        }
        else
        {
            final StageViewHolder holder = (StageViewHolder)stageHolder;
            // Header offset. Adapter position 3 maps to mData index 2.
            holder.position = position - 1;

            final RalvirexJob.Stage stage = (RalvirexJob.Stage) mData.get(holder.position);

            // Uses the expected pickup time and falls back to the drop-off time when that is null
            // or empty. The time view hides when both are missing.
            String time = JobController.getStageItemTimeValue(stage, JobController.StageTag.EXPECTED_PICKUP_TIME);

            // Only the first stage of a highly rated passenger gets the highlighted background. It
            // has 4 dp of padding on every side, converted to pixels.
            if (holder.position == 0 && JobController.isPassengerHighlyRated())
            {
                final Drawable goodPassengerBackground = ResourcesCompat.getDrawable(holder.passengerGoodLayout.getResources(), R.drawable.bg_good_passenger, null);
                holder.passengerGoodLayout.setBackground(goodPassengerBackground);
                int padding = (int) Utils.convertDpToPixel(4);
                holder.passengerGoodLayout.setPadding(padding, padding, padding, padding);
            }
            else
            {
                // Every other case clears both background and padding, because the holder may be
                // reused from stage 0.
                holder.passengerGoodLayout.setBackground(null);
                holder.passengerGoodLayout.setPadding(0, 0, 0, 0);
            }

            if (time == null || time.isEmpty())
            {
                time = JobController.getStageItemTimeValue(stage, JobController.StageTag.DROP_OFF_TIME);
            }

            if (time != null && !time.isEmpty())
            {
                holder.pickupTime.setVisibility(View.VISIBLE);
                holder.pickupTime.setText(time);
            }
            else
            {
                holder.pickupTime.setVisibility(View.GONE);
            }

            // No-fare is checked before completed, so a stage that is both shows the red cross.
            if(StatusController.isNoFare(holder.position))
            {
                holder.doneIcon.setVisibility(View.VISIBLE);
                holder.doneIcon.setTextColor(ContextCompat.getColor(mainActivity, R.color.red));
                holder.doneIcon.setText("{faw-times}");
            }
            else if (StatusController.isCompleted(holder.position))
            {
                holder.doneIcon.setVisibility(View.VISIBLE);
                holder.doneIcon.setTextColor(ContextCompat.getColor(mainActivity, R.color.green));
                holder.doneIcon.setText("{faw-check}");
            }
            else
            {
                // INVISIBLE keeps the icon's space in the layout, so rows with and without a mark
                // stay lined up.
                holder.doneIcon.setVisibility(View.INVISIBLE);
                holder.doneIcon.setText("");
            }

            String type = JobController.getJourneyStageLabel(stage, mainActivity);
            holder.type.setText(type);

            String houseNumber = JobController.getStageItemValue(stage, JobController.StageTag.HOUSE_NUMBER);
            // Splits the address at commas. The first part becomes line one, with the house number
            // in front when there is one, and the rest are joined with ", ". Example: "A,B,C" with
            // house number "12" gives "12 A" and "B, C". An address without commas leaves line two
            // empty, and that line is hidden.
            String[] split = stage.Address.split(",");
            String address1 = houseNumber != null ? String.format("%s %s", houseNumber, split[0]) : split[0];
            StringBuilder address2 = new StringBuilder();

            for (int index = 1; index < split.length; index++)
            {
                address2.append(split[index]);
                if (index < split.length - 1)
                {
                    address2.append(", ");
                }
            }

            boolean locationOK = false;
            // Coordinates where both values are zero count as no location. Any nonzero value in
            // either one counts as a location.
            if (stage.Latitude != 0 || stage.Longitude != 0)
            {
                locationOK = true;
            }

            // The flight panel needs a matching flight entry and a stage location, because
            // getCorrectFlight compares airport distances to the stage position.
            MapOverlayJourneyDetails.FlightData fd = getFlightStats(stage);
            boolean correctFlight = false;
            if (fd != null && locationOK)
            {
                // Searches the same flight data again and picks the single flight content that
                // best fits this stage.
                FlightStats.FlightContent correctFlightContent = getCorrectFlight(stage);
                if (correctFlightContent != null)
                {
                    holder.flightNumber.setText(fd.getFlightNumber());

                    String str = "";
                    // -1 as an ARGB int is opaque white. It is the color left in place when the
                    // status falls through to default.
                    int color = -1;
                    switch (correctFlightContent.getStatus())
                    {
                        case ACTIVE:
                        {
                            // Delay is estimated minus scheduled arrival, so a positive value
                            // means late. With no estimate it stays 0 and the flight is shown as
                            // on time.
                            long diffMillis = 0;
                            if(correctFlightContent.getEstimatedArrivalTime() != null)
                            {
                                diffMillis = correctFlightContent.getEstimatedArrivalTime().getTimeInMillis() - correctFlightContent.getScheduledArrivalTime().getTimeInMillis();
                            }

                            // diffText formats the size of the difference whichever way it points.
                            // E.g. 95 minutes late gives hours 1 and mins 95, shown as 1 hour 35
                            // minutes through mins - hours*60.
                            long earlyMillis = 0 - diffMillis;
                            String diffText;
                            if(diffMillis >= 0)
                            {
                                long hours = TimeUnit.MILLISECONDS.toHours(diffMillis);
                                long mins = TimeUnit.MILLISECONDS.toMinutes(diffMillis);
                                if(hours > 0)
                                {
                                    diffText = mainActivity.getString(R.string.format_time_hours_mins, hours, mins - hours*60);
                                }
                                else
                                {
                                    diffText = mainActivity.getString(R.string.format_time_mins, mins);
                                }
                            }
                            else
                            {
                                // Early arrivals are formatted from the positive value
                                // earlyMillis, so the text never shows a minus sign.
                                long hours = TimeUnit.MILLISECONDS.toHours(earlyMillis);
                                long mins = TimeUnit.MILLISECONDS.toMinutes(earlyMillis);
                                if(hours > 0)
                                {
                                    diffText = mainActivity.getString(R.string.format_time_hours_mins, hours, mins - hours*60);
                                }
                                else
                                {
                                    diffText = mainActivity.getString(R.string.format_time_mins, mins);
                                }
                            }
                            // Examples: a 15 min delay shows as delayed in the bad color, 5 min as
                            // delayed in the minor color, and 30 s as on time. Arriving 30 s early
                            // gives diffMillis = -30000, which misses the on-time test and is
                            // shown as early with 0 minutes.
                            if (diffMillis > TEN_MINUTES_MILLIS)
                            {
                                str = mainActivity.getString(R.string.flight_delayed, diffText);
                                color = ContextCompat.getColor(mainActivity, R.color.flight_bad);
                            }
                            else if (diffMillis > ONE_MINUTE_MILLIS)
                            {
                                str = mainActivity.getString(R.string.flight_delayed, diffText);
                                color = ContextCompat.getColor(mainActivity, R.color.flight_minor_delay);
                            }
                            else if(diffMillis >= 0
                                    && earlyMillis <= ONE_MINUTE_MILLIS)
                            {
                                str = mainActivity.getString(R.string.flight_on_time);
                                color = ContextCompat.getColor(mainActivity, R.color.flight_good);
                            }
                            else
                            {
                                str = mainActivity.getString(R.string.flight_early, diffText);
                                color = ContextCompat.getColor(mainActivity, R.color.flight_good);
                            }
                            break;
                        }
                        // Shows the provider's raw status text when there is some, and the generic
                        // unknown string otherwise.
                        case UNKNOWN:
                            str = correctFlightContent.getOriginalStatus() == null
                                    || correctFlightContent.getOriginalStatus().isEmpty() ?
                                    mainActivity.getString(R.string.flight_unknown)
                                    : correctFlightContent.getOriginalStatus();
                            color = ContextCompat.getColor(mainActivity, R.color.flight_bad);
                            break;
                        case LANDED:
                            str = mainActivity.getString(R.string.flight_landed);
                            color = ContextCompat.getColor(mainActivity, R.color.flight_good);
                            break;
                        case DIVERTED:
                            str = mainActivity.getString(R.string.flight_diverted);
                            color = ContextCompat.getColor(mainActivity, R.color.flight_bad);
                            break;
                        case CANCELLED:
                            str = mainActivity.getString(R.string.flight_cancelled);
                            color = ContextCompat.getColor(mainActivity, R.color.flight_bad);
                            break;
                        case NOT_OPERATIONAL:
                            str = mainActivity.getString(R.string.flight_not_operational);
                            color = ContextCompat.getColor(mainActivity, R.color.flight_bad);
                            break;
                        case REDIRECT:
                            str = mainActivity.getString(R.string.flight_redirected);
                            color = ContextCompat.getColor(mainActivity, R.color.flight_bad);
                            break;
                        case SCHEDULED:
                            str = mainActivity.getString(R.string.flight_scheduled);
                            color = ContextCompat.getColor(mainActivity, R.color.flight_good);
                            break;
                        // Any other status leaves an empty label and the -1 color.
                        default:
                            break;
                    }

                    holder.flightStatus.setText(str);
                    holder.flightStatus.setTextColor(color);

                    String term = correctFlightContent.getTerminal();

                    // A missing or empty terminal is replaced by the default terminal string
                    // before it is formatted into the terminal label.
                    if(term == null || term.isEmpty())
                    {
                        term = mainActivity.getString(R.string.default_terminal);
                    }

                    holder.flightTerminal.setText(mainActivity.getString(R.string.flight_terminal, term));

                    // Shows the estimated arrival when one is known and falls back to the
                    // scheduled time, using the shared short time format.
                    if(correctFlightContent.getEstimatedArrivalTime() != null)
                    {
                        holder.flightTime.setText(FLIGHT_STATS_DATE_FORMAT.format(correctFlightContent.getEstimatedArrivalTime().getTime()));
                    }
                    else
                    {
                        holder.flightTime.setText(FLIGHT_STATS_DATE_FORMAT.format(correctFlightContent.getScheduledArrivalTime().getTime()));
                    }

                    holder.flightStatDiv.setVisibility(View.VISIBLE);
                    holder.flightStatsLayout.setVisibility(View.VISIBLE);
                    holder.flightIcon.setVisibility(View.VISIBLE);
                    holder.flightIcon.setText("{faw-plane}");

                    // Marks the flight number as already shown, so the extras section below leaves
                    // it out.
                    correctFlight = true;
                }
                else
                {
                    // The flight has data but no content with a scheduled arrival, so the panel is
                    // hidden. The icon is set to INVISIBLE, which keeps its space.
                    holder.flightStatDiv.setVisibility(View.GONE);
                    holder.flightStatsLayout.setVisibility(View.GONE);
                    holder.flightIcon.setVisibility(View.INVISIBLE);
                    holder.flightIcon.setText("");
                }
            }
            else
            {
                holder.flightStatDiv.setVisibility(View.GONE);
                holder.flightStatsLayout.setVisibility(View.GONE);
                holder.flightIcon.setVisibility(View.INVISIBLE);
                holder.flightIcon.setText("");
            }

            // Both address lines are joined on one line only in landscape, and only when the
            // combined text measures no wider than the screen.
            boolean isLandscape = UtilMethods.isLandscape();
            boolean canHoldTextInSingleLine = canHoldTextInSingleLine(holder.address1, AddressHelper.fixCaseForAddress(address1) + AddressHelper.fixCaseForAddress(address2.toString()));
            if (isLandscape && canHoldTextInSingleLine)
            {
                holder.address1.setText(String.format("%s %s",
                                                      AddressHelper.fixCaseForAddress(address1),
                                                      AddressHelper.fixCaseForAddress(address2.toString())));
                // Calling findViewById on the TextView with its own id returns that same view, so
                // this hides the second address line.
                holder.address2.findViewById(R.id.tvJourneyBreakdownItemAddress2).setVisibility(View.GONE);
            }
            else
            {
                holder.address1.setText(AddressHelper.fixCaseForAddress(address1));
                // A zero-length second part, such as an address with no commas, hides the line
                // rather than leaving it blank.
                if (address2.length() == 0)
                {
                    holder.address2.findViewById(R.id.tvJourneyBreakdownItemAddress2).setVisibility(View.GONE);
                }
                else
                {
                    TextView address2TextView = holder.address2.findViewById(R.id.tvJourneyBreakdownItemAddress2);
                    address2TextView.setVisibility(View.VISIBLE);
                    address2TextView.setText(AddressHelper.fixCaseForAddress(address2.toString()));
                }
            }

            // Stage extras are filled in a fixed order: driver note, passenger phone, your
            // reference, our reference, then flight number. Each blank value is skipped without
            // taking a slot.
            boolean nothingToDisplay = true;
            byte latestItemFilled = 0;

            String driverNote = JobController.getStageItemValue(stage, JobController.StageTag.DRIVER_NOTE);
            if (driverNote != null && !driverNote.trim().isEmpty())
            {
                nothingToDisplay = false;
                holder.extra[latestItemFilled].setVisibility(View.VISIBLE);
                holder.extraName[latestItemFilled].setText(R.string.driver_note);
                holder.extraValue[latestItemFilled].setText(driverNote);

                ++latestItemFilled;
            }

            String phone = JobController.getStageItemValue(stage, JobController.StageTag.PASSENGER_PHONE);
            if (phone != null && !phone.trim().isEmpty())
            {
                nothingToDisplay = false;
                holder.extra[latestItemFilled].setVisibility(View.VISIBLE);
                holder.extraName[latestItemFilled].setText(R.string.passenger_phone_number);
                // A phone value that is exactly two characters after trimming is shown after nine
                // asterisks. For example, "42" becomes "*********42". Other values are shown as
                // they are.
                if(phone.trim().length() == 2)
                {
                    holder.extraValue[latestItemFilled].setText(String.format("*********%s", phone));
                }
                else
                {
                    holder.extraValue[latestItemFilled].setText(phone);
                }

                ++latestItemFilled;
            }

            String yourReference = JobController.getStageItemValue(stage, JobController.StageTag.YOUR_REFERENCE);
            if (yourReference != null && !yourReference.trim().isEmpty())
            {
                nothingToDisplay = false;
                holder.extra[latestItemFilled].setVisibility(View.VISIBLE);
                holder.extraName[latestItemFilled].setText(R.string.your_reference);
                holder.extraValue[latestItemFilled].setText(yourReference);

                ++latestItemFilled;
            }

            String ourReference = JobController.getStageItemValue(stage, JobController.StageTag.OUR_REFERENCE);
            if (ourReference != null && !ourReference.trim().isEmpty())
            {
                nothingToDisplay = false;
                holder.extra[latestItemFilled].setVisibility(View.VISIBLE);
                holder.extraName[latestItemFilled].setText(R.string.our_reference);
                holder.extraValue[latestItemFilled].setText(ourReference);

                ++latestItemFilled;
            }

            // The flight number is only listed here when the flight stats panel isn't showing it
            String flightNumber = JobController.getStageItemValue(stage, JobController.StageTag.FLIGHT_NUMBER);
            if (flightNumber != null && !flightNumber.trim().isEmpty() && !correctFlight)
            {
                nothingToDisplay = false;
                holder.extra[latestItemFilled].setVisibility(View.VISIBLE);
                holder.extraName[latestItemFilled].setText(R.string.flight_number);
                holder.extraValue[latestItemFilled].setText(flightNumber);

                ++latestItemFilled;
            }

            // The divider above the extras shows only when at least one slot was filled.
            holder.extraDiv.setVisibility(nothingToDisplay ? View.GONE : View.VISIBLE);

            // Hides the unused tail of slots, so a recycled holder drops extras left from an
            // earlier stage.
            for (byte j = latestItemFilled; j < holder.EXTRA_AMOUNT; j++)
            {
                holder.extra[j].setVisibility(View.GONE);
            }

            // Tapping the details area opens or shuts the extras. The action is chosen from
            // whether the extras are GONE when the tap happens.
            holder.details.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (holder.extras.getVisibility() == View.GONE)
                    {
                        expand(holder.extras);
                    }
                    else
                    {
                        collapse(holder.extras);
                    }
                }
            });

            boolean havePassengerPhone = JobController.hasFullPassengerPhoneNumber(stage);
            // True hides the call button. Java binds && tighter than ||, so
            // the last two lines form one clause. With phoneCustomerDirect on, the button hides
            // when there is no full passenger number. With it off, the button hides on any
            // non-pickup stage. The first two clauses hide it when the showPhoneCustomer setting
            // is off on web API version 20 or later, or when the passenger has the NO_TELEPHONE
            // flag.
            boolean hideCallButton = (!ApiConfiguration.getDriverSettings().showPhoneCustomer()
                    && ApiConfiguration.webApiVersion >= 20)
                    || JobController.havePassengerFlag(stage, JobController.Passenger.NO_TELEPHONE)
                    || (Configuration.phoneCustomerDirect || stage.Type != RalvirexJob.StageType.PICKUP)
                    && (!Configuration.phoneCustomerDirect || !havePassengerPhone);
            // Example: the showPhoneCustomer setting on, no NO_TELEPHONE flag, phoneCustomerDirect
            // off and a pickup stage makes every clause false, so the button shows.
            holder.callButton.setVisibility(hideCallButton ? View.GONE : View.VISIBLE);

            RalvirexJob.Stage currentStage = JobController.getCurrentStage();
            // Navigation and map buttons need coordinates on both this row's stage and the current
            // stage. A null current stage counts as having no location.
            boolean isCurrentStageLocationOk = currentStage != null && (currentStage.Latitude != 0 || currentStage.Longitude != 0);
            if (!locationOK || !isCurrentStageLocationOk)
            {
                holder.navButton.setVisibility(View.GONE);
                holder.mapButton.setVisibility(View.GONE);

                // Only the row that is the current stage offers Set, and only when that stage is
                // not a pickup. The Change button is always hidden in this branch.
                if (currentStage != null && UtilMethods.equals(JobController.getCurrentStageIndex(), holder.position)
                        //Prompt driver to set next stage location if stage isn't pick up
                        && currentStage.Type != RalvirexJob.StageType.PICKUP)
                {
                    holder.changeButton.setVisibility(View.GONE);
                    holder.setButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.changeButton.setVisibility(View.GONE);
                    holder.setButton.setVisibility(View.GONE);
                }
            }
            else if (Configuration.isNoneMaps())
            {
                // With no map screen, Navigate shows only on the row whose stage is the same
                // object as the current stage. Map and Set are hidden.
                holder.navButton.setVisibility(stage == currentStage ? View.VISIBLE : View.GONE);
                holder.mapButton.setVisibility(View.GONE);
                holder.setButton.setVisibility(View.GONE);

                if (JobController.isChangeDestinationAllowed(currentStage)
                        && UtilMethods.equals(JobController.getCurrentStageIndex(), holder.position))
                {
                    holder.changeButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.changeButton.setVisibility(View.GONE);
                }
            }
            else
            {
                // With maps available, every located row gets the Map button and no Navigate
                // button.
                holder.navButton.setVisibility(View.GONE);
                holder.mapButton.setVisibility(View.VISIBLE);
                holder.setButton.setVisibility(View.GONE);

                // Change Destination shows only on the current stage's row, and only when
                // JobController allows a destination change for that stage.
                if(JobController.isChangeDestinationAllowed(currentStage)
                   && UtilMethods.equals(JobController.getCurrentStageIndex(), holder.position))
                {
                    holder.changeButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.changeButton.setVisibility(View.GONE);
                }
            }

            // Meet and greet is offered only on pickup stages, and only when the driver settings
            // enable it.
            if (stage.Type == RalvirexJob.StageType.PICKUP && ApiConfiguration.getDriverSettings().showMeetAndGreet())
            {
                holder.meetGreetButton.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.meetGreetButton.setVisibility(View.GONE);
            }

            // The listener is attached even while the button is hidden. It passes the stage's
            // index from JobController, not the row position.
            holder.meetGreetButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mainFragment.onMeetGreetSelected(JobController.getStageIndex(stage));
                    mainFragment.getActivity().invalidateOptionsMenu();
                }
            });

            final Integer currentStageIndex = JobController.getCurrentStageIndex();
            final Integer stageIndex = JobController.getStageIndex(stage);
            final boolean ringbackDone = StatusController.getStatus().RingbackDone;
            // No Job shows only when all of these hold: both indexes are known, this stage is not
            // before the current one, the current index is above 0 or the ringback is done, the
            // stage is a pickup, and the setting is on. Example: current index 0 with no ringback
            // hides it.
            if (currentStageIndex == null || stageIndex == null
                    || stageIndex < currentStageIndex
                    || currentStageIndex <= 0 && !ringbackDone
                    || stage.Type != RalvirexJob.StageType.PICKUP || !ApiConfiguration.getDriverSettings().showNoJob())
            {
                holder.noJobButton.setVisibility(View.GONE);
            }
            else
            {
                holder.noJobButton.setVisibility(View.VISIBLE);
            }

            // Logs the press and then asks MainActivity to confirm. The stage index was captured
            // at bind time, so it is the index as it was when the row was last bound.
            holder.noJobButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final Bundle bundle = new Bundle();
                    bundle.putString("Journey_Buttons", "No Job");
                    MainApplication.getAnswers().logEvent("Button_Pressed", bundle);

                    mainActivity.noJobConfirmationDialog(stageIndex);
                    mainFragment.getActivity().invalidateOptionsMenu();
                }
            });

            // Reads the current stage again at click time, so Navigate always targets whatever
            // stage is current at that moment, not the row it was bound to.
            holder.navButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final Bundle bundle = new Bundle();
                    bundle.putString("Journey_Buttons", "Navigate");
                    MainApplication.getAnswers().logEvent("Button_Pressed", bundle);
                    final RalvirexJob.Stage currentStage = JobController.getCurrentStage();

                    if (!notNullLocation(currentStage))
                    {
                        // Without coordinates, the no-location dialog names the stage's address,
                        // with the house number when one is set, or a generic selected-stage label
                        // when there is no current stage.
                        if (currentStage == null)
                        {
                            mainActivity.noLocationDialog(mainActivity.getString(R.string.selected_stage));
                        }
                        else
                        {
                            String cAddress = "";
                            String houseNumber = JobController.getStageItemValue(currentStage, JobController.StageTag.HOUSE_NUMBER);
                            if (houseNumber != null)
                            {
                                cAddress = String.format("%s %s", houseNumber, currentStage.Address);
                            }
                            else
                            {
                                cAddress = currentStage.Address;
                            }

                            mainActivity.noLocationDialog(cAddress);
                        }
                    }
                    else
                    {
                        final String houseNumber = JobController.getStageItemValue(currentStage, JobController.StageTag.HOUSE_NUMBER);
                        final String address = houseNumber != null
                                               ? String.format("%s %s", houseNumber, currentStage.Address)
                                               : currentStage.Address;

                        // Converts stage coordinates with GeoUtility.milliArcSecondsToDegrees
                        // before building the map query.
                        final double latitude = GeoUtility.milliArcSecondsToDegrees(currentStage.Latitude);
                        final double longitude = GeoUtility.milliArcSecondsToDegrees(currentStage.Longitude);

                        String mapUri = "geo:0,0?q=" + Uri.encode(String.format("%s@%s,%s", address, latitude, longitude));
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(mapUri));
                        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                        intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                        intent.setData(Uri.parse(mapUri));
                        // When no installed app can handle the geo intent, the exception is
                        // recorded in Crashlytics and a dialog asks for a maps app.
                        try
                        {
                            mainActivity.startActivity(intent);
                        }
                        catch(ActivityNotFoundException exception)
                        {
                            FirebaseCrashlytics.getInstance().recordException(exception);
                            mainActivity.googleMapsRequiredDialog();
                        }
                    }
                }
            });

            // Logs the press and hands this row's stage to the fragment.
            holder.mapButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("Journey_Buttons", "Stage Location");
                    MainApplication.getAnswers().logEvent("Button_Pressed", bundle);

                    mainFragment.onStageSelected(stage);
                    mainFragment.getActivity().invalidateOptionsMenu();
                }
            });

            // Logs the press and hands this row's stage to the fragment's phoneCustomer. Whether
            // the button is visible was decided above.
            holder.callButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("Journey_Buttons", "Phone Customer");
                    MainApplication.getAnswers().logEvent("Button_Pressed", bundle);

                    mainFragment.phoneCustomer(stage);
                }
            });

            // Set and Change open the same destination search. They differ only in the analytics
            // label they log.
            holder.setButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("Journey_Buttons", "Set Destination");
                    MainApplication.getAnswers().logEvent("Button_Pressed", bundle);
                    mainFragment.showDestinationSearch();
                }
            });

            holder.changeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("Journey_Buttons", "Change Destination");
                    MainApplication.getAnswers().logEvent("Button_Pressed", bundle);
                    mainFragment.showDestinationSearch();
                }
            });
        }
    }

    /**
     * Converts the stage through UtilMethods.toLatLng and applies the rule below.
     */
    private boolean notNullLocation(RalvirexJob.Stage stage)
    {
        final LatLng latLng = UtilMethods.toLatLng(stage);

        return notNullLocation(latLng);
    }

    /**
     * A null LatLng, or one with both values zero, counts as no location.
     */
    private boolean notNullLocation(LatLng latLng)
    {
        return latLng != null && (latLng.latitude != 0 || latLng.longitude != 0);
    }

    /**
     * Pulses the highlight on the row of the current stage. It fades from 0 to full alpha over 750
     * ms and reverses forever, so one full cycle takes 1.5 s. It relies on the position stored at
     * the last bind.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder)
    {
        super.onViewAttachedToWindow(holder);

        if(holder instanceof StageViewHolder)
        {
            StageViewHolder stageHolder = (StageViewHolder)holder;
            if(UtilMethods.equals(JobController.getCurrentStageIndex(), stageHolder.position))
            {
                AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(750);
                anim.setRepeatCount(Animation.INFINITE);
                anim.setRepeatMode(Animation.REVERSE);
                stageHolder.highlight.setVisibility(View.VISIBLE);
                // The old animation is cleared before the new one is set, so attaching the same
                // view several times does not stack pulses.
                stageHolder.highlight.clearAnimation();
                stageHolder.highlight.setAnimation(anim);

                anim.start();
            }
            else
            {
                // Any other row has its highlight hidden and stopped, because a recycled view may
                // still be pulsing from an earlier stage.
                stageHolder.highlight.setVisibility(View.GONE);
                stageHolder.highlight.clearAnimation();
            }
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<Object> getData()
    {
        return mData;
    }

    /**
     * Replaces the list reference and refreshes every row. Entries must be RalvirexJob.Stage, since
     * binding casts them. getData hands out this same live list, so changes made through it need a
     * notify call.
     */
    public void setData(ArrayList<Object> mData)
    {
        this.mData = mData;
        notifyDataSetChanged();
    }

    /**
     * Only stores the list and does not refresh rows. Flight panels change the next time each
     * stage is bound.
     */
    public void setFlightsData(ArrayList<MapOverlayJourneyDetails.FlightData> flightsData)
    {
        this.flightsData = flightsData;
    }

    @Override
    public int getItemCount()
    {
        return mData.size() + 2; //data size plus the header and bottom rows
    }

    /**
     * Example: with three stages the count is 5. Position 0 is HEADER, positions 1 to 3 are
     * NORMAL, and position 4 is EXTRA.
     */
    @Override
    public int getItemViewType(int position)
    {
        if (position == 0)
        {
            return VIEW_TYPES.HEADER;
        }
        else if (position < getItemCount() - 1)
        {
            return VIEW_TYPES.NORMAL;
        }
        else
        {
            return VIEW_TYPES.EXTRA;
        }
    }

    /**
     * Reads the stage's flight number and normalizes it through UtilMethods.getFlightNumber. If
     * that gives null, there is no lookup and the method returns null.
     */
    private MapOverlayJourneyDetails.FlightData getFlightStats(RalvirexJob.Stage stage)
    {
        String flightNumber = JobController.getStageItemValue(stage, JobController.StageTag.FLIGHT_NUMBER);
        flightNumber = UtilMethods.getFlightNumber(flightNumber);

        if (flightNumber != null)
        {
            return getDataFromFlightNumber(flightNumber);
        }

        return null;
    }

    /**
     * Linear search that returns the first entry whose flight number equals the given one exactly.
     * It returns null when nothing matches.
     */
    private MapOverlayJourneyDetails.FlightData getDataFromFlightNumber(String flightNumber)
    {
        if(flightNumber != null)
        {
            for(MapOverlayJourneyDetails.FlightData data: flightsData)
            {
                if(flightNumber.equals(data.getFlightNumber()))
                {
                    return data;
                }
            }
        }

        return null;
    }

    /**
     * Among the flight contents that have a scheduled arrival, picks the one whose airport is
     * nearest the stage. Equal distances go to the flight scheduled closest to the job's pickup
     * time, or to now when there is none. Example: two airports both 1000 m away, with gaps of 2 h
     * and 30 min, give the second flight.
     */
    private FlightStats.FlightContent getCorrectFlight(RalvirexJob.Stage stage)
    {
        final MapOverlayJourneyDetails.FlightData flightData = getFlightStats(stage);

        FlightStats.FlightContent returnValue = null;
        if(flightData != null && flightData.getFlightStats() != null)
        {
            Location stageLocation = UtilMethods.toLocation("stage", stage);
            // -1 marks that no candidate has been kept yet. Any real distance is 0 or more, so the
            // first flight with a scheduled arrival always becomes the starting pick.
            double minDistance = -1;
            long minTimeDiff = -1;

            for(FlightStats.FlightContent flight: flightData.getFlightStats().getContent())
            {
                Location airportLocation = UtilMethods.toLocation("airport", flight.getLatitude(), flight.getLongitude());

                float distanceTo = stageLocation.distanceTo(airportLocation);
                // Contents without a scheduled arrival are never chosen. If none has one, the
                // result is null and the flight panel is hidden.
                if(flight.getScheduledArrivalTime() != null)
                {
                    final RalvirexJob job = JobController.getJob();
                    final long currentMillis = job != null && job.PickupDateTime != null ? job.PickupDateTime.getTime() : new Date().getTime();
                    // Absolute gap, so a flight 20 min before pickup and one 20 min after it tie
                    // on time.
                    long timeDiff = Math.abs(currentMillis - (flight.getScheduledArrivalTime().getTimeInMillis()));
                    if (minDistance == -1) //first comparison
                    {
                        returnValue = flight;
                        minDistance = distanceTo;
                        minTimeDiff = timeDiff;
                    }
                    else if ((distanceTo < minDistance) || ((distanceTo == minDistance) && (timeDiff < minTimeDiff)))
                    {
                        returnValue = flight;
                        minDistance = distanceTo;
                        minTimeDiff = timeDiff;
                    }
                }
            }
        }
        return returnValue;
    }

    /**
     * Puts the text into the view for a moment, measures it with no width limit, restores the old
     * text, and compares that width with the full screen width in pixels. The view's context has
     * to be an Activity, because it is cast to one to reach the window manager.
     */
    boolean canHoldTextInSingleLine(TextView textView, String text)
    {
        String currentText = textView.getText().toString();
        textView.setText(text);
        textView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                         View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        float textViewWidth = textView.getMeasuredWidth();

        DisplayMetrics metrics = new DisplayMetrics();
        Activity activity = (Activity) textView.getContext();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float widthInPixels = metrics.widthPixels;

        textView.setText(currentText);
        return textViewWidth <= widthInPixels;
    }
}
